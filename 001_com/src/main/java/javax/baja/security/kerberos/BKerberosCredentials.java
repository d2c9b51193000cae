package javax.baja.security.kerberos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;

import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

/**
 * User credentials wrapping a Kerberos GSSCredential. An instance may hold no credential, in which
 * case username and realm are null.
 */
public class BKerberosCredentials
  extends BStruct
  implements BIUserCredentials
{

  public static final Type TYPE = Sys.loadType(BKerberosCredentials.class);

  public Type getType() { return TYPE; }

  public BKerberosCredentials()
  {
    credentials = null;
  }

  public BKerberosCredentials(GSSCredential credential)
  {
    credentials = credential;
  }

  public GSSCredential getCredential()
  {
    return credentials;
  }

  /**
   * Returns the username for the credentials.  In the case of the
   * BKerberosCredentials, this just pulls out the name.  If there is an
   * associated realm then it will not be included; it must be obtained via the
   * call to getRealm.  If there are no credentials, this method returns null.
   * If there is an error extracting the username from the credentials, this
   * method throws an AuthenticationException.
   */
  public String getUsername()
  {
    if (credentials == null)
      return null;

    // The username is computed once and cached. It is derived from the credential present at the
    // first successful call.
    if (username == null)
    {
      try
      {
        String tmp = credentials.getName().toString();
        int index = tmp.indexOf("@");
        if (index > -1)
        {
          tmp = tmp.substring(0, index);
        }

        username = tmp;
      }
      catch (GSSException e)
      {
        throw new AuthenticationException("Could not extract username from credentials");
      }
    }

    return username;
  }

  public String getRealm()
  {
    if (credentials == null)
      return null;

    try
    {
      String tmp = credentials.getName().toString();
      int index = tmp.indexOf("@");
      if (index > -1)
      {
        return tmp.substring(index + 1);
      }
    }
    catch (GSSException e)
    {
      throw new AuthenticationException("Could not extract realm name from credentials");
    }
    return null;
  }

  public boolean isExpired()
  {
    // A missing credential counts as not expired.
    if (credentials == null)
      return false;

    try
    {
      // Only a remaining lifetime of exactly 0 counts as expired. An indefinite lifetime is
      // reported as Integer.MAX_VALUE, so it never expires.
      return (credentials.getRemainingLifetime() == 0);
    }
    catch (GSSException e)
    {
      throw new AuthenticationException("Could not extract remaining lifetime from credentials");
    }
  }

  public void destroyTicket()
  {
    try
    {
      credentials.dispose();
    }
    catch (GSSException ge)
    {
    }
  }

////////////////////////////////////////////////////////////////
// Credentials encoding
////////////////////////////////////////////////////////////////

  /**
   * Decodes a copy of these credentials holding the
   * GSSCredential serialized in the given bytes.
   */
  public BICredentials decodeCredentials(byte[] bytes, Context context)
    throws IOException
  {
    // Decoding fills a new copy and leaves this instance unchanged.
    BKerberosCredentials copy = (BKerberosCredentials)newCopy();
    try
    {
      ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
      ObjectInputStream ois = new ObjectInputStream(bais)
      {
        private boolean rootResolved = false;

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc)
          throws IOException, ClassNotFoundException
        {
          // Only the first class resolved, that of the root object, must be a GSSCredential.
          // Classes resolved later for its fields pass through unchecked.
          Class<?> cls = super.resolveClass(desc);
          if (!rootResolved)
          {
            if (!GSSCredential.class.isAssignableFrom(cls))
              throw new InvalidClassException(desc.getName(), "not a GSSCredential");
            rootResolved = true;
          }
          return cls;
        }

        @Override
        protected Class<?> resolveProxyClass(String[] interfaces)
          throws IOException, ClassNotFoundException
        {
          // Dynamic proxy classes are refused outright, whatever interfaces they name.
          throw new InvalidClassException("proxy classes are not supported");
        }
      };
      copy.credentials = (GSSCredential)ois.readObject();
    }
    catch (ClassNotFoundException cnfe)
    {
      // On ClassNotFoundException the copy is still returned, with credentials as newCopy left it.
      cnfe.printStackTrace();
    }
    return copy;
  }
  
  /**
   * Returns the byte array encoding of these credentials.
   */
  public byte[] encodeCredentials(Context context)
    throws IOException
  {
    // serialize the GSSCredential with plain Java object serialization
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Plain Java serialization requires the credential to be Serializable, or
    // NotSerializableException is thrown. A null credential is written as null and decodes back to
    // null.
    ObjectOutputStream oos = new ObjectOutputStream(baos);
    oos.writeObject(credentials);
    oos.flush();
    byte[] out = baos.toByteArray();
    baos.close();
    return out;
  }

  public boolean equivalent(Object other)
  {
    if (other == null) return false;
    if (other.getClass() != getClass()) return false;

    BKerberosCredentials that = (BKerberosCredentials)other;

    // Two instances holding no credential are equivalent.
    if (that.getCredential() == null) return this.getCredential() == null;
    return that.getCredential().equals(this.getCredential());
  }
  
////////////////////////////////////////////////////////////////
// Attributes 
////////////////////////////////////////////////////////////////
  GSSCredential credentials;
  private String username = null;
}
