package com.tridium.user;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.baja.nre.util.SecurityUtil;
import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*********************************************************
 * The BRetrievePasswordCredential is a concrete implementation
 * of the credentials interface for doing password recovery.
 * It holds a username and an email address.
 *
 */
public class BRetrievePasswordCredential
  extends BStruct 
  implements BIUserCredentials
{ 
  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  // --------------------------------------------------------------
  // Property "username"
  // --------------------------------------------------------------
  
  /**
   * Slot for the {@code username} property.
   * @see #getUsername
   * @see #setUsername
   */
  public static final Property username = newProperty(0, BString.DEFAULT, null);
  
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
  
  // --------------------------------------------------------------
  // Property "email"
  // --------------------------------------------------------------
  
  /**
   * Slot for the {@code email} property.
   * @see #getEmail
   * @see #setEmail
   */
  public static final Property email = newProperty(0, BString.DEFAULT, null);
  
  /**
   * Get the {@code email} property.
   * @see #email
   */
  public String getEmail() { return getString(email); }
  
  /**
   * Set the {@code email} property.
   * @see #email
   */
  public void setEmail(String v) { setString(email, v, null); }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  //region Type

  /**
   * Returns the type for this object.
   * @see #TYPE
   */
  public Type getType() { return TYPE; }
  
  /** Instance of {@code BRetrievePasswordCredential}. */
  public static final Type TYPE = Sys.loadType(BRetrievePasswordCredential.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//endregion Type

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  /** 
   * Construct a BRetrievePasswordCredential instance with the username and email. 
   */  
  public BRetrievePasswordCredential(String username,String email) 
  { 
    // Both values go through the property setters, so they are stored as slots and encoded by
    // encodeCredentials.
    setUsername(username);
    setEmail(email);
  }

  /** 
   * Construct a BRetrievePasswordCredential instance with default values. 
   */  
  public BRetrievePasswordCredential()
  { 
  }

//////////////////////////////////////////////////////////////////////////
// BIUserCredentials
////////////////////////////////////////////////////////////////////////// 
    
  /*
  * Encode the credentials into bytes which can be sent over the wire.
  * The actual format of bytes an implementation produces will be
  * specific to that scheme.
  */
  public byte[] encodeCredentials(Context context) throws IOException
  { 
    ByteArrayOutputStream out = new ByteArrayOutputStream(); 
    DataOutputStream dataout = new DataOutputStream(out); 
    // The order is username, then email; decodeCredentials reads them back in that order.
    BString.make(getUsername()).encode(dataout); 
    BString.make(getEmail()).encode(dataout); 
    dataout.flush(); 
    return out.toByteArray(); 
  } 

  /*
  * Decode the credentials from a byte array.  This method is 
  * guaranteed to be invoked on a newly defaulted instance.
  */
  public BICredentials decodeCredentials(byte[] encoded, Context context) throws IOException 
  { 
    ByteArrayInputStream in = new ByteArrayInputStream(encoded); 
    DataInputStream datain = new DataInputStream(in); 
    // The decoded values are set on a copy, so this instance is never changed.
    BRetrievePasswordCredential cred = (BRetrievePasswordCredential)newCopy(); 
    // set is called with the Property and value directly, matching the encode order above.
    cred.set(username, (BValue)BString.DEFAULT.decode(datain));
    cred.set(email, (BValue)BString.DEFAULT.decode(datain));       
    return cred; 
  } 

  public boolean equivalent(Object obj) 
  { 
    // Only the exact same class matches. Both fields are compared with SecurityUtil.equals rather
    // than String.equals.
    return obj != null && obj.getClass() == getClass() 
    && SecurityUtil.equals(((BRetrievePasswordCredential)obj).getUsername(), getUsername()) 
    && SecurityUtil.equals(((BRetrievePasswordCredential)obj).getEmail(), getEmail());
   
  }  
}
