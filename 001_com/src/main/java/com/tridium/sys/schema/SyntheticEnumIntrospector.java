/*
 * Builds an enum type for a frozen enum class whose entries are read from the owning module's
 * META-INF/module.xml rather than from the class. introspect checks the class modifiers, calls
 * mapEnums to fill ordinals, byOrdinal, byTag and the default, and then creates a
 * SyntheticEnumType. Each entry gets its own instance made through the class's int constructor.
 */
package com.tridium.sys.schema;

import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;
import com.tridium.util.jar.ModuleEntry;

import java.io.BufferedInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class SyntheticEnumIntrospector extends EnumIntrospector
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  public SyntheticEnumIntrospector(int module, Class<?> cls)
  {
    super(module, cls);
  }

  ////////////////////////////////////////////////////////////////
  // Overrides
  ////////////////////////////////////////////////////////////////
  
  Type introspect() throws Exception
  {
    // class must be declared either abstract or final
    int mods = cls.getModifiers();
    // A class that is neither final nor abstract is rejected before any entries are read.
    if (!Modifier.isFinal(mods) && !Modifier.isAbstract(mods))
      throw err("BFrozenEnum subclasses must be declared final or abstract");

    // map enum entries
    mapEnums();

    // Only the first count slots of the working array hold entries, so the copy is trimmed; with
    // three entries the array passed on has length 3.
    int[] ordinals = new int[count];
    System.arraycopy(this.ordinals, 0, ordinals, 0, count);
    return new SyntheticEnumType(this, def, ordinals, byOrdinal, byTag, cls);
  }  

  protected void mapEnums()
    throws Exception
  {
    final NModule mod = ((ModuleManager)AccessController.doPrivileged(
    new PrivilegedAction<ModuleManager>()
    {
      public ModuleManager run() { return Nre.getModuleManager(); }
    })).getModuleForClass(cls);
    
    // read the entries from the module.xml of the jar version of the module
    if (mod.moduleFile != null)
    {
      ModuleEntry jarEntry = mod.moduleFile.getJarEntry("META-INF/module.xml");
      if (jarEntry == null)
        jarEntry = mod.moduleFile.getJarEntry("meta-inf/module.xml");
      if (jarEntry == null)
        throw new ModuleException("Module missing META-INF/module.xml: " + mod.moduleFile.getFile());
      XParser p = XParser.make(new BufferedInputStream(jarEntry.getInputStream()));
      XElem root = p.parse();
      // Without a types element there are no entries and the method returns early.
      if (root.elem("types") == null)  return;
      XElem[] types = root.elem("types").elems("type");
      XElem entries;
      XElem[] kids;
      for (int i=0; i<types.length; ++i)
      {
        // The first type element named typeName that has an entries element is used; one without
        // entries is passed over, and the break ends the search after a match.
        if (types[i].get("name").equals(typeName))
        {
          entries = types[i].elem("entries");
          if (entries == null) continue;
          kids = entries.elems("entry");
          for (int j=0; j<kids.length; ++j)
          {
            String tag = kids[j].get("name");
            int ordinal = kids[j].geti("ordinal");
            ordinals[count++] = ordinal;
        
            // Two entries with the same ordinal are rejected.
            if (byOrdinal.get(ordinal) != null)  throw err("Duplicate ordinal " + ordinal);
        
            BFrozenEnum enumInstance = null;
            // getConstructor finds only a public constructor taking an int; each reflective
            // failure is wrapped in a BajaRuntimeException.
            try { enumInstance = (BFrozenEnum)cls.getConstructor(int.class).newInstance(new Integer(ordinal)); }
            catch(NoSuchMethodException e) { throw new BajaRuntimeException("Missing enumeration constructor.", e); }
            catch(InvocationTargetException e) { throw new BajaRuntimeException("Unable to create enumeration instance.", e); }
            catch(IllegalAccessException e) { throw new BajaRuntimeException("Unable to create enumeration instance.", e); }
            catch(InstantiationException e) { throw new BajaRuntimeException("Unable to create enumeration instance.", e); }

            // The default is the first entry in document order.
            if (def == null) def = enumInstance;
        
            // Each entry is indexed both by ordinal and by tag, so lookups work either way.
            EnumType.Entry e = new EnumType.Entry(ordinal, tag, enumInstance);
            byOrdinal.put(ordinal, e);
            byTag.put(tag, e);
          }
          break;
        }
      }
    }
  }
}
