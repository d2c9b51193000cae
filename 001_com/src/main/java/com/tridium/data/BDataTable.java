/*
 * Column-oriented in-memory data table that keeps each column's values in a typed array picked
 * from the column's data type symbol. A table is filled in a fixed order: addColumn for every
 * column, then startRows, then for each row startRow, one set call per column in column order, and
 * endRow, then endRows. colIndex and rowCount carry the position between these calls, and the
 * guards in startRow, endRow and endRows throw IllegalStateException on an incomplete row. Reads
 * go through get, which repositions one shared BDataRow, or through a DataTableCursor. sort builds
 * a reordered copy using the same fill sequence.
 */
package com.tridium.data;

import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.data.BIDataValue;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIObject;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public final class BDataTable
  extends BObject
  implements BIDataTable<BDataRow>, BIRandomAccessTable<BDataRow>
{
  /**
   * Returns a new table with rows ordered by the given column's values and leaves this table
   * unchanged. The column must be a DataColumn of this table, because its values are read through
   * that class by row index.
   */
  public BDataTable sort(Column column, boolean descending)
  {
    // For faster access to column value for comparison
    // We make an array of column value each row's tag value
    final int nRows = size();
    final int nCols = columnList.size();
    // The rows are safe copies, so reordering them does not disturb the shared row object that
    // get() repositions.
    final BDataRow[] rows = list();
    final BIObject[] sa = new BIObject[nRows];
    // sa[i] holds the boxed sort value of row i (a 'd' column yields BDouble values), paired with
    // rows[i] so the joint sort moves both together.
    for (var i=0; i<nRows; i++)
      sa[i] = ((DataColumn)column).get(i);

    // sort both column value array and row value array
    SortUtil.sort(sa, rows, descending);

    // The copy gets the same facets and the same columns in the same order, so column j of the
    // copy matches column j here.
    BDataTable t = new BDataTable();
    t.setTableFacets(getTableFacets());

    // Add columns according to same order of current table
    for (var i=0; i<nCols; i++)
    {
      Column c = columnList.get(i);
      t.addColumn(c.getName(), c.getDisplayName(null), c.getType(), c.getFlags(), c.getFacets());
    }

    // Set row values to table
    t.startRows(nRows);
    for (var i=0; i<nRows; i++)
    {
      t.startRow();
      for (var j=0; j<nCols; j++)      
      {
        Column c = columnList.get(j);
        // Each cell is passed to set(BIDataValue), which unboxes it into the target column's
        // storage type.
        t.set((BIDataValue)rows[i].cell(c), rows[i].getCellFacets(c));
      }
      t.endRow();
    }
    t.endRows();
    return t;
  }
  
  /**
   * Creates the row object on the first call; later calls only move that same object, so a caller
   * that keeps a row across calls must take safeCopy().
   */
  public BDataRow get(int rowOffset)
  {
    if (rowObject == null)
      rowObject = new BDataRow(this, rowOffset);
    else
      rowObject.setRow(rowOffset);
    return rowObject;
  }

  private BDataRow[] list()
  {
    final int nRows = size();
    final BDataRow[] rows = new BDataRow[nRows];
    for (var i=0; i<nRows; i++)
      rows[i] = ((BDataRow)get(i)).safeCopy();
    return rows;
  }

  @Override
  public int size()
  {
    return rowCount;
  }

  @Override
  public TableCursor<BDataRow> cursor()
  {
    return new DataTableCursor(this);
  }

  @Override
  public ColumnList getColumns()
  {
    return columnList;
  }

  @Override
  public BFacets getTableFacets()
  {
    return tableFacets;
  }

  public void setTableFacets(BFacets tableFacets)
  {
    this.tableFacets = tableFacets;
  }

  public void addColumn(String name, Type type, int flags, BFacets facets)
  {
    addColumn(name, name, type, flags, facets);
  }

  /**
   * All columns must be added before startRows, which allocates buffers only for the columns
   * present at that time.
   */
  public void addColumn(String name, String displayName, Type type, int flags, BFacets facets)
  {
    if (columnList == null)
    {
      columnList = new DataColumnList();
    }
    columnList.addColumn(new DataColumn(name, displayName, type, flags, facets));
  }

  public void startRows()
  {
    startRows(32); // default
  }

  /**
   * Gives each column a fresh buffer of n slots and resets the row count, which discards any rows
   * filled before.
   */
  public void startRows(int n)
  {
    bufferSize = n;
    final int nCols = columnList.size();

    for (var i=0; i<nCols; i++)
      ((DataColumn)columnList.get(i)).init(n);
    rowCount = 0;
  }

  public void startRow()
  {
    // For rows after the first, colIndex still holds the count of values set in the previous row,
    // so a short row is caught here.
    if (rowCount != 0 && colIndex < columnList.size())
      throw new IllegalStateException("Cannot start a new row until the previous row is complete.");

    colIndex = 0;

    // With the default 32 slots, starting the 33rd row grows every column to 64 and copies the 32
    // filled rows across.
    if (rowCount == bufferSize)
    {
      // double the buffer size
      int nRows = bufferSize * 2;
      final int nCols = columnList.size();
      for (var i=0; i<nCols; i++)
        ((DataColumn)columnList.get(i)).grow(nRows, rowCount); // copy contents into new buffer
      bufferSize = nRows;
    }
  }

  public void endRow()
  {
    // The number of set calls since startRow must equal the column count.
    if (colIndex != columnList.size())
    {
      throw new IllegalStateException("Cannot end a row until all columns have been set.");
    }
    // colIndex is left as is so that startRow and endRows can see the last row was completed.
    rowCount++;
  }

  public void endRows()
  {
    // Passes for an empty table with no values set, or when the last row is complete. A partly
    // filled row throws.
    if ((rowCount != 0 || colIndex != 0) && colIndex != columnList.size())
    {
      throw new IllegalStateException("Cannot end rows until the last column is complete.");
    }
  }

  /**
   * Each set writes to the column at colIndex for the row being filled and then advances colIndex,
   * so values must come in column order and match each column's storage type.
   */
  public void set(double v, BFacets facets)
  {
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, v, facets);
  }

  public void set(float v, BFacets facets)
  {
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, v, facets);
  }

  public void set(boolean v, BFacets facets)
  {
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, v, facets);
  }

  public void set(String v, BFacets facets)
  {
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, v, facets);
  }

  public void set(int v, BFacets facets)
  {
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, v, facets);
  }

  public void set(long v, BFacets facets)
  {
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, v, facets);
  }
    
  public void set(BIDataValue v, BFacets facets)
  {
    ((DataColumn)columnList.get(colIndex++)).set(rowCount, v, facets);
  }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  private BFacets tableFacets;
  private DataColumnList columnList;
  /**
   * Number of completed rows, which is also the index of the row currently being written.
   */
  private int rowCount = 0;
  private int bufferSize;
  /**
   * Index of the next column to fill in the current row.
   */
  private int colIndex = 0;
  private BDataRow rowObject;

  public static final Type TYPE = Sys.loadType(BDataTable.class);

  static class DataColumn implements Column
  {
    public DataColumn(String name, String displayName, Type type, int flags, BFacets facets)
    {
      this.name = name;
      this.displayName = displayName;
      this.type = type;
      this.flags = flags;
      this.facets = facets;
      // A missing type falls back to BString, so the column stores String[].
      if (this.type == null)
        this.type = BString.TYPE;
    }
    public String getName()
    {
      return name;
    }
    public String getDisplayName(Context cx)
    {
      return displayName;
    }
    public Type getType()
    {
      return type;
    }
    public int getFlags()
    {
      return flags;
    }
    public BFacets getFacets()
    {
      return facets;
    }

    public void init(int nRows)
    {
      rowData = createBuffer(nRows);
    }

    /**
     * Swaps in a buffer of nRows slots that keeps the first rowCount values.
     */
    public void grow(int nRows, int rowCount)
    {
      Object newData = createBuffer(nRows);

      System.arraycopy(rowData, 0, newData, 0, rowCount);

      rowData = newData;
    }

    /**
     * The symbols s, d, f, b, l and i map to String, double, float, boolean, long and int arrays.
     * Any other symbol keeps BIDataValue references.
     */
    private Object createBuffer(int nRows)
    {
      Object newData;

      switch(type.getDataTypeSymbol())
      {
      case 's':
        newData = new String[nRows];
        break;
      case 'd':
        newData = new double[nRows];
        break;
      case 'f':
        newData = new float[nRows];
        break;
      case 'b':
        newData = new boolean[nRows];
        break;
      case 'l':
        newData = new long[nRows];
        break;
      case 'i':
        newData = new int[nRows];
        break;
      default:
        newData = new BIDataValue[nRows];
        break;
      }
      return newData;
    }

    /**
     * Boxes the stored primitive into its data value type, so a 'd' column holding 2.5 returns
     * BDouble 2.5. Other columns return the stored object as is.
     */
    public BIDataValue get(int rowOffset)
    {
      BIDataValue value = null;

      switch(type.getDataTypeSymbol())
      {
      case 's':
        value = BString.make(getString(rowOffset));
        break;
      case 'd':
        value = BDouble.make(getDouble(rowOffset));
        break;
      case 'f':
        value = BFloat.make(getFloat(rowOffset));
        break;
      case 'b':
        value = BBoolean.make(getBoolean(rowOffset));
        break;
      case 'l':
        value = BLong.make(getLong(rowOffset));
        break;
      case 'i':
        value = BInteger.make(getInt(rowOffset));
        break;
      default:
        value = ((BIDataValue []) rowData)[rowOffset];
      break;
      }
      return value;
    }

    public double getDouble(int rowOffset)
    {
      return ((double []) rowData)[rowOffset];
    }
    public float getFloat(int rowOffset)
    {
      return ((float []) rowData)[rowOffset];
    }
    public boolean getBoolean(int rowOffset)
    {
      return ((boolean []) rowData)[rowOffset];
    }
    public int getInt(int rowOffset)
    {
      return ((int []) rowData)[rowOffset];
    }
    public long getLong(int rowOffset)
    {
      return ((long []) rowData)[rowOffset];
    }
    public String getString(int rowOffset)
    {
      return ((String []) rowData)[rowOffset];
    }

    public void set(int row,double value, BFacets facets)
    {
      try {
        ((double[]) rowData)[row] = value;
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    public void set(int row, float value, BFacets facets)
    {
      try {
        ((float[]) rowData)[row] = value;
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    public void set(int row, boolean value, BFacets facets)
    {
      ((boolean[]) rowData)[row] = value;
    }
    public void set(int row, String value, BFacets facets)
    {
      ((String[]) rowData)[row] = value;
    }
    public void set(int row, int value, BFacets facets)
    {
      ((int[]) rowData)[row] = value;
    }
    public void set(int row, long value, BFacets facets)
    {
      ((long[]) rowData)[row] = value;
    }
    /**
     * A string column stores value.toString(). Primitive columns cast value to the matching boxed
     * type and throw ClassCastException if it differs. Other columns store the object itself.
     */
    public void set(int row, BIDataValue value, BFacets facets)
    {
      switch(type.getDataTypeSymbol())
      {
      case 's':
        set(row, value.toString(), facets);
        break;
      case 'd':
        set(row, ((BDouble) value).getDouble(), facets);
        break;
      case 'f':
        set(row, ((BFloat) value).getFloat(), facets);
        break;
      case 'b':
        set(row, ((BBoolean) value).getBoolean(), facets);
        break;
      case 'l':
        set(row, ((BLong) value).getLong(), facets);
        break;
      case 'i':
        set(row, ((BInteger) value).getInt(), facets);
        break;
      default:
        ((BIDataValue[]) rowData)[row] = value;
        break;
      }
    }

    public String name;
    public String displayName;
    public Type type;
    public int flags;
    public BFacets facets;
    public Object rowData;
  }

}
