package javax.baja.history.db;

import com.tridium.history.BLocalHistory;

import java.util.List;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryNotFoundException;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.sys.BAbsTime;

/**
 * A connection to the station's history database: it makes, reconfigures
 * and finds histories, appends records and reads summaries.
 */
public class HistoryDatabaseConnection
  implements HistorySpaceConnection
{
  HistoryDatabaseConnection(BHistoryDatabase db)
  {
    this.db = db;
  }

////////////////////////////////////////////////////////////////
// Histories
////////////////////////////////////////////////////////////////

  /**
   * Whether the database holds a history of the given id.
   */
  public boolean exists(BHistoryId id)
  {
    return db.getHistory(id) != null;
  }

  /**
   * Make a history with (a copy of) the given config.
   */
  public void createHistory(BHistoryConfig config)
  {
    // A copy is stored, so the caller's later changes to its own config do not reach the database.
    db.create((BHistoryConfig) config.newCopy(true));
  }

  /**
   * Store (a copy of) the given config for the history of its id.
   */
  public void reconfigureHistory(BHistoryConfig config)
  {
    db.setConfig((BHistoryConfig) config.newCopy(true));
  }

  /**
   * The history of the given id.
   *
   * @throws HistoryNotFoundException if there is none
   */
  public BIHistory getHistory(BHistoryId id)
  {
    return db.history(id);
  }

  public BIHistory[] getHistories()
  {
    return db.getHistories();
  }

////////////////////////////////////////////////////////////////
// Records
////////////////////////////////////////////////////////////////

  public void append(BIHistory history, BHistoryRecord record)
  {
    // Any BIHistory is mapped by id to the database's own history. An id it does not hold throws.
    db.append(live(history), record);
  }

  /**
   * The last record of the history, null when it has none.
   */
  public BHistoryRecord getLastRecord(BIHistory history)
  {
    // Every record is read to find the last one, so the cost grows with the file.
    List<BHistoryRecord> records = db.readRecords(live(history));
    return records.isEmpty() ? null : records.get(records.size() - 1);
  }

  public BAbsTime getLastTimestamp(BIHistory history)
  {
    BHistoryRecord last = getLastRecord(history);
    return last == null ? null : last.getTimestamp();
  }

  public BHistorySummary getSummary(BIHistory history)
  {
    List<BHistoryRecord> records = db.readRecords(live(history));
    BHistorySummary summary = new BHistorySummary();
    // An empty history leaves both timestamps null.
    if (!records.isEmpty())
    {
      // First and last are taken by append order, not by comparing timestamps.
      summary.setFirstTimestamp(records.get(0).getTimestamp());
      summary.setLastTimestamp(records.get(records.size() - 1).getTimestamp());
    }
    return summary;
  }

  /**
   * The database's own history of the given one.
   *
   * @throws HistoryNotFoundException if the database has no such history
   */
  private BLocalHistory live(BIHistory history)
  {
    BLocalHistory local = db.getHistory(history.getId());
    if (local != null) return local;
    throw new HistoryNotFoundException("No history " + history.getId());
  }

  /**
   * Files are opened and closed within each call, so there is nothing to release.
   */
  public void close()
  {
  }

  private final BHistoryDatabase db;
}
