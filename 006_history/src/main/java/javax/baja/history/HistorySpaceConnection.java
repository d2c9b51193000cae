package javax.baja.history;

import javax.baja.sys.BAbsTime;

/**
 * A connection to a history space, through which its histories are read and
 * appended to. It is closed after use.
 */
public interface HistorySpaceConnection
  extends AutoCloseable
{
  /**
   * The histories of the space.
   */
  BIHistory[] getHistories();

  /**
   * The record count and first and last timestamps of the history.
   */
  BHistorySummary getSummary(BIHistory history);

  /**
   * The timestamp of the last record of the history, null when it has none.
   */
  BAbsTime getLastTimestamp(BIHistory history);

  /**
   * Append a record to the history.
   *
   * @throws HistoryDeletedException if the history was deleted
   * @throws HistoryNotFoundException if the space has no such history
   */
  void append(BIHistory history, BHistoryRecord record);

  /**
   * Overridden without a checked exception, so try-with-resources callers need not catch
   * Exception.
   */
  @Override
  void close();
}
