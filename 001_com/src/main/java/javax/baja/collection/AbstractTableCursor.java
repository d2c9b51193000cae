package javax.baja.collection;

import javax.baja.sys.BIObject;
import javax.baja.sys.Context;
import javax.baja.sys.CursorException;

/**
 * AbstractTableCursor is a base TableCursor over a table. Subclasses
 * move to the next row in advanceCursor() and answer the current row
 * in row(); they release their resources in closeCursor().
 */
public abstract class AbstractTableCursor<T extends BIObject>
  implements TableCursor<T>
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct a cursor over the given table.
   */
  protected AbstractTableCursor(BITable<T> table)
  {
    this.table = table;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the table walked by this cursor.
   */
  public BITable<T> getTable()
  {
    return table;
  }

  /**
   * Answer null: the cursor carries no context unless a subclass
   * gives one.
   */
  @Override
  public Context getContext()
  {
    return null;
  }

////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

  /**
   * Move to the next row; false once the rows are exhausted or the
   * cursor is closed.
   */
  @Override
  public boolean next()
  {
    // A closed cursor answers false without calling advanceCursor, so subclasses need not guard
    // against use after close.
    if (closed) return false;
    return advanceCursor();
  }

  /**
   * Get the object of the current row.
   */
  @Override
  public T get()
  {
    // After close, get() throws, while next() quietly answers false.
    if (closed) throw new CursorException("cursor was closed");
    return row().rowObject();
  }

  /**
   * Close the cursor; closeCursor() runs once.
   */
  @Override
  public void close()
  {
    if (closed) return;
    // closed is set first, so a second close, even one made from inside closeCursor, returns
    // early. If closeCursor throws, the cursor still counts as closed.
    closed = true;
    closeCursor();
  }

  /**
   * Move to the next row and answer whether there is one.
   */
  protected abstract boolean advanceCursor();

  /**
   * Release what the cursor holds; the base cursor holds nothing
   * beyond its table, so it only drops that reference.
   */
  protected void closeCursor()
  {
    // After close, getTable() answers null.
    table = null;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BITable<T> table;
  private boolean closed;
}
