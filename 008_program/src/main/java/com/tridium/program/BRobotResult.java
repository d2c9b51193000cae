package com.tridium.program;

import javax.baja.sys.BBlob;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRobotResult models the result of
 * a robot run encapsulated as a component.
 *
 */
public class BRobotResult
  extends BComponent
{
  /*-
  class BRobotResult
  {
    properties
    {
      log: String
        property = simple
        default = ""
      success: boolean
        property = simple
        default = true
      failCause: String
        property = simple
        default = ""
      untrustedCertificate: BBlob
        property = simple
        default = BBlob.DEFAULT
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.program.BRobotResult(2636496115)1.0$ @*/
/*$$*/

////////////////////////////////////////////////////////////////
// Property "log"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code log} property.
   * @see #getLog
   * @see #setLog
   */
  public static final Property log = newProperty(0, "", null);
  
  /**
   * Get the {@code log} property.
   * @see #log
   */
  public String getLog() { return getString(log); }
  
  /**
   * Set the {@code log} property.
   * @see #log
   */
  public void setLog(String v) { setString(log, v, null); }

////////////////////////////////////////////////////////////////
// Property "success"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code success} property.
   * @see #getSuccess
   * @see #setSuccess
   */
  public static final Property success = newProperty(0, true, null);
  
  /**
   * Get the {@code success} property.
   * @see #success
   */
  public boolean getSuccess() { return getBoolean(success); }
  
  /**
   * Set the {@code success} property.
   * @see #success
   */
  public void setSuccess(boolean v) { setBoolean(success, v, null); }

////////////////////////////////////////////////////////////////
// Property "failCause"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code failCause} property.
   * @see #getFailCause
   * @see #setFailCause
   */
  public static final Property failCause = newProperty(0, "", null);
  
  /**
   * Get the {@code failCause} property.
   * @see #failCause
   */
  public String getFailCause() { return getString(failCause); }
  
  /**
   * Set the {@code failCause} property.
   * @see #failCause
   */
  public void setFailCause(String v) { setString(failCause, v, null); }

////////////////////////////////////////////////////////////////
// Property "untrustedCertificate"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code untrustedCertificate} property.
   * @see #getUntrustedCertificate
   * @see #setUntrustedCertificate
   */
  public static final Property untrustedCertificate = newProperty(0, BBlob.DEFAULT, null);
  
  /**
   * Get the {@code untrustedCertificate} property.
   * @see #untrustedCertificate
   */
  public BBlob getUntrustedCertificate() { return (BBlob)get(untrustedCertificate); }
  
  /**
   * Set the {@code untrustedCertificate} property.
   * @see #untrustedCertificate
   */
  public void setUntrustedCertificate(BBlob v) { set(untrustedCertificate, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRobotResult.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  public BRobotResult(String log) {
    setLog(log);
  }

  /**
   * Success defaults to true, so the one-argument constructor reports a successful run.
   */
  public BRobotResult(String log, boolean success) {
    setLog(log);
    setSuccess(success);
  }

  /**
   * Keeps the default constructor, since declaring the others removes the implicit one.
   */
  public BRobotResult () { }

}
