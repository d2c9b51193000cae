package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTypeSpec is the simple that names a type by its module and type
 * name, encoded as "module:TypeName".  It resolves to the TypeInfo of
 * the registry and to the Type of the loaded module.
 */
public final class BTypeSpec
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a spec from a module name and a type name.
   */
  public static BTypeSpec make(String moduleName, String typeName)
  {
    // Null parts are kept for NULL, so a real spec needs both parts non-empty.
    if (moduleName == null || typeName == null || moduleName.isEmpty() || typeName.isEmpty())
      throw new IllegalArgumentException("Invalid type spec: " + moduleName + ":" + typeName);
    return new BTypeSpec(moduleName, typeName, null);
  }

  /**
   * Make a spec from its "module:TypeName" string; an empty
   * string or "null" gives NULL.
   */
  public static BTypeSpec make(String spec)
  {
    if (spec == null) throw new NullPointerException("spec");
    // "null" is the encoded form of NULL, so NULL round trips through its string.
    if (spec.isEmpty() || spec.equals(NULL_STRING)) return NULL;
    int colon = spec.indexOf(':');
    // Exactly one colon with text on both sides: "baja:Foo" passes; ":Foo", "baja:" and "a:b:c"
    // are rejected.
    if (colon <= 0 || colon == spec.length() - 1 || spec.indexOf(':', colon + 1) != -1)
      throw new BajaRuntimeException("Invalid type spec: " + spec);
    return new BTypeSpec(spec.substring(0, colon), spec.substring(colon + 1), null);
  }

  /**
   * Make the spec of a loaded type; the spec resolves to that type.
   */
  public static BTypeSpec make(Type type)
  {
    // The given type is kept, so getResolvedType needs no lookup for this spec.
    return new BTypeSpec(type.getModule().getModuleName(), type.getTypeName(), type);
  }

  private BTypeSpec(String moduleName, String typeName, Type type)
  {
    this.moduleName = moduleName;
    this.typeName = typeName;
    this.resolved = type;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the module name, or null for NULL.
   */
  public String getModuleName() { return moduleName; }

  /**
   * Get the type name, or null for NULL.
   */
  public String getTypeName() { return typeName; }

  /**
   * Get the registry's TypeInfo for this spec.
   *
   * @throws javax.baja.sys.TypeNotFoundException if the registry has no such type.
   */
  public TypeInfo getTypeInfo()
  {
    checkNotNull();
    // The registry is asked by the "module:TypeName" string.
    return Sys.getRegistry().getType(encodeToString());
  }

  /**
   * Get the Type this spec names, loading its module if needed.
   *
   * @throws javax.baja.sys.TypeNotFoundException if there is no such type.
   */
  public Type getResolvedType()
  {
    checkNotNull();
    // Threads racing here only repeat the lookup; the last one stored is kept.
    Type type = resolved;
    if (type == null)
    {
      type = Sys.getType(encodeToString());
      resolved = type;
    }
    return type;
  }

  /**
   * Get a new instance of the type this spec names.
   */
  public BObject getInstance()
  {
    return getResolvedType().getInstance();
  }

  private void checkNotNull()
  {
    // NULL names no module or type to look up.
    if (isNull()) throw new BajaRuntimeException("Null type spec");
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  /**
   * NULL is the spec naming no type.
   */
  public boolean isNull()
  {
    // Only NULL has a null module name, since every factory rejects or splits out non-empty parts.
    return moduleName == null;
  }

  public String toString(Context cx)
  {
    return encodeToString();
  }

  public void encode(DataOutput out)
    throws IOException
  {
    // The binary form is the same text as the string form.
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * Encode as "module:TypeName", or "null" for NULL.
   */
  public String encodeToString()
  {
    if (moduleName == null) return NULL_STRING;
    return moduleName + ':' + typeName;
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // make reports a bad spec with runtime exceptions; decoding turns them into IOException.
      return make(s);
    }
    catch (RuntimeException e)
    {
      throw new IOException("Invalid type spec: " + s);
    }
  }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String NULL_STRING = "null";

  private final String moduleName;
  private final String typeName;
  /**
   * Volatile, so a type resolved on one thread is seen by the others.
   */
  private volatile Type resolved;

  /**
   * The spec naming no type.
   */
  public static final BTypeSpec NULL = new BTypeSpec(null, null, null);
  public static final BTypeSpec DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BTypeSpec.class);
}
