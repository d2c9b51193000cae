/*
 * Defines a fixed enumeration of three TLS protocol versions. Each version is a singleton built
 * from its int ordinal, and lookups by ordinal or by tag go through the range reached from tlsv1.
 * The deprecated socket-factory methods of ICryptoManager take one of these values.
 */
package javax.baja.security.crypto;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enum used by station to determine TLS version
 *
 */
public final class BSslTlsEnum extends BFrozenEnum
{
  /**
   * Ordinals are 1, 2 and 4, not consecutive, so callers of make(int) pass these constants rather
   * than positions such as 0, 1 or 2.
   */
  public static final int TLSV_1 = 1;
  public static final int TLSV_1_1 = 2;
  public static final int TLSV_1_2 = 4;

  public static final BSslTlsEnum tlsv1 = new BSslTlsEnum(TLSV_1);
  public static final BSslTlsEnum tlsv1_1 = new BSslTlsEnum(TLSV_1_1);
  public static final BSslTlsEnum tlsv1_2 = new BSslTlsEnum(TLSV_1_2);

  public static final Type TYPE = Sys.loadType(BSslTlsEnum.class);

  public Type getType() { return TYPE; }

  public static BSslTlsEnum make(int ordinal)
  {
    // tlsv1 serves only as a handle to reach the enum's range, and the looked-up value is cast
    // back to this type.
    return (BSslTlsEnum)tlsv1.getRange().get(ordinal, false);
  }
  public static BSslTlsEnum make(String tag)
  {
    return (BSslTlsEnum)tlsv1.getRange().get(tag);
  }

  private BSslTlsEnum(int ordinal)
  {
    super(ordinal);
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
  
  public static final BSslTlsEnum DEFAULT = tlsv1;
  
}
