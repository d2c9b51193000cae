package javax.baja.registry;

import javax.baja.agent.AgentList;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BAbsTime;

/**
 * Registry answers what the installed modules declare: modules, types,
 * agents, adapters, file extensions, ord schemes, defs and lexicons,
 * without loading the classes.
 */
public interface Registry
{

////////////////////////////////////////////////////////////////
// Modules
////////////////////////////////////////////////////////////////

  /**
   * Get the time the registry was last built.
   */
  BAbsTime getLastBuildTime();

  /**
   * Get all the installed module parts.
   */
  ModuleInfo[] getModules();

  /**
   * Get the installed parts of the named module.
   */
  ModuleInfo[] getModules(String moduleName);

  /**
   * Get the part of the named module for the runtime profile.
   */
  ModuleInfo getModule(String moduleName, RuntimeProfile runtimeProfile);

  /**
   * Get the module part that a dependency name refers to.
   */
  ModuleInfo moduleForDependency(String dependencyName);

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  /**
   * Get all the registered types.
   */
  TypeInfo[] getTypes();

  /**
   * Get the types that are or extend the base type.
   */
  TypeInfo[] getTypes(TypeInfo base);

  /**
   * Get the concrete types that are or extend the base type.
   */
  TypeInfo[] getConcreteTypes(TypeInfo base);

  /**
   * Get the type for a "module:typeName" spec.
   */
  TypeInfo getType(String typeSpec);

////////////////////////////////////////////////////////////////
// Agents and adapters
////////////////////////////////////////////////////////////////

  /**
   * Get the agents registered on the type and its super types.
   */
  AgentList getAgents(TypeInfo type);

  /**
   * Get the agents registered on the type itself.
   */
  AgentList getSpecificAgents(TypeInfo type);

  /**
   * Return true if the agent is registered on the type.
   */
  boolean isAgent(TypeInfo type, TypeInfo agent);

  /**
   * Get the types that adapt the adaptee to the adapter type.
   */
  TypeInfo[] getAdapters(TypeInfo adaptee, TypeInfo adapter);

////////////////////////////////////////////////////////////////
// Files and ords
////////////////////////////////////////////////////////////////

  /**
   * Get all the registered file extensions.
   */
  String[] getFileExtensions();

  /**
   * Get the file type registered for the extension.
   */
  TypeInfo getFileTypeForExtension(String extension);

  /**
   * Get the ids of the registered ord schemes.
   */
  String[] getOrdSchemes();

  /**
   * Get the type of the ord scheme; RegistryException if none.
   */
  TypeInfo getOrdScheme(String scheme);

  /**
   * Get the type of the ord scheme, or null if none.
   */
  TypeInfo findOrdScheme(String scheme);

  /**
   * Return true if the ord scheme is registered.
   */
  boolean isOrdScheme(String scheme);

////////////////////////////////////////////////////////////////
// Defs and lexicons
////////////////////////////////////////////////////////////////

  /**
   * Get the ids of all the defs.
   */
  String[] getDefs();

  /**
   * Get the ids of the defs that match the regular expression.
   */
  String[] getDefs(String regex);

  /**
   * Get the value of the def.
   */
  String getDef(String id);

  /**
   * Get the lexicons of the module for the language.
   */
  LexiconInfo[] getLexicons(String moduleName, String language);
}
