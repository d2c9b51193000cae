package javax.baja.nre.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * SortUtil sorts object arrays in place, alone or as parallel arrays
 * where a values array is reordered in step with its keys.
 * <p>
 * Objects that implement Comparable are compared with compareTo; any
 * other objects are compared by their toString() text. A null sorts
 * before any object. The sorts are stable: equal keys keep their
 * relative order.
 */
public final class SortUtil
{
  private SortUtil() {}

////////////////////////////////////////////////////////////////
// Sort
////////////////////////////////////////////////////////////////

  /**
   * Sort the array in ascending order.
   */
  public static void sort(Object[] a)
  {
    Arrays.sort(a, ASCENDING);
  }

  /**
   * Sort the array in descending order.
   */
  public static void rsort(Object[] a)
  {
    // The reversed comparator keeps the sort stable, so equal keys keep their original order here
    // too; nulls sort last.
    Arrays.sort(a, ASCENDING.reversed());
  }

  /**
   * Sort keys in ascending order and reorder values so that values[i]
   * stays paired with keys[i]. Keys and values may be the same array.
   *
   * @throws IllegalArgumentException if the arrays differ in length.
   */
  public static void sort(Object[] keys, Object[] values)
  {
    sort(keys, values, true);
  }

  /**
   * Sort keys in ascending order if ascending is true, else in
   * descending order, and reorder values so that values[i] stays
   * paired with keys[i]. Keys and values may be the same array.
   *
   * @throws IllegalArgumentException if the arrays differ in length.
   */
  public static void sort(Object[] keys, Object[] values, boolean ascending)
  {
    if (keys.length != values.length)
      throw new IllegalArgumentException("keys.length != values.length");

    // Sorting boxed indexes lets values follow their keys, since Arrays.sort takes a comparator
    // only for objects; the object sort is stable, so equal keys keep their order.
    Integer[] order = new Integer[keys.length];
    for (int i=0; i<order.length; ++i) order[i] = i;
    Comparator<Object> c = ascending ? ASCENDING : ASCENDING.reversed();
    // The comparator reads keys, which stays untouched until the copies below.
    Arrays.sort(order, (x, y) -> c.compare(keys[x], keys[y]));

    // Both arrays are read in full before either is written, so the
    // same array may be passed as keys and values.
    Object[] k = new Object[keys.length];
    Object[] v = new Object[values.length];
    for (int i=0; i<order.length; ++i)
    {
      k[i] = keys[order[i]];
      v[i] = values[order[i]];
    }
    // keys is written only after both copies are filled, so when keys and values are the same
    // array, the second copy writes the same order again.
    System.arraycopy(k, 0, keys, 0, k.length);
    System.arraycopy(v, 0, values, 0, v.length);
  }

////////////////////////////////////////////////////////////////
// Compare
////////////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  private static int compare(Object a, Object b)
  {
    // Covers two nulls and the same object twice.
    if (a == b) return 0;
    if (a == null) return -1;
    if (b == null) return 1;
    if (a instanceof Comparable) return ((Comparable<Object>)a).compareTo(b);
    // Objects that are not Comparable are compared as text, so "10" sorts before "9".
    return a.toString().compareTo(b.toString());
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Comparator<Object> ASCENDING = SortUtil::compare;
}
