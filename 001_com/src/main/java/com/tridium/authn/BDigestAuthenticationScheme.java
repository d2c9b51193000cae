package com.tridium.authn;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The default password authentication scheme, added to the authentication service as
 * "DigestScheme": the client proves the password by a digest challenge and response
 * ({@link DigestLoginModule}) over a PBKDF2-HMAC-SHA256 key, so the password never travels.
 * It shares the login configuration of the legacy digest scheme and differs by its name.
 */
@NiagaraType
public class BDigestAuthenticationScheme
  extends BLegacyDigestAuthenticationScheme
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDigestAuthenticationScheme.class);

////////////////////////////////////////////////////////////////
// BAuthenticationScheme
////////////////////////////////////////////////////////////////

  /**
   * The name of this scheme.
   */
  public static final String SCHEME_NAME = "pbkdf2Digest";

  /**
   * Overridden so this scheme reports "pbkdf2Digest" and not the legacy scheme's name. The login
   * configuration is inherited unchanged, so this name alone tells the two schemes apart.
   */
  @Override
  public String getSchemeName() { return SCHEME_NAME; }
}
