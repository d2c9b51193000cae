/*
 * Reads a binary table stream into a new BDataTable, in the layout DataTableEncoder writes: start
 * marker, optional table facets, column definitions, row chunks ended by a zero count, and end
 * marker. Each column's type symbol picks how its cells are read. The table is filled through the
 * startRows, startRow, set, endRow and endRows sequence.
 */
package com.tridium.data;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.baja.data.BIDataTable;
import javax.baja.data.BIDataValue;
import javax.baja.data.DataTypes;
import javax.baja.sys.BFacets;
import javax.baja.sys.Type;

public class DataTableDecoder implements DataCodec
{
  public static BIDataTable<?> decode(DataInput input)
    throws IOException
  {
    BDataTable table = new BDataTable();

    //
    // Read table marker
    //
    if (input.readInt() != 0x1dadde01)
      throw new IOException("Invalid start of binary table encoding.");

    if (input.readBoolean())
      table.setTableFacets((BFacets)BFacets.DEFAULT.decode(input));

    int nCols = input.readInt();
    // Zero columns pass this check but are rejected once the column definitions have been read.
    if (nCols < 0)
      throw new IOException("Invalid column count in binary table encoding.");
    final List<Integer> symbolList = new ArrayList<>();
    final List<Type> typeList = new ArrayList<>();
    for (var i=0; i<nCols; i++)
    {
      String name = input.readUTF();
      String displayName = input.readUTF();

      int symbol = input.readInt();  // Get type symbol
      // The same symbol later drives cell decoding, so symbols[j] and colTypes[j] stay aligned
      // with column j.
      Type colType = DataTypes.getBySymbol((char)symbol); // Find Type object
      symbolList.add(symbol);
      typeList.add(colType);

      int flags = input.readInt();
      BFacets facets = null;
      if (input.readBoolean()) {
         facets = (BFacets)BFacets.DEFAULT.decode(input);
      }
      table.addColumn(name, displayName, colType, flags, facets);
    }

    final int[] symbols = new int[nCols];
    final Type[] colTypes = new Type[nCols];
    for (var i=0; i<nCols; i++)
    {
      symbols[i] = symbolList.get(i);
      colTypes[i] = typeList.get(i);
    }

    if (nCols == 0)
      throw new IllegalStateException("Table contains no columns.");

    // Capacity hint; row buffers grow as the rows arrive
    int nRows = input.readInt();
    table.startRows();

    // Rows arrive in chunks, each preceded by its row count, and a count of 0 ends them; counts
    // 200, 200, 50, 0 give 450 rows.
    nRows = input.readInt();

    while (nRows != 0)
    {
      for (var i=0; i<nRows; i++)
      {
        table.startRow();
        for (var j=0; j<nCols; j++)
        {
          switch(symbols[j])
          {
            case 's':
              table.set(input.readUTF(), null);
              break;
            case 'd':
              table.set(input.readDouble(), null);
              break;
            case 'f':
              table.set(input.readFloat(), null);
              break;
            case 'b':
              table.set(input.readBoolean(), null);
              break;
            case 'l':
              table.set(input.readLong(), null);
              break;
            case 'i':
              table.set(input.readInt(), null);
              break;
            default:
              // Other types are read by decoding through a fresh instance of the column type,
              // which must be a BIDataValue.
              BIDataValue dv = (BIDataValue)colTypes[j].getInstance();
              table.set((BIDataValue)dv.decode(input), null);
              break;
          }
        }

        table.endRow();
      }
      nRows = input.readInt();
    }

    // After complete rows this check passes; it throws only when a row is partly set.
    table.endRows();

    //
    // Read table marker
    //
    if (input.readInt() != 0x2dadde02)
      throw new IOException("Invalid end of binary table encoding.");

    return table;
  }


}
