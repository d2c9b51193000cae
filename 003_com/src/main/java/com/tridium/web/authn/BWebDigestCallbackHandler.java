/*
 * Answers the digest login module's callbacks from a posted password. A text-output callback
 * carries the challenge, which is kept in a field. A later text-input callback on the same handler
 * is answered with a fresh client nonce and a proof. The proof comes from a PBKDF2 key made with
 * the challenge's salt and iteration count, then combined with the user name, the server nonce and
 * the client nonce.
 */
package com.tridium.web.authn;

import com.tridium.authn.DigestLoginModule;
import com.tridium.nre.auth.Pbkdf2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * BWebDigestCallbackHandler answers the digest login module for a browser
 * that posted its password with the login form: it takes the module's
 * challenge {@code salt;iterations;serverNonce} and answers
 * {@code clientNonce;proof}, the proof made from the posted password
 * ({@link DigestLoginModule#proof}), which the module checks against the
 * user's stored key.
 */
@NiagaraType(agent = @AgentOn(types = { "baja:DigestAuthenticationScheme" }))
public class BWebDigestCallbackHandler
  extends BWebPasswordCallbackHandler
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebDigestCallbackHandler.class);

  @Override
  protected void answer(Callback c)
    throws IOException, UnsupportedCallbackException
  {
    // A text-input callback that arrives before any challenge falls through to the unsupported
    // case.
    if (c instanceof TextOutputCallback)
    {
      challenge = ((TextOutputCallback)c).getMessage();
    }
    else if (c instanceof TextInputCallback && challenge != null)
    {
      ((TextInputCallback)c).setText(respond(challenge));
    }
    else
    {
      throw new UnsupportedCallbackException(c);
    }
  }

  private String respond(String challenge)
    throws IOException
  {
    // For example, "ab12;1000;ff00" gives the salt bytes of "ab12", 1000 iterations and the server
    // nonce "ff00".
    String[] parts = challenge.split(";");
    // 16 random bytes give a 32-character hex client nonce.
    byte[] nonce = new byte[16];
    RANDOM.nextBytes(nonce);
    String clientNonce = ByteArrayUtil.toHexString(nonce);
    try
    {
      byte[] key = Pbkdf2.deriveKey(ByteArrayUtil.hexStringToBytes(parts[0]), Integer.parseInt(parts[1]),
        password, BPbkdf2HmacSha256PasswordEncoder.ALGORITHM_BUNDLE);
      byte[] proof = DigestLoginModule.proof(key, username, parts[2], clientNonce);
      return clientNonce + ';' + ByteArrayUtil.toHexString(proof);
    }
    catch (GeneralSecurityException | RuntimeException e)
    {
      // Missing parts, bad hex and bad numbers are runtime exceptions, so they reach the caller as
      // this IOException.
      throw new IOException("Cannot answer the digest challenge", e);
    }
  }

  private static final SecureRandom RANDOM = new SecureRandom();

  // Never cleared, so later input callbacks reuse the last challenge.
  private String challenge;
}
