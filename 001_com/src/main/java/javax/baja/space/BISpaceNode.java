package javax.baja.space;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISpaceNode is a node mounted in a space.
 */
public interface BISpaceNode
  extends BINavNode
{
  Type TYPE = Sys.loadType(BISpaceNode.class);

  /**
   * Get the node as an object.
   */
  BObject asObject();

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////

  /**
   * Get the space this node is mounted in, or null.
   */
  BSpace getSpace();

  /**
   * Return true if the node is mounted in a space.
   */
  default boolean isMounted()
  {
    // Being mounted means only that the node has a space.
    return getSpace() != null;
  }

  /**
   * Get the session of the node's space, or null.
   */
  default BISession getSession()
  {
    BSpace space = getSpace();
    return (space == null) ? null : space.getSession();
  }

  /**
   * Get the host of the node's space, or null.
   */
  default BHost getHost()
  {
    BSpace space = getSpace();
    return (space == null) ? null : space.getHost();
  }

  /**
   * Return true if the node is set to be moved.
   */
  boolean isPendingMove();

  /**
   * Set or clear the pending move flag.
   */
  void setPendingMove(boolean pendingMove);

////////////////////////////////////////////////////////////////
// Ords
////////////////////////////////////////////////////////////////

  /**
   * Get the ord of the node within its space, or null.
   */
  BOrd getOrdInSpace();

  /**
   * Get the ord of the node within its session, or null.
   */
  BOrd getOrdInSession();

  /**
   * Get the ord of the node within its host: the space's ord in
   * its host followed by the node's ord in the space; null if
   * not mounted.
   */
  default BOrd getOrdInHost()
  {
    BSpace space = getSpace();
    if (space == null) return null;
    BOrd spaceOrd = space.getOrdInHost();
    BOrd inSpace = getOrdInSpace();
    // If either part is missing, the result is null rather than a partial ord.
    if (spaceOrd == null || inSpace == null) return null;
    // For example, a space ord in the host of A and a node ord of B give A followed by B.
    return BOrd.make(spaceOrd, inSpace);
  }

  /**
   * Get the absolute ord of the node: the space's absolute ord
   * followed by the node's ord in the space; null if not mounted.
   */
  default BOrd getAbsoluteOrd()
  {
    BSpace space = getSpace();
    if (space == null) return null;
    BOrd spaceOrd = space.getAbsoluteOrd();
    BOrd inSpace = getOrdInSpace();
    // Like getOrdInHost, a missing part gives null, never an ord for the space alone.
    if (spaceOrd == null || inSpace == null) return null;
    return BOrd.make(spaceOrd, inSpace);
  }
}
