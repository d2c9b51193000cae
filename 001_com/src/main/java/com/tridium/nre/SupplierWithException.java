package com.tridium.nre;

/**
 * A supplier of results whose get() may throw a checked exception of
 * a given type.
 *
 * @param <T> type of the result
 * @param <E> type of the exception that get() may throw
 */
@FunctionalInterface
public interface SupplierWithException<T, E extends Exception>
{
  /**
   * Return a result, or throw an exception of type E.
   */
  T get()
    throws E;
}
