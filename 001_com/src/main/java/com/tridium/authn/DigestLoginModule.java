package com.tridium.authn;

import com.tridium.nre.auth.Pbkdf2;
import com.tridium.nre.security.SecretChars;

import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.authn.AuthenticationUtil;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.security.BAbstractPasswordEncoder;
import javax.baja.security.BPasswordCache;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * A JAAS {@link LoginModule} that authenticates a user by a digest challenge and response, so
 * that the password itself never travels. The handshake goes through the callback handler in
 * two rounds:
 * <ol>
 * <li>a {@link NameCallback} asks for the user name;</li>
 * <li>a {@link TextOutputCallback} carries the challenge {@code salt;iterations;serverNonce},
 *     and a {@link TextInputCallback} asks for the response {@code clientNonce;proof}.</li>
 * </ol>
 * The client derives the key PBKDF2-HMAC-SHA256(password, salt, iterations) and answers with
 * proof = hex(HMAC-SHA256(key, "username:serverNonce:clientNonce")). The salt and iterations
 * are those of the user's stored PBKDF2 password; a reversibly stored password is derived with
 * the salt made for the name. An unknown name gets a challenge of the same form and can never
 * answer it, so a name cannot be probed. On success the user (a BUser) is added to the
 * subject's principals on commit.
 */
public class DigestLoginModule
  implements LoginModule
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Public constructor for the login context.
   */
  public DigestLoginModule()
  {
  }

////////////////////////////////////////////////////////////////
// LoginModule
////////////////////////////////////////////////////////////////

  /**
   * Keep the subject and the callback handler.
   */
  @Override
  public void initialize(Subject subject,
                         CallbackHandler callbackHandler,
                         Map<String, ?> sharedState,
                         Map<String, ?> options)
  {
    // Both are kept for login, commit and logout. A null handler is refused only when login runs.
    this.subject = subject;
    this.callbackHandler = callbackHandler;
  }

  /**
   * Run the digest handshake.
   *
   * @return false if the user name is empty, which means "abort"
   * @throws LoginException if the callbacks fail
   * @throws FailedLoginException if the response does not prove the password, or the user
   *         may not log in (locked out, disabled or expired)
   */
  @Override
  public boolean login()
    throws LoginException
  {
    if (callbackHandler == null)
    {
      throw new LoginException("CallbackHandler cannot be null for digest login");
    }

    // round one: the user name
    NameCallback nameCallback = new NameCallback("username");
    handle(new Callback[] { nameCallback });
    String username = nameCallback.getName();
    // Returning false tells the login context to ignore this module, rather than counting a failed
    // login.
    if (username == null || username.isEmpty())
    {
      return false;
    }

    // The user is looked up before the challenge is sent. An unknown name still gets a full
    // challenge built from a made-up secret, so known and unknown names see the same two rounds.
    BUser candidate = BUserService.getService().getUser(username);
    Secret secret = secretFor(username, candidate);

    // round two: challenge and response
    byte[] nonce = new byte[NONCE_LENGTH];
    // A fresh server nonce ties each proof to this one handshake, so a recorded response cannot
    // answer a later challenge. The 16 bytes become 32 hex characters in the challenge.
    RANDOM.nextBytes(nonce);
    String serverNonce = ByteArrayUtil.toHexString(nonce);
    String challenge = secret.salt + SEPARATOR + secret.iterations + SEPARATOR + serverNonce;
    TextOutputCallback challengeCallback = new TextOutputCallback(TextOutputCallback.INFORMATION, challenge);
    TextInputCallback responseCallback = new TextInputCallback("response");
    // The challenge and the response request go in one handle call, so the handler sends the
    // challenge and reads the answer in the same round.
    handle(new Callback[] { challengeCallback, responseCallback });

    boolean valid = verify(secret.key, username, serverNonce, responseCallback.getText());
    Arrays.fill(secret.key, (byte)0);

    // canLogin is asked only after the proof holds, so a locked-out or disabled state is never
    // shown to a client without the password.
    if (valid && candidate != null)
    {
      if (!BUserService.getService().canLogin(candidate))
      {
        throw new NiagaraFailedLoginException(username, "Login failed: The user is locked out or disabled.");
      }
      user = candidate;
      succeeded = true;
      return true;
    }

    succeeded = false;
    user = null;
    // Both failures carry the same message. Only the exception for a known user also carries the
    // name.
    if (candidate != null)
    {
      throw new NiagaraFailedLoginException(username, "Login failed: Invalid username or password.");
    }
    throw new FailedLoginException("Login failed: Invalid username or password.");
  }

  /**
   * Add the authenticated user to the subject's principals.
   *
   * @return false if this module's login did not succeed
   */
  @Override
  public boolean commit()
    throws LoginException
  {
    if (!succeeded)
    {
      return false;
    }
    // The principals are changed inside doPrivileged, so the change runs with this module's
    // permissions and not those of the calling code.
    return AccessController.doPrivileged((PrivilegedAction<Boolean>)() ->
    {
      // The contains check keeps a repeated commit from adding the same user twice.
      if (!subject.getPrincipals().contains(user))
      {
        subject.getPrincipals().add(user);
      }
      commitSucceeded = true;
      return true;
    });
  }

  /**
   * Undo a login: reset the state, or log out when the commit already happened.
   *
   * @return false if this module's login did not succeed
   */
  @Override
  public boolean abort()
    throws LoginException
  {
    if (!succeeded)
    {
      return false;
    }
    // Before commit nothing was added to the subject, so resetting the state is enough. After
    // commit, logout has to remove the principal.
    if (!commitSucceeded)
    {
      succeeded = false;
      user = null;
    }
    else
    {
      logout();
    }
    return true;
  }

  /**
   * Remove the user that commit added from the subject's principals.
   *
   * @return true
   */
  @Override
  public boolean logout()
    throws LoginException
  {
    return AccessController.doPrivileged((PrivilegedAction<Boolean>)() ->
    {
      // user is null when login failed or logout already ran, and then there is nothing to remove.
      if (user != null)
      {
        subject.getPrincipals().remove(user);
      }
      succeeded = false;
      commitSucceeded = false;
      user = null;
      return true;
    });
  }

////////////////////////////////////////////////////////////////
// Handshake
////////////////////////////////////////////////////////////////

  /**
   * Pass callbacks to the handler, turning its failures into LoginExceptions.
   */
  private void handle(Callback[] callbacks)
    throws LoginException
  {
    // UnsupportedCallbackException is caught before Exception so that its log message can name the
    // callback the handler refused.
    try
    {
      callbackHandler.handle(callbacks);
    }
    catch (UnsupportedCallbackException e)
    {
      final String msg = "Provided callback handler could not handle: " + e.getCallback().toString();
      AuthenticationUtil.debug(Level.SEVERE, msg, e);
      throw new LoginException(msg);
    }
    catch (Exception e)
    {
      final String msg = "Error handling callbacks:" + e.toString();
      AuthenticationUtil.debug(Level.SEVERE, msg, e);
      throw new LoginException(msg);
    }
  }

  /**
   * The salt, iteration count and derived key the user's response must be proved with. Users
   * without a usable password get the made-up salt of their name and a random key.
   */
  private static Secret secretFor(String username, BUser user)
  {
    BPbkdf2HmacSha256PasswordEncoder fake = BPbkdf2HmacSha256PasswordEncoder.makeFake(username);
    // Only a password cache can give a PBKDF2 key or a reversible password. Every other
    // authenticator falls through to the made-up secret.
    if (user != null && user.getAuthenticator() instanceof BPasswordCache)
    {
      BPasswordCache cache = (BPasswordCache)user.getAuthenticator();
      BAbstractPasswordEncoder encoder = cache.getPasswordEncoder();
      if (encoder instanceof BPbkdf2HmacSha256PasswordEncoder)
      {
        BPbkdf2HmacSha256PasswordEncoder pbkdf2 = (BPbkdf2HmacSha256PasswordEncoder)encoder;
        return new Secret(pbkdf2.getSalt(), pbkdf2.getIterationCount(), pbkdf2.getKey());
      }
      if (encoder.isReversible())
      {
        try (SecretChars password = cache.getPassword().getSecretChars())
        {
          // A reversibly stored password has no PBKDF2 salt of its own, so its key is derived with
          // the salt and iteration count made for the name. Its challenge then has the same form
          // as one for an unknown name.
          byte[] key = Pbkdf2.deriveKey(ByteArrayUtil.hexStringToBytes(fake.getSalt()), fake.getIterationCount(),
            password.get(), BPbkdf2HmacSha256PasswordEncoder.ALGORITHM_BUNDLE);
          return new Secret(fake.getSalt(), fake.getIterationCount(), key);
        }
        catch (Exception e)
        {
          // A failed derivation falls through to the made-up secret. The user then cannot prove
          // the password, and the handshake still completes.
          AuthenticationUtil.debug(Level.WARNING, "Cannot derive the digest key of a user", e);
        }
      }
    }
    return new Secret(fake.getSalt(), fake.getIterationCount(), fake.getKey());
  }

  /**
   * Check the response "clientNonce;proof" against the key.
   */
  private static boolean verify(byte[] key, String username, String serverNonce, String response)
  {
    if (response == null) return false;
    int sep = response.indexOf(SEPARATOR);
    // sep is -1 when there is no separator and 0 when the client nonce is empty, and both are
    // rejected. For example, "a1b2;9f3c" gives the client nonce "a1b2" and the proof hex "9f3c".
    if (sep <= 0) return false;
    String clientNonce = response.substring(0, sep);
    try
    {
      byte[] proof = ByteArrayUtil.hexStringToBytes(response.substring(sep + 1));
      // isEqual compares the whole arrays without stopping at the first byte that differs.
      return MessageDigest.isEqual(proof(key, username, serverNonce, clientNonce), proof);
    }
    catch (Exception e)
    {
      // a malformed proof fails like a wrong one
      return false;
    }
  }

  /**
   * The proof of a response: HMAC-SHA256 with the derived key over
   * "username:serverNonce:clientNonce".
   */
  public static byte[] proof(byte[] key, String username, String serverNonce, String clientNonce)
    throws GeneralSecurityException
  {
    Mac mac = Mac.getInstance(HMAC);
    mac.init(new SecretKeySpec(key, HMAC));
    // For example, user "admin" with nonces "ab" and "cd" gives the message "admin:ab:cd". The
    // 32-byte HMAC is sent as 64 hex characters.
    return mac.doFinal((username + ':' + serverNonce + ':' + clientNonce).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * What a response is proved against.
   */
  private static final class Secret
  {
    Secret(String salt, int iterations, byte[] key)
    {
      this.salt = salt;
      this.iterations = iterations;
      this.key = key;
    }

    final String salt;
    final int iterations;
    final byte[] key;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String HMAC = "HmacSHA256";
  private static final char SEPARATOR = ';';
  private static final int NONCE_LENGTH = 16;
  private static final SecureRandom RANDOM = new SecureRandom();

  private Subject subject;
  private CallbackHandler callbackHandler;
  private boolean succeeded = false;
  private boolean commitSucceeded = false;
  private BUser user = null;
}
