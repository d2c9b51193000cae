/*
 * Keeps an in-memory navigation container whose children are held twice: byName for lookup by nav
 * name, and byOrder for the order that getNavChildren returns. Adding, removing and reordering
 * children update both collections together. These operations also set or clear the parent link of
 * children that are themselves containers. Each then reports a NavEvent through the BNavRoot
 * singleton, which passes it to its registered listeners. Display name and description come from
 * an optional LexiconText, and a static filter drops nodes that the context's user may not read.
 */
package javax.baja.nav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;
import javax.baja.xml.XWriter;

public abstract class BNavContainer
  extends BObject
  implements BINavNode, BINavContainer
{
  protected BNavContainer(String navName, LexiconText lexText) { this.name = navName; this.lexText = lexText; }

  protected BNavContainer(String navName) 
  {
    this.name = navName;
  }

  public LexiconText getLexiconText() { return lexText; }

  public void setLexiconText(LexiconText lexText) { this.lexText = lexText; }

//////////////////////////////////////////////////////////////////
// BINavNode
//////////////////////////////////////////////////////////////////

  public String getNavName() 
  { 
    return name; 
  }

  /**
   * Without lexicon text, the display name falls back to the plain nav name.
   */
  public String getNavDisplayName(Context cx) 
  { 
    if (lexText != null)
      return lexText.getText(cx);
    else  
      return getNavName();
  }

  /**
   * Looks up the lexicon key with a ".description" suffix, so key nav.root reads
   * nav.root.description. With no lexicon text, or no such entry, the result is null.
   */
  public String getNavDescription(Context cx)
  {
    if (lexText == null) return null;
    Lexicon lex = Lexicon.make(lexText.module, cx);
    return lex.get(lexText.key + ".description", null);
  }

  public BINavNode getNavParent() { return parent; }

  public boolean hasNavChildren() { return !byName.isEmpty(); }

  public BINavNode getNavChild(String navName) { return byName.get(navName); }

  public BINavNode resolveNavChild(String navName)
  {
    BINavNode node = getNavChild(navName);
    if (node == null) throw new UnresolvedException(navName);
    return node;
  }

  /**
   * Returns a fresh array on each call, so callers may change it without touching byOrder.
   */
  public BINavNode[] getNavChildren()
  {
    return byOrder.toArray(new BINavNode[byOrder.size()]);
  }

  /**
   * Default to using the Node's standard icon.
   */
  public BIcon getNavIcon()
  {
    return getIcon();
  }

//////////////////////////////////////////////////////////////////
// NavContainer
//////////////////////////////////////////////////////////////////

  public void addNavChild(BINavNode child)
  {
    // Names must be unique: a second child with the same nav name throws before either collection
    // changes, which keeps byName and byOrder in step.
    String n = child.getNavName();

    // add by name
    if (byName.get(n) != null) 
      throw new IllegalArgumentException("duplicate name " + n);
    byName.put(n, child);

    // add to order list
    byOrder.add(child);

    // fire event
    if (child instanceof BNavContainer) ((BNavContainer)child).parent = this;
    fireNavEvent(NavEvent.makeAdded(this, n, null));
  }

  public void removeNavChild(BINavNode child)
  {
    // Removal checks identity, so a different node that only shares the name is rejected instead
    // of removing the registered child.
    String n = child.getNavName();

    // verify child
    if (byName.get(n) != child) 
      throw new IllegalArgumentException("not child " + n);

    // remove by name
    byName.remove(n);

    // remove from order list
    byOrder.remove(child);

    // fire event
    if (child instanceof BNavContainer) ((BNavContainer)child).parent = null;
    fireNavEvent(NavEvent.makeRemoved(this, n, null));
  }

  /**
   * Empties both collections without firing a NavEvent and without clearing the parent links of
   * the removed containers.
   */
  protected void clearNavChildren()
  {
    byName.clear();
    byOrder.clear();
  }

  /**
   * Takes the complete child list in its new order. The length must match the current child count,
   * and byOrder is replaced only after every entry passes the check.
   */
  public void reorderNavChildren(BINavNode[] newOrder)
  {
    // validate order
    if (newOrder.length != byOrder.size()) 
      throw new IllegalArgumentException("children.length != getNavChildren().length");

    // validate newOrder against byName
    List reorder = new ArrayList(newOrder.length);
    // Every entry must be the very object registered under its name. Names are collected in the
    // new order for the reordered event.
    String[] reorderNames = new String[newOrder.length];
    for (int i=0; i<newOrder.length; i++)
    {
      BINavNode child = newOrder[i];
      String n = child.getNavName();
      if (byName.get(n) != child)
        throw new IllegalStateException("children at " + i + " not in getNavChildren()");
      reorder.add(child);
      reorderNames[i] = n;
    }

    // update our order list
    byOrder = reorder;

    // fire event
    fireNavEvent(NavEvent.makeReordered(this, reorderNames, null));
  }

  /**
   * Events from any container go to the shared root, so listeners registered there see changes
   * anywhere in the tree.
   */
  protected void fireNavEvent(NavEvent event)
  {
    BNavRoot.INSTANCE.fireNavEvent(event);
  }

//////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////

  public String toString(Context cx) 
  { 
    return name;
  }

//////////////////////////////////////////////////////////////////
// Spy
//////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
    throws Exception
  {                          
    super.spy(out);                
    out.startProps();
    out.trTitle("NavContainer", 2);
    out.prop("navName", getNavName());
    out.prop("navDisplayName", getNavDisplayName(null));
    out.prop("navOrd", getNavOrd());
    out.endProps();

    // Each child row links by its slot-escaped nav name and shows the child's type and XML-escaped
    // text. A null entry prints an error row instead.
    BINavNode[] kids = getNavChildren();
    if (kids != null && kids.length > 0)
    {
      out.startTable(false);
      out.trTitle("Children", 1);
      for (int i=0; i<kids.length; ++i)
      {
        BObject kid = (BObject)kids[i];
        if (kid == null) { out.tr("ERROR NULL"); continue; }
        String childName = kids[i].getNavName();
        out.tr("<a href='" + SlotPath.escape(childName) + "'>" + XWriter.safeToString(childName, false) + "</a> [" + kid.getType() + "] " + XWriter.safeToString(kid.toString(), false));
      }
      out.endTable();
    }
  }

//////////////////////////////////////////////////////////////////
// Filter
//////////////////////////////////////////////////////////////////

  /**
   * Filter nodes based on permissions.
   */
  public static BINavNode[] filter(BINavNode[] nodes, Context cx)
  {
    try 
    {
      // With no context or no user, no filtering applies and the same array is returned.
      if (cx == null || cx.getUser() == null) return nodes;
      List filtered = new ArrayList(nodes.length);
      for (int i=0; i<nodes.length; i++)
      {
        BINavNode n = nodes[i];
        // Nodes without protection are always kept; protected ones need operator read permission.
        if (!(n instanceof BIProtected))
        {
          filtered.add(n);
          continue;
        }
        try
        {
          if (((BIProtected)n).getPermissions(cx).has(BPermissions.OPERATOR_READ))
            filtered.add(n);
        }
        catch (Exception e)
        {
          // A failed permission check drops just that node, and the remaining nodes are still
          // checked.
          e.printStackTrace();
        }
      }
      return (BINavNode[])filtered.toArray(new BINavNode[filtered.size()]);
    }
    catch (Exception e)
    {
      // Any other failure yields an empty array, hiding every node.
      e.printStackTrace();
      return new BINavNode[0];
    }
  }

//////////////////////////////////////////////////////////////////
// Class Meta Data
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavContainer.class);

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  BINavNode parent;
  String name;
  LexiconText lexText;
  /**
   * byOrder and byName hold the same children, and every mutator above updates both.
   */
  List<BINavNode> byOrder = new ArrayList<BINavNode>();
  Map<String,BINavNode> byName = new HashMap<String,BINavNode>();
}
