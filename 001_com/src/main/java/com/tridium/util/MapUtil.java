package com.tridium.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Utility helper methods for working with Map.
 *
 */
public class MapUtil
{

  /**
   * Lists are public and mutable; compare fills them and callers may read or change them.
   */
  public static class ComparisonResults<T>
  {
    public List<T> added = new ArrayList<>();
    public List<T> updated = new ArrayList<>();
    public List<T> removed = new ArrayList<>();
    public List<T> unchanged = new ArrayList<>();

    /**
     * Unchanged entries are ignored, so two empty inputs match exactly.
     */
    public final boolean matchesExactly()
    {
      return added.size() == 0
        && updated.size() == 0
        && removed.size() == 0;
    }
  }

  /**
   * Compare the difference between two iterables.  All members are treated as "changed" if the Object.equals says
   * they are not the same.
   * @param before the original set of entities
   * @param after the new set of entities
   * @param keyFunction a function to get the lookup key for each entity in an iterable
   * @return ComparisonResults object that contains the results
   */
  public static <K, V> ComparisonResults<V> compare(Iterable<V> before, Iterable<V> after, Function<V, K> keyFunction)
  {
    return compare(before, after, keyFunction, Object::equals);
  }

  public static <V> ComparisonResults<V> compare(Iterable<V> before, Iterable<V> after)
  {
    // Each value is its own key, so a changed value appears as one removal plus one addition,
    // never as updated.
    return compare(before, after, o -> o, Object::equals);
  }

  /**
   * Compare the difference between two iterables. Entities are matched by the values their keyFunction
   * returns and then compared with the equalsFunction.
   * @param before the original set of entities
   * @param after the new set of entities
   * @param keyFunction a function to get the lookup key for each entity in an iterable
   * @param equalsFunction a function to call to compare two entities
   * @return ComparisonResults object that contains the results
   */
  public static <K, V> ComparisonResults<V> compare(
    Iterable<V> before,
    Iterable<V> after,
    Function<V, K> keyFunction,
    BiFunction<V, V, Boolean> equalsFunction)
  {
    Map<K, V> beforeMap = new HashMap<>();
    // Entries with equal keys overwrite each other, so only the last value per key is compared; a
    // null iterable counts as empty.
    if (before != null) { before.forEach(a -> beforeMap.put(keyFunction.apply(a), a)); }

    Map<K, V> afterMap = new HashMap<>();
    if (after != null) { after.forEach(a -> afterMap.put(keyFunction.apply(a), a)); }

    return compare(beforeMap, afterMap, equalsFunction);
  }

  /**
   * Compare two maps and return added, updated, removed and unchanged.
   * @param before Initial state map
   * @param after Updated map content
   * @return ComparisonResult object
   */
  public static <K, V> ComparisonResults<V> compare(Map<K, V> before, Map<K, V> after)
  {
    return compare(before, after, Object::equals);
  }

  public static <K, V> ComparisonResults<V> compare(
    Map<K, V> before,
    Map<K, V> after,
    BiFunction<V, V, Boolean> equalsFunction)
  {
    ComparisonResults<V> results = new ComparisonResults<>();

    // Null maps are treated as empty: both null gives empty results, one null puts everything in
    // added or removed.
    if (before == null)
    {
      if (after == null) { return results; }
      // No original content, all added
      results.added.addAll(after.values());
      return results;
    }

    if (after == null)
    {
      // Everything removed
      results.removed.addAll(before.values());
      return results;
    }

    // Results come from HashSet iteration, so list order is unspecified.
    Set<K> removedKeys = new HashSet<>(before.keySet());
    removedKeys.removeAll(after.keySet());
    removedKeys.forEach(k -> results.removed.add(before.get(k)));

    Set<K> addedKeys = new HashSet<>(after.keySet());
    addedKeys.removeAll(before.keySet());
    addedKeys.forEach(k -> results.added.add(after.get(k)));

    Set<K> mergedKeys = new HashSet<>(after.keySet());
    mergedKeys.retainAll(before.keySet());
    // Keys present in both are split by equalsFunction; the after value is recorded, whether
    // updated or unchanged.
    mergedKeys.forEach(k -> {
      if (equalsFunction.apply(after.get(k), before.get(k))) {
        results.unchanged.add(after.get(k));
      }
      else {
        results.updated.add(after.get(k));
      }
    });

    return results;
  }
}
