package javax.baja.collection;

import javax.baja.sys.BIObject;

/**
 * AbstractRow is a base Row holding its table and its row object.
 * Cell facets and flags are those of the column unless a subclass
 * answers otherwise.
 */
public abstract class AbstractRow<T extends BIObject>
  implements Row<T>
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Construct a row of the given table for the given object.
   */
  public AbstractRow(BITable<T> table, T rowObject)
  {
    // Both are stored as given, with no null check. Subclasses still supply cell() and safeCopy().
    this.table = table;
    this.rowObject = rowObject;
  }

////////////////////////////////////////////////////////////////
// Row
////////////////////////////////////////////////////////////////

  /**
   * Get the table of this row.
   */
  @Override
  public BITable<T> getTable()
  {
    return table;
  }

  /**
   * Get the object that this row stands for.
   */
  @Override
  public T rowObject()
  {
    return rowObject;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final BITable<T> table;
  /**
   * The row object is fixed for the life of the row.
   */
  private final T rowObject;
}
