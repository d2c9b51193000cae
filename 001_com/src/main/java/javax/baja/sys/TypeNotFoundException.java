/*
 * Narrower TypeException built only from a message, so any handler catching TypeException also
 * catches it.
 */
package javax.baja.sys;

/**
 * TypeNotFoundException
 */
public class TypeNotFoundException extends TypeException
{

  public TypeNotFoundException(String msg)
  {
    super(msg);
  }

  private static final long serialVersionUID = -4701865300078563220L;
}
