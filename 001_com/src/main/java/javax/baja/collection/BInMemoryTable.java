package javax.baja.collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BInMemoryTable takes an existing table and copies its rows
 * into memory.
 */
public class BInMemoryTable<T extends BIObject>
  extends BObject
  implements BIRandomAccessTable<T>
{ 
  @Override
  public Type getType()
  {
    return TYPE;
  }
  /**
   * Construct an InMemoryTable from a BITable by
   * reading every row.  Be absolutely sure that
   * either you control the source of the rows
   * or that the source is itself not too big.
   */
  public BInMemoryTable(BITable<T> table)
  {
    // Kept so columns and facets are served by the source table. Copied rows are used by size(),
    // get(), cursor() and sort().
    this.table = table;
    this.rows = new ArrayList<>(16);
    // The cursor is closed even if reading a row throws. Each row is stored as safeCopy() and not
    // as the live cursor row.
    try(TableCursor<T> cursor = table.cursor())
    {
      while (cursor.next()) rows.add(cursor.row().safeCopy());
    }
  }
  
  /**
   * Takes ownership of the given list without copying it. sort() passes in a fresh list for this.
   */
  private BInMemoryTable(BITable<T> table, List<Row<T>> rows)
  {
    this.table = table;
    this.rows = rows;
  }

/////////////////////////////////////////////////////////////////
// BIRandomAccessTable functions
/////////////////////////////////////////////////////////////////
  
  /**
   * @see javax.baja.collection.BIRandomAccessTable#size()
   */
  @Override
  public int size()
  {
    return rows.size();
  }
  
  /**
   * @see javax.baja.collection.BIRandomAccessTable#get(int)
   */
  @Override
  public Row<T> get(int i)
  {
    // Throws IndexOutOfBoundsException outside 0 to size()-1.
    return rows.get(i);  
  }  

  /**
   * @see javax.baja.collection.BITable#cursor()
   */
  @Override
  public TableCursor<T> cursor()
  {
    // Iterates the copied rows, so a sorted table walks them in sorted order and the source is not
    // read again.
    return new AbstractTableCursor<T>(this)
    {
      protected boolean advanceCursor()
      {
        return ++index < rows.size();
      }

      public Row<T> row()
      {
        return rows.get(index);
      }

      private int index = -1;
    };
  }

  /**
   * @see javax.baja.collection.BITable#getColumns()
   */
  @Override
  public ColumnList getColumns()
  {
    return table.getColumns();
  }
  
/////////////////////////////////////////////////////////////////
// BITable methods
/////////////////////////////////////////////////////////////////
  
  /**
   * @see javax.baja.collection.BITable#getTableFacets()
   */
  @Override
  public BFacets getTableFacets()
  {
    return table.getTableFacets();
  }
  @Override
  public BIRandomAccessTable<T> sort(final Column col, final boolean ascending)
  {
    // Sorts a copy so this table's row order and get() results stay unchanged.
    List<Row<T>> rows2 = new ArrayList<>(rows);
    Collections.sort(rows2, new Comparator<Row<T>>() {
      public int compare(Row<T> o1, Row<T> o2)
      {
        BIObject a = o1.cell(col);
        BIObject b = o2.cell(col);
        // Flips the sign of every result, so descending is simply the reverse of ascending.
        int r = ascending ? 1 : -1;
        // Any exception from compareTo, for example comparing mismatched types, falls through to
        // comparing text.
        try { if (a instanceof Comparable) return r*((Comparable)a).compareTo(b); } catch(Exception e) {}
        // Fallback compares the cells' text rendered with their column facets. A null cell throws
        // here.
        return r*a.toString(o1.getCellFacets(col)).compareTo( b.toString(o2.getCellFacets(col)) );
      }
    });
    return new BInMemoryTable<T>(table, rows2);
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
  /** Type of an InMemoryTable */
  public static final Type TYPE = Sys.loadType(BInMemoryTable.class);
  /** List of Rows */
  private final List<Row<T>> rows;
  /**
   * Source table, shared with sorted copies made from this one.
   */
  private final BITable<T> table;
}
