package com.tridium.history;

import javax.baja.collection.AbstractRow;
import javax.baja.collection.AbstractTableCursor;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.Row;
import javax.baja.history.BHistoryRecord;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BIObject;
import javax.baja.sys.Cursor;

/**
 * A table cursor over the records of a history query, skipping the records
 * that the query's filter (if any) does not accept. Each row's cells are the
 * record's properties of the column names.
 */
class HistoryTableCursor
  extends AbstractTableCursor<BHistoryRecord>
{
  HistoryTableCursor(BITable<BHistoryRecord> table, Cursor<BHistoryRecord> records, IFilter filter)
  {
    super(table);
    this.records = records;
    this.filter = filter;
  }

  protected boolean advanceCursor()
  {
    // Records the filter rejects are skipped; a null filter accepts every record. The cursor ends
    // when the records run out.
    while (records.next())
    {
      BHistoryRecord record = records.get();
      if (filter == null || filter.accept(record))
      {
        current = record;
        return true;
      }
    }
    return false;
  }

  public Row<BHistoryRecord> row()
  {
    // Uses the record of the last successful advance; it is null before the first one.
    return new RecordRow(getTable(), current);
  }

  protected void closeCursor()
  {
    // The source records are closed before the base cursor closes.
    records.close();
    super.closeCursor();
  }

  static final class RecordRow
    extends AbstractRow<BHistoryRecord>
  {
    RecordRow(BITable<BHistoryRecord> table, BHistoryRecord record)
    {
      super(table, record);
    }

    public BIObject cell(Column column)
    {
      // A cell is the record's value of the property named like the column.
      return rowObject().get(column.getName());
    }

    public Row<BHistoryRecord> safeCopy()
    {
      // The copied row holds a newCopy of the record, not the record itself.
      return new RecordRow(getTable(), (BHistoryRecord)rowObject().newCopy());
    }
  }

  private final Cursor<BHistoryRecord> records;
  private final IFilter filter;
  private BHistoryRecord current;
}
