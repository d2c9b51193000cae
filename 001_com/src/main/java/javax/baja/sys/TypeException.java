/*
 * Exception extending BajaRuntimeException that carries a message, optionally with a chained cause
 * handed to the superclass.
 */
package javax.baja.sys;

/**
 * TypeException
 */
public class TypeException extends BajaRuntimeException
{

  public TypeException(String msg)
  {
    super(msg);
  }

  public TypeException(String msg, Throwable err)
  {
    super(msg, err);
  }

  private static final long serialVersionUID = 5569515009709227568L;
}
