package com.tridium.history;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.tridium.util.IteratorCursor;

import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalHistory is a history of the station's own history database; its config
 * and records are those the database keeps.
 */
public class BLocalHistory
  extends BHistory
{
  /**
   * The history of the given config, kept in the given database.
   */
  public BLocalHistory(BHistoryDatabase db, BHistoryConfig config)
  {
    // The id goes to the base once, here; setConfig replaces only the config field and passes no
    // new id to the base.
    super(db, config.getId());
    this.db = db;
    this.config = config;
  }

////////////////////////////////////////////////////////////////
// Config
////////////////////////////////////////////////////////////////

  /**
   * The config the database holds for this history.
   */
  public BHistoryConfig getConfig()
  {
    return config;
  }

  /**
   * Take the config that the database now holds for this history.
   */
  public void setConfig(BHistoryConfig config)
  {
    this.config = config;
  }

////////////////////////////////////////////////////////////////
// Records
////////////////////////////////////////////////////////////////

  /**
   * The records stamped between the given times (both included, a null time leaves that end
   * open), oldest first or, when descending, newest first.
   */
  public Cursor<BHistoryRecord> timeQueryCursor(BAbsTime inclusiveStartTime, BAbsTime inclusiveEndTime, boolean descending)
  {
    // Every record of the history is read and filtered in memory, and the whole range is held in a
    // list before the cursor is returned.
    List<BHistoryRecord> result = new ArrayList<>();
    for (BHistoryRecord record : db.readRecords(this))
    {
      BAbsTime t = record.getTimestamp();
      // Both bounds are inclusive: a record stamped exactly at the start or end time is kept.
      if ((inclusiveStartTime == null || !t.isBefore(inclusiveStartTime)) &&
          (inclusiveEndTime == null || !t.isAfter(inclusiveEndTime)))
        result.add(record);
    }
    // Descending is just the reverse of the order readRecords answers.
    if (descending) Collections.reverse(result);
    return new IteratorCursor<>(this, result.iterator());
  }

  /**
   * Add incr to the count of subscriptions of the given source and answer the new count.
   */
  public synchronized int updateHistorySubscriptionCount(BComponent source, int incr, Context cx)
  {
    // E.g. a count of 2 with incr -3 gives -1: the entry is removed and 0 is answered, so the map
    // never holds a count of zero or less.
    int count = subscriptions.getOrDefault(source, 0) + incr;
    if (count > 0) subscriptions.put(source, count);
    else subscriptions.remove(source);
    return Math.max(count, 0);
  }

////////////////////////////////////////////////////////////////
// BITable
////////////////////////////////////////////////////////////////

  /**
   * All the records of the history, oldest first.
   */
  public TableCursor<BHistoryRecord> cursor()
  {
    // Each table call builds a fresh query; the null times leave both ends open, so it covers all
    // records, ascending.
    return new BHistoryTimeQuery(this, null, null, false).cursor();
  }

  /**
   * The columns of the history's records.
   */
  public ColumnList getColumns()
  {
    return new BHistoryTimeQuery(this, null, null, false).getColumns();
  }

  /**
   * The facets of the table of all the history's records.
   */
  public BFacets getTableFacets()
  {
    return new BHistoryTimeQuery(this, null, null, false).getTableFacets();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** The history's type. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalHistory.class);

  private final BHistoryDatabase db;
  /**
   * volatile so a config set on one thread is seen by getConfig on another without locking.
   */
  private volatile BHistoryConfig config;
  /**
   * Read and written only inside the synchronized updateHistorySubscriptionCount, since HashMap is
   * not thread safe.
   */
  private final Map<BComponent, Integer> subscriptions = new HashMap<>();
}
