package javax.baja.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <code>BUsernameAndPassword</code> is an implementation of
 * <code>BIUserCredentials</code>.
 *
 * @see javax.baja.security.BIUserCredentials
 */
@NiagaraType(agent = @AgentOn( types = "baja:ClientCredentials" ))
public class BUsernameAndPassword extends BStruct
  implements BIUserCredentials, BIAgent
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "username"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>username</code> property.
   * @see javax.baja.security.BUsernameAndPassword#getUsername
   * @see javax.baja.security.BUsernameAndPassword#setUsername
   */
  public static final Property username = newProperty(0, BString.DEFAULT, null);

  /**
   * Get the <code>username</code> property.
   * @see javax.baja.security.BUsernameAndPassword#username
   */
  public String getUsername() { return getString(username); }
  
  /**
   * Set the <code>username</code> property.
   * @see javax.baja.security.BUsernameAndPassword#username
   */
  public void setUsername(String v) { setString(username, v, null); }

////////////////////////////////////////////////////////////////
// Property "password"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>password</code> property.
   * @see javax.baja.security.BUsernameAndPassword#getPassword
   * @see javax.baja.security.BUsernameAndPassword#setPassword
   */
  public static final Property password = newProperty(0, BPassword.DEFAULT, null);

  /**
   * Get the <code>password</code> property.
   * @see javax.baja.security.BUsernameAndPassword#password
   */
  public BPassword getPassword() { return (BPassword)get(password); }
  
  /**
   * Set the <code>password</code> property.
   * @see javax.baja.security.BUsernameAndPassword#password
   */
  public void setPassword(BPassword v) { set(password, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Get the object's type.
   */
  public Type getType() { return TYPE; }

  /**
   * Get the static type this class represents.
   */
  public static final Type TYPE = Sys.loadType(BUsernameAndPassword.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construct a new <code>BUsernameAndPassword</code> with the specified
   * username and password.
   */
  public BUsernameAndPassword(String username, BPassword password)
  {
    setUsername(username);
    setPassword(password);
  }

  /**
   * Construct a new <code>BUsernameAndPassword</code> with the specified
   * username and password.
   */
  public BUsernameAndPassword(String username, String password)
  {
    this(username, BPassword.make(password, (Context)null));
  }

  /**
   * Construct a new <code>BUsernameAndPassword</code>
   * with no information at all.
   */
  public BUsernameAndPassword()
  {
  }


////////////////////////////////////////////////////////////////
// BIUserCredentials
////////////////////////////////////////////////////////////////

  /**
   * Put this object's credentials into an array of bytes.
   */
  public byte[] encodeCredentials(Context context)
    throws IOException
  {
    //make us a byte array out stream to serialize objects into
    ByteArrayOutputStream bon = new ByteArrayOutputStream();
    DataOutputStream dataOut = new DataOutputStream(bon);

    //serialize the username to the output stream
    BString.make(getUsername()).encode( dataOut );

    //serialize the password to the output stream
    getPassword().encode(dataOut, context);

    //flush the output stream, and get the byte array
    dataOut.flush();
    byte[] buf = bon.toByteArray();

    //return the byte array to the caller
    return buf;
  }

  /**
   * Take an array of bytes as returned by encodeCredentials
   * and produce a BIUserCredentials that matches the original.
   * The object returned does not need to be of the same
   * type as the the original.
   */
  public BICredentials decodeCredentials(byte[] buf, Context context)
    throws IOException
  {
    //setup the byte array input stream
    ByteArrayInputStream bin = new ByteArrayInputStream(buf);
    DataInputStream dataIn = new DataInputStream(bin);

    //read the username and password
    BUsernameAndPassword c = (BUsernameAndPassword)newCopy();
    // Fields must be read in the order encodeCredentials wrote them: username, then password.
    c.set(username, (BValue)BString.DEFAULT.decode(dataIn));
    c.set(password, (BValue)BPassword.DEFAULT.decode(dataIn, context));

    return c;
  }

  /**
   * Return whether or not this object represents the same
   * credentials as another object.
   */
  public boolean equivalent(Object obj)
  {
    if (obj == null) return false;
    // Exact class equality, so a subclass is never equivalent to this class.
    if (obj.getClass() != getClass()) return false;
    if (!SecurityUtil.equals(((BUsernameAndPassword)obj).getUsername(), getUsername())) return false;

    // if the passwords are not equal they can still be compared
    // by value when both are reversible
    BPassword oPass = ((BUsernameAndPassword)obj).getPassword();
    if (oPass.equals(getPassword()))
    {
      return true;
    }
    else
    {
      // Differing encodings can still hold the same password only when both can be decoded and
      // compared by value.
      if (oPass.getPasswordEncoder().isReversible() && getPassword().getPasswordEncoder().isReversible())
      {
        return oPass.validate(getPassword());
      }
    }
    return false;
  }

  public boolean isNewUser()
  {
    return newUser;
  }

  public void setNewUser(boolean newUser)
  {
    this.newUser = newUser;
  }

  /**
   * Runtime-only flag; it is not a property, so it is not encoded or copied by newCopy.
   */
  private boolean newUser = false;

}
