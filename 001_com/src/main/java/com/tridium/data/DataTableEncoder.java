/*
 * Writes a BIDataTable in the binary layout DataTableDecoder reads. Header fields go straight to
 * the output. Row cells are staged in a ByteBuffer and flushed in chunks of up to CHUNK_SIZE rows,
 * each chunk preceded by its row count. A zero count and the end marker close the stream.
 */
package com.tridium.data;

import java.io.DataOutput;
import java.io.IOException;

import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.data.BIDataTable;
import javax.baja.data.DataTypes;
import javax.baja.io.BIEncodable;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.Context;

public class DataTableEncoder implements DataCodec
{
  public static void encode(BIDataTable<? extends BIObject> table, DataOutput output, Context cx)
    throws IOException
  {
    //
    // Write table marker
    //
    output.writeInt(0x1dadde01);

    BFacets tableFacets = table.getTableFacets();
    if (tableFacets != null && !tableFacets.isNull())
    {
      output.writeBoolean(true);
      tableFacets.encode(output);
    }
    else
      output.writeBoolean(false);
    // This one column order is used for the header and for every row, so the decoder reads cells
    // in the same order.
    Column[] cols = table.getColumns().list();
    output.writeInt(cols.length);
    for(Column col : cols)
    {
      output.writeUTF(col.getName());
      output.writeUTF(col.getDisplayName(cx));
      // The type symbol written here selects the cell encoding in writeRow and in the decoder.
      output.writeInt(col.getType().getDataTypeSymbol());
      output.writeInt(col.getFlags());
      BFacets facets = col.getFacets();
      if (facets != null && !facets.isNull())
      {
        output.writeBoolean(true);
        facets.encode(output);
      }
      else
        output.writeBoolean(false);
    }

    int chunkSize = CHUNK_SIZE; // Number of rows to write at one time
    ByteBuffer buffer = new ByteBuffer(32*chunkSize);
    // A row-count slot that the decoder reads and does not use before the chunks.
    output.writeInt(-1);
    int rowCount = 0;
    try(TableCursor<?> cursor = table.cursor())
    {
      while(cursor.next())
      {
        writeRow(buffer, cursor, cols);
        rowCount++;
        // A 450-row table gives two full chunks of 200 here, and the remaining 50 are flushed
        // below.
        if (rowCount == chunkSize)
        {
          output.writeInt(rowCount);
          buffer.writeTo(output);
          buffer.reset();
          rowCount = 0;
        }
      }
    }
    if (rowCount != 0)
    {
      output.writeInt(rowCount);
      buffer.writeTo(output);
    }
    output.writeInt(0);
    //
    // Write table marker
    //
    output.writeInt(0x2dadde02);
  }


  /**
   * Converts each cell to its column's primitive form through DataTypes, or lets the value encode
   * itself for other types.
   */
  private static void writeRow(DataOutput output, TableCursor<?> cursor, Column[] cols)
      throws IOException
  {
    for(Column col : cols)
    {
      char type = col.getType().getDataTypeSymbol();
      BIObject value = cursor.cell(col);
      switch(type)
      {
      case 's':
        output.writeUTF(DataTypes.otos(value));
        break;
      case 'd':
        output.writeDouble(DataTypes.otod(value));
        break;
      case 'f':
        output.writeFloat(DataTypes.otof(value));
        break;
      case 'b':
        output.writeBoolean(DataTypes.otob(value));
        break;
      case 'l':
        output.writeLong(DataTypes.otol(value));
        break;
      case 'i':
        output.writeInt(DataTypes.otoi(value));
        break;
      // The decoder reads these back by calling decode on a fresh instance of the column type.
      default:
        ((BIEncodable)value.as(BIEncodable.class)).encode(output);
        break;
      }
    }
  }

  private static final int CHUNK_SIZE = 200;

}
