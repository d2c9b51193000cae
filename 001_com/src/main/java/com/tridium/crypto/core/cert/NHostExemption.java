package com.tridium.crypto.core.cert;

import java.security.cert.X509Certificate;

/**
 * NHostExemption is the user's answer about a server whose certificate
 * is not trusted: the host, its certificate, whether the user allowed
 * connections to it, and the certificate the host showed later if it
 * changed.
 */
public class NHostExemption
{
  ////////////////////////////////////////////////////////////////
  // Factory
  ////////////////////////////////////////////////////////////////

  /**
   * Make the exemption of a host for its certificate.
   */
  public static NHostExemption make(String host, X509Certificate cert, boolean approved)
  {
    // The certificate is wrapped here, so a null cert throws NullPointerException before any
    // exemption exists.
    return new NHostExemption(host, NX509Certificate.make(cert), approved);
  }

  private NHostExemption(String host, NX509Certificate cert, boolean approved)
  {
    this.host = host;
    this.cert = cert;
    this.approved = approved;
  }

  ////////////////////////////////////////////////////////////////
  // Access
  ////////////////////////////////////////////////////////////////

  /** The host name. */
  public String getHost() { return host; }

  /** The certificate that the user answered about. */
  public NX509Certificate getCertificate() { return cert; }

  /** Whether the user allowed connections to the host with that certificate. */
  public boolean isApproved() { return approved; }

  /** The other certificate the host showed later, or null. */
  public NX509Certificate getChanged() { return changed; }

  /** Record the other certificate the host showed. */
  public void setChanged(NX509Certificate changed) { this.changed = changed; }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private final String host;
  private final NX509Certificate cert;
  private final boolean approved;
  /**
   * Only this field can change after creation; host, certificate and approval are fixed, so a new
   * answer about a host needs a new exemption.
   */
  private NX509Certificate changed;
}
