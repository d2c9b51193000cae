package com.tridium.history.util;

import javax.baja.collection.BITable;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A table of history records that can be joined with a later query of the same
 * history, e.g. to serve consecutive time ranges as one.
 */
public interface BICombinableHistory<R extends BIObject, Q extends BICombinableHistory<R, Q>>
  extends BITable<R>
{
  /**
   * Join the given query onto this one and answer the joined query.
   */
  Q combine(Q query);

  /**
   * Whether the table has no records.
   */
  boolean isEmpty();

  /**
   * The timestamp of the last record of the table.
   */
  BAbsTime lastTimestamp();

  /**
   * Interface fields are implicitly public static final, so this is the one shared Type of the
   * interface.
   */
  Type TYPE = Sys.loadType(BICombinableHistory.class);
}
