/*
 * Stand-in for a remote station reached over fox (not in this tree): its certificate manager. It
 * keeps the session it works through.
 */
package com.tridium.platcrypto.fox;

import com.tridium.fox.sys.BFoxSession;

/**
 * ChannelCryptoManager manages the certificates of a remote station over its fox session.
 */
public class ChannelCryptoManager
{
  /**
   * The manager of the station of the session.
   */
  public ChannelCryptoManager(BFoxSession session)
  {
    this.session = session;
  }

  /**
   * The session with the station.
   */
  public BFoxSession getFoxSession()
  {
    return session;
  }

  private final BFoxSession session;
}
