/*
 * Stands in for the empty password and never accepts any candidate. encode rejects non-empty
 * input, parse ignores its argument, validate always returns false and getEncodedValue returns an
 * empty string. getSecretChars hands out a new random value on each call, so no fixed secret can
 * be read back, and isReversible reports false.
 */
package javax.baja.security;

import com.tridium.nre.security.NullAlgorithmBundle;
import com.tridium.nre.security.SecretChars;

import java.security.SecureRandom;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Non-reversible password encoder for the empty password; it never
 * validates any password.
 */
@NiagaraType(
  agent = @AgentOn(types = { "baja:Password" })
)
public final class BNullPasswordEncoder extends BAbstractPasswordEncoder
  implements BIAgent
{

///////////////////////////////////////////////////////////
// Class
///////////////////////////////////////////////////////////

  /**
   * Type for this object.
   */
  public static final Type TYPE = Sys.loadType(BNullPasswordEncoder.class);

  /**
   * Returns the algorithm bundle's encoding of the default (empty) password.
   */
  static public String getEncodedDefaultPassword()
  {
    // Passes null in place of the data elements, so the result is whatever the bundle produces
    // when it is given no data.
    return ALGORITHM_BUNDLE.encode(null);
  }


  @Override
  public boolean isReversible()
  {
    return false;
  }
  
  @Override
  public void encode(SecretChars password)
    throws Exception
  {
    // Any non-empty char array fails here. Empty input is accepted, but nothing is stored either
    // way.
    if(password.get().length > 0)
    {
      throw new IllegalArgumentException("Null password encoder should not be used with nonempty passwords");
    }
  }
  
  // The encoded value is ignored because this encoder keeps no state to restore.
  @Override
  public void parse(String encodedValue)
    throws Exception
  {
  
  }
  
  @Override
  public String getValue()
    throws Exception
  {
    // Because getSecretChars is random, each call returns a different 32-character hex string.
    return new String(getSecretChars().get());
  }

///////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////

  public static final NullAlgorithmBundle ALGORITHM_BUNDLE = NullAlgorithmBundle.getInstance();
  public static final String ENCODING_TYPE = ALGORITHM_BUNDLE.getAlgorithmName();

///////////////////////////////////////////////////////////
// TypeInfo
///////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

///////////////////////////////////////////////////////////
// BIPasswordEncoder
///////////////////////////////////////////////////////////
  
  /**
   * Returns a random value, since there is no stored password.
   */
  @Override
  public SecretChars getSecretChars()
    throws Exception
  {
    // 16 random bytes become 32 hex characters; for example, a byte 0x0A becomes "0a".
    byte[] password = new byte[16];
    SecureRandom r = new SecureRandom();
    r.nextBytes(password);
    return SecretChars.fromString(ByteArrayUtil.toHexString(password));
  }
  
  @Override
  public String getEncodingType()
  {
    return ENCODING_TYPE;
  }
  
  @Override
  public boolean validate(SecretChars intendedSecret)
    throws Exception
  {
    // Returns false for every candidate, the empty password included.
    return false;
  }
  
  @Override
  public String getEncodedValue()
  {
    // Returns an empty string, not the bundle encoding from getEncodedDefaultPassword.
    return "";
  }
}
