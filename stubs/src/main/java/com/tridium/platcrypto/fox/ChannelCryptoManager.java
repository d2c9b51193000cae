/*
 * STAND-IN. This stands in for the certificate manager of a remote station reached over fox, which is
 * not here. It keeps the session it works through.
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
