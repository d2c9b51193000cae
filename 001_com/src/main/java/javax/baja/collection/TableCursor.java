package javax.baja.collection;

import javax.baja.sys.BIObject;
import javax.baja.sys.IterableCursor;

/**
 * TableCursor walks the rows of a table. get() answers the object
 * of the current row.
 */
public interface TableCursor<T extends BIObject>
  extends IterableCursor<T>
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the current row.
   */
  Row<T> row();

  /**
   * Get the value of the cell of the current row in the given column.
   */
  default BIObject cell(Column column)
  {
    // Reads through row(), so the cursor must be on a row, after next() answered true.
    return row().cell(column);
  }
}
