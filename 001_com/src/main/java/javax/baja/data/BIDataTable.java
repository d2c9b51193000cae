package javax.baja.data;

import javax.baja.collection.BITable;
import javax.baja.sys.BIObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataTable is a table whose columns are all of data value types,
 * so that each cell is a BIDataValue.
 */
public interface BIDataTable<T extends BIObject>
  extends BITable<T>
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIDataTable.class);
}
