/*
 * Signals a validation failure as a subtype of BajaRuntimeException, and its four constructors
 * hand message and cause straight to that superclass. BVersionValidator throws one carrying
 * lexicon text when a string fails to parse as a Version.
 */
package javax.baja.util;

import javax.baja.sys.BajaRuntimeException;

/**
 * A runtime exception specific to validation errors.
 *
 */
public class CannotValidateException
  extends BajaRuntimeException
{
  public CannotValidateException() { super(); }
  public CannotValidateException(String msg, Throwable cause) { super(msg, cause); }
  public CannotValidateException(String msg) { super(msg); }
  public CannotValidateException(Throwable cause) { super(cause); }
  
  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////   
  
  private static final long serialVersionUID = 3197528463461785695L;
}
