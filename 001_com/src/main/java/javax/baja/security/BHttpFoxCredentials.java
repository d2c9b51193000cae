/*
 * Holds a username and a session id as two string properties and serves as user credentials.
 * encodeCredentials writes both as BString encodings, username first, into a byte array.
 * decodeCredentials reads them back in that same order into a new copy, and equivalent requires
 * the same class and matching values for both fields.
 */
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
 * BHttpFoxCredentials conveys a username and session id as credentials.
 */
@NiagaraType(
  agent = @AgentOn(types = { "baja:ClientCredentials" })
)
public class BHttpFoxCredentials extends BStruct implements BIUserCredentials, BIAgent
{

////////////////////////////////////////////////////////////////
// Property "username"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code username} property.
   * @see #getUsername
   * @see #setUsername
   */
  public static final Property username = newProperty(0, BString.DEFAULT, null);
  
  @Override
  public String getUsername() { return  getString(username); }
  public void setUsername(String  v) {  setString(username, v, null); }

////////////////////////////////////////////////////////////////
// Property "sessionId"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code sessionId} property.
   * @see #getSessionId
   * @see #setSessionId
   */
  public static final Property sessionId = newProperty(0, BString.DEFAULT, null);
  
  public String getSessionId() { return  getString(sessionId); }
  public void setSessionId(String  v) {  setString(sessionId, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }  
  /** Type for this class. */
  public static final Type TYPE = Sys.loadType(BHttpFoxCredentials.class);
  
  public BHttpFoxCredentials()
  {
  }
  
  // Both values go through the setters with a null context, just as a later change through
  // setUsername or setSessionId would.
  public BHttpFoxCredentials(String username, String sessionId)
  {
    setUsername(username);
    setSessionId(sessionId);  
  }
  
  /**
   * Take the raw encoded data and re-construct a credentials
   * instance.
   */
  @Override
  public BICredentials decodeCredentials(byte[] data, Context cx) throws IOException
  {
    ByteArrayInputStream bIn = new ByteArrayInputStream(data);
    DataInputStream dIn = new DataInputStream(bIn); 
    // The decoded values land in a fresh copy, so the instance that decodes is left untouched and
    // serves only as a template.
    BHttpFoxCredentials  cp = (BHttpFoxCredentials)newCopy();
    // Reads must follow the write order in encodeCredentials: username first, then sessionId.
    // Swapping either side would silently exchange the two fields.
    cp.set(username, (BValue)BString.DEFAULT.decode(dIn));
    cp.set(sessionId, (BValue)BString.DEFAULT.decode(dIn));
    return cp;  
  }

  /**
   * Encode the credentials instance into raw data.
   */
  @Override
  public byte[] encodeCredentials(Context cx) throws IOException
  {
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    DataOutputStream dOut = new DataOutputStream(bOut);  
    // Each string is wrapped with BString.make so it uses the same encoding that
    // BString.DEFAULT.decode reads back on the decoding side.
    BString.make(getUsername()).encode(dOut);
    BString.make(getSessionId()).encode(dOut);
    // Flushing before toByteArray makes sure everything written through dOut has reached bOut.
    dOut.flush();
    return bOut.toByteArray();
  }
  
  /**
   *  return TRUE if the both usernames and sessionIds match
   */
  @Override
  public boolean equivalent(Object o)
  {
    // An exact class match is required, so a subclass instance never counts as equivalent, and
    // null yields false. Both the username and the session id must then compare equal through
    // SecurityUtil.equals.
    return ((o != null) && (o.getClass() == getClass())
            && SecurityUtil.equals(((BHttpFoxCredentials)o).getUsername(), getUsername())
            && SecurityUtil.equals(((BHttpFoxCredentials)o).getSessionId(), getSessionId()));  
  }

}
