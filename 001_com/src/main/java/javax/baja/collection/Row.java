package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;

/**
 * Row is one row of a table: the object of the row and the
 * value, facets and flags of each of its cells.
 */
public interface Row<T extends BIObject>
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the table of this row.
   */
  BITable<T> getTable();

  /**
   * Get the object that this row stands for.
   */
  T rowObject();

  /**
   * Get the value of the cell of this row in the given column.
   */
  BIObject cell(Column column);

  /**
   * Get the facets of the cell of this row in the given column;
   * by default those of the column.
   */
  default BFacets getCellFacets(Column column)
  {
    // Every cell shares its column's facets unless the row overrides this.
    return column.getFacets();
  }

  /**
   * Get the flags of the cell of this row in the given column;
   * by default those of the column.
   */
  default int getCellFlags(Column column)
  {
    // Likewise, flags come from the column unless overridden for a cell.
    return column.getFlags();
  }

  /**
   * Get a copy of this row that stays valid after the row or the
   * cursor that made it moves on.
   */
  Row<T> safeCopy();
}
