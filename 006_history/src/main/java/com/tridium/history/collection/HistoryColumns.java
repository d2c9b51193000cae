package com.tridium.history.collection;

import com.tridium.collection.GenericColumnList;

import javax.baja.collection.ColumnList;
import javax.baja.history.BHistoryConfig;

/**
 * The table columns of a history: the properties of its record type.
 */
public final class HistoryColumns
{
  /**
   * A holder of static methods; no instances.
   */
  private HistoryColumns() {}

  /**
   * The columns of the records of the history of the given config.
   */
  public static ColumnList getColumns(BHistoryConfig config)
  {
    // The columns are the properties of a record made from the config's record type, so a record
    // type that cannot be made fails here.
    return new GenericColumnList(config.makeRecord());
  }
}
