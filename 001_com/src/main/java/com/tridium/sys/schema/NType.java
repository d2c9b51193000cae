/*
 * Holds the fixed identity of a registered type (id, module, Java class, short name, abstract and
 * final flags) and derives the rest from it on demand. The introspector constructor copies these
 * values out of an Introspector and registers the new type with its module under the short name.
 * The prototype constructor copies them without registering. Registry info, interfaces, super type
 * and type spec are each computed on first call and cached in fields. The "module:name" form from
 * toString is the key used for the registry lookup.
 */
package com.tridium.sys.schema;

import com.tridium.sys.module.NModule;

import java.util.ArrayList;
import java.util.List;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.AbstractTypeException;
import javax.baja.sys.BInterface;
import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;

/**
 * NType is the concrete implementation for the Type interface.
 *
 */
public abstract class NType
        implements Type
{

  NType(Introspector ix)
  {
    this.id            = ix.id;
    this.module        = ix.module;
    this.typeClass     = ix.cls;
    this.typeName      = ix.typeName;
    this.isAbstract   = ix.isAbstract;
    this.isFinal      = ix.isFinal;
    module.register(typeName, this);
  }

  /**
   * Copy from a prototype.
   */
  NType(NType prototype)
  {
    this.id            = prototype.id;
    this.module        = prototype.module;
    this.typeClass     = prototype.typeClass;
    this.typeName      = prototype.typeName;
    this.isAbstract   = prototype.isAbstract;
    this.isFinal      = prototype.isFinal;
  }

  public final int getId() { return id; }
  public final BModule getModule() {  return module.bmodule(); }
  public final RuntimeProfile getRuntimeProfile() {  return module.getRuntimeProfile(); }
  public final Class<?> getTypeClass() {  return typeClass; }
  public final String  getTypeName() { return typeName; }
  public final String getDisplayName(Context cx) { return getTypeInfo().getDisplayName(cx); }
  public boolean isInterface() { return false; }
  public final boolean isAbstract() { return isAbstract; }
  public final boolean isFinal()    { return isFinal; }
  public boolean isDataType() { return false; }
  public char getDataTypeSymbol() { return 0; }

  public final TypeInfo getTypeInfo()
  {
    // Resolved from the registry by the "module:name" string and cached; a null result is not
    // cached, so the lookup repeats on the next call.
    if (typeInfo == null)
      this.typeInfo = Sys.getRegistry().getType(toString());

    return typeInfo;
  }

  public final boolean is(Type type) { return getTypeInfo().is(type.getTypeInfo()); }
  public final boolean is(TypeInfo type) { return getTypeInfo().is(type); }
  public boolean isTransient() { return false; }

  public final Type[] getInterfaces()
  {
    if (interfaces == null)
    {
      List acc = new ArrayList();
      Class[] classes = typeClass.getInterfaces();
      // Only Java interfaces that extend BInterface count as type interfaces; the rest are
      // skipped. The array is built once and the same array is returned on later calls.
      for(int i=0; i<classes.length; ++i)
        if (BInterface.class.isAssignableFrom(classes[i]))
          acc.add(Sys.getType(classes[i]));
      this.interfaces = (Type[])acc.toArray(new Type[acc.size()]);
    }
    return interfaces;
  }

  public final Type getSuperType()
  {
    // A separate flag is needed because null is a valid cached answer: a class whose superclass is
    // Object, or that has none, has no super type.
    if (!haveSuperType)
    {
      try
      {
        Class superClass = typeClass.getSuperclass();
        if (superClass != null && superClass != Object.class)
          superType = Sys.getType(superClass);
      }
      catch (TypeNotFoundException e) { throw e; }
      haveSuperType = true;
    }
    return superType;
  }

  public final BTypeSpec getTypeSpec()
  {
    if (typeSpec == null)
      typeSpec = BTypeSpec.make(this);
    return (BTypeSpec)typeSpec;
  }
  
  public final String toString()
  {
    return module.getModuleName() + ':' + typeName;
  }

  /**
   * Opaque slot for data attached by other code; this class only stores and returns it.
   */
  public Object getFields() { return fields; }

  public void setFields(Object x) { fields = x; }

  /**
   * Throws AbstractTypeException carrying the "module:name" string when the type is abstract;
   * concrete types pass silently.
   */
  final void checkConcrete()
  {
    if (isAbstract)
      throw new AbstractTypeException(this.toString());
  }
  
  static String getTypeName(String full)
  {
    // Strips the package and then a leading B: "javax.baja.sys.BBoolean" gives "BBoolean", then
    // "Boolean" because 'B' is followed by an uppercase letter, while "x.Bar" stays "Bar". A name
    // with no dot, or with its only dot at index 0, is returned unchanged, B included.
    int colon = full.lastIndexOf('.');
    if (colon > 0)
    {
      full = full.substring(colon+1);
      if ((full.length() > 1) &&
          (full.charAt(0) == 'B') && (Character.isUpperCase(full.charAt(1))))
        full = full.substring(1, full.length());
    }
    return full;
  }

  final int id;
  final NModule module;
  final Class<?> typeClass;
  final String typeName;
  final boolean isAbstract;
  final boolean isFinal;
  private Object typeSpec;
  private Type[] interfaces;
  private Type superType;
  private boolean haveSuperType;
  protected TypeInfo typeInfo;
  private Object fields;

}
