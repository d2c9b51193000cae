package javax.baja.sys;

/**
 * NoSuchSlotException is thrown when a getter or setter
 * method is called to retrieve or modify a slot which does
 * not exist.
 */
public class NoSuchSlotException extends BajaRuntimeException
{

  public NoSuchSlotException(String name)
  { 
    super(name); 
  }
  
  /**
   * Message is the type followed by the slot name, for example "Type.slotName"; slot must not be
   * null.
   */
  public NoSuchSlotException(Type type, Slot slot)
  { 
    super(type + "." + slot.getName()); 
  }
  
  private static final long serialVersionUID = -5134514290569556803L;
}
