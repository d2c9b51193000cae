package javax.baja.sys;

/**
 * Action is a slot that can be invoked, with an optional
 * parameter and an optional return value.
 */
public interface Action
  extends Slot
{
  /**
   * Get the parameter type, or null if the action takes none.
   */
  Type getParameterType();

  /**
   * Get the default parameter value, or null if the action takes none.
   */
  BValue getParameterDefault();

  /**
   * Get the return type, or null if the action returns nothing.
   */
  Type getReturnType();
}
