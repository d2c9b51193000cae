package javax.baja.security;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.baja.io.BIContextEncodable;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds a list of password credentials.  Can check to see if an offered password is already
 * in the list and can add new entries to the list.
 *
 * <p>NOTE: The salt value is only applicable for converted Pbkdf2Hmac sha256 passwords, so the salt
 * and iteration count are taken from the first such password in the history whenever a history
 * is created by adding or decoding.</p>
 */

public final class BPasswordHistory extends BSimple implements BIContextEncodable {
  public final static BPasswordHistory DEFAULT = new BPasswordHistory();
  public final static Type TYPE = Sys.loadType(BPasswordHistory.class);

  public Type getType() { 
    return TYPE; 
  }

  public BPasswordHistory()
  {
    passwords = new BPassword[0];
  }
  
  /**
   * Appends a password to the start of this history, keeping all existing entries.
   *
   * @param username the username
   * @param password the password
   * @return the new password history
   * @throws BajaRuntimeException if the password is not reversibly encoded or is a duplicate
   */
  public BPasswordHistory add(String username, BPassword password)
  {
    return add(username, password, passwords.length + 1);
  }
  
 /**
   * Appends a password to the start of this history if a)
   * The password isn't already present and b) the historyCount
   * is not larger than the desired historyCount.
   *
   * @throws BajaRuntimeException if the password is not reversibly encoded or is a duplicate
   * @param password, a BPassword with plaintext component.
   * @param historyCount, the override to the history size
   * @return the new PasswordHistory, BPasswordHistory.DEFAULT if history is zero,
   */
  public BPasswordHistory add(String username, BPassword password, int historyCount)
  {
    // Only reversible passwords can be added, because both the legacy hash comparison and the
    // conversion need the plaintext value.
    if (!password.getPasswordEncoder().isReversible())
    {
      throw new BajaRuntimeException("Cannot add " + password.getEncodingType() + " encoded passwords to BPasswordHistory.");
    }
    
    if (historyCount < 0)
    {
      throw new InvalidParameterException("History size must be zero or greater.");
    }
    else if (historyCount == 0)
    {
      return DEFAULT;
    }

    // the conversion is done once in order to avoid multiple conversions
    // in "contains" for large password histories
    BPassword converted = getConvertedPassword(password);
    // Passes the already converted value so contains does not derive the PBKDF2 key again for
    // every stored hashed entry.
    if (contains(username, password, converted, historyCount))
    {
      throw new BajaRuntimeException("Duplicate password.");
    }

    BPasswordHistory nu = new BPasswordHistory();
    // Capped at historyCount, so with 5 stored entries and historyCount 3 the new array has 3
    // slots and the two oldest entries are dropped.
    nu.passwords = new BPassword[Math.min(historyCount, this.passwords.length + 1)];
    nu.passwords[0] = converted;
    if (this.passwords.length > 0) 
    {
      // Copies at most historyCount - 1 old entries behind the new one, newest first; with
      // historyCount 1 nothing is copied.
      System.arraycopy(this.passwords, 0, nu.passwords, 1, Math.min(historyCount - 1, this.passwords.length));
    }

    // A history that had no PBKDF2 entry before picks up the salt of the entry just added, so
    // later conversions reuse it and stay comparable.
    nu.initSaltAndIterationCount();
    return nu;
  }

  private String getOldPasswordHash(String user, BPassword password)
  {
    String pwd;
    try
    {
      pwd = password.getPasswordEncoder().getValue();
    }
    catch (Exception e)
    {
      throw new SecurityException();
    }
    
    try
    {
      // legacy SHA-1 hash of the password, salted with the user name
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      md.update(pwd.getBytes());
      // The second round hashes the hex of the first digest plus "H" and the user name, so the
      // result differs per user for the same password.
      md.update((TextUtil.bytesToHexString(md.digest()) + "H" + user).getBytes());

      return TextUtil.bytesToHexString(md.digest());
    }
    catch(Exception err)
    {
      // If SHA-1 cannot be used the comparison falls back to String.hashCode of the plaintext,
      // which stored values must then match.
      return String.valueOf(pwd.hashCode());
    }  
  }
  
  /**
   * Check if the offered password is already in the history.
   * @param test, a BPassword for testing uniqueness of
   * @return true if the password is found in the history, false if not found.
   */
  public boolean contains(String username, BPassword test)
  {
    return contains(username, test, this.passwords.length);
  }

  /**
   * Check if the offered password is among the first historyCount entries of the history.
   * @param test, a BPassword for testing uniqueness of
   * @param historyCount, the maximum count to consider in the uniqueness test

   * @return true if the password is found in the history, false if not found.
   */
  public boolean contains(String username, BPassword test, int historyCount)
  {
    return contains(username, test, null, historyCount);
  }

  public boolean contains(String username, 
                          BPassword test, 
                          BPassword converted,
                          int count)
  {
    if (test.getPasswordEncoder().isReversible())
    {
      String converted64 = null;
      if (converted != null)
      {
        converted64 = converted.getPasswordEncoder().getEncodedValue();
      }
      
      // Only the first count entries are checked, so older entries beyond the history size never
      // block a password.
      for(int i=0; i<Math.min(passwords.length, count); ++i)
      {
        if (this.passwords[i].getPasswordEncoder().isReversible())
        {
          try
          {
            // A reversible stored entry holds the legacy per-user hash, so the offered password is
            // hashed the same way before comparing.
            if (this.passwords[i].getPasswordEncoder().getValue().equals(getOldPasswordHash(username, test)))
            {
              return true;
            }
          }
          catch (Exception e)
          {
            throw new SecurityException();
          }
        }
        else if (this.passwords[i].getEncodingType().equals(BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE))
        {
          if (converted64 == null)
          {
            // The conversion is done lazily, at most once per call, and only when a PBKDF2 entry
            // is actually reached.
            converted64 = getConvertedPassword(test).getPasswordEncoder().getEncodedValue();
          }
          
          // Matching by encoded value only works when the offered password was derived with the
          // same salt and iteration count as this entry.
          if (this.passwords[i].getPasswordEncoder().getEncodedValue().equals(converted64))
          {
            return true;
          }
        }
      }
      return false;
    }
    else
    {
      // A non-reversible offered password cannot be compared, so it is reported as present, which
      // makes add reject it.
      return true;
    }
  }

  /**
   * Get the number of historic passwords.
   * @return size
   */
  public int getSize()
  {
    return this.passwords.length;
  }

  public void encode(DataOutput out, Context cx) throws IOException
  {
    out.writeInt(this.passwords.length);
    for(BPassword i: passwords)
    {
      out.writeUTF(i.encodeToString(cx));
    }
  }

  public void encode(DataOutput out)
    throws IOException
  {
    this.encode(out, null);
  }

  public BObject decode(DataInput in, Context cx)
    throws IOException
  {
    BPasswordHistory nu = new BPasswordHistory();
    // The count is read first and sizes the array, matching the layout written by encode: an int
    // followed by one UTF string per entry.
    nu.passwords = new BPassword[in.readInt()];
    for(int i=0; i< nu.passwords.length; ++i)
    {
      nu.passwords[i] = (BPassword)BPassword.DEFAULT.decodeFromString(in.readUTF());
    }
    nu.initSaltAndIterationCount();
    return nu;
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return this.decode(in, null);
  }

  public String encodeToString(Context cx)
    throws IOException
  {
    StringBuilder sb = new StringBuilder();
    if (passwords.length > 0)
    {
      for(BPassword i: passwords)
      {
        sb.append(i.encodeToString(cx)).append("|");
      }
      // Drops the trailing separator; an empty history encodes as the Base64 of an empty string.
      sb.deleteCharAt(sb.length()-1);
    }

    return Base64.getEncoder().encodeToString(sb.toString().getBytes());
  }

  public String encodeToString()
    throws IOException
  {
    return this.encodeToString(null);
  }

  public BObject decodeFromString(String s, Context cx)
    throws IOException
  {
    BPasswordHistory nu = new BPasswordHistory();
    // Entries are joined by '|', so an entry's own string form must not contain that character.
    String[] parts = TextUtil.split(new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8), '|');
    nu.passwords = new BPassword[parts.length];
    for(int i=0; i<parts.length; ++i)
    {
      try
      {
        nu.passwords[i] = (BPassword)BPassword.DEFAULT.decodeFromString(parts[i]);
      }
      catch (IOException e)
      {
        // maybe a legacy encoding?
        nu.passwords[i] = BPassword.make(parts[i], cx);
      }
    }
    nu.initSaltAndIterationCount();
    return nu;
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    return this.decodeFromString(s, null);
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BPasswordHistory))
    {
      return false;
    }

    BPasswordHistory operand = (BPasswordHistory)obj;
    if (operand.passwords.length != this.passwords.length)
    {
      return false;
    }

    if (operand.passwords.length != this.passwords.length)
    {
      return false;
    }
    for(int i=0; i<operand.passwords.length; ++i)
    {
      if (!operand.passwords[i].equals(this.passwords[i])) return false;
    }
    return true;
  }

  private void initSaltAndIterationCount()
  {
    // The salt is set once per instance from the first PBKDF2 entry in order, which is the newest
    // such entry.
    if (salt == null)
    {
      for (BPassword p: passwords)
      {
        if (p.getEncodingType().equals(BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE))
        {
          BPbkdf2HmacSha256PasswordEncoder hmac = (BPbkdf2HmacSha256PasswordEncoder)p.getPasswordEncoder();
          salt = hmac.getSalt();
          iterationCount = hmac.getIterationCount();
          break;
        }
      }
    }    
  }

  private BPassword getConvertedPassword(BPassword password)
  {
    try
    {
      // Without a known salt and iteration count a fresh encoding is made, which gets a new random
      // salt each time.
      if ((salt != null) && (iterationCount != 0))
      {
        BPbkdf2HmacSha256PasswordEncoder hmac = new BPbkdf2HmacSha256PasswordEncoder();    
        hmac.encode(password.getPasswordEncoder().getValue(), salt, iterationCount);
        return BPassword.make(hmac);
      }
      else
      {
        return BPassword.make(password.getPasswordEncoder().getValue(), 
            BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE);
      }
    }
    catch(Exception e)
    {
      // Any failure is rethrown as SecurityException without a message or cause.
      throw new SecurityException();
    }
  }
  
  private BPassword[] passwords;
  private String salt = null;
  private int iterationCount = 0;
}
