package javax.baja.sys;

/**
 * TypeIntrospectionException is thrown when attempting to
 * introspect a class and an error occurs.
 */
public class TypeIntrospectionException extends BajaRuntimeException
{
  /**
   * Construct for the introspected class with a message.
   */
  public TypeIntrospectionException(Class<?> introspectedClass, String msg)
  {
    super(msg + " [" + introspectedClass.getName() + "]");
    this.cls = introspectedClass;
  }

  /**
   * Get the Class which caused the introspection error.
   */
  public Class<?> getIntrospectedClass()
  {
    return cls;
  }
  
  private static final long serialVersionUID = 7781323570590219192L;

  private Class<?> cls;

}
