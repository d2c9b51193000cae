package javax.baja.collection;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One extra method - {@link #get(int)}, which is an O(1) type operation, as opposed
 * to the O(n) type for random access using a cursor.
 */
@NiagaraType
public interface BIRandomAccessTable<T extends BIObject>
  extends BITable<T>
{

  
/////////////////////////////////////////////////////////////////
// Cursor/Row
/////////////////////////////////////////////////////////////////
  
  public Row<T> get(int row);    
  
/////////////////////////////////////////////////////////////////
// Size
/////////////////////////////////////////////////////////////////

  /** Get the size of this table in Rows */
  public int size();
  
/////////////////////////////////////////////////////////////////
// Sort
/////////////////////////////////////////////////////////////////
    
  default BIRandomAccessTable<T> sort(Column col, boolean ascending)
  {
    // Copies every row into a new in-memory table and sorts that copy, so this table is left in
    // its original order. The cost is one full cursor pass plus the memory for all rows.
    return new BInMemoryTable<T>(this).sort(col, ascending);
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIRandomAccessTable.class);
}
