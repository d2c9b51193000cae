package javax.baja.collection;

import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * Column describes one column of a table: its name, display name,
 * the type of its cells, its flags and its facets.
 */
public interface Column
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the programmatic name of the column.
   */
  String getName();

  /**
   * Get the display name of the column for the given context.
   */
  String getDisplayName(Context cx);

  /**
   * Get the type of the cells of the column.
   */
  Type getType();

  /**
   * Get the flags of the column.
   */
  int getFlags();

  /**
   * Get the facets of the column.
   */
  BFacets getFacets();

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Shared empty array of columns.
   */
  Column[] NO_COLUMNS = new Column[0];
}
