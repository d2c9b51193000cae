/*
 * A random-access table whose rows are an array of components of one class, with columns either
 * taken from that class's properties or given by the caller. Rows and cursors read a cell by
 * looking up the column's name as a slot on the row component. Sorting builds a new table over the
 * array returned by the sort, reusing the same column list, and GenericCursor reads the comps
 * field directly.
 */
package com.tridium.collection;

import com.tridium.util.ClassUtil;

import java.util.Comparator;

import javax.baja.collection.AbstractRow;
import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.Row;
import javax.baja.collection.TableCursor;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This table wraps over an object array of BComponents.  The component types
 * must all be of the same class.
 *
 */
@NiagaraType
public class BGenericTable<T extends BComponent> 
  extends BObject 
  implements BIRandomAccessTable<T>
{
  public static final Type TYPE = Sys.loadType(BGenericTable.class);
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BGenericTable()
  {
    // An empty table starts with no rows and no columns, both backed by shared empty arrays.
    comps = NO_COMPONENTS;
    columns = new GenericColumnList(NO_COLUMNS);
  }

  /**
   * Constructor.
   */
  public BGenericTable(BComponent[] comps)
  {
    // Only a non-empty array is checked: ClassUtil.sameClass must accept all elements or the
    // constructor throws IllegalArgumentException. The array is then stored by reference.
    if (comps.length > 0)
      if (!ClassUtil.sameClass(comps))
        throw new IllegalArgumentException();
    this.comps = comps;
    // Columns come from the properties of the first component, as built by
    // GenericColumnList(BComponent[]).
    this.columns = new GenericColumnList(comps);
  }
  
  /**
   * Constructor.
   */
  public BGenericTable(BComponent[] comps, GenericColumnList colList)
  {
    if (comps.length > 0)
      if (!ClassUtil.sameClass(comps))
        throw new IllegalArgumentException();
    this.comps = comps;
    // The caller's column list is used as given, which is how sort keeps the same columns on the
    // new table.
    this.columns = colList;
  }
  
  public TableCursor<T> cursor()
  {
    return new GenericCursor<>(this);
  }

  public BComponent[] getComponents()
  {
    return comps;
  }

  public ColumnList getColumns()
  {
    return columns;
  }

  public BFacets getTableFacets()
  {
    return BFacets.NULL;
  }
  
  @SuppressWarnings("unchecked")
  public Row<T> get(int i) 
  {
    // Each call wraps the component at index i in a new row, so an index outside 0 to size()-1
    // fails on the array access.
    return new GenericRow<>(this, (T)comps[i]);
  }
  
  public int size() 
  {
    return comps.length;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public BIRandomAccessTable<T> sort (Column col, boolean ascending)
  {
    // An empty table returns itself instead of building a new table.
    if (comps.length == 0)
      return this;
    return new BGenericTable<>(
         (BComponent[])new Array(comps).sort(new GenericTableComparator<>(col, ascending)).trim(), columns);
  }

  /**
   * Orders components by the value of the slot named like the column. If the first value is
   * Comparable, its compareTo decides; otherwise the string forms are compared. For descending
   * order the result is negated, so compare(a, b) returning 3 becomes -3.
   */
  private static class GenericTableComparator<T>
    implements Comparator<T>
  {
    @SuppressWarnings("unchecked")
    public int compare(T a, T b)
    {
      BComponent aa = ((BComponent)a);
      BComponent bb = ((BComponent)b);

      BObject valA = aa.get(col.getName());
      BObject valB = bb.get(col.getName());

      if (valA instanceof Comparable)
      {
        Comparable comp = (Comparable)valA;
        return (ascending ? comp.compareTo(valB) : -comp.compareTo(valB));
      }
      else
        return (ascending ? valA.toString().compareTo(valB.toString()) : -valA.toString().compareTo(valB.toString()));
    }
    
    private GenericTableComparator(Column col, boolean ascending)
    {
      this.col = col;
      this.ascending = ascending;
    }
    
    private final Column col;
    private final boolean ascending;
  }
  
  /**
   * Package-visible so GenericCursor can read the rows without going through get.
   */
  BComponent comps[];
  private final GenericColumnList columns;
  private static final BComponent[] NO_COMPONENTS = new BComponent[0];
  private static final GenericColumn[] NO_COLUMNS = new GenericColumn[0];

  /**
   * Row over one component: cell reads the component's slot whose name matches the column, and
   * safeCopy makes a new row over the same table and component.
   */
  static class GenericRow<T extends BComponent>
    extends AbstractRow<T>
  {
    GenericRow(BITable<T> table, T row)
    {
      super(table, row);
    }
  
    public BIObject cell(Column col)
    {
      return rowObject().get(col.getName());
    }
  
    public Row<T> safeCopy() { return new GenericRow<>(getTable(), rowObject()); }
  }
}
