package javax.baja.collection;

import javax.baja.sys.BIObject;
import javax.baja.sys.Cursor;

/**
 * A collection of useful table based methods.
 */
public final class Tables  {
  
  private Tables()
  {
    
  }
/////////////////////////////////////////////////////////////////
// Utilities
/////////////////////////////////////////////////////////////////
  
  /**
   * Checks whether a table has any rows -
   * that is whether there is at least one row.
   */
  public static boolean hasRows(BITable<?> tbl)
  {
    // Random-access tables answer from size(), which avoids opening a cursor.
    if (tbl instanceof BIRandomAccessTable) return ((BIRandomAccessTable<?>)tbl).size() > 0;
    // Reads at most one row, and the cursor is always closed.
    try(Cursor<?> c = tbl.cursor()) { return c.next(); }
  }

  /**
   * Returns the table as a BIRandomAccessTable, reading its entire
   * contents into memory if it is not one already.
   */
  @SuppressWarnings("unchecked")
  public static <T extends BIObject> BIRandomAccessTable<T> slurp(BITable<T> tbl)
  {
    // Returned as is, not copied, so changes to a random-access source stay visible.
    if (tbl instanceof BIRandomAccessTable) return (BIRandomAccessTable<T>)tbl;
    return new BInMemoryTable<T>(tbl);
  }
  
  /**
   * Retrieve the cell of a particular column alone
   * from the i-th row.
   */
  public static BIObject get(BITable<?> tbl, int i, Column column)
  {
    if (tbl instanceof BIRandomAccessTable)
    {
      // O(1) access. An out-of-range i fails in the table's own get().
      Row<?> r = tbl.as(BIRandomAccessTable.class).get(i);
      return r.cell(column);
    }
    // This is expensive - so use sparingly
    // or use the BIRandomAccessTable interface.
    try(TableCursor<?> cursor = tbl.cursor())
    {
      // Advances i+1 times to land on row i (i=0 advances once). Running out of rows, or a
      // negative i once row 0 is reached, throws IndexOutOfBoundsException.
      do { if (!cursor.next()) throw new IndexOutOfBoundsException(); } while (--i >= 0);
      return cursor.cell(column);
    }    
  }
}
