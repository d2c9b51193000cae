package javax.baja.history;

import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIHistory is a history in a history space: its id, its configuration, whose
 * properties it shows as its own, and its place in the nav tree.
 */
public interface BIHistory
  extends BIPropertyContainer, BINavNode
{
  /**
   * The id of the history.
   */
  BHistoryId getId();

  /**
   * The configuration of the history as its space holds it.
   */
  BHistoryConfig getConfig();

  /**
   * The space that holds the history.
   */
  BSpace getSpace();

  /**
   * The history's name, or its full id under the "fullHistoryDisplayName" facet.
   */
  default String getNavDisplayName(Context cx)
  {
    // A null context, or facets without the flag, fall back to the short history name. With the
    // flag, the full id string is shown instead.
    if (cx != null && cx.getFacets().getb("fullHistoryDisplayName", false)) return getId().toString();
    return getId().getHistoryName();
  }

  Type TYPE = Sys.loadType(BIHistory.class);
}
