/*
 * Unchecked exception for registry failures; its constructors pass an optional message and cause
 * on to BajaRuntimeException.
 */
package javax.baja.registry;

import javax.baja.sys.BajaRuntimeException;

/**
 * RegistryException.
 * 
 */
public class RegistryException extends BajaRuntimeException {

  public RegistryException(String msg) {
    super(msg);
  }
  
  public RegistryException(String msg, Throwable cause)   { super(msg, cause); }

  /**
   * No message or cause is set here.
   */
  public RegistryException()
  {
  }

// Serializable
  private static final long serialVersionUID = -991701007287638814L;
}
