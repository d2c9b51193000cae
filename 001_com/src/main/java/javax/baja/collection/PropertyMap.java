/*
 * Presents a BComplex's properties as a read-only Map, with each Property slot as a key and its
 * current BValue as the value. Lookups, size and iteration read the live object on each call, so
 * they reflect its present properties. keySet and values return views over the same object,
 * PropertySet and ValueCollection, while entrySet builds a separate snapshot. Every mutating
 * method throws UnsupportedOperationException.
 */
package javax.baja.collection;

import java.lang.reflect.Array;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * Allows the properties of a BComplex to be treated as a Map
 */
public class PropertyMap
  implements Map<Property, BValue>
{
  public PropertyMap(BComplex obj)
  {
    this.obj = obj;
  }

  @Override
  public void clear()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Frozen properties are looked up by the Property itself, and a NoSuchSlotException means the
   * key is absent. Other properties are looked up by name, and a null result counts as absent.
   */
  @Override
  public boolean containsKey(Object obj)
  {
    if (obj instanceof Property)
    {
      Property key = ((Property)obj);
      if (key.isFrozen())
      {
        try
        {
          this.obj.get(((Property)obj));
          return true;
        }
        catch(NoSuchSlotException e)
        {
          return false;
        }
      }
      else
        return this.obj.get((((Property)obj).getName())) != null;
    }
    else
      return false;
  }

  /**
   * Linear scan comparing each property's current value with equals, so the cost grows with the
   * property count.
   */
  @Override
  public boolean containsValue(Object value)
  {
    for(SlotCursor<Property> pc = obj.getProperties(); pc.next();)
      if (pc.get().equals(value))
        return true;
    
    return false;
  }
  
  /**
   * Builds a new HashSet on each call. Later changes to the object are not seen in it, and changes
   * to the set do not reach the object.
   */
  @Override
  public Set<java.util.Map.Entry<Property,BValue>> entrySet()
  {
    Set<Map.Entry<Property,BValue>> s = new HashSet<>();
    
    for(SlotCursor<Property> pc = obj.getProperties(); pc.next();)
      s.add(new AbstractMap.SimpleEntry<>(pc.property(), pc.get()));
    
    return s;
  }

  /**
   * Two maps are equal when their wrapped objects are equal; entries are not compared. hashCode
   * uses the same object, so the two stay consistent.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof PropertyMap)
      return ((PropertyMap)obj).obj.equals(this.obj);
    else
      return false;
  }

  /**
   * Uses the same frozen-versus-name split as containsKey. A missing frozen slot or a non-Property
   * key yields null.
   */
  @Override
  public BValue get(Object obj)
  {
    if (obj instanceof Property)
    {
      Property p = (Property)obj;
      if(p.isFrozen())
        try
        {
          return this.obj.get((Property)obj);
        }
        catch(NoSuchSlotException e)
        {
          return null;
        }
      else
        return this.obj.get(((Property)obj).getName());
    }
    else
      return null;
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

  /**
   * Returns a live view backed by the same object rather than a copy.
   */
  @Override
  public Set<Property> keySet()
  {
    return new PropertySet(obj);
  }

  @Override
  public BValue put(Property key, BValue value)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map<? extends Property,? extends BValue> map)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public BValue remove(Object obj)
  {
    throw new UnsupportedOperationException();
  }
  @Override
  public int size()
  {
    return obj.getPropertyCount();
  }
  @Override
  public Collection<BValue> values()
  {
    return new ValueCollection(obj);
  }
  
  /**
   * Read-only Set of the object's Property slots; all mutators throw
   * UnsupportedOperationException.
   */
  public static class PropertySet
    implements Set<Property>
  {
    public PropertySet(BComplex obj)
    {
      this.obj = obj;
    }

    @Override
    public boolean add(Property p)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(Collection<? extends Property> properties)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clear()
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(Object p)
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
     * A Property counts as contained only if it is the very instance the object returns for that
     * name, so a same-named Property from another object is rejected.
     */
    @Override
    public boolean contains(Object obj)
    {
      if (!(obj instanceof Property)) return false;
      Property p = (Property)obj;
      return p == this.obj.getProperty(p.getName());
    }
    
    @Override
    public boolean containsAll(Collection<?> c)
    {
      for(Object p : c) if (!contains(p)) return false;
      return true;
    }
    
    /**
     * Equality and hashCode are both tied to the wrapped object, with equality checked by
     * identity.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (obj instanceof PropertySet) return ((PropertySet)obj).obj == this.obj;
      else return false;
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

    @Override
    public Object[] toArray()
    {
      return obj.getPropertiesArray();
    }

    /**
     * Copies straight into out when it is long enough. If out is shorter, arraycopy throws
     * IndexOutOfBoundsException and a new array of exactly size() elements is allocated instead;
     * for example, 3 properties and an out of length 2 give a fresh array of length 3.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] out)
    {
      T[] r;
      try
      {
        System.arraycopy(obj.getPropertiesArray(), 0, out, 0, size());
        r = out;
      }
      catch(IndexOutOfBoundsException e)
      {
        r = (T[])Array.newInstance(out.getClass().getComponentType(), size());
        System.arraycopy(obj.getPropertiesArray(), 0, r, 0, size());
      }      
      return r;
    }
    
    /**
     * Walks the properties through the object's slot cursor.
     */
    @Override
    public Iterator<Property> iterator()
    {
      return SlotCursorIterator.stream(obj.getProperties(), Property.class).iterator();
    }
    
    private BComplex obj;
  }
  
  private BComplex obj;
}
