package com.tridium.history.fox;

import com.tridium.history.BHistory;

import javax.baja.history.BHistoryId;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFoxHistory is a history of a remote station's history space.
 */
public abstract class BFoxHistory
  extends BHistory
{
  /**
   * Only subclasses construct it, with the remote space the history belongs to.
   */
  protected BFoxHistory(BFoxHistorySpace space, BHistoryId id)
  {
    super(space, id);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxHistory.class);
}
