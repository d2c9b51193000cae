package com.tridium.sys.schema;

import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleClassLoader;
import com.tridium.sys.module.NModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Property;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.sys.TypeIntrospectionException;

/**
 * Introspector maps a class format type to a Type instance
 */
public abstract class Introspector
{

  ////////////////////////////////////////////////////////////////
  // Factory
  ////////////////////////////////////////////////////////////////  
  
  
  static Introspector create(int tid, Class<?> cls)
  {
    // Checked first because interfaces never subclass the B classes tested below.
    if (cls.isInterface()) return new InterfaceIntrospector(tid, cls);

    // A custom INTROSPECTOR field overrides every built-in choice except the interface case.
    Introspector custom = getCustomIntrospector(tid, cls);
    if (custom != null) return custom;
    
    if (BComplex.class.isAssignableFrom(cls))
      return new ComplexIntrospector(tid, cls);
    
    // Must come before the BSimple test, since a frozen enum is also matched by it.
    if (BFrozenEnum.class.isAssignableFrom(cls))
      return new EnumIntrospector(tid, cls);
      
    if (BSimple.class.isAssignableFrom(cls))
      return new SimpleIntrospector(tid, cls);
      
    if (BSingleton.class.isAssignableFrom(cls))
      return new SingletonIntrospector(tid, cls);
      
    return new ObjectIntrospector(tid, cls);
  }

  /**
   * Given a Class, look for a field called "INTROSPECTOR" in
   * it or its superclasses.  If available then it must have a
   * static (Class) value and that class must subclass Introspector.
   * If these criteria are met then use it to create a custom
   * introspector for the given class.
   */
  static Introspector getCustomIntrospector(int tid, Class<?> cls)
  {
    // Any reflection failure is printed and treated as no custom introspector, so the default path
    // still runs.
    try
    {
      Field f = getField("INTROSPECTOR", cls);
      if (f == null) return null;

      Class<?> type = f.getType();
      if (!Class.class.isAssignableFrom(type)) return null;

      Class<?> introCls = (Class<?>)f.get(null);
      if (!Introspector.class.isAssignableFrom(introCls)) return null;

      // The custom class needs a public (int, Class) constructor; the tid is boxed to match.
      Constructor<?> con =
              introCls.getConstructor(new Class<?>[]{Integer.TYPE, Class.class});
      return (Introspector)con.newInstance(new Object[]{new Integer(tid), cls});
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return null;
   }

   /**
    * If a field of this name exist in this class, use it, otherwise
    * walk the hierarchy until found or BObject is encountered.
    */
   static Field getField(String name, Class<?> start)
   {
      Class<?> cls = start;

      // The walk stops at BObject, so a field declared on BObject or above it is never found.
      while(cls != BObject.class)
      {
         Field f = null;
         try
         {
            f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         }
         catch (Exception e)
         {
            cls = cls.getSuperclass();
         }
      }

      return null;
   }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  protected Introspector(int id, Class<?> cls)
  {
    this.id = id;
    this.cls = cls;
    // The module lookup needs typeName, so typeName is set before it.
    this.typeName = NType.getTypeName(cls.getName());
    this.module = getModule();
    
    // For example, a.b.C becomes "/a/b/C.facets".
    this.facetsPath = '/' + cls.getName().replace('.', '/') + ".facets";

    this.isAbstract = Modifier.isAbstract(cls.getModifiers());
    this.isFinal    = Modifier.isFinal(cls.getModifiers());
    
  }
  
  static Class<?> propertyClass = Property.class;
  static Class<?> actionClass   = Action.class;
  static Class<?> topicClass    = Topic.class;
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////  

  abstract Type introspect()
    throws Exception;
  
  /**
   * Handle introspection reflection of a public static 
   * final field of this class's type to return the
   * static instance held by the field.
   */
  BObject getConstantFieldObject(String fieldName)
    throws Exception
  {
    try
    {
      // Abstract classes have no instance, so null is returned instead of failing.
      if (this.isAbstract) return null;

      // get field
      Field f = cls.getField(fieldName);

      // sanity check that its a public static final
      checkPublicStaticFinal(f);

      // sanity check type
      if (f.getType() != cls) throw err(fieldName + " field is wrong type");

      // read constant value  
      BObject val = (BObject)f.get(null);
      // Null means the static field had not been set when introspection ran, which is why the type
      // has to be initialised last.
      if (val == null) 
        throw err(fieldName + " field is null; insure getType() comes last");
      return val;
    }
    catch(TypeIntrospectionException e)  { throw e; }
    catch(Exception e) { throw err("Missing or invalid " + fieldName + " field"); }
  }
  
////////////////////////////////////////////////////////////////
// Module
////////////////////////////////////////////////////////////////    
  
  NModule getModule()
  {
    return getModule(cls, typeName);
  }

  static NModule getModule(Class<?> cls, String typeName)
  {
    // if class is from a ModuleClassLoader then its easy
    ClassLoader cl = cls.getClassLoader();
    if (cl instanceof ModuleClassLoader)
    {
      NModule m = ((ModuleClassLoader)cl).module;
      
      // sanity check that the module declares this type
      // for this class
      String moduleTypeClass = m.getTypeClassName(typeName);
      // Nested classes skip the declaration check; only top-level classes must be listed in
      // module.xml under the same class name.
      if (cls.getEnclosingClass() == null)
      {
        if (moduleTypeClass == null)
          throw err(cls, "Module does not declare type '" + typeName + "' in 'module.xml'");
        if (!moduleTypeClass.equals(cls.getName()))
          throw err(cls, "Type '" + typeName + "' should be '" + moduleTypeClass + "'");
      }
      return m;
    }
    
    // otherwise this might be a system module, or a module whose
    // classes its loader takes from the class path (parent first),
    // so check for any module that declares the same type name
    // as the one we are introspecting
    NModule[] mods = Nre.getModuleManager().getModules();
    for(int i = 0; i < mods.length; ++i)
    {
      String tc = mods[i].getTypeClassName(typeName);
      if (tc != null && tc.equals(cls.getName()))
        return mods[i];
    }

    throw err(cls, "Cannot resolve class to module (check 'module.xml')");    
  }
  
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  boolean isPublic(Member m) 
  {
    return Modifier.isPublic(m.getModifiers());
  }

  boolean isStatic(Member m) 
  {
    return Modifier.isStatic(m.getModifiers());
  }
  
  static boolean isPublicStaticFinal(Field f) 
  {
    int flags = f.getModifiers();
    return Modifier.isPublic(flags) && 
           Modifier.isStatic(flags) && 
           Modifier.isFinal(flags);
  }

  void checkPublicStaticFinal(Field f)
  {
    if (!isPublicStaticFinal(f))
    {
      throw err("Field must be public static final", f.getName());
    }
  }
  
  public TypeIntrospectionException err(String msg)
  { 
    return err(cls, msg); 
  }
  
  public static TypeIntrospectionException err(Class<?> cls, String msg)
  { 
    return err(cls, msg, null); 
  }
  
  public TypeIntrospectionException err(String msg, String arg)
  { 
    return err(cls, msg, arg); 
  }
  
  /**
   * Logs as severe and returns without throwing, so callers must throw the result; the module name
   * is prefixed when the class is known to a module.
   */
  public static TypeIntrospectionException err(Class<?> cls, String msg, String arg)
  { 
    if (arg != null) msg += " (" + arg + ")"; 
    

    String text = cls.getName();
    if (cls.getClassLoader() instanceof ModuleClassLoader)
      text = ((ModuleClassLoader)cls.getClassLoader()).module.getModuleName() + ":" + text;
      
    SchemaManager.log.severe(text + ": " + msg);
    
    return new TypeIntrospectionException(cls, msg); 
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  int id;                         // type id
  Class<?> cls;                   // introspected class
  String typeName;                // type name
  NModule module;                 // owning module
  String facetsPath;              // locate Facets resource (if any)
  boolean isAbstract;             // is cls abstract
  boolean isFinal;                // is cls final
  
}
