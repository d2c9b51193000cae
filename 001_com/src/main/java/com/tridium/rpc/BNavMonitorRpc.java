/*
 * Marks navigation nodes as touched for box callers. touchOrds resolves a batch of ords against a
 * base object and passes the resolved objects to touchNodes. touchNodes filters them by read
 * access and groups their in-space ords by owning space, then notifies each space once through fw.
 */
package com.tridium.rpc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.BIProtected;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BNavMonitorRpc extends BObject
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNavMonitorRpc.class);

////////////////////////////////////////////////////////////////
// RPC Methods
////////////////////////////////////////////////////////////////

  @NiagaraRpc(permissions = "unrestricted", transports = @Transport(type = TransportType.box))
  public static void touchOrds(String baseOrd, List<String> ordList, Context cx)
  {
    // The base ord is resolved with no base object, and the ords in ordList are then resolved
    // relative to the object it yields.
    BObject base = BOrd.make(baseOrd).get(null, cx);
    BOrd[] ords = ordList.stream().map(BOrd::make).toArray(BOrd[]::new);
    BatchResolve batch = new BatchResolve(ords);
    batch.resolve(base, cx);
    Collection<BIObject> objects = new ArrayList<>(batch.size());
    for (int i = 0; i < batch.size(); i++)
    {
      // Ords that fail to resolve are dropped without failing the whole call.
      if (batch.isResolved(i))
      {
        objects.add(batch.get(i));
      }
    }
    BNavMonitorRpc.touchNodes(objects.stream(), cx);
  }

////////////////////////////////////////////////////////////////
// RPC Support
////////////////////////////////////////////////////////////////

  public static void touchNodes(Stream<? extends BIObject> nodes, Context cx)
  {
    // Keying by space lets each space receive a single fw call holding all of its ords; because
    // this is a HashMap, spaces are visited in no set order.
    Map<BSpace, Collection<BOrd>> ordMap = new HashMap<>();
    nodes.forEach(obj ->
    {
      // Only add objects to which you have Op_R access
      if (obj instanceof BIProtected)
      {
        // Objects that are not BIProtected skip this check and are kept.
        if (!((BIProtected)obj).getPermissions(cx).hasOperatorRead())
        {
          return;
        }
      }
      // Objects that are not space nodes, or whose space is null, contribute nothing.
      if (obj instanceof BISpaceNode)
      {
        BISpaceNode node = (BISpaceNode)obj;
        BSpace space = node.getSpace();
        if (space != null)
        {
          BOrd ordInSpace = node.getOrdInSpace();
          ordMap.computeIfAbsent(space, k -> new ArrayList<>()).add(ordInSpace);
        }
      }
    });
    for (BSpace space : ordMap.keySet())
    {
      Collection<BOrd> ords = ordMap.get(space);
      // hand the touched ords of each space to the space's fw callback
      space.fw(110, ords.toArray(new BOrd[ords.size()]), null, null, null);
    }
  }
}
