package javax.baja.nre.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Array is a growable array of a given element class. Unlike a List
 * it knows its element class, so trim can hand back a typed array
 * such as a String[]. It is not synchronized.
 */
public class Array<T>
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make an empty array of the given element class.
   */
  public Array(Class<T> elementClass)
  {
    this(elementClass, DEFAULT_CAPACITY);
  }

  /**
   * Make an empty array of the given element class with room for
   * capacity elements before it must grow.
   */
  @SuppressWarnings("unchecked")
  public Array(Class<T> elementClass, int capacity)
  {
    this.elementClass = elementClass;
    // A real array of elementClass is made so trim can return a typed array. Capacity is at least
    // 1, so a zero or negative capacity still gives a usable array.
    this.elements = (T[])java.lang.reflect.Array.newInstance(elementClass, Math.max(capacity, 1));
  }

  /**
   * Make an array holding a copy of the given elements; the element
   * class is the component class of the given array. Changes to this
   * Array do not touch the given array.
   */
  @SuppressWarnings("unchecked")
  public Array(T[] elements)
  {
    // This is the runtime component class, which may be a subclass of T. Adding an element that is
    // not an instance of it then throws ArrayStoreException.
    this.elementClass = (Class<T>)elements.getClass().getComponentType();
    // Keeps at least one slot even for an empty input; size holds the real count.
    this.elements = Arrays.copyOf(elements, Math.max(elements.length, 1));
    this.size = elements.length;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the number of elements.
   */
  public int size()
  {
    return size;
  }

  /**
   * Return true if there are no elements.
   */
  public boolean isEmpty()
  {
    return size == 0;
  }

  /**
   * Get the element at index.
   *
   * @throws IndexOutOfBoundsException if index is not below size().
   */
  public T get(int index)
  {
    checkIndex(index);
    return elements[index];
  }

  /**
   * Get the index of the first element equal to o, or -1 if none is.
   */
  public int indexOf(Object o)
  {
    for (int i=0; i<size; ++i)
    {
      // A null o matches null elements; otherwise o.equals decides.
      if (o == null ? elements[i] == null : o.equals(elements[i])) return i;
    }
    return -1;
  }

  /**
   * Return true if an element is equal to o.
   */
  public boolean contains(Object o)
  {
    return indexOf(o) >= 0;
  }

////////////////////////////////////////////////////////////////
// Modification
////////////////////////////////////////////////////////////////

  /**
   * Append an element at the end, growing as needed.
   */
  public void add(T element)
  {
    ensureCapacity(size + 1);
    elements[size++] = element;
  }

  /**
   * Append all the given elements at the end, in order.
   */
  public void addAll(T[] more)
  {
    ensureCapacity(size + more.length);
    System.arraycopy(more, 0, elements, size, more.length);
    size += more.length;
  }

  /**
   * Remove the element at index, shifting later elements down, and
   * return it.
   *
   * @throws IndexOutOfBoundsException if index is not below size().
   */
  public T remove(int index)
  {
    checkIndex(index);
    T old = elements[index];
    // Moves the size-index-1 later elements down one slot. Removing index 1 of 5 moves 3.
    System.arraycopy(elements, index+1, elements, index, size-index-1);
    // Clears the freed last slot so the array no longer holds that reference.
    elements[--size] = null;
    return old;
  }

  /**
   * Remove the first element equal to o. Return true if one was
   * removed.
   */
  public boolean remove(Object o)
  {
    // For Array<Integer>, remove(5) picks remove(int) and removes by index. Box the value to
    // remove by equality.
    int index = indexOf(o);
    if (index < 0) return false;
    remove(index);
    return true;
  }

  /**
   * Remove all elements.
   */
  public void clear()
  {
    // Slots are cleared but the capacity is kept.
    Arrays.fill(elements, 0, size, null);
    size = 0;
  }

  /**
   * Sort the elements with the comparator; equal elements keep their
   * order. Return this array.
   */
  public Array<T> sort(Comparator<? super T> c)
  {
    // Only the first size slots are sorted, so unused null slots never reach the comparator.
    // Arrays.sort on objects is stable.
    Arrays.sort(elements, 0, size, c);
    return this;
  }

////////////////////////////////////////////////////////////////
// Conversion
////////////////////////////////////////////////////////////////

  /**
   * Make a new Array of the same element class holding the same
   * elements.
   */
  public Array<T> copy()
  {
    Array<T> copy = new Array<>(elementClass, size);
    System.arraycopy(elements, 0, copy.elements, 0, size);
    copy.size = size;
    return copy;
  }

  /**
   * Get the elements as a new array of the element class whose length
   * is size().
   */
  public T[] trim()
  {
    // copyOf keeps the runtime component class, so the result is typed, such as a String[].
    return Arrays.copyOf(elements, size);
  }

  /**
   * Get the elements as "[a, b, c]".
   */
  public String toString()
  {
    StringBuilder s = new StringBuilder("[");
    for (int i=0; i<size; ++i)
    {
      if (i > 0) s.append(", ");
      s.append(elements[i]);
    }
    return s.append(']').toString();
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private void checkIndex(int index)
  {
    if (index < 0 || index >= size)
      throw new IndexOutOfBoundsException("index " + index + ", size " + size);
  }

  private void ensureCapacity(int needed)
  {
    // Grows to at least double. Length 10 needing 11 grows to 20; length 10 needing 35 grows to
    // 35.
    if (needed > elements.length)
      elements = Arrays.copyOf(elements, Math.max(needed, elements.length * 2));
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final int DEFAULT_CAPACITY = 10;

  private final Class<T> elementClass;
  private T[] elements;
  private int size;
}
