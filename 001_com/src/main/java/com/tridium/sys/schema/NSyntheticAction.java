/*
 * Defines an action that is run by reflection: invoke passes the call to a handler, and the
 * default handler finds a public method on the target named do plus the capitalized action name.
 * The parameter class comes from the class of the default argument, so an action with no default
 * takes no argument and the handler looks for the zero-argument or Context-only forms.
 */
package com.tridium.sys.schema;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

public class NSyntheticAction
  extends NAction
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public NSyntheticAction(int flags,
                          BValue parameterDefault,
                          BFacets facets)
  {
    this(flags, parameterDefault, facets, DEFAULT_HANDLER);
  }
  
  public NSyntheticAction(int flags,
                          BValue parameterDefault,
                          BFacets facets,
                          SyntheticActionInvocationHandler handler)
  {
    super(flags, parameterDefault, facets);

    this.handler = handler;
    // A null default leaves parameterClass null, which makes getParameterType return null and
    // selects the no-argument lookups.
    if (parameterDefault != null)
      parameterClass = parameterDefault.getClass();
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public BValue invoke(
    int actionSlotIndex,
    BComponent target,        // object to invoke callback on
    BValue arg,               // action argument, if any
    Context cx)
  {
    // The slot index is not used; the handler works from the action's name and parameter type.
    return handler.invoke(this, target, arg, cx);
  }

////////////////////////////////////////////////////////////////
// Inner class
////////////////////////////////////////////////////////////////

  /**
   * Handler handles invoking the action methods for
   * a synthetic action.
   */
  public static class SyntheticActionInvocationHandler
  {
    public BValue invoke(NSyntheticAction action,
                         BComponent target,
                         BValue arg,
                         Context cx)
    {
      Class targetClass = target.getClass();
      Type parameterType = action.getParameterType();
      try
      {
        // For an action named reset with no parameter this tries target.doReset() first and then
        // doReset(Context); with a parameter of class P it tries doReset(P) and then doReset(P,
        // Context).
        if (parameterType == null)
        {
          // try with no arguments
          try
          {
            // getMethod finds only public methods, inherited ones included, with exactly these
            // parameter classes; the result is cast to BValue, so a void method yields null.
            Method m = targetClass.getMethod("do" + TextUtil.capitalize(action.getName()), new Class[] {});
            return (BValue)m.invoke(target, new Object[] {});
          }
            // if not available we look for an arg 'doBlah(Context)' call
          catch (NoSuchMethodException e)
          {
            Method m = targetClass.getMethod("do" + TextUtil.capitalize(action.getName()), new Class[] { Context.class });
            return (BValue)m.invoke(target, new Object[] {cx});
          }
        }
        else
        {
          // try with argument
          try
          {
            // The lookup uses the class of the parameter Type, while arg is passed as given.
            Method m = targetClass.getMethod("do" + TextUtil.capitalize(action.getName()), new Class[] { parameterType.getTypeClass() });
            return (BValue)m.invoke(target, new Object[] {arg});
          }

            // if not available we look for an arg 'doBlah(arg, Context)' call
          catch (NoSuchMethodException e)
          {
            Method m = targetClass.getMethod("do" + TextUtil.capitalize(action.getName()), new Class[] { parameterType.getTypeClass(), Context.class });
            return (BValue)m.invoke(target, new Object[] {arg, cx});
          }
        }
      }
      catch (IllegalAccessException e)
      {
        // Each reflective failure is rethrown as ActionInvokeException naming the action: an
        // inaccessible method, an exception thrown by the callback itself, or neither overload
        // present.
        throw new ActionInvokeException("Illegal acccess on action invocation callback for '" + action.getName() + "'.", e );
      }
      catch (InvocationTargetException e)
      {
        throw new ActionInvokeException("Action invocation callback failed for '" + action.getName() + "'.", e );
      }
      catch (NoSuchMethodException e)
      {
        throw new ActionInvokeException("Action invocation callback undefined for '" + action.getName() + "'.", e );
      }
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  SyntheticActionInvocationHandler handler;

  static final SyntheticActionInvocationHandler DEFAULT_HANDLER = new SyntheticActionInvocationHandler();
}
