package javax.baja.sys;

/**
 * Cursor walks a sequence of values one at a time; it is closed
 * when done, typically with try-with-resources.
 */
public interface Cursor<E>
  extends AutoCloseable
{
  /**
   * Advance to the next value; return false when there is none.
   */
  boolean next();

  /**
   * Get the value the cursor points at.
   */
  E get();

  /**
   * Get the context the cursor was made with, or null.
   */
  Context getContext();

  /**
   * Release the resources held by this cursor.
   */
  @Override
  void close();
}
