package javax.baja.collection;

/**
 * ColumnList is the ordered set of columns of a table.
 */
public interface ColumnList
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the number of columns.
   */
  int size();

  /**
   * Get the column at the given index.
   */
  Column get(int index);

  /**
   * Get the column with the given name, or null if there is none.
   */
  Column get(String name);

  /**
   * Get the index of the column with the given name, or -1 if there is none.
   */
  int indexOf(String name);

  /**
   * Get all the columns in order.
   */
  Column[] list();
}
