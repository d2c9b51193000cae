/*
 * Walks a slice of an array forward and backward through the ListIterator protocol, starting at
 * index first and covering size elements. A single cursor, carat, sits between elements: next
 * reads at it and then advances, and previous steps back and then reads. nextIndex and
 * previousIndex report positions relative to first, not to the array. add, remove and set always
 * throw UnsupportedOperationException, so the iterator never changes the array.
 */
package com.tridium.nre.util;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
  ArrayIterator is an implementation of a ListIterator
  which can be used with arrays only.
 */
public class ArrayIterator<E>
  implements ListIterator<E>
{
    /**
      Instantiates a new iterator based on the specified
      Object array.  Throws NullPointerException if array
      argument is <code>null</code>.
    */
    public ArrayIterator(E[] array)
    {
      // A null array fails here, when its length is read, before the other constructor's null
      // check runs.
      this(array, 0, array.length);
    }
    
    public ArrayIterator(E[] array, int first, int size)
    {
      if (array == null)
        throw new NullPointerException();
      if ((first < 0) || (size > array.length))
        throw new IllegalArgumentException();
      this.array = array;
      this.first = first;
      this.size = size;
      // The cursor starts before the slice's first element, so hasPrevious is false and nextIndex
      // is 0.
      carat = first;
    }
    
    @Override
    public void add(E element) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNext() {
      // The slice end is exclusive: with first 2 and size 3, next succeeds while carat is 2, 3 or
      // 4.
      return carat < (first + size);
    }

    @Override
    public boolean hasPrevious() {
      return carat > first;
    }

    @Override
    public E next() throws NoSuchElementException {
      if (hasNext() == false) throw new NoSuchElementException();
      return array[carat++];
    }

    @Override
    public int nextIndex() {
      return carat - first;
    }

    @Override
    public E previous() throws NoSuchElementException {
      if (hasPrevious() == false) throw new NoSuchElementException();
      // Pre-decrement mirrors the post-increment in next, so next followed by previous returns the
      // same element.
      return array[--carat];
    }

    @Override
    public int previousIndex() {
      // Returns -1 at the slice start and otherwise carat - first - 1; with first 2, two calls to
      // next leave carat at 4, which gives 1.
      return carat == first ? -1 : Math.min(first + size - 1, carat - first - 1);
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void set(E element) {
      throw new UnsupportedOperationException();
    }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
    
    private E[] array;
    private int first = 0;
    private int size  = 0;
    private int carat = 0;
}
