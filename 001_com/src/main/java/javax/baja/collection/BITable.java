package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BITable is a table of rows, each row standing for an object of
 * type T, with the cells described by the table's columns.
 */
public interface BITable<T extends BIObject>
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Open a cursor over the rows of the table; the caller closes it.
   */
  TableCursor<T> cursor();

  /**
   * Get the columns of the table.
   */
  ColumnList getColumns();

  /**
   * Get the facets of the table as a whole.
   */
  BFacets getTableFacets();

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BITable.class);
}
