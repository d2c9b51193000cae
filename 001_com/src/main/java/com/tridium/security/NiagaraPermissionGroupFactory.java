/*
 * Turns a module's niagara-permission-groups XML into permission group objects. init registers one
 * DUMMY instance per type name with the base class. createNiagaraPermissionGroup rejects any type
 * missing from that registry, then switches on the uppercased name to call the matching
 * constructor. parsePermissionGroupXml walks the req-permission and opt-permission children,
 * gathers name, purpose key, flags and parameters, builds each group and enforces the signing
 * rule, skipping any element that fails.
 */
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.ParsingException;
import com.tridium.sys.module.ManagedModuleFile;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.xml.XElem;

public class NiagaraPermissionGroupFactory
{

  /**
   * Creates a permission group given the type and parameters
   *
   * @param type          Permission group type (String)
   * @param purposeKey    Purpose key (String)
   * @param groupParams   Optional params for the group (Map String,String). Format of key/value pairs is:
   *                      <pre>
   *                        { "name" , value }
   *                      </pre>
   * @param groupFlags Flags for the group e.g. required/optional (EnumSet of Flags)
   */
  protected static NiagaraPermissionGroup createNiagaraPermissionGroup(String type, String purposeKey,
                                                                Map<String, String> groupParams,
                                                                EnumSet<NiagaraPermissionGroup.Flags> groupFlags) throws ParsingException
  {
    NiagaraPermissionGroup newGroup;

    // Type names are compared in uppercase with the English locale, so "logging" and "Logging"
    // both match LOGGING whatever the default locale is.
    if (NiagaraPermissionGroup.getPermissionGroupForType(type.toUpperCase(Locale.ENGLISH)) == null)
    {
      throw new ParsingException("Unregistered Niagara permission group type <"+type+">");
    }

    switch(type.toUpperCase(Locale.ENGLISH))
    {
      case NetworkCommunicationPermissionGroup.TYPE:
        // Only some constructors receive the parameter map. Types such as LOGGING get none, so any
        // parameters given for them are not passed on.
        newGroup = new NetworkCommunicationPermissionGroup(purposeKey, groupFlags, groupParams);
        break;
      case "LOGGING":
        newGroup = new LoggingPermissionGroup(purposeKey, groupFlags);
        break;
      case "SYSTEM_PROPERTIES":
        newGroup = new SystemPropertyPermissionGroup(purposeKey, groupFlags, groupParams);
        break;
      case "LOAD_LIBRARIES":
        newGroup = new LoadLibraryPermissionGroup(purposeKey, groupFlags, groupParams);
        break;
      case "UI":
        newGroup = new UIPermissionGroup(purposeKey, groupFlags);
        break;
      case "SHUTDOWN_HOOKS":
        newGroup = new ShutdownHookPermissionGroup(purposeKey, groupFlags);
        break;
      case "GET_ENVIRONMENT_VARIABLES":
        newGroup = new EnvironmentVariablePermissionGroup(purposeKey, groupFlags, groupParams);
        break;
      case "AUTHENTICATION":
        newGroup = new AuthenticationPermissionGroup(purposeKey, groupFlags);
        break;
      case "UNAUTHENTICATED_ACCESS":
        newGroup = new UnauthenticatedAccessPermissionGroup(purposeKey, groupFlags);
        break;
      case "SET_SYSTEM_TIME":
        newGroup = new SetSystemTimePermissionGroup(purposeKey, groupFlags);
        break;
      case "MODIFY_IO_STREAMS":
        newGroup = new SetIOPermissionGroup(purposeKey, groupFlags);
        break;
      case "DIAGNOSTICS":
        newGroup = new DiagnosticsPermissionGroup(purposeKey, groupFlags);
        break;
      case ManageExecutionPermissionGroup.TYPE:
        newGroup = new ManageExecutionPermissionGroup(purposeKey, groupFlags);
        break;
      case "BACKUPS":
        newGroup = new BackupsPermissionGroup(purposeKey, groupFlags, groupParams);
        break;
      case "RUNTIME_EXECUTION":
        newGroup = new RuntimeExecPermissionGroup(purposeKey, groupFlags, groupParams);
        break;
      case "REFLECTION":
        newGroup = new ReflectionPermissionGroup(purposeKey, groupFlags);
        break;
      case "RENAME_AND_RESTART_STATION":
        newGroup = new RenameAndRestartStationPermissionGroup(purposeKey, groupFlags);
        break;
      // Reached only for a type that is registered with the base class but has no case here, so
      // the registry and this switch must list the same names.
      default:
        throw new ParsingException("Unknown Niagara permission group type <"+type+">");
    }

    return newGroup;
  }

  /**
   * Parse an XML element tree and create all the associated permission groups described in it.
   * Unrecognized or invalid child elements are logged and skipped.
   *
   * @param groupList XML element with individual permission group requests
   * @return Set of permission groups parsed from the XML element.
   * @throws ParsingException The top level element is not expected type.
   */
  public static Set<NiagaraPermissionGroup> parsePermissionGroupXml(XElem groupList, ManagedModuleFile module)
    throws ParsingException
  {
    // A null element fails at once with NullPointerException, and a wrong root name throws. Errors
    // in individual children are caught further down instead.
    Objects.requireNonNull(groupList);
    if (!groupList.name().equals(GROUP_ELEM))
    {
      throw new ParsingException("NiagaraPermissionGroup can only parse the <"+GROUP_ELEM+"> element");
    }

    Set<NiagaraPermissionGroup> permGroups = new HashSet<>();

    // Children are handled one at a time, and a failed child does not stop the later ones.
    for (XElem elem : groupList.elems())
    {
      String name = elem.name();
      // Anything other than a required or optional request is logged and ignored rather than
      // failing the whole list.
      if (name.equals(REQ_ELEM) || name.equals(OPT_ELEM))
      {
        NiagaraPermissionGroup newGroup;
        try
        {
          // The name child gives the group type, such as NETWORK_COMMUNICATION, which is matched
          // case-insensitively later.
          XElem child = elem.elem(NAME_ELEM);
          if (child == null)
          {
            throw new ParsingException("Missing element <"+NAME_ELEM+"> for permission group request in module <"+module.getModuleName()+">");
          }
          String typeName = child.string();

          child = elem.elem(PURPOSE_KEY_ELEM);
          if (child == null)
          {
            throw new ParsingException("Missing element <"+PURPOSE_KEY_ELEM+"> for permission group <"+typeName+"> request in module <"+module.getModuleName()+">");
          }
          // The purpose key is prefixed with the module name, so a module "foo" with purpose key
          // "net" yields "foo:net".
          String purposeKey = module.getModuleName()+":"+child.string();

          EnumSet<NiagaraPermissionGroup.Flags> groupFlags = EnumSet.noneOf(NiagaraPermissionGroup.Flags.class);
          // Only req-permission sets REQUIRED; opt-permission leaves the flag set empty.
          if (name.equals(REQ_ELEM))
          {
            groupFlags.add(NiagaraPermissionGroup.Flags.REQUIRED);
          }

          Map<String, String> groupParams = new HashMap<>();

          child = elem.elem(PARAMS_ELEM);

          if (child != null)
          {
            for(XElem pe : child.elems(PARAM_ELEM))
            {
              // putIfAbsent reports a repeated parameter name, and the duplicate makes this whole
              // request fail rather than letting a later value win.
              if (groupParams.putIfAbsent(pe.get("name"), pe.get("value")) != null)
              {
                throw new ParsingException("Duplicate parameter <"+pe.get("name")+"> found for" +
                  " permission group <"+typeName+"> request in module <"+module.getModuleName()+">");
              }
            }
          }


          newGroup = createNiagaraPermissionGroup(typeName, purposeKey, groupParams, groupFlags);
          // The group is built first so it can decide for itself whether it needs a signed module;
          // an unsigned module then loses only this group.
          if (newGroup.requiresSignature() && !module.isSigned())
          {
            throw new Exception(String.format("Permission group (%s) requires signature but the module" +
                                              " (%s) is not signed", newGroup.getType(), module.getModuleName()));
          }
          permGroups.add(newGroup);
        }
        catch (Exception e)
        {
          logger.warning("Error parsing Niagara permission group XML. Cause is: "+e.getLocalizedMessage()+". Skipping element.");
        }
      }
      else
      {
        logger.warning("Unrecognized element <"+name+"> in <"+GROUP_ELEM+">. Ignoring.");
      }
    }

    // The set is empty when no child produced a valid group, and the method does not throw in that
    // case.
    return permGroups;
  }

  /**
   * Registers all the NiagaraPermissionGroups so the XML formatted permission data
   * can be parsed.
   */
  public static void init()
  {
    // Each entry maps a type name to its DUMMY instance. Adding a new group type needs an entry
    // here and a matching case in createNiagaraPermissionGroup.
    Map<String, NiagaraPermissionGroup> initMap = new HashMap<>();
    initMap.put(NetworkCommunicationPermissionGroup.TYPE, NetworkCommunicationPermissionGroup.DUMMY);
    initMap.put("LOGGING", LoggingPermissionGroup.DUMMY);
    initMap.put("SYSTEM_PROPERTIES", SystemPropertyPermissionGroup.DUMMY);
    initMap.put("LOAD_LIBRARIES", LoadLibraryPermissionGroup.DUMMY);
    initMap.put("UI", UIPermissionGroup.DUMMY);
    initMap.put("SHUTDOWN_HOOKS", ShutdownHookPermissionGroup.DUMMY);
    initMap.put("GET_ENVIRONMENT_VARIABLES", EnvironmentVariablePermissionGroup.DUMMY);
    initMap.put("AUTHENTICATION", AuthenticationPermissionGroup.DUMMY);
    initMap.put("UNAUTHENTICATED_ACCESS", UnauthenticatedAccessPermissionGroup.DUMMY);
    initMap.put("SET_SYSTEM_TIME", SetSystemTimePermissionGroup.DUMMY);
    initMap.put("MODIFY_IO_STREAMS", SetIOPermissionGroup.DUMMY);
    initMap.put("DIAGNOSTICS", DiagnosticsPermissionGroup.DUMMY);
    initMap.put(ManageExecutionPermissionGroup.TYPE, ManageExecutionPermissionGroup.DUMMY);
    initMap.put("BACKUPS", BackupsPermissionGroup.DUMMY);
    initMap.put("RUNTIME_EXECUTION", RuntimeExecPermissionGroup.DUMMY);
    initMap.put("REFLECTION", ReflectionPermissionGroup.DUMMY);
    initMap.put("RENAME_AND_RESTART_STATION", RenameAndRestartStationPermissionGroup.DUMMY);

    // All keys here are uppercase, the same form createNiagaraPermissionGroup uses when it checks
    // and switches on a type.
    BasePermissionGroup.initNiagaraPermissionGroupMap(initMap);
  }

  /**
   * These element names define the manifest format that parsePermissionGroupXml reads; parameter
   * entries carry name and value attributes.
   */
  public static final String GROUP_ELEM = "niagara-permission-groups";
  public static final String REQ_ELEM = "req-permission";
  public static final String OPT_ELEM = "opt-permission";
  public static final String NAME_ELEM = "name";
  public static final String PURPOSE_KEY_ELEM = "purposeKey";
  public static final String PARAMS_ELEM = "parameters";
  public static final String PARAM_ELEM = "parameter";


  private static Logger logger = Logger.getLogger("security.niagaraPolicy.permissions");
}
