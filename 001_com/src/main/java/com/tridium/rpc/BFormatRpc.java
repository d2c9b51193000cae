/*
 * Formats objects for fox callers: each encoded request names a formatter and a target by ord, and
 * both are resolved on the local host within the caller's session. The formatter's text for the
 * target is then returned. Each request is handled on its own, so one bad entry does not stop the
 * rest.
 */
package com.tridium.rpc;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * RPC that formats target objects with BFormat objects, both given
 * as ords in an encoded FormatRpcInfo.
 */
@NiagaraType
public class BFormatRpc
    extends BObject
{
      // Niagara Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()  { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFormatRpc.class);

  /**
   * This text is placed in the result list for any entry that could not be decoded, resolved, cast
   * or formatted, so callers must compare each result against it.
   */
  public static String ERROR = "Error resolving BFormat RPC";

  private static final Logger log = Logger.getLogger("sys.formatter");

////////////////////////////////////////////////////////////////
  // RPC Methods
  ////////////////////////////////////////////////////////////////

  @NiagaraRpc(permissions="unrestricted", transports =
      {@Transport(type=TransportType.fox)})

  public static List<String> formatRpc(List<String> infoList, Context cx)
  {
    // Results line up with infoList by index: each input adds exactly one entry, either formatted
    // text or ERROR.
    List<String> resultList = new ArrayList<>();
    for (String encodedInfo : infoList)
    {
      try
      {
        FormatRpcInfo info = FormatRpcInfo.decodeFromString(encodedInfo);


        BFormat formatter = (BFormat)BOrd.make(info.getFormatOrd()).relativizeToSession()
            .get(BLocalHost.INSTANCE, cx);
        BObject target = BOrd.make(info.getTargetOrd()).relativizeToSession()
            .get(BLocalHost.INSTANCE, cx);

        resultList.add(formatter.format(target, cx));
      }
      catch (Exception e)
      {
        log.log(Level.FINE, ERROR, e);
        resultList.add(ERROR);
      }
    }

    return resultList;
  }
}
