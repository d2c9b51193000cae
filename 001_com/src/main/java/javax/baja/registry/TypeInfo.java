package javax.baja.registry;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * TypeInfo describes a registered type without loading its class.
 */
public interface TypeInfo
{

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Get the "module:typeName" spec.
   */
  BTypeSpec getTypeSpec();

  /**
   * Get the name of the declaring module.
   */
  String getModuleName();

  /**
   * Get the type name.
   */
  String getTypeName();

  /**
   * Get the name of the Java class.
   */
  String getTypeClassName();

  /**
   * Get the runtime profile of the declaring module part.
   */
  RuntimeProfile getRuntimeProfile();

////////////////////////////////////////////////////////////////
// Hierarchy
////////////////////////////////////////////////////////////////

  /**
   * Get the super type, or null for a root type.
   */
  TypeInfo getSuperType();

  /**
   * Get the interfaces the type directly implements.
   */
  TypeInfo[] getInterfaces();

  /**
   * Return true if this type is the given type or extends or implements it.
   */
  boolean is(TypeInfo type);

  /**
   * Return true if this type is the given type or extends or implements it.
   */
  boolean is(Type type);

  /**
   * Return true if the class is abstract.
   */
  boolean isAbstract();

  /**
   * Return true if the class is final.
   */
  boolean isFinal();

  /**
   * Return true if the type is an interface.
   */
  boolean isInterface();

  /**
   * Return true if the type belongs to a transient module.
   */
  boolean isTransient();

////////////////////////////////////////////////////////////////
// Instances and agents
////////////////////////////////////////////////////////////////

  /**
   * Load the type and get an instance of it.
   */
  BObject getInstance();

  /**
   * Get the agent description of this type; NoSuchAgentException if it is no agent.
   */
  AgentInfo getAgentInfo();

  /**
   * Get the agents registered on this type.
   */
  AgentList getAgents();

////////////////////////////////////////////////////////////////
// Display
////////////////////////////////////////////////////////////////

  /**
   * Get the lexicon of the declaring module.
   */
  Lexicon getLexicon(Context cx);

  /**
   * Get the localized display name.
   */
  String getDisplayName(Context cx);

  /**
   * Get the icon of the type.
   */
  BIcon getIcon(Context cx);
}
