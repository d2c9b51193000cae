package javax.baja.data;

import java.io.DataInput;
import java.io.IOException;

import javax.baja.sys.BInterface;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDataValue marks the simple values that may be the cells of a data
 * table, the values of facets and the values of tags (booleans,
 * numbers, strings, enums, times, ords, units, ...).
 */
public interface BIDataValue
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Codec
////////////////////////////////////////////////////////////////

  /**
   * Decode a value of this value's type from its binary encoding.
   */
  BObject decode(DataInput in)
    throws IOException;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  Type TYPE = Sys.loadType(BIDataValue.class);
}
