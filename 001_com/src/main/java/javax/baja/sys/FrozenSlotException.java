package javax.baja.sys;

/**
 * FrozenSlotException is thrown when a component slot
 * is frozen but an attempt is made to perform an unsupported
 * operation on the slot.
 */
public class FrozenSlotException extends BajaRuntimeException
{

/**
 * This constructor takes a detail message string 
 * and creates a <code>FrozenSlotException</code> 
 * with it.
 *
 * @param message the detail message
 */
public FrozenSlotException(String message)
{
  super(message);
}

/**
 * This constructor takes a slot and creates a
 * <code>FrozenSlotException</code> with its
 * string form.
 *
 * @param name the frozen slot
 */
public FrozenSlotException(Slot name)
{
  // A null slot gives the message "null" instead of throwing.
  super(String.valueOf(name));
}

private static final long serialVersionUID = 919335255647691105L;

}
