/*
 * Runs a time-bounded read over one history and presents it as a table. The constructor captures
 * the history, range and sort order and precomputes the table facets, and each cursor call opens a
 * fresh cursor from the history's time query. isEmpty and lastTimestamp each go through cursor, so
 * every call rereads the history. combine widens this query in place with a later query over the
 * same history.
 */
package com.tridium.history;

import com.tridium.history.collection.HistoryColumns;
import com.tridium.history.fox.BFoxHistory;
import com.tridium.history.fox.BFoxHistorySpace;
import com.tridium.history.util.BICombinableHistory;

import javax.baja.bql.RemoteQueryable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BHistorySummary;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BHistoryTimeQuery is a utility class for executing a history
 * query which filters on record timestamp.
 */
public class BHistoryTimeQuery extends BObject implements BICombinableHistory<BHistoryRecord, BHistoryTimeQuery>, RemoteQueryable {
  /// Builds a history query for the records with timestamps between startTime and endTime
  public BHistoryTimeQuery(BHistory history, BAbsTime startTime, BAbsTime endTime, boolean descending) {
    // No record filter is passed; a null startTime or endTime just leaves that facet out.
    this(history, startTime, endTime, null, descending);
  }

  private BHistoryTimeQuery(BHistory history, BAbsTime startTime, BAbsTime endTime, IFilter filter,
                            boolean descending) {
    this.history   = history;
    this.startTime = startTime;
    this.endTime   = endTime;
    this.filter    = filter;
    this.descending = descending;
    
    // Each later step replaces tableFacets with a merged copy that adds one more key.
    BHistoryId id  = history.getId();
    tableFacets = BFacets.make(
      "historyId", BString.make(id.encodeToString()), 
      "tableName", BString.make(history.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX)));

    
    if (startTime != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", startTime));
    if (endTime != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("endTime", endTime));

    // Add the history summary's first and last timestamps to the table facets
    try (HistorySpaceConnection conn = ((BHistorySpace) history.getSpace()).getConnection(null)) {
      // The summary is read once here, so the first and last timestamps describe the history at
      // construction and are not refreshed by later appends.
      BHistorySummary summary = conn.getSummary(history);
      BAbsTime firstTimestamp = summary.getFirstTimestamp();
      BAbsTime lastTimestamp  = summary.getLastTimestamp();

      if (firstTimestamp != null)
        tableFacets = BFacets.make(tableFacets, BFacets.make("firstTimestamp", firstTimestamp));
      if (lastTimestamp != null)
        tableFacets = BFacets.make(tableFacets, BFacets.make("lastTimestamp", lastTimestamp));

      /*
       * Get the time zone of the history.
       */
      BTimeZone tz = history.getConfig().getTimeZone();
      if (tz != null)
        tableFacets = BFacets.make(tableFacets, BFacets.make("TimeZone", tz));
    }
  }

////////////////////////////////////////////////////////////////
// BICombinableHistory
////////////////////////////////////////////////////////////////

  @Override
  public TableCursor<BHistoryRecord> cursor() {
    // Each call opens a new cursor over the current startTime and endTime, so a range widened by
    // combine takes effect; the caller must close it.
    return (new HistoryTableCursor(this, history.timeQueryCursor(startTime, endTime, descending), filter));
  }

  @Override
  public ColumnList getColumns() {
    // Built from the config on first use and cached after that.
    if (columns == null)
      columns = HistoryColumns.getColumns(history.getConfig());

    return columns;
  }

  @Override
  public BFacets getTableFacets() {
    return tableFacets;
  }

  @Override
  public synchronized BHistoryTimeQuery combine(BHistoryTimeQuery query) {
    // Queries on different histories throw IllegalStateException before any state changes.
    if (!history.equals(query.history))
      throw new IllegalStateException("not combining from same history?");

    // Example: this covers 10:00 to 11:00 and query covers 11:00 to 12:00; afterwards this covers
    // 10:00 to 12:00 and keeps its own filter and sort order.
    this.endTime = query.endTime;

    // The other query's facets are taken, then this query's startTime is merged back so the facets
    // describe the combined range.
    this.tableFacets = query.tableFacets;
    if (startTime != null)
      tableFacets = BFacets.make(tableFacets, BFacets.make("startTime", startTime));

    return this;
  }

  @Override
  public boolean isEmpty() {
    try (Cursor<?> query = cursor()) {
      return !query.next();
    }
  }

  @Override
  public BAbsTime lastTimestamp() {
    // Stays BAbsTime.NULL when the cursor yields no records.
    BAbsTime lastTimestamp = BAbsTime.NULL;

    try (Cursor<BHistoryRecord> cursor = cursor()) {
      // Walks every record and keeps the timestamp of the final one yielded, so cost grows with
      // the size of the range.
      while (cursor.next())
        lastTimestamp = cursor.get().getTimestamp();

    }

    return lastTimestamp;
  }

////////////////////////////////////////////////////////////////
// RemoteQueryable
////////////////////////////////////////////////////////////////

  public BObject bqlQuery(BOrd ord) {
    // Only a fox history's space runs the BQL ord; any other history throws UnresolvedException.
    if (history instanceof BFoxHistory) {
      BFoxHistorySpace historySpace = (BFoxHistorySpace) history.getSpace();

      return historySpace.bqlQuery(ord);
    } else
      throw new UnresolvedException("Query is not remote.");
  }


////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BHistoryTimeQuery.class);

  private final BHistory history;
  private final BAbsTime startTime;
  private       BAbsTime endTime;
  private       ColumnList columns;
  private final IFilter filter;
  private       BFacets tableFacets;
  private final boolean descending;
}
