package javax.baja.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <code>BUsernameCredential</code> is an implementation of
 * <code>BIUserCredentials</code>.
 *
 * @see javax.baja.security.BIUserCredentials
 */
@NiagaraSlots
  (
    properties = 
    {
      @NiagaraProperty
      (
        name = "username",
        type = "BString",
        defaultValue = ""
      )
    }
  )
public class BUsernameCredential extends BStruct
  implements BIUserCredentials
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "username"

  /**
   * Slot for the {@code username} property.
   * @see #getUsername
   * @see #setUsername
   */
  public static final Property username = newProperty(0, "", null);

  /**
   * Get the {@code username} property.
   * @see #username
   */
  public String getUsername() { return getString(username); }

  /**
   * Set the {@code username} property.
   * @see #username
   */
  public void setUsername(String v) { setString(username, v, null); }

  //endregion Property "username"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsernameCredential.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  /**
   * Construct a new {@code BUsernameCredential}
   * with no information at all.
   */
  public BUsernameCredential()
  {
  }

  /**
   * Construct a new {@code BUsernameCredential} with the specified
   * username.
   * @param username username
   */
  public BUsernameCredential(String username)
  {
    super();
    setUsername(username);
  }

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

    //read the username
    BUsernameCredential c = (BUsernameCredential)newCopy();
    // Reads the single username written by encodeCredentials into a copy, leaving this object
    // unchanged.
    c.set(username, (BValue)BString.DEFAULT.decode(dataIn));

    return c;
  }

  /**
   * Return whether or not this object represents the same
   * credentials as another object.
   */
  public boolean equivalent(Object obj)
  {
    if (obj == null) return false;
    // Exact class equality, so a subclass is never equivalent.
    if (obj.getClass() != getClass()) return false;
    // Only the username matters; this credential carries nothing else.
    if (!SecurityUtil.equals(((BUsernameCredential)obj).getUsername(), getUsername())) return false;
    return true;
  }
}
