/*
 * Wraps a tree of file nav nodes as a space. The space reports the root node's display name, icon,
 * ord and children as its own. It indexes every node of the tree by nav ord once, at construction,
 * so lookup can find a node from an ord.
 */
package javax.baja.nav;

import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.ViewQuery;
import javax.baja.space.BSpace;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BNavFileSpace
  extends BSpace
{
  public BNavFileSpace(BNavFileNode root)
  {                       
    super("navfile", null);
    this.root = root;
    addNavChild(root);
    buildMap(root);
  }

  /**
   * Recurses depth first; a later node with the same ord replaces an earlier one in the map.
   */
  void buildMap(BINavNode node)
  {
    BOrd ord = node.getNavOrd();
    map.put(ord, node);
    BINavNode[] kids = node.getNavChildren();
    for (int i=0; i<kids.length; ++i)
      buildMap(kids[i]);
  }

  public BNavFileNode getRootNode()
  {
    return root;
  }

  /**
   * Tries the exact ord first, then retries without a trailing view query. An ord that only adds a
   * view to a node's ord therefore still finds that node, and anything else returns null.
   */
  public BNavFileNode lookup(BOrd ord)
  {
    // first try going straight for it
    BNavFileNode result = (BNavFileNode)map.get(ord);
    if (result != null) return result;

    // if that fails then try dropping last query
    OrdQuery[] queries = ord.parse();
    if (queries.length > 0 && (queries[queries.length-1] instanceof ViewQuery))
    {
      BOrd parent = BOrd.make(queries, 0, queries.length-1);
      result = (BNavFileNode)map.get(parent);
      if (result != null) return result;
    }

    // give up
    return null;
  }

//////////////////////////////////////////////////////////////////
// BSpace
//////////////////////////////////////////////////////////////////

  public BOrd getOrdInSession() 
  { 
    return BOrd.make("dummy:");
  }

  public String getNavDisplayName(Context cx)
  {
    if (root == null) return super.getNavDisplayName(cx);
    return root.getNavDisplayName(cx);
  }

  public String getNavDescription(Context cx)
  {
    return Lexicon.make("baja", cx).getText("nav.navFileSpace.description");  
  }

  /**
   * Each nav getter below delegates to root and guards against a null root.
   */
  public boolean hasNavChildren()
  {
    return root != null;
  }

  public BINavNode getNavChild(String name)
  {
    if (root == null) return null;
    return root.getNavChild(name);
  }

  public BINavNode[] getNavChildren()
  {
    if (root == null) return new BINavNode[0];
    return root.getNavChildren();
  }

  public BIcon getNavIcon()
  {
    if (root == null) return getIcon();
    return root.getNavIcon();
  }

  public BOrd getNavOrd()
  {
    if (root == null) return super.getNavOrd();
    return root.getNavOrd();
  }

//////////////////////////////////////////////////////////////////
// Object
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavFileSpace.class);

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  BNavFileNode root;
  /**
   * Filled only by buildMap during construction, so nodes added to the tree later are not in it.
   */
  Map<BOrd,BINavNode> map = new HashMap<BOrd,BINavNode>();

}
