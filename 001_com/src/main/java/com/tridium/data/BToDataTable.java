/*
 * Presents any BITable as a BIDataTable without copying its rows. The constructor wraps each inner
 * column in a TranslatedColumn that fixes a data type once, and cursor() wraps the inner cursor so
 * each cell read through a row is converted to that type on demand. Table facets, column names,
 * display names, flags and cell facets come straight from the inner table.
 */
package com.tridium.data;

import javax.baja.collection.AbstractRow;
import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BToDataTable converts BITable to BIDataTable.  If the type of
 * the column is a data type that column is left as is.  If the
 * type of the column is a concrete non-data BValue type, it uses the
 * toDataValue method to convert column to the resulting data type.
 * Otherwise, it converts column to a string.
 *
 */
public class BToDataTable<T extends BIObject> extends BObject
  implements BIDataTable<T>
{
  /**
   * Tables that are already data tables are returned unchanged; all others are wrapped.
   */
  @SuppressWarnings("unchecked")
  public static <R extends BIObject> BIDataTable<R> toDataTable(BITable<R> table)
  {
    return (table instanceof BIDataTable) ? (BIDataTable<R>)table : new BToDataTable<>(table);
  }

  /**
   * The column count and order mirror the inner table at construction time.
   */
  public BToDataTable(BITable<T> innerTable)
  {
    this.innerTable = innerTable;
    final ColumnList cols = this.innerTable.getColumns();
    final int nCols = cols.size();
    this.columns = new DataColumnList();
    for (var i=0; i<nCols; i++)
    {
      columns.addColumn(new TranslatedColumn(cols.get(i)));
    }
  }

  @Override
  public TableCursor<T> cursor()
  {
    return new ToDataCursor<>(this, innerTable.cursor());
  }

  @Override
  public BFacets getTableFacets()
  {
    return innerTable.getTableFacets();
  }

  @Override
  public ColumnList getColumns()
  {
    return columns;
  }

  @Override
  public Type getType() { return TYPE; }

/////////////////////////////////////////////////////////////////////////
// Cursor
/////////////////////////////////////////////////////////////////////////
  static class ToDataCursor<R extends BIObject> extends AbstractTableCursor<R>
  {
    public ToDataCursor(BITable<R> table, TableCursor<R> innerCursor)
    {
      super(table);
      this.innerCursor = innerCursor;
    }

    /**
     * Context, advancing and closing all delegate to the inner cursor; this cursor adds only cell
     * translation.
     */
    @Override
    public Context getContext()
    {
      return innerCursor.getContext();
    }

    @Override
    public boolean advanceCursor()
    {
      return innerCursor.next();
    }

    @Override
    public void closeCursor()
    {
      innerCursor.close();
    }

    /**
     * Each call builds a new translating row around the inner cursor's current row.
     */
    @Override
    public javax.baja.collection.Row<R> row()
    {
      return makeRow(innerCursor.row());
    }

    private javax.baja.collection.Row<R> makeRow(final javax.baja.collection.Row<R> innerRow)
    {
      // Cells are read straight from the inner row, so a translated column must come from this
      // table's column list, where every entry is a TranslatedColumn.
      return new AbstractRow<>(getTable(), innerRow.rowObject())
      {
        @Override
        public BIObject cell(Column column)
        {
          // Translation looks at the inner column's declared type, not the translated one.
          TranslatedColumn col = (TranslatedColumn)column;
          return translate(col, innerRow.cell(col.innerColumn));
        }

        @Override
        public int getCellFlags(Column column)
        {
          // Flags and cell facets are looked up on the inner column and are not changed by
          // translation.
          return innerRow.getCellFlags(((TranslatedColumn)column).innerColumn);
        }

        @Override
        public BFacets getCellFacets(Column column)
        {
          return innerRow.getCellFacets(((TranslatedColumn)column).innerColumn);
        }

        // Returns a row over a snapshot of the inner row, so it does not follow the cursor.
        @Override
        public javax.baja.collection.Row<R> safeCopy()
        {
          return makeRow(innerRow.safeCopy());
        }
      };
    }

    /**
     * Null values and values of data-typed columns pass through. Values of concrete BValue columns
     * become their toDataValue() result. Anything else becomes a BString of its text, using the
     * cursor's context for BObject values.
     */
    private BIObject translate(TranslatedColumn col, BIObject value)
    {
      Type type = col.innerColumn.getType();
      if (value == null || type.isDataType()) return value;
      if (!type.isAbstract() && !type.isInterface() && type.is(BValue.TYPE))
        return ((BValue)value).toDataValue();
      return BString.make(value instanceof BObject ? ((BObject)value).toString(getContext()) : value.toString());
    }

    final TableCursor<R> innerCursor;
  }

/////////////////////////////////////////////////////////////////////////
// Column
/////////////////////////////////////////////////////////////////////////
  static class TranslatedColumn implements Column
  {
    /**
     * Uses the same three cases as translate, so the declared type matches the delivered values.
     * For a concrete BValue type, one instance from getInstance() is converted to learn the
     * resulting type.
     */
    public TranslatedColumn(Column innerColumn)
    {
      this.innerColumn = innerColumn;
      Type type = innerColumn.getType();
      if (type.isDataType())
      {
        translatedType = type;
        facets = innerColumn.getFacets();
      }
      else
      {
        if (!type.isAbstract() && !type.isInterface() && type.is(BValue.TYPE))
          translatedType = type.getInstance().toDataValue().getType();
        else
          translatedType = BString.TYPE;
        // When the type changes, an "origType" facet with the inner type spec is added to the
        // inner facets.
        if (!type.equals(translatedType))
        {
          BString id = BString.make(type.getTypeSpec().toString());
          facets = BFacets.make(innerColumn.getFacets(), "origType", id);
        }
        else
        {
          facets = innerColumn.getFacets();
        }
      }
    }

    @Override
    public String getName()
    {
      return innerColumn.getName();
    }

    @Override
    public String getDisplayName(Context cx)
    {
      return innerColumn.getDisplayName(cx);
    }

    @Override
    public Type getType()
    {
      return translatedType;
    }

    @Override
    public int getFlags()
    {
      return innerColumn.getFlags();
    }

    @Override
    public BFacets getFacets()
    {
      return facets;
    }

    final Column innerColumn;
    final Type translatedType;
    final BFacets facets;
  }

/////////////////////////////////////////////////////////////////////////
// Private
/////////////////////////////////////////////////////////////////////////
  private final BITable<T> innerTable;
  /**
   * Holds only TranslatedColumn entries, which the row accessors cast to.
   */
  private final DataColumnList columns;

/////////////////////////////////////////////////////////////////////////
// Runtime Type
/////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BToDataTable.class);

}
