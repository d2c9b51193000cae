package com.tridium.sys.schema;

import java.lang.reflect.InvocationTargetException;

import javax.baja.sys.BObject;
import javax.baja.sys.TypeException;

/**
 * ObjectType models a plain object type, neither simple, complex
 * nor singleton; each instance is made by its no-argument constructor.
 */
public class ObjectType
  extends NType
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  ObjectType(ObjectIntrospector ix)
  {
    super(ix);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Get a new instance made by the class's public no-argument constructor.
   */
  public BObject getInstance()
  {
    // Checked first, so an abstract type fails before any reflection is tried.
    checkConcrete();
    try
    {
      return (BObject)typeClass.getConstructor().newInstance();
    }
    catch (InvocationTargetException e)
    {
      // Unwrapped so the TypeException carries what the constructor itself threw, not the
      // reflection wrapper.
      throw new TypeException("Cannot make instance of " + this, e.getCause());
    }
    catch (ReflectiveOperationException e)
    {
      // This catch must follow InvocationTargetException, its subclass. A missing public
      // no-argument constructor, an abstract class or denied access lands here.
      throw new TypeException("Cannot make instance of " + this, e);
    }
  }
}
