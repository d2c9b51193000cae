/*
 * Carries a new value for one property, which may sit below the component on a slash-separated
 * path. getTarget walks that path once and caches both the container and the Property, which
 * getProperty and commit then reuse. encode checks the reader's permissions before writing
 * anything, then writes the name followed by the encoded value. decode reads them back in the same
 * order.
 */
package javax.baja.sync;

import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;

/**
 * Synchronization operation setting component properties value.
 */
public class SetOp extends SyncOp
{
  public SetOp(BComponent component, String name, BValue value)
  {
    super(component);
    this.name = name;
    this.value = value;
    // Only this constructor sets the timestamp; ops built by the no-argument constructor and
    // filled by decode keep it null.
    this.timestamp = BAbsTime.now();
  }
  
  public SetOp()
  {
  }
  
  public int getId()
  {
    return SET;
  }
  
  public String getSlotName()
  {
    return name;
  }
  
  public BValue getValue()
  {
    return value;
  }

  public BAbsTime getTimestamp()
  {
    return timestamp;
  }

  /**
   * Get the target component for the property.  This is
   * normally the same as the component, but may be a
   * child container for property paths with slash delimiters.
   */
  BComplex getTarget()
  {
    if (target == null)
    {
      target = component;

      String fullName = name;
      int pos = 0;
      String segment = name;
      // Example: for "a/b/c" the loop steps into "a" and then "b", leaving pos at 4, and the tail
      // "c" is then looked up as the property on that child. A name with no slash never enters the
      // loop body, so segment stays the whole name.
      for(;;)
      {
        int next = name.indexOf('/', pos);
        if (next < 0) break;

        segment = name.substring(pos, next);
        pos = next+1;

        target = (BComplex)target.get(segment);
        if (target == null)
          throw new IllegalStateException("Missing property " + fullName);
      }

      if (pos > 0) segment = fullName.substring(pos);
      this.property = target.getProperty(segment);
      if (this.property == null)
        throw new IllegalStateException("Missing property " + fullName);
    }
    return target;
  }

  /**
   * Get the property being set.
   */
  Property getProperty()
  {
    if (property == null) getTarget();
    return property;
  }
  
  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    // A cached target with no property is cleared so that getTarget resolves the path again and
    // fills in property.
    if (getProperty() == null) target = null;
    getTarget().set(getProperty(), value, cx);
  }
  
  void encode(SyncEncoder encoder) throws Exception
  {
    BValue encodeValue = this.value;
    // With no stored value, the current value of the named slot on the component is encoded
    // instead. If that is also null, the op writes nothing at all, not even its header.
    if (encodeValue == null) encodeValue = component.get(name);
    if (encodeValue == null)
    {
      System.out.println("WARNING: SetOp null value: " + name);
      return;
    }

    if (encodeValue.isComponent())
    {
      if (!encoder.getPermissionsFor(encodeValue.asComponent()).hasOperatorRead())
        throw new SyncOp.SyncOpSecurityException("Missing op read permission on component");
    }
    else
    {
      String s = this.name;
      // For a path such as "a/b", permissions are judged by the top-level slot "a" on the
      // component.
      int sep = s.indexOf("/");
      if (sep > -1) s = s.substring(0, sep);
      Slot slot = component.getSlot(s);
      if (slot != null && slot instanceof Property)
      {
        Property prop = (Property)slot;
        BPermissions permissions = encoder.getPermissionsFor(component);
        // The operator flag on the property lets operator read suffice; otherwise admin read is
        // required.
        if ((component.getFlags(prop) & Flags.OPERATOR) != 0)
        {
          if (!permissions.has(BPermissions.operatorRead))
            throw new SyncOp.SyncOpSecurityException("Missing op read permission on value");
        }
        else
        {
          if (!permissions.has(BPermissions.adminRead))
            throw new SyncOp.SyncOpSecurityException("Missing admin read permission on value");
        }
      }
    }

    super.encode(encoder);
    encoder.attr("n", name).endAttr().newLine()
           .key("b");
    encoder.encode(encodeValue);
    // The element is closed with the op's id written as a single character.
    encoder.end(String.valueOf((char)getId())).newLine();
  }
  
  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder decoder) throws Exception
  {
    super.decode(buffer, space, decoder);
    name = decoder.elem().get("n");
    decoder.next();
    value = decoder.decode();
  }
  
  public String toString()
  {
   return "Set: " + componentToString() + "." + name + " -> " + value;
  }
  
  String name;
  BValue value;
  private BAbsTime timestamp;
  BComplex target;
  Property property;
}
