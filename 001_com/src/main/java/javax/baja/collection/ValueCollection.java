/*
 * Presents the current property values of a BComplex as a read-only Collection. Every mutating
 * method throws UnsupportedOperationException. contains, toArray and iterator walk the object's
 * property cursor on each call, so results follow the live object. Equality is identity of the
 * wrapped object, and hashCode comes from that object.
 */
package javax.baja.collection;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * Allows the values of a BComplex to be treated as a Collection
 */
public class ValueCollection
  implements Collection<BValue>
{
  public ValueCollection(BComplex obj)
  {
    this.obj = obj;
  }

  @Override
  public boolean add(BValue val)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(Collection<? extends BValue> values)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(Object value)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeAll(Collection<?> c)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> c)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns false at once for non-BValue arguments; otherwise it compares each value in cursor
   * order with equals.
   */
  @Override
  public boolean contains(Object obj)
  {
    if (!(obj instanceof BValue)) return false;
    for(SlotCursor<Property> pc = this.obj.getProperties(); pc.next();)
    {
      if (pc.get().equals(obj))
        return true;
    }
    return false;
  }

  @Override
  public boolean containsAll(Collection<?> c)
  {
    for(Object p : c)
      if (!contains(p))
        return false;
    return true;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof ValueCollection)
      return ((ValueCollection)obj).obj == this.obj;
    else
      return false;
  }

  @Override
  public int hashCode()
  {
    return obj.hashCode();
  }

  @Override
  public boolean isEmpty()
  {
    return obj.getPropertyCount() == 0;
  }

  @Override
  public int size()
  {
    return obj.getPropertyCount();
  }

  /**
   * The array is sized from the property count and then filled in cursor order, so the cursor must
   * yield exactly that many properties.
   */
  @Override
  public Object[] toArray()
  {
    BValue[] a = new BValue[size()];
    int i = 0;
    for(SlotCursor<Property> pc = this.obj.getProperties(); pc.next(); i++)
      a[i] = pc.get();
    return a;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T[] toArray(T[] out)
  {
    // Rejects arrays whose element type is neither a supertype nor a subtype of BValue, before any
    // copying.
    if (!out.getClass().getComponentType().isAssignableFrom(BValue.class) && !BValue.class.isAssignableFrom(out.getClass().getComponentType())) throw new ArrayStoreException();
    try
    {
      // out is reused only when its length equals size() exactly; for example, 3 properties with
      // an out of length 5 produce a new array of length 3 with out's element type.
      T[] r = size() == out.length ? out : (T[])Array.newInstance(out.getClass().getComponentType(), size());
      int i = 0;
      for(SlotCursor<Property> pc = this.obj.getProperties(); pc.next(); i++)
        r[i] = (T)pc.get();
      return r;
    }catch(ClassCastException e)
    {
      throw new ArrayStoreException();
    }
  }
  
  /**
   * Iterates values in the same property cursor order used by toArray.
   */
  @Override
  public Iterator<BValue> iterator()
  {
    return SlotCursorIterator.iterator(obj.getProperties());
  }

  private BComplex obj;
}
