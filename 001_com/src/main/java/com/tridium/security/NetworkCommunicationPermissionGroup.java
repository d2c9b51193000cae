/*
 * Builds the network permission group from manifest parameters: required comma-separated hosts and
 * ports, an optional type that chooses the socket actions, and optional flags for proxy-selector
 * and network-information access. The constructor expands these into one socket permission per
 * host and port pair, and copy rebuilds the group from the stored parameters. DUMMY, made by the
 * no-argument constructor with an empty set, is the instance the factory registers for this type.
 */
package com.tridium.security;

import com.tridium.nre.security.NiagaraSocketPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.ParsingException;

import java.net.NetPermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public final class NetworkCommunicationPermissionGroup extends BasePermissionGroup
{

  protected static final NetworkCommunicationPermissionGroup DUMMY = new NetworkCommunicationPermissionGroup();

  public static final String TYPE = "NETWORK_COMMUNICATION";

  private static final String HOSTS_XML = "hosts";
  private static final String PORTS_XML = "ports";
  private static final String TYPE_XML = "type";
  private static final String PROXY_XML = "proxySelector";
  private static final String NETWORK_INFORMATION_XML = "getNetworkInformation";

  private static final String HOST_KEY = "permissions.networkCommunication.host";
  private static final String PORTS_KEY = "permissions.networkCommunication.ports";
  private static final String TYPE_KEY = "permissions.networkCommunication.type";
  private static final String PROXY_KEY = "permissions.networkCommunication.proxy";
  private static final String RISK_KEY = "permissions.networkCommunication.riskDescription";
  private static final String NETWORK_INFORMATION_KEY = "permissions.networkCommunication.getNetworkInformation";

  /**
   * Describes the five accepted parameters, keyed by XML name, each with a localization key and a
   * label.
   */
  private static final List<ParameterInfo> parameterInfoList = new ArrayList<>();
  static
  {
    parameterInfoList.add(new ParameterInfo(HOSTS_XML, HOST_KEY, "Host"));
    parameterInfoList.add(new ParameterInfo(PORTS_XML, PORTS_KEY, "Ports"));
    parameterInfoList.add(new ParameterInfo(TYPE_XML, TYPE_KEY, "Type"));
    parameterInfoList.add(new ParameterInfo(PROXY_XML, PROXY_KEY, "Proxy Selector"));
    parameterInfoList.add(new ParameterInfo(NETWORK_INFORMATION_XML, NETWORK_INFORMATION_KEY, "Get Network Information"));

  }

  private final Set<Permission> permissions;

  private NetworkCommunicationPermissionGroup()
  {
    super(NiagaraPermissionGroup.RiskLevel.MODERATE, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), RISK_KEY);
    permissions = new HashSet<>();
  }

  /**
   * The super call runs first, so this.parameters is available when type is defaulted below.
   */
  protected NetworkCommunicationPermissionGroup(String purposeKey, EnumSet<Flags> flags, Map<String, String> params)
    throws ParsingException
  {
    super(RiskLevel.MODERATE, flags, purposeKey, params, RISK_KEY);
    // parse parameters
    String p = params.get(HOSTS_XML);
    // A missing hosts or ports parameter aborts construction with a ParsingException, which
    // parsePermissionGroupXml logs before skipping the request.
    if (p == null)
    {
      throw new ParsingException("Missing parameter <"+HOSTS_XML+"> for <"+TYPE+"> permission group");
    }
    // Hosts are split on commas without trimming, and the set drops duplicates.
    Set<String> hosts = new HashSet<>();
    Collections.addAll(hosts, p.split(","));

    p = params.get(PORTS_XML);
    if (p == null)
    {
      throw new ParsingException("Missing parameter <"+PORTS_XML+"> for <"+TYPE+"> permission group");
    }
    Set<String> ports = new HashSet<>();
    Collections.addAll(ports, p.split(","));

    // An absent type defaults to all and is written back into the parameters, so copy rebuilds the
    // same group.
    String type = params.get(TYPE_XML);
    if (type == null)
    {
      type = "all";
      this.parameters.put(TYPE_XML, type);
    }
    String actions;
    // Matching is case-insensitive, so "Server" selects accept and listen; any other value fails
    // the parse.
    switch (type.toLowerCase())
    {
      case "client":
        actions = "connect, listen";
        break;
      case "server":
        actions = "accept, listen";
        break;
      case "all":
        actions = "accept, connect, listen, resolve";
        break;
      default:
        throw new ParsingException("Invalid value for NetworkCommunication parameter 'type'. Accepted value are 'client', 'server', or 'all'");
    }
    this.permissions = new HashSet<>();
    // Each host is paired with each trimmed port: hosts "a,b" and ports "80, 443" give four
    // permissions, a:80, a:443, b:80 and b:443.
    for (String host : hosts)
    {
      this.permissions.addAll(ports.stream()
        .map((port) -> new NiagaraSocketPermission(host + ":" + port.trim(), actions))
        .collect(Collectors.toList()));
    }

    proxy_check:
    {
      p = params.get(PROXY_XML);
      // Only the exact lowercase value "get" grants the proxy selector, unlike the network flag
      // below, which accepts "true" in any case.
      if (p != null && p.equals("get"))
      {
        // Generates a NetPermission for accessing the default proxy selector.
        this.permissions.add(new NetPermission("getProxySelector"));
      }
    }

    network_check:
    {
      p = params.get(NETWORK_INFORMATION_XML);

      if (p != null && p.equalsIgnoreCase("true"))
      {
        // Allows listing the network interfaces and retrieving the local host name.
        this.permissions.add(new NetPermission("getNetworkInformation"));
      }
    }
  }

  @Override
  public String getType()
  {
    return TYPE;
  }

  @Override
  public Set<Permission> getImpliedPermissions()
  {
    return this.permissions;
  }

  @Override
  protected NiagaraPermissionGroup copy()
  {
    try
    {
      // This reparses the stored parameters, and a parse failure makes copy return null, so
      // callers must handle null.
      return new NetworkCommunicationPermissionGroup(requestingModuleName + ":" + purposeKey, getFlags(), this.parameters);
    }
    catch (ParsingException e)
    {
      return null;
    }
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return parameterInfoList;
  }
}
