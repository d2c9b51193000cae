/*
 * Frozen enum with three IP protocol choices (tcp, udp and tcp-and-udp, ordinals 0, 1 and 2) that
 * also converts them to the firewall's IpProtocol. The make factories look up the singletons by
 * ordinal or by tag through the enum's range, and make(BIpProtocolEnum) maps an ordinal back to
 * IpProtocol.
 */
package javax.baja.firewall;

import com.tridium.nre.firewall.IpProtocol;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BIpProtocolEnum
  extends BFrozenEnum
{
  public static final int TCP = 0;
  public static final int UDP = 1;
  public static final int TCP_AND_UDP = 2;
  
  //
  // Enum static singletons
  //
  public static final BIpProtocolEnum tcp = new BIpProtocolEnum(0);
  public static final BIpProtocolEnum udp = new BIpProtocolEnum(1);
  public static final BIpProtocolEnum tcpAndUdp = new BIpProtocolEnum(2);
  
  /** Get the Type. */
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpProtocolEnum.class);
  
  /** Enum factory method based on ordinal value. */
  public static BIpProtocolEnum make(int ordinal)
  {
    return (BIpProtocolEnum) tcp.getRange().get(ordinal, false);
  }
  
  /** Enum factory method based on tag value. */
  public static BIpProtocolEnum make(String tag)
  {
    return (BIpProtocolEnum) tcp.getRange().get(tag);            
  }
  
  //
  // Private Constructors
  //
  private BIpProtocolEnum(int ordinal) { super(ordinal); }

  /**
   * BServerPort's ipProtocol property also defaults to tcp.
   */
  public static final  BIpProtocolEnum DEFAULT = tcp;

  public static IpProtocol make( BIpProtocolEnum protocolEnum )
  {
    // Any ordinal other than 0 or 1 falls through to TCP_AND_UDP.
    switch(protocolEnum.getOrdinal())
    {
      case 0:
        return IpProtocol.TCP;
      case 1:
        return IpProtocol.UDP;
      default:
        return IpProtocol.TCP_AND_UDP;
    }
  }

}
