/*
 * Stand-in for the platform daemon of a controller (not in this tree): its certificate manager. It
 * keeps the daemon session it works through.
 */
package com.tridium.platcrypto.daemon;

import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPlatCryptoManager manages the certificates of a controller through its platform daemon.
 */
public class BPlatCryptoManager
  extends BComponent
{
  /**
   * Used by the type system only.
   */
  public BPlatCryptoManager()
  {
    this(null);
  }

  /**
   * The manager of the daemon of the session.
   */
  public BPlatCryptoManager(BDaemonSession session)
  {
    this.session = session;
  }

  /**
   * The session with the daemon.
   */
  public BDaemonSession getDaemonSession()
  {
    return session;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatCryptoManager.class);

  private final BDaemonSession session;
}
