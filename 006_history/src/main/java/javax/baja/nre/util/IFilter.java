package javax.baja.nre.util;

/**
 * A test that an object passes or fails.
 */
public interface IFilter
{
  /**
   * Whether the object passes the filter.
   */
  boolean accept(Object object);
}
