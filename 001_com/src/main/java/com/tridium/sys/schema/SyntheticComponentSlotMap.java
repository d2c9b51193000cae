/*
 * Per-instance storage for a synthetic component, keyed by slot index. Reads fall back to the
 * default property on the type when no value is stored, and complex defaults are copied before
 * being handed out. The typed accessors box and unbox through g and s, and invoke hands actions to
 * the synthetic action at that index.
 */
package com.tridium.sys.schema;

import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

public class SyntheticComponentSlotMap extends ComponentSlotMap
{
  public BComplex newBComplexInstance()
  {
    return (BComplex)getType().getInstance();
  }

  public ComplexSlotMap newSlotMapInstance()
  {
    return new SyntheticComponentSlotMap();
  }

  /**
   * A frozen slot uses this instance's propFlags entry when present and otherwise the type's slot
   * flags at the same index; a slot that is not frozen reports its own flags.
   */
  public int getFlags(Slot slot)
  {
    NSlot nSlot = (NSlot)slot;
    try
    {
      if (nSlot.isFrozen)
      {
        Integer inst = (Integer)propFlags.get(nSlot.index);
        if (inst == null) // no instance flags
          return getType().slots[nSlot.index].flags;
        return inst.intValue();
      }
      return nSlot.flags;
    }
    catch(RuntimeException e)
    {
      System.out.println("ComponentSlotMap.getFlags: " + nSlot);
      System.out.println("  instance.type  " + getType());
      System.out.println("  slot.type:     " + nSlot.getDeclaringType());
      System.out.println("  slot.index:    " + nSlot.index);
      System.out.println("  slot.isFrozen: " + nSlot.isFrozen);
      System.out.println("  type.slots.length:        " + getType().slots.length);
      System.out.println("  type.defaultFlags.length: " + getType().defaultFlags.length);
      e.printStackTrace();
      throw e;
    }
  }
  
  public void setFlags(Slot slot, int flags, Context cx)
  {
  }

  /**
   * When nothing is stored, a complex default is copied so that edits through the result never
   * change the shared default; simple defaults are returned directly.
   */
  public BValue g(int slot)
  {
    BValue val = (BValue)propValues.get(slot);
    if (val == null)
    {
      if (((NProperty)getType().slots[slot]).value.getType().is(BComplex.TYPE))
      {
        val = ((NProperty)getType().slots[slot]).value.newCopy(true);
        // reset defaults to the default copy just created
        set(getType().slots[slot].asProperty(), null, null, val, (ComplexSlotMap)(val.asComplex().fw(1)), null);
        return val;
      }
      else
        return ((NProperty)getType().slots[slot]).value;
    }
    return val;
  }

  /**
   * A value is dropped back to the default only if it is equivalent to the default and the slot's
   * declaring type is not a BComplex type; in every other case it is stored, even when it equals
   * the default.
   */
  public void s(int slot, BValue val)
  {
    if (((NProperty)getType().slots[slot]).isEquivalentToDefaultValue(val)
    && !getType().slots[slot].getDeclaringType().is(BComplex.TYPE))
      propValues.remove(slot);
    else
      propValues.put(slot, val);
  }

  /**
   * The typed getters cast the result of g, so using one on a slot holding another value type
   * throws ClassCastException.
   */
  public boolean gb(int slot)
  {
    return ((BBoolean)g(slot)).getBoolean();
  }

  public int gi(int slot)
  {
    return ((BInteger)g(slot)).getInt();
  }

  public long gj(int slot)
  {
    return ((BLong)g(slot)).getLong();
  }

  public float gf(int slot)
  {
    return ((BFloat)g(slot)).getFloat();
  }

  public double gd(int slot)
  {
    return ((BDouble)g(slot)).getDouble();
  }

  public String gs(int slot)
  {
    return ((BString)g(slot)).getString();
  }

  public void sb(int slot, boolean b)
  {
    s(slot, BBoolean.make(b));
  }

  public void si(int slot, int i)
  {
    s(slot, BInteger.make(i));
  }

  public void sj(int slot, long l)
  {
    s(slot, BLong.make(l));
  }

  public void sf(int slot, float f)
  {
    s(slot, BFloat.make(f));
  }

  public void sd(int slot, double d)
  {
    s(slot, BDouble.make(d));
  }

  public void ss(int slot, String str)
  {
    s(slot, BString.make(str));
  }

  /**
   * The slot at this index must be an NSyntheticAction, or the cast fails.
   */
  public BValue invoke(int slot, BComponent comp, BValue arg, Context cx)
  {
    return ((NSyntheticAction)getType().slots[slot].asAction()).invoke(slot, comp, arg, cx);
  }
  
  /**
   * Maps slot index to a stored value; a missing key means g returns the type's default.
   */
  private IntHashMap propValues = new IntHashMap();
  private IntHashMap propFlags  = new IntHashMap();
}
