/*
 * Exposes a public method of a program's implementation object as a component action.
 * updateParameter looks up the method named "on" plus the capitalized action name and records its
 * first parameter type and its return type as type specs, which getParameterType,
 * getParameterDefault and getReturnType read back. invoke checks that the parent is still a
 * BProgram with an implementation, looks the method up again whenever that implementation object
 * has changed, converts the argument to the Java parameter type and calls the method reflectively.
 * updateParameter and invoke share the cached implementation and method.
 */
package com.tridium.program;

import com.tridium.sys.schema.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BAction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BProgramAction models the platform API of an
 * action defined by a ProgramBase.
 *
 */
public class BProgramAction
  extends BAction
{

  /*-
  class BProgramAction
  {
    properties
    {
      parameterTypeSpec: BTypeSpec
        property = simple
        default = BTypeSpec.NULL
      returnTypeSpec: BTypeSpec
        property = simple
        default: BTypeSpec.NULL
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.program.BProgramAction(2741727483)1.0$ @*/
/*$$*/

////////////////////////////////////////////////////////////////
// Property "parameterTypeSpec"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code parameterTypeSpec} property.
   * @see #getParameterTypeSpec
   * @see #setParameterTypeSpec
   */
  public static final Property parameterTypeSpec = newProperty(0, BTypeSpec.NULL, null);
  
  /**
   * Get the {@code parameterTypeSpec} property.
   * @see #parameterTypeSpec
   */
  public BTypeSpec getParameterTypeSpec() { return (BTypeSpec)get(parameterTypeSpec); }
  
  /**
   * Set the {@code parameterTypeSpec} property.
   * @see #parameterTypeSpec
   */
  public void setParameterTypeSpec(BTypeSpec v) { set(parameterTypeSpec, v, null); }

////////////////////////////////////////////////////////////////
// Property "returnTypeSpec"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code returnTypeSpec} property.
   * @see #getReturnTypeSpec
   * @see #setReturnTypeSpec
   */
  public static final Property returnTypeSpec = newProperty(0, BTypeSpec.NULL, null);
  
  /**
   * Get the {@code returnTypeSpec} property.
   * @see #returnTypeSpec
   */
  public BTypeSpec getReturnTypeSpec() { return (BTypeSpec)get(returnTypeSpec); }
  
  /**
   * Set the {@code returnTypeSpec} property.
   * @see #returnTypeSpec
   */
  public void setReturnTypeSpec(BTypeSpec v) { set(returnTypeSpec, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgramAction.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public final BProgram getProgram() { return (BProgram)getParent(); }
    
  /**
   * Returns null when no parameter type is recorded, and also when resolving the spec throws; the
   * exception is printed, not passed to the caller.
   */
  public Type getParameterType()
  {
    try
    {
      BTypeSpec typeSpec = getParameterTypeSpec();
      if( typeSpec.isNull() )
      {
        return null;
      }
      else
      {
        return getParameterTypeSpec().getResolvedType();
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Return instance of parameter type
   * with default value to represent action.
   */
  public BValue getParameterDefault()
  {
    // Builds a default instance of the resolved parameter type. Because Throwable is caught, a
    // spec that cannot be resolved, a type that cannot be instantiated, or an instance that is not
    // a BValue all give null.
    try
    {
      BTypeSpec typeSpec = getParameterTypeSpec();
      if( typeSpec.isNull() )
      {
        return null;
      }
      else
      {
        return (BValue)getParameterTypeSpec().getResolvedType().getInstance();
      }
    }
    catch( Throwable e )
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Every failure ends in null: a detached action, a program without an implementation, no
   * matching method, an incompatible argument, or an exception thrown by the program method
   * itself.
   */
  public BValue invoke(BComponent target, BValue arg)
  {
    try
    {
      // check we are still hooked up
      BObject parent = getParent();
      if( !(parent instanceof BProgram ) ) return null;
      BProgram program = (BProgram)parent;
      ProgramBase impl = program.impl;
      if( impl == null ) return null;

      // get call thru method
      if( impl != cachedImpl ) resolveCache(impl);
      // The lookup runs again only when the program's implementation differs by identity from the
      // one last resolved; otherwise the cached Method is reused. A null method means the
      // implementation has no public method with the derived name.
      if( cachedMethod == null ) return null;

      Object result;
      if( cachedMethod.getParameterTypes().length == 1 )
      {
        Object javaArg;
        try
        {
          // unbox primitive and String parameters by their type access code
          switch( Utils.getTypeAccess(cachedMethod.getParameterTypes()[0]) )
          {
            // Codes 0 and 2 through 6 take boolean, int, long, float, double and String values out
            // of the matching B wrapper. Any other code, including 1, passes arg through
            // unchanged.
            case 0: javaArg = new Boolean(((BBoolean)arg).getBoolean()); break;
            case 2: javaArg = new Integer(((BInteger)arg).getInt()); break;
            case 3: javaArg = new Long(((BLong)arg).getLong()); break;
            case 4: javaArg = new Float(((BFloat)arg).getFloat()); break;
            case 5: javaArg = new Double(((BDouble)arg).getDouble()); break;
            case 6: javaArg = ((BString)arg).getString(); break;
            default: javaArg = arg;
          }
        }
        catch(ClassCastException cce)
        {
          // This exception names both types, but the outer Throwable handler also catches it,
          // prints it and returns null.
          throw new BajaRuntimeException("Value of type " + arg.getType() + " not compatible with action parameter " + cachedMethod.getParameterTypes()[0]);
        }
        // The boxed values are unboxed by Method.invoke into the primitive parameter.
        result = cachedMethod.invoke(impl, new Object[] { javaArg });
      }
      else
      {
        result = cachedMethod.invoke(impl, noArgs);
      }

      // A void method yields null here; a result that is not a BValue throws ClassCastException,
      // which also ends in null.
      return (BValue)result;

    }
    catch(InvocationTargetException e)
    {
      // Prints the exception thrown inside the program method rather than the reflection wrapper.
      e.getTargetException().printStackTrace();
      return null;
    }
    catch( Throwable e )
    {
      e.printStackTrace();
      return null;
    }
  }


  /**
   * Uses the same rule as getParameterType, applied to the return type spec.
   */
  public Type getReturnType()
  {
    try
    {
      BTypeSpec typeSpec = getReturnTypeSpec();
      if( typeSpec.isNull() )
      {
        return null;
      }
      else
      {
        return typeSpec.getResolvedType();
      }

    }
    catch( Exception e )
    {
      e.printStackTrace();
      return null;
    }
    
  }

  /**
   * Always repeats the lookup, even for an unchanged impl, and then rewrites both type spec
   * properties from the method's signature. With no matching method, both specs are cleared to
   * NULL.
   */
  void updateParameter(ProgramBase impl)
  {
    Class<?> paramClass = null;
    Class<?> returnClass = null;

    resolveCache(impl);

    if( cachedMethod == null )
    {
      setParameterTypeSpec(BTypeSpec.NULL);
      setReturnTypeSpec(BTypeSpec.NULL);
    }
    else
    {
      try
      {
        Class<?> params[] = cachedMethod.getParameterTypes();
        // Only the first parameter is recorded; a method with no parameters clears the spec.
        if(params.length == 0 )
        {
          setParameterTypeSpec(BTypeSpec.NULL);
        }
        else
        {
          paramClass = params[0];
          // If Sys.getType fails for the class, the error is printed and the parameter spec keeps
          // its previous value.
          Type paramType = Sys.getType(paramClass);
          setParameterTypeSpec(paramType.getTypeSpec());
        }
      }
      catch( Exception e )
      {
        System.out.println("ERROR: Invalid parameter class " + getName() + " " + paramClass);
        e.printStackTrace();
      }

      try
      {
        returnClass = cachedMethod.getReturnType();
        // A void method records no return type.
        if(returnClass == void.class || returnClass == null)
        {
          setReturnTypeSpec(BTypeSpec.NULL);
        }
        else
        {
          Type returnType = Sys.getType(returnClass);
          setReturnTypeSpec(returnType.getTypeSpec());
        }
      }
      catch( Exception e )
      {
        System.out.println("ERROR: Invalid return class " + getName() + " " + returnClass);
        e.printStackTrace();
      }
    }    
  }

  /**
   * impl is stored even when no method matches, so invoke does not repeat a failed lookup for the
   * same instance. getMethods lists public methods, including inherited ones. The first one in its
   * array with the derived name wins, so overloads depend on that order. For example, an action
   * named reset looks for onReset.
   */
  private void resolveCache(ProgramBase impl)
  {
    cachedImpl = impl;
    cachedMethod = null;
    String name = "on" + TextUtil.capitalize(getName());
    Method[] methods = impl.getClass().getMethods();
    for( Method method : methods )
    {
      if( method.getName().equals(name) )
      {
        cachedMethod = method;
        break;
      }
    }    
  }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
  
  static Object[] noArgs = new Object[0];
  /**
   * The implementation instance the cached method was last resolved against; invoke compares it by
   * identity.
   */
  ProgramBase cachedImpl;
  /**
   * The public method found for this action on cachedImpl, or null when none matched.
   */
  Method cachedMethod;


}
