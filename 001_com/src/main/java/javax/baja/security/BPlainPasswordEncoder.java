package javax.baja.security;

import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Password encoder that keeps the password as clear text, behind its "[plain.1]=" prefix. The
 * value can be read back, so it is reversible; a password value written for export with the key
 * ring is re-encoded by {@link BPassword} with the default encoder instead.
 */
@NiagaraType(
  agent = @AgentOn(types = { "baja:Password" })
)
public final class BPlainPasswordEncoder
  extends BAbstractPasswordEncoder
  implements BIAgent
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Type for this object.
   */
  public static final Type TYPE = Sys.loadType(BPlainPasswordEncoder.class);

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BAbstractPasswordEncoder
////////////////////////////////////////////////////////////////

  /**
   * Keep a copy of the given password.
   */
  @Override
  public void encode(SecretChars password)
    throws Exception
  {
    // new String copies the chars, so the kept value outlives the SecretChars passed in.
    value = new String(password.get());
  }

  /**
   * Read the clear text from an encoded value "[plain.1]=text".
   *
   * @throws IllegalArgumentException if the value has not this encoder's prefix.
   */
  @Override
  public void parse(String encodedValue)
    throws Exception
  {
    // A null value or one without the exact prefix is rejected, and the previous value is kept.
    if (encodedValue == null || !encodedValue.startsWith(PREFIX))
    {
      throw new IllegalArgumentException("not a " + ENCODING_TYPE + " encoding");
    }
    // Everything after the prefix is the password, including any further '=': "[plain.1]=a=b"
    // gives "a=b".
    value = encodedValue.substring(PREFIX.length());
  }

  /**
   * The clear text.
   */
  @Override
  public String getValue()
    throws Exception
  {
    return value;
  }

  @Override
  public String getEncodingType()
  {
    return ENCODING_TYPE;
  }

  /**
   * The clear text can be read back.
   */
  @Override
  public boolean isReversible()
  {
    return true;
  }

  /**
   * Compare the given password with the kept one, in time independent of where they differ.
   */
  @Override
  public boolean validate(SecretChars password)
    throws Exception
  {
    // Both sides are compared as UTF-8 bytes, so a password with non-ASCII characters matches only
    // when encoded the same way.
    byte[] stored = value.getBytes(StandardCharsets.UTF_8);
    try (SecretBytes candidate = password.asSecretBytes(StandardCharsets.UTF_8, false))
    {
      // MessageDigest.isEqual takes time that does not depend on where the arrays first differ.
      return MessageDigest.isEqual(candidate.get(), stored);
    }
    finally
    {
      // stored is a new array made above, so zeroing it here clears this copy even when the
      // comparison throws.
      Arrays.fill(stored, (byte)0);
    }
  }

  /**
   * The encoded value, "[plain.1]=" followed by the clear text.
   */
  @Override
  public String getEncodedValue()
  {
    // This is the inverse of parse: parsing this result gives back the same value.
    return PREFIX + value;
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * The encoding type of this encoder.
   */
  public static final String ENCODING_TYPE = "plain.1";

  // The prefix is "[plain.1]=", built from ENCODING_TYPE so that parse and getEncodedValue always
  // agree.
  private static final String PREFIX = "[" + ENCODING_TYPE + "]=";

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String value = "";
}
