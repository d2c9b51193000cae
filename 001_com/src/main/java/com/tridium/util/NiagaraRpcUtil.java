/*
 * Invokes annotated methods on objects resolved from an ord, as remote procedure calls. rpc
 * resolves the target and its type, picks the legacy or normal argument path through the
 * whitelist, converts JSON arguments to Lists and Maps, and appends a Context that carries the
 * user and the connection facets. It then finds the method by reflection, requires a NiagaraRpc
 * annotation that names the transport, checks transport security and permissions, invokes the
 * method, and converts the result back to JSON. The legacy helpers encode and decode the
 * single-argument legacy form and wrap plain legacy results as BValues.
 */
package com.tridium.util;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.registry.TypeInfo;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Protected;
import javax.baja.rpc.TransportType;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BTypeSpec;

public final class NiagaraRpcUtil
{

  /**
   * Legacy RPC methods, by type, that may still be invoked over the fox transport.
   */
  private static final Map<BTypeSpec, List<String>> legacyRpcWhitelist;

  /**
   * Keys are exact type specs, but isWhitelistedLegacyRpc walks supertypes, so subtypes of a
   * listed type inherit its entries; the map is made unmodifiable after filling.
   */
  static
  {
    Map<BTypeSpec, List<String>> whiteList = new HashMap<>();
    whiteList.put(BTypeSpec.make("alarm", "AlarmService"), Collections.singletonList("getAlarmClassDisplayName"));
    whiteList.put(BTypeSpec.make("baja", "DynamicPxView"), Collections.singletonList("generateXml"));
    whiteList.put(BTypeSpec.make("platDataRecovery", "DataRecoveryBlockManager"), Collections.singletonList("getSpaceRemote"));
    whiteList.put(BTypeSpec.make("rdb", "RdbmsPointQuery"), Arrays.asList("getColumnCount", "getColumnName"));
    whiteList.put(BTypeSpec.make("remoteVideo", "RemoteVideoService"), Collections.singletonList("getLocalCameraOrdFromAlarmRPC"));
    whiteList.put(BTypeSpec.make("schedule", "AbstractSchedule"), Arrays.asList("getFirstDayOfWeek", "auditableCopyFrom"));
    whiteList.put(BTypeSpec.make("seriesTransform", "GraphNode"), Collections.singletonList("getSchemaRpc"));
    whiteList.put(BTypeSpec.make("videoDriver", "VideoPlaybackChooser"), Arrays.asList("getAllCamerasUsingCacheRPC", "setMostRecentViewedRpc"));
    whiteList.put(BTypeSpec.make("videoDriver", "VideoDisplay"), Arrays.asList("switchToLayout", "mapCamerasToLayout"));
    whiteList.put(BTypeSpec.make("weather", "WeatherService"), Collections.singletonList("getReports"));

    legacyRpcWhitelist = Collections.unmodifiableMap(whiteList);
  }


  private NiagaraRpcUtil()
  {
  }

  /**
   * data must not be null; the result is empty when the invoked method returns null, and
   * exceptions thrown by the target method reach the caller unwrapped.
   */
  public static Optional<Object> rpc(TransportType tt, boolean isSecure, String remoteAddr, final BOrd ord, final String methodSpec, JSONArray data, final Context cx)
      throws Exception
  {

    OrdTarget rv = ord.resolve(BLocalHost.INSTANCE, cx);
    BObject target = rv.get();

    Class targetCls;
    BTypeSpec tsp;

    // When the ord resolves to a type spec, the class is loaded from its module so that a static
    // method can be called without an instance.
    if (target instanceof BTypeSpec)
    {
      TypeInfo info0 = ((BTypeSpec) target).getTypeInfo();
      tsp = info0.getTypeSpec();
      String modName = info0.getModuleName();
      String clsName = info0.getTypeClassName();

      targetCls = Sys.loadModule(modName).loadClass(clsName);
    }
    else
    {
      targetCls = target.getClass();
      tsp = target.getType().getTypeSpec();
    }

    final boolean hasLegacySupport = NiagaraRpcUtil.isWhitelistedLegacyRpc(tsp, methodSpec);

    if (hasLegacySupport && !Objects.equals(tt, TransportType.fox))
    {
      // Note: legacy RPCs are only permitted over the fox transport
      throw new IllegalArgumentException("Cannot invoke legacy RPC over non-fox transports");
    }

    final List<Object> args;
    if (hasLegacySupport)
    {
      // legacy path, data comes from serialized values
      args = decodeLegacyArgs(data);
    }
    else
    {
      // One extra slot is reserved for the Context appended after the data arguments.
      args = new ArrayList<>(data.length() + 1);
      for (int i = 0; i < data.length(); i++)
      {
        Object dataArg = data.get(i);
        // Nested JSON becomes List and Map so convertToArgClass can match methods declaring those
        // parameter types.
        dataArg = convertToCollection(dataArg);
        args.add(dataArg);
      }
    }

    // The Context added below takes its base and language from cx but answers the user and facets
    // itself, so getFacet never falls back to cx's own facets.
    final BUser user = BUser.getCurrentAuthenticatedUser();
    // These facets let the invoked method see whether the transport was secure and the caller's
    // address.
    final BFacets facets = BFacets.make("isSecure", BBoolean.make(isSecure), "remoteAddr", BString.make(remoteAddr));

    // the context is passed as the last argument
    args.add(new Context()
    {
      @Override
      public Context getBase()
      {
        return cx;
      }

      @Override
      public BUser getUser()
      {
        return user;
      }

      @Override
      public BFacets getFacets()
      {
        return facets;
      }

      @Override
      public BObject getFacet(String name)
      {
        return facets.get(name);
      }

      @Override
      public String getLanguage()
      {
        return cx.getLanguage();
      }
    });

    Method m;
    if (hasLegacySupport)
    {
      // decodeLegacyArgs always yields exactly one value, so with the Context the arguments fit
      // this two-parameter signature.
      m = targetCls.getMethod(methodSpec, Object.class, Context.class); // i.e. the legacy rpc signature
    }
    else
    {
      // Parameter types come from the runtime values: numbers map to double and booleans to
      // boolean, so arguments [3, "x"] plus the Context look up (double, String, Context); a
      // target declaring int would not match.
      m = targetCls.getMethod(methodSpec, args.stream().map(NiagaraRpcUtil::convertToArgClass).toArray(Class<?>[]::new));
    }

    // Without the annotation the call is refused, so public methods are not callable unless
    // marked.
    NiagaraRpc rpc = m.getAnnotation(NiagaraRpc.class);

    if (rpc == null)
    {
      throw new NoSuchMethodException(String.format("Could not find NiagaraRpc annotation: %s -> %s", ord, methodSpec));
    }

    // search for transport
    if (!Arrays.stream(rpc.transports()).filter(o -> o.type().equals(tt)).findAny().isPresent())
    {
      // The annotation's transports must include the transport the request arrived on.
      throw new NoSuchMethodException(String.format("Cannot find matching transport: %s -> %s (%s)", ord, methodSpec, tt));
    }

    // check security on transport level
    boolean isStatic = Modifier.isStatic(m.getModifiers());
    // A method marked secure is refused when the request came over an insecure transport.
    if (rpc.isSecure() && !isSecure)
    {
      throw new PermissionException(String.format("RPC transport insecure: %s -> %s", ord, methodSpec));
    }

    String perms0 = rpc.permissions();
    // "unrestricted" is matched without regard to case and becomes an empty permission string.
    if (perms0.equalsIgnoreCase("unrestricted"))
    {
      // unrestricted === no permissions required
      perms0 = "";
    }

    // check rpc security on the target only; protected targets follow
    if (!isStatic && target instanceof BIProtected)
    {
      // rule 1:  the target's permissions must cover the required permissions
      final BPermissions perms = BPermissions.make(perms0);
      // Permissions are evaluated for the caller's context cx, so they reflect that user's rights
      // on the target.
      final BPermissions targetPerms = ((BIProtected) target).getPermissions(cx);
      if (!targetPerms.has(perms))
      {
        throw new PermissionException(String.format("Invalid permissions (%s -> %s) %s < %s", ord, methodSpec, targetPerms, perms));
      }
    }
    else
    {
      // rule 2:  a method requiring permissions without protected targets needs a security target
      //   that grants them, otherwise fail
      if (rpc.protectedTargets().length == 0 && !perms0.isEmpty())
      {
        // The resolved ord's security target stands in when the target is not protected or the
        // method is static; when protected targets are listed, this branch is skipped and the loop
        // below does the checks.
        BIProtected t = rv.getSecurityTarget();

        if (t != null)
        {
          final BPermissions perms = BPermissions.make(perms0);
          final BPermissions resPerms = t.getPermissions(cx);
          if (!resPerms.has(perms))
          {
            throw new PermissionException(String.format("Invalid permissions (%s -> %s) %s < %s", ord, methodSpec, resPerms, perms));
          }
        }
        else
        {
          throw new PermissionException(String.format("RPC method not unrestricted (%s -> %s)", ord, methodSpec));
        }
      }
    }

    // check protected permissions -- i.e. other target objects that must grant the given permissions
    for (Protected entry : rpc.protectedTargets())
    {
      // Each listed ord is resolved with the caller's context, and its security target must grant
      // the entry's permissions.
      final OrdTarget entryTarget = BOrd.make(entry.ord()).resolve(BLocalHost.INSTANCE, cx);
      String perms1 = entry.permissions();
      if (perms1.equalsIgnoreCase("unrestricted"))
      {
        // unrestricted === no permissions required
        perms1 = "";
      }
      final BPermissions perms = BPermissions.make(perms1);
      final BPermissions entryPerms = entryTarget.getSecurityTarget().getPermissions(cx);

      if (!entryPerms.has(perms))
      {
        throw new PermissionException(String.format("Invalid RPC permissions for %s (%s -> %s) %s < %s", entry.ord(), ord, methodSpec, entryPerms, perms));
      }
    }

    // if we make it here, we can call
    try
    {
      // A static method receives null as its receiver.
      Object result = m.invoke(isStatic ? null : target, args.toArray());
      // Maps come back as JSONObject and other Collections as JSONArray, recursively; a null
      // result gives an empty Optional.
      return Optional.ofNullable(convertFromCollection(result));
    }
    catch (InvocationTargetException e)
    {
      // The cause is rethrown so callers see the target's own exception; an Error cause stays
      // wrapped.
      if (e.getCause() instanceof Exception)
      {
        throw ((Exception) e.getCause());
      }
      throw e;
    }
  }

  private static Class<?> convertToArgClass(Object o)
  {
    if (o instanceof Context)
    {
      return Context.class;
    }

    if (o instanceof List)
    {
      return List.class;
    }
    if (o instanceof Map)
    {
      return Map.class;
    }
    if (o instanceof Boolean)
    {
      return Boolean.TYPE;
    }
    if (o instanceof Number)
    {
      return Double.TYPE;
    }
    return o.getClass();
  }

  /**
   * Works recursively; values that are neither JSONArray nor JSONObject, such as strings, numbers
   * and JSONObject.NULL, pass through unchanged.
   */
  public static Object convertToCollection(Object dataArg)
  {
    if (dataArg instanceof JSONArray)
    {
      JSONArray arr = (JSONArray) dataArg;
      List<Object> lst = new ArrayList<>(arr.length());

      for (int i = 0; i < arr.length(); i++)
      {
        lst.add(convertToCollection(arr.get(i)));
      }
      return lst;
    }
    else if (dataArg instanceof JSONObject)
    {
      JSONObject obj = (JSONObject) dataArg;
      // Keys go into a HashMap, so the object's key order is not kept.
      Map<String, Object> lut = new HashMap<>(obj.length());

      Iterator<String> iter = obj.keys();
      while (iter.hasNext())
      {
        String key = iter.next();
        lut.put(key, convertToCollection(obj.get(key)));
      }
      return lut;
    }
    else
    {
      return dataArg;
    }
  }

  public static Object convertFromCollection(Object res)
  {
    // Map is tested before Collection; keys are turned into strings, so a Map of 1 to [2, 3]
    // becomes {"1":[2,3]}.
    if (res instanceof Map)
    {
      JSONObject obj = new JSONObject();
      ((Map<?, ?>) res).forEach((k, v) -> obj.put(k.toString(), convertFromCollection(v)));
      return obj;
    }
    else if (res instanceof Collection)
    {
      JSONArray arr = new JSONArray();
      ((Collection<?>) res).forEach(v -> arr.put(convertFromCollection(v)));
      return arr;
    }
    else
    {
      // other values are returned as they are
      return res;
    }
  }

  /**
   * Builds the client side of the legacy form read by decodeLegacyArgs: null becomes
   * JSONObject.NULL, a BValue is marshalled to text, and other values go through
   * convertFromCollection; more than one argument is rejected.
   */
  public static JSONArray encodeLegacyArgs(Object... args) throws IOException
  {
    JSONArray data = new JSONArray();

    switch (args.length)
    {
      case 0:
        break;
      case 1:
        if (args[0] == null)
        {
          data.put(JSONObject.NULL);
        }
        else if (args[0] instanceof BValue)
        {
          data.put(ValueDocEncoder.marshal((BValue) args[0]));
        }
        else
        {
          data.put(NiagaraRpcUtil.convertFromCollection(args[0])); // in case args[0] is a collection
        }
        break;
      default:
        throw new IllegalArgumentException("Legacy RPC call with wrong argument count");
    }

    return data;
  }

  /**
   * An empty array or a NULL payload still yields a placeholder Object, so the legacy (Object,
   * Context) signature always receives its first argument.
   */
  private static List<Object> decodeLegacyArgs(JSONArray data) {
    List<Object> args = new ArrayList<>(data.length() + 1);

    switch (data.length()) {
      case 0:
        args.add(new Object());
        break;
      case 1:
        Object payload = data.get(0);
        if (payload.equals(JSONObject.NULL)) {
          args.add(new Object());
        } else {
          Object arg;
          try {
            // The payload's text is first tried as a marshalled BValue, as written by
            // encodeLegacyArgs.
            arg = ValueDocDecoder.unmarshal(payload.toString());
          } catch (Exception e) {
            // not an encoded BValue; use the payload, its JSON arrays and objects as List and Map
            arg = convertToCollection(payload);
          }
          args.add(arg);
        }
        break;
      default:
        throw new IllegalArgumentException("Legacy RPC call can only have one argument");
    }

    return args;
  }


  /**
   * Walks from the type up through its supertypes, so a subtype of a listed type matches its
   * entries; any failure while reading type info gives false.
   */
  public static boolean isWhitelistedLegacyRpc(BTypeSpec sp, String method)
  {

    try
    {
      TypeInfo info = sp.getTypeInfo();

      while (info != null)
      {
        if (legacyRpcWhitelist.getOrDefault(info.getTypeSpec(), Collections.emptyList()).contains(method))
        {
          return true;
        }
        info = info.getSuperType();
      }
    }
    catch (Throwable ignore)
    {
      // this might fail if the type is invalid
    }
    return false;
  }

  /**
   * null maps to null and a BValue is returned unchanged; String, Integer, Long, Float, Double and
   * Boolean map to their B types, e.g. Integer 5 to BInteger 5, and any other type throws.
   */
  public static BValue wrapLegacyRpcResult(Object res)
  {
    if (res == null)
    {
      return null;
    }

    // wrap plain results as the matching BValue types

    if (res instanceof BValue)
    {
      return (BValue) res;
    }

    Class<?> type = res.getClass();
    if (String.class.isAssignableFrom(type))
    {
      return BString.make((String) res);
    }
    else if (Integer.class.isAssignableFrom(type))
    {
      return BInteger.make((Integer) res);
    }
    else if (Long.class.isAssignableFrom(type))
    {
      return BLong.make((Long) res);
    }
    else if (Float.class.isAssignableFrom(type))
    {
      return BFloat.make((Float) res);
    }
    else if (Double.class.isAssignableFrom(type))
    {
      return BDouble.make((Double) res);
    }
    else if (Boolean.class.isAssignableFrom(type))
    {
      return BBoolean.make((Boolean) res);
    }

    throw new BajaRuntimeException("Cannot return result of type " + res.getClass());
  }
}
