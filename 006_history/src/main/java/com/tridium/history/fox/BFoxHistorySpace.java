package com.tridium.history.fox;

import javax.baja.history.BHistorySpace;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BFoxHistorySpace is the history space of a remote station, reached over a
 * fox connection: config edits go through its channel and queries run on the
 * remote station.
 */
public abstract class BFoxHistorySpace
  extends BHistorySpace
{
  /**
   * Only subclasses construct it; the name and lexicon text go to BHistorySpace unchanged.
   */
  protected BFoxHistorySpace(String name, LexiconText lexText)
  {
    super(name, lexText);
  }

  /**
   * The channel of the fox connection to the remote station.
   */
  public abstract FoxHistoryChannel channel();

  /**
   * Run the query of the given ord on the remote station.
   */
  public abstract BObject bqlQuery(BOrd ord);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxHistorySpace.class);
}
