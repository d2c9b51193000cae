/*
 * A table object with no columns and no table facets; its cursor is created over the table itself,
 * and one shared column list answers every column query as empty.
 */
package com.tridium.collection;

import javax.baja.collection.BITable;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This table doesn't represent anything.
 *
 */
public final class BEmptyTable
  extends BObject
  implements BITable<BIObject>
{
  public TableCursor<BIObject> cursor()
  {
    return new EmptyTableCursor<>(this);
  }
  
  public ColumnList getColumns()
  {
    return NO_COLUMNS;
  }
  
  public BFacets getTableFacets()
  {
    return BFacets.NULL;
  }
  
  /**
   * Shared by every instance, since an EmptyColumnList has no fields and so holds no state.
   */
  private static final ColumnList NO_COLUMNS = new EmptyColumnList();
  public static final Type TYPE = Sys.loadType(BEmptyTable.class);
  public Type getType() { return TYPE; }
}
