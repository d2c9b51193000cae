package com.tridium.nre.security;

import java.net.SocketPermission;
import java.security.Permission;

/**
 * NiagaraSocketPermission grants network access to "host:port" with the
 * actions of a {@link SocketPermission} (accept, connect, listen, resolve).
 * It implies the socket permissions its own socket permission implies.
 */
public final class NiagaraSocketPermission
  extends Permission
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make the permission for the host and port (e.g. "example.com:80" or
   * "*:1024-") with the comma separated actions.
   */
  public NiagaraSocketPermission(String host, String actions)
  {
    // The "host:port" string is also the permission name that Permission.getName reports.
    super(host);
    this.socketPermission = new SocketPermission(host, actions);
  }

////////////////////////////////////////////////////////////////
// Permission
////////////////////////////////////////////////////////////////

  /**
   * Return true if p is a socket permission (plain or of this kind) that
   * this grants.
   */
  @Override
  public boolean implies(Permission p)
  {
    // Unwrap another permission of this kind, since SocketPermission.implies answers false for
    // anything that is not a SocketPermission.
    if (p instanceof NiagaraSocketPermission)
      return socketPermission.implies(((NiagaraSocketPermission)p).socketPermission);
    // A plain SocketPermission is checked directly, so granting this also grants the matching
    // platform socket checks.
    return socketPermission.implies(p);
  }

  /**
   * Return the actions in canonical order.
   */
  @Override
  public String getActions()
  {
    return socketPermission.getActions();
  }

  /**
   * Equality and hash both follow the wrapped socket permission, which keeps them consistent with
   * each other.
   */
  @Override
  public boolean equals(Object o)
  {
    return o instanceof NiagaraSocketPermission
      && socketPermission.equals(((NiagaraSocketPermission)o).socketPermission);
  }

  @Override
  public int hashCode()
  {
    return socketPermission.hashCode();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final long serialVersionUID = 1L;

  private final SocketPermission socketPermission;
}
