package javax.baja.nav;

import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNavFileNode is a node of a nav file: a named entry with a display
 * name and icon that stands for the object of its ord, and holds the
 * nodes nested below it.
 */
public class BNavFileNode
  extends BNavContainer
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make a node with its name, display name (null for the name),
   * icon (null for the default) and ord.
   */
  public BNavFileNode(String name, String displayName, BIcon icon, BOrd ord)
  {
    // The name is also the display name when displayName is null.
    super(name);
    this.displayName = displayName;
    this.icon = icon;
    this.ord = ord;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the ord of the node's object relative to its session.
   */
  public BOrd getOrdInSession()
  {
    // Unlike getNavOrd, which returns the ord as given, this gives the ord relative to its
    // session.
    return ord.relativizeToSession();
  }

////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  public String getNavDisplayName(Context cx)
  {
    return (displayName != null) ? displayName : getNavName();
  }

  /**
   * The nav ord of a node is the ord of its object.
   */
  public BOrd getNavOrd()
  {
    return ord;
  }

  public BIcon getNavIcon()
  {
    // A null icon falls back to the default icon of the type.
    return (icon != null) ? icon : getIcon();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Returned by getType, so a node reports this type rather than its superclass's.
   */
  public static final Type TYPE = Sys.loadType(BNavFileNode.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String displayName;
  private final BIcon icon;
  private final BOrd ord;
}
