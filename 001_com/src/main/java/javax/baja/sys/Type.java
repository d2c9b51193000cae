package javax.baja.sys;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.TypeInfo;
import javax.baja.util.BTypeSpec;

/**
 * Type is the runtime description of a loaded class of the object
 * model: its module, name, class, super type and interfaces.
 */
public interface Type
{

////////////////////////////////////////////////////////////////
// Identity
////////////////////////////////////////////////////////////////

  /**
   * Get the id the schema manager gave this type when it loaded it.
   */
  int getId();

  /**
   * Get the module that declares this type.
   */
  BModule getModule();

  /**
   * Get the runtime profile of the module that declares this type.
   */
  RuntimeProfile getRuntimeProfile();

  /**
   * Get the Java class of this type.
   */
  Class<?> getTypeClass();

  /**
   * Get the type name, unique within its module.
   */
  String getTypeName();

  /**
   * Get the localized display name of this type.
   */
  String getDisplayName(Context cx);

  /**
   * Get the registry information of this type.
   */
  TypeInfo getTypeInfo();

  /**
   * Get the "module:typeName" spec of this type.
   */
  BTypeSpec getTypeSpec();

////////////////////////////////////////////////////////////////
// Hierarchy
////////////////////////////////////////////////////////////////

  /**
   * Return true if this type is the given type or extends or implements it.
   */
  boolean is(Type type);

  /**
   * Return true if this type is the given type or extends or implements it.
   */
  boolean is(TypeInfo type);

  /**
   * Get the super type, or null for a root type.
   */
  Type getSuperType();

  /**
   * Get the interface types this type directly implements.
   */
  Type[] getInterfaces();

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Return true if this type models an interface.
   */
  boolean isInterface();

  /**
   * Return true if this type's class is abstract.
   */
  boolean isAbstract();

  /**
   * Return true if this type's class is final.
   */
  boolean isFinal();

  /**
   * Return true if this type is one of the core data types.
   */
  boolean isDataType();

  /**
   * Get the data type symbol, or 0 if this is not a data type.
   */
  char getDataTypeSymbol();

  /**
   * Return true if this type belongs to a transient module.
   */
  boolean isTransient();

////////////////////////////////////////////////////////////////
// Instances
////////////////////////////////////////////////////////////////

  /**
   * Get an instance of this type: the default instance of a simple,
   * the singleton, or a new instance of a complex.
   */
  BObject getInstance();

}
