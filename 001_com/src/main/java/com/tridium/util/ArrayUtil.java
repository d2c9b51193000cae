package com.tridium.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

/**
 * Static helpers for arrays.  The methods which grow or shrink an
 * array never change their argument: they return a new array of
 * the same component type as the array passed in.
 */
public class ArrayUtil
{

////////////////////////////////////////////////////////////////
// Add
////////////////////////////////////////////////////////////////

  /**
   * Return a new array holding the elements of the array followed
   * by the specified element.  The new array has the component
   * type of the array passed in.
   */
  public static <T> T[] addOne(T[] array, T element)
  {
    // The result is made from the argument's runtime component type, so a String[] stays a
    // String[]. An element of another type throws ArrayStoreException on the store below.
    T[] result = newArray(array, array.length + 1);
    System.arraycopy(array, 0, result, 0, array.length);
    result[array.length] = element;
    return result;
  }

  /**
   * Return a new array holding the ints of the array followed by
   * the specified int.
   */
  public static int[] addOne(int[] array, int element)
  {
    int[] result = Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }

  /**
   * Return a new array holding the elements of a followed by the
   * elements of b.  The new array has the component type of a.
   */
  public static <T> T[] add(T[] a, T[] b)
  {
    // The result takes a's component type. An element of b that does not fit it throws
    // ArrayStoreException during the second copy.
    T[] result = newArray(a, a.length + b.length);
    System.arraycopy(a, 0, result, 0, a.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

////////////////////////////////////////////////////////////////
// Remove
////////////////////////////////////////////////////////////////

  /**
   * Return a new array without the element at the specified index.
   *
   * @throws ArrayIndexOutOfBoundsException if the index is not in the array
   */
  public static <T> T[] removeOne(T[] array, int index)
  {
    // Checked before newArray, because an empty array would otherwise ask for length -1.
    if (index < 0 || index >= array.length)
      throw new ArrayIndexOutOfBoundsException(index);
    T[] result = newArray(array, array.length - 1);
    // For { a, b, c } and index 1: a is copied, then c moves into index 1.
    System.arraycopy(array, 0, result, 0, index);
    System.arraycopy(array, index + 1, result, index, array.length - index - 1);
    return result;
  }

  /**
   * Return a new array without the first element which equals the
   * specified element.  If no element equals it, the array itself
   * is returned.
   */
  public static <T> T[] removeOne(T[] array, T element)
  {
    for (int i = 0; i < array.length; ++i)
    {
      // Objects.equals lets null elements match null. Only the first match is removed.
      if (Objects.equals(array[i], element)) return removeOne(array, i);
    }
    // The same array comes back, so callers can tell by identity that nothing was removed.
    return array;
  }

////////////////////////////////////////////////////////////////
// Resize
////////////////////////////////////////////////////////////////

  /**
   * Return a new array of the specified length which starts with
   * the ints of the array; extra slots are zero.
   */
  public static int[] grow(int[] array, int length)
  {
    // A shorter length truncates; a negative length throws NegativeArraySizeException.
    return Arrays.copyOf(array, length);
  }

  /**
   * Return a copy of a circular buffer in order, oldest first:
   * the int at index start comes first and the int just before
   * start comes last.  For example { 4, 5, 1, 2, 3 } with start 2
   * gives { 1, 2, 3, 4, 5 }.
   */
  public static int[] orderCircular(int[] buffer, int start)
  {
    int n = buffer.length;
    int[] result = new int[n];
    // start must be at least zero; a larger start wraps by the modulo. An empty buffer runs no
    // iterations, so there is no division by zero.
    for (int i = 0; i < n; ++i) result[i] = buffer[(start + i) % n];
    return result;
  }

////////////////////////////////////////////////////////////////
// Sort and Search
////////////////////////////////////////////////////////////////

  /**
   * Sort the ints of the array in place, in ascending order.
   */
  public static void sort(int[] array)
  {
    Arrays.sort(array);
  }

  /**
   * Find an int in an array sorted in ascending order.
   *
   * @return the index of the int, or -1 if the array does not hold it
   */
  public static int binarySearch(int[] array, int key)
  {
    // Arrays.binarySearch returns -(insertion point) - 1 when the key is absent; that is collapsed
    // to -1. With duplicates, any matching index may come back.
    int index = Arrays.binarySearch(array, key);
    return (index >= 0) ? index : -1;
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  private static <T> T[] newArray(T[] like, int length)
  {
    // Uses the runtime class of the array, since T is erased.
    return (T[])Array.newInstance(like.getClass().getComponentType(), length);
  }
}
