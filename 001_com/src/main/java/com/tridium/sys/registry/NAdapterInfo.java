/*
 * Describes one registered adapter by three types: the adapter's own type and the from and to
 * types it converts between. Instances are serialized in the registry database by read and write,
 * always in the order type, from, to. isMatch tests a request against from and to, treating a null
 * argument as a wildcard.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.registry.TypeInfo;

public class NAdapterInfo
{
  /**
   * A null fromType or toType matches anything. For example, isMatch(null, t) is true whenever t
   * is a `to`, and isMatch(null, null) is always true.
   */
  public boolean isMatch(TypeInfo fromType, TypeInfo toType)
  {
    if (fromType == null)
      if (toType == null) return true;
      else return toType.is(to);
    else
      if (toType == null) return fromType.is(from);
      else return fromType.is(from) && toType.is(to);
  }

  void read(RegistryDatabase db, DataInputStream din)
    throws Exception
  {
    // The order of these reads must mirror the order in write, or the fields would be swapped.
    type = NTypeInfo.readType(db, din);
    from = NTypeInfo.readType(db, din);
    to = NTypeInfo.readType(db, din);
  }

  void write(RegistryDatabase db, DataOutputStream dout)
    throws Exception
  {
    NTypeInfo.writeType(db, dout, type);
    NTypeInfo.writeType(db, dout, from);
    NTypeInfo.writeType(db, dout, to);
  }

  public int hashCode()
  {
    // Hashing only type stays consistent with equals, because equal objects always share the same
    // type.
    return type.hashCode();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof NAdapterInfo)) return false;
    NAdapterInfo b = (NAdapterInfo)obj;
    return type.equals(b.type) &&
           from.equals(b.from) &&
           to.equals(b.to);
  }

  NTypeInfo type;     // adapter type
  NTypeInfo from;
  NTypeInfo to;
}
