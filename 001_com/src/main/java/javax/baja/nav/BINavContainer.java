package javax.baja.nav;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BINavContainer is a nav node to which children may be added.
 */
public interface BINavContainer
  extends BINavNode
{
  /**
   * Initialized with the interface and shared by every implementing class.
   */
  Type TYPE = Sys.loadType(BINavContainer.class);

  /**
   * Add a child node.
   */
  void addNavChild(BINavNode child);

  /**
   * Remove a child node.
   */
  void removeNavChild(BINavNode child);
}
