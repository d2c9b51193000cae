package com.tridium.crypto.core.cert;

import javax.baja.nre.security.IKeyPurpose;

/**
 * KeyPurpose names what a generated key and its self-signed
 * certificate are for; CertUtils sets the key usage, extended key
 * usage and basic constraints of the certificate from it.
 */
public enum KeyPurpose
  implements IKeyPurpose
{
  /** A TLS server certificate. */
  SERVER_CERT,

  /** A TLS client certificate. */
  CLIENT_CERT,

  /** A certificate authority that signs other certificates. */
  CA_CERT,

  /** A certificate that signs code. */
  CODE_SIGNING_CERT
}
