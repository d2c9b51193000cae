/*
 * NavEvent describes one change to a navigation node's children: a child was added, removed,
 * renamed or replaced, the children were reordered, or a child's categories changed. The static
 * factories call the private constructor to fix the kind, then set only the fields that kind uses
 * and leave the rest null. The BINavNode overloads delegate to the BOrd overloads with
 * parent.getNavOrd() and then also record the node itself. Child ords are built on demand from the
 * parent ord and a child name, then cached.
 */
package javax.baja.nav;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.Path;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

public class NavEvent
{
  /**
   * The values double as indexes into ID_STRINGS for toString, where index 0 is "-". A new kind
   * needs its label appended there at the matching position.
   */
  public static final int ADDED        = 1;
  public static final int REMOVED      = 2;
  public static final int RENAMED      = 3;
  public static final int REORDERED    = 4;
  public static final int REPLACED     = 5;
  public static final int RECATEGORIZED= 6;

  /**
   * Only parentOrd, newChildName and context are set, so getOldChildName, getOldChildOrd and
   * getNewOrder return null for this kind.
   */
  public static NavEvent makeAdded(BOrd parentOrd, String newChildName, Context cx)
  {
    NavEvent ev = new NavEvent(ADDED);
    ev.parentOrd = parentOrd;
    ev.newChildName = newChildName;
    ev.context = cx;
    return ev;
  }

  public static NavEvent makeAdded(BINavNode parent, String newChildName, Context cx)
  {
    NavEvent ev = makeAdded(parent.getNavOrd(), newChildName, cx);
    ev.parent = parent;
    return ev;
  }

  public static NavEvent makeRemoved(BOrd parentOrd, String oldChildName, Context cx)
  {
    NavEvent ev = new NavEvent(REMOVED);
    ev.parentOrd = parentOrd;
    ev.oldChildName = oldChildName;
    ev.context = cx;
    return ev;
  }

  public static NavEvent makeRemoved(BINavNode parent, String oldChildName, Context cx)
  {
    NavEvent ev = makeRemoved(parent.getNavOrd(), oldChildName, cx);
    ev.parent = parent;
    return ev;
  }

  public static NavEvent makeRenamed(BOrd parentOrd, String oldChildName, String newChildName, Context cx)
  {
    NavEvent ev = new NavEvent(RENAMED);
    ev.parentOrd = parentOrd;
    ev.oldChildName = oldChildName;
    ev.newChildName = newChildName;
    ev.context = cx;
    return ev;
  }

  public static NavEvent makeRenamed(BINavNode parent, String oldChildName, String newChildName, Context cx)
  {
    NavEvent ev = makeRenamed(parent.getNavOrd(), oldChildName, newChildName, cx);
    ev.parent = parent;
    return ev;
  }

  public static NavEvent makeReordered(BOrd parentOrd, String[] newOrder, Context cx)
  {
    NavEvent ev = new NavEvent(REORDERED);
    ev.parentOrd = parentOrd;
    ev.newOrder = newOrder;
    ev.context = cx;
    return ev;
  }

  public static NavEvent makeReordered(BINavNode parent, String[] newOrder, Context cx)
  {
    NavEvent ev = makeReordered(parent.getNavOrd(), newOrder, cx);
    ev.parent = parent;
    return ev;
  }

  public static NavEvent makeReplaced(BOrd parentOrd, String oldChildName, Context cx)
  {
    NavEvent ev = new NavEvent(REPLACED);
    ev.parentOrd = parentOrd;
    ev.oldChildName = oldChildName;
    ev.context = cx;
    return ev;
  }

  public static NavEvent makeReplaced(BINavNode parent, String oldChildName, Context cx)
  {
    NavEvent ev = makeReplaced(parent.getNavOrd(), oldChildName, cx);
    ev.parent = parent;
    return ev;
  }

  public static NavEvent makeRecategorized(BOrd parentOrd, String oldChildName, String newChildName, Context cx)
  {
    NavEvent ev = new NavEvent(RECATEGORIZED);
    ev.parentOrd = parentOrd;
    ev.oldChildName = oldChildName;
    ev.newChildName = newChildName;
    ev.context = cx;
    return ev;
  }
  /**
   * Each mask is encoded to a string and stored in the old and new child name fields.
   * getOldChildOrd and getNewChildOrd therefore append that encoded text to the parent ord as if
   * it were a child name.
   */
  public static NavEvent makeRecategorized(BOrd parentOrd, BCategoryMask oldChildMask, BCategoryMask newChildMask, Context cx)
  {
    return makeRecategorized(parentOrd, oldChildMask.encodeToString(), newChildMask.encodeToString(), cx);
  }

  public static NavEvent makeRecategorized(BINavNode parent, BCategoryMask oldChildMask, BCategoryMask newChildMask, Context cx)
  {
    NavEvent ev = makeRecategorized(parent.getNavOrd(), oldChildMask, newChildMask, cx);
    ev.parent = parent;
    return ev;
  }
  /**
   * Copies the kind, names, order and context onto a different parent ord. The parent node is not
   * copied, so getParent returns null. The ord caches are not copied either, so child ords are
   * rebuilt against the new parent. The newOrder array is shared by reference, not duplicated.
   */
  public static NavEvent make(NavEvent template, BOrd newParent)
  {
    NavEvent ev = new NavEvent(template.id);
    ev.parentOrd = newParent;
    ev.oldChildName = template.oldChildName;
    ev.newChildName = template.newChildName;
    ev.newOrder = template.newOrder;
    ev.context = template.context;
    return ev;
  }

  /**
   * Same as the two-argument form, but the given context replaces the template's context.
   */
  public static NavEvent make(NavEvent template, BOrd newParent, Context cx)
  {
    NavEvent ev = new NavEvent(template.id);
    ev.parentOrd = newParent;
    ev.oldChildName = template.oldChildName;
    ev.newChildName = template.newChildName;
    ev.newOrder = template.newOrder;
    ev.context = cx;
    return ev;
  }

  private NavEvent(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return this.id;
  }

  public BOrd getParentOrd() { return this.parentOrd; }

  public BINavNode getParent() { return this.parent; }

  public String getOldChildName() { return this.oldChildName; }

  public String getNewChildName() { return this.newChildName; }

  /**
   * Computed on first use and cached. If the name is null, null is returned and the lookup repeats
   * on every call.
   */
  public BOrd getOldChildOrd()
  {
    if (oldChildOrd == null)
      oldChildOrd = toChildOrd(this.oldChildName);
    return oldChildOrd;
  }

  public BOrd getNewChildOrd()
  {
    if (newChildOrd == null)
      newChildOrd = toChildOrd(this.newChildName);
    return newChildOrd;
  }

  public String[] getNewOrder()
  {
    return this.newOrder;
  }

  public Context getContext()
  {
    return this.context;
  }

  /**
   * Without a context there are no facets, so BFacets.NULL is returned.
   */
  public BFacets getFacets()
  {
    if (context != null)
    {
      return BFacets.make(context.getFacets());
    }
    return BFacets.NULL;
  }

  public String toString()
  {
    StringBuffer s = new StringBuffer("NavEvent[");
    s.append(ID_STRINGS[id]).append(" p=").append(parentOrd);
    if (oldChildName != null)
      s.append("  old=").append(oldChildName);
    if (newChildName != null)
      s.append("  new=").append(newChildName);
    if (newOrder != null)
      s.append("  order.len=").append(newOrder.length);
    s.append("]");
    return s.toString();
  }

  /**
   * Appends the child name to the parent ord's text according to the kind of its last query. For
   * name "foo": a path of depth 0 gives parent+"foo", a deeper path gives parent+"/foo", and any
   * other query gives parent+"|foo:". This requires a non-null parentOrd that parses to at least
   * one query.
   */
  private BOrd toChildOrd(String name)
  {
    if (name == null)
      return null;

    String s = parentOrd.toString();
    OrdQuery[] q = parentOrd.parse();

    OrdQuery leaf = q[q.length-1];
    if (leaf instanceof Path)
    {
      Path p = (Path)leaf;
      if (p.depth() == 0)
        s = s + name;
      else
        s = s + "/" + name;
    }
    else
      s = s + "|" + name + ":";
    return BOrd.make(s);
  }

  /**
   * One of the kind constants, used to index ID_STRINGS.
   */
  private int id;
  /**
   * Set only by the BINavNode factory overloads.
   */
  private BINavNode parent;
  private BOrd parentOrd;
  private String oldChildName;
  private String newChildName;
  /**
   * Lazily built caches for getOldChildOrd and getNewChildOrd.
   */
  private BOrd oldChildOrd;
  private BOrd newChildOrd;
  private String[] newOrder;
  private Context context;

  private static String[] ID_STRINGS =
  {
    "-", "added", "removed", "renamed", "reordered", "replaced", "recategorized"
  };
}
