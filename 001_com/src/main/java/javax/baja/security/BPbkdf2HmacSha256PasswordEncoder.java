/*
 * Stores a password as a derived key plus the hex salt and iteration count used to derive it, and
 * checks a candidate by deriving its key again with those same parameters. The no-argument-salt
 * encode draws a fresh random salt, so encoding one password twice gives different values; the
 * three-argument encode reuses a given salt and count, so equal inputs give equal encoded values.
 * parse and getValue convert between the three fields and the bundle's string form in the fixed
 * order salt, count, key. makeFake builds an encoder that matches no real password.
 */
package javax.baja.security;

import com.tridium.nre.auth.NiagaraStationAlgorithmBundle;
import com.tridium.nre.auth.Pbkdf2;
import com.tridium.nre.security.KeyDerivationAlgorithmBundle;
import com.tridium.nre.security.SecretChars;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * {@link #TYPE}
 */
@NiagaraType(agent = @AgentOn(types = {"baja:Password"}))
public final class BPbkdf2HmacSha256PasswordEncoder
  extends BAbstractPasswordEncoder
  implements BIAgent
{
  public static final Type TYPE = Sys.loadType(BPbkdf2HmacSha256PasswordEncoder.class);

  public Type getType()
  {
    return TYPE;
  }
  
//region /+------------- Password Encoder Methods -------------+/
  
  public void encode(SecretChars password)
    throws Exception
  {
    // Generate a big, random 16-byte salt
    byte[] salt = new byte[16];
    new SecureRandom().nextBytes(salt);
    // Salt is kept as hex text, while derivation below takes the raw bytes; validate and the
    // three-argument encode convert back with hexStringToBytes.
    this.salt = ByteArrayUtil.toHexString(salt);

    this.iterationCount = ITERATION_COUNT;

    this.key = TextUtil.bytesToHexString(Pbkdf2.deriveKey(salt, iterationCount, password.get(), ALGORITHM_BUNDLE));
    
  } 
    
  public void parse(String passwordString)
    throws IllegalArgumentException
  {
    // Element order must mirror getValue; a non-numeric count makes Integer.parseInt throw
    // NumberFormatException, which is an IllegalArgumentException.
    String[] encodedData = ALGORITHM_BUNDLE.decode(passwordString);

    // salt
    this.salt = encodedData[0];

    // iteration count
    this.iterationCount = Integer.parseInt(encodedData[1]);

    // key
    this.key = encodedData[2];    
  } 
    
  public String getValue()
  {
    // Only indices 0 to 2 are filled, so this relies on the bundle reporting at least three
    // elements.
    String[] decodedData = new String[ALGORITHM_BUNDLE.getDataElementCount()];

    // salt
    decodedData[0] = salt;

    // iteration count
    decodedData[1] = String.valueOf(iterationCount);

    // key
    decodedData[2] = this.key;
    
    return ALGORITHM_BUNDLE.encode(decodedData); 
  }  

  public String getEncodingType()
  {
    return ENCODING_TYPE;
  }

  public boolean isReversible()
  {
    // The stored key cannot give back the plaintext, so BPasswordHistory matches these entries by
    // comparing encoded values, not plaintexts.
    return false;
  }

  public boolean validate(SecretChars candidatePassword)
  {  
    try
    {
      // Derives a key from the candidate with the stored salt and count and compares hex strings;
      // any failure, such as a null or non-hex salt, yields false.
      return SecurityUtil.equals(TextUtil.bytesToHexString(Pbkdf2.deriveKey(ByteArrayUtil.hexStringToBytes(salt), iterationCount, candidatePassword.get(), ALGORITHM_BUNDLE)), key);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }    
  
  public String getEncodedValue()
  {   
    return getValue();
  }

  
//endregion
  
  public void encode(String password, String salt, int iterationCount)
      throws Exception
  {
    this.salt = salt; 
    this.iterationCount = iterationCount;
    // Because salt and count are supplied, the same password always produces the same key and
    // encoded value, which is what lets BPasswordHistory spot a reused password.
    this.key = TextUtil.bytesToHexString(Pbkdf2.deriveKey(ByteArrayUtil.hexStringToBytes(salt), iterationCount, password, ALGORITHM_BUNDLE));
  }
  
  public String getSalt()
  {
    return salt;
  }
  
  public int getIterationCount()
  {
    return iterationCount;
  }
  
  public byte[] getKey()
  {
    return ByteArrayUtil.hexStringToBytes(key);
  }

  ///////////////////////////////////////////////////////////////////
  // Private Parts
  ///////////////////////////////////////////////////////////////////
  
  private String salt;
  private String key;
  private int iterationCount;
  
  public final static KeyDerivationAlgorithmBundle ALGORITHM_BUNDLE = NiagaraStationAlgorithmBundle.getInstance(); 
  public static final String ENCODING_TYPE = ALGORITHM_BUNDLE.getAlgorithmName();
  private static final int ITERATION_COUNT = 4096;

  /**
   * Generate a fake key for use in the event of a mistyped username.
   *
   * @param username The unknown username
   * @return A Fake secret key
   */
  public static BPbkdf2HmacSha256PasswordEncoder makeFake(String username)
  {
    byte[] randomKey = new byte[ALGORITHM_BUNDLE.getKeyLength()];
    new SecureRandom().nextBytes(randomKey);

    BPbkdf2HmacSha256PasswordEncoder fake = new BPbkdf2HmacSha256PasswordEncoder();
    fake.key = TextUtil.bytesToHexString(randomKey);

    try
    {
      // Salt is a SHA-256 hash of the username, so each call for the same name reports the same
      // salt, while the key is random every time.
      fake.salt = TextUtil.bytesToHexString(MessageDigest.getInstance("Sha-256").digest(username.getBytes()));
    }
    catch(NoSuchAlgorithmException e)
    {
      throw new UnsupportedOperationException(e.getLocalizedMessage());
    }
    fake.iterationCount = ITERATION_COUNT;

    return fake;
  }
}
