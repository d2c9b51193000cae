package com.tridium.sys.module;

import com.tridium.asm.Buffer;
import com.tridium.sys.schema.SyntheticCompiler;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.util.BTypeSpec;

/**
 * Loader for synthetic modules. When a type's class is found neither in the parent nor elsewhere,
 * its bytes are compiled at runtime from the registry's type info.
 */
public class SyntheticModuleClassLoader extends ModuleClassLoader
{
  public SyntheticModuleClassLoader(NModule module)
  {
    super(module);
  }

  @Override
  public Class<?> loadAutoClass(String name, Buffer buffer)
    throws ClassNotFoundException
  {
    return super.loadAutoClass(name, buffer);
  }

  /**
   * Defines with this module's code source, so the class gets the module's protection domain.
   */
  public Class<?> ndefineClass(String name, byte[] b, int off, int len)
  {
    return defineClass(name, b, off, len, codeSource);
  }

  @Override
  protected Class<?> nfind(String name, boolean resolve)
  {
    // auto.* classes come from this loader first. Only on NoClassDefFoundError are synthetic,
    // non-system dependencies tried, in manifest order, and the first hit wins.
    if (name.startsWith("auto."))
    {
      try
      {
        return super.nfind(name, resolve);
      }
      catch (NoClassDefFoundError e)
      {
        // if this fails as an auto.* class, try loading it from the
        // synthetic, non-system dependencies of this module, in the
        // order in which they are listed in the manifest.
        if (module.depends != null)
        {
          for (int i = 0; i < module.depends.length; i++)
          {
            Dependency dependency = module.depends[i];
            NModule     used = dependency.resolution;

            if (used.isSynthetic() && !used.isSystemJar)
            {
              Class<?> c = used.classLoader.nload(name, resolve);
              if (c != null) return c;
            }
          }
        }
        // if I still can't find it, throw the original exception
        throw e;
      }
    }

    try
    {
      // try to load it from the parent classloader first
      return getParent().loadClass(name);
    }
    catch (ClassNotFoundException e)
    {
      // simple type name: the class simple name without its leading character
      String typeName = name.substring(name.lastIndexOf('.') + 2);

      if (module.getTypeClassName(typeName) != null)
      {
        // compile the class for this module's type at runtime
        final BTypeSpec spec = BTypeSpec.make(module.getModuleName(), name.substring(name.lastIndexOf('.') + 2));

        TypeInfo typeInfo = Sys.getRegistry().getType(spec.toString());
        TypeInfo[] ifs = typeInfo.getInterfaces();
        boolean isAbstract = typeInfo.isAbstract();
        boolean isFinal = typeInfo.isFinal();
        Buffer buffer = SyntheticCompiler.compile(spec, typeInfo.getSuperType(), ifs, isAbstract, isFinal, false);

        addClassToSpy(module.moduleName, buffer.count);
        Class<?> c = defineClass(name, buffer.bytes, 0, buffer.count, codeSource);
        // This forces static initialization at once so the new type registers itself. The class
        // was just defined, so the ignored exception does not occur for it.
        try {Class.forName(c.getName(), true, c.getClassLoader()); } catch (ClassNotFoundException xx) { } // initialize
        return c;
      }

      // now try dependencies, synthetic or not, skipping system jars
      if (module.depends != null)
      {
        // Unlike the auto.* path, non-synthetic dependencies are also tried here; system jars are
        // skipped in both paths.
        for (int i = 0; i < module.depends.length; i++)
        {
          Dependency dependency = module.depends[i];
          NModule     used = dependency.resolution;
          if (!used.isSystemJar)
          {
            Class<?> c = used.classLoader.nload(name, resolve);
            if (c != null) return c;
          }
        }
      }
    }

    // Null reports not found and leaves the decision to the caller.
    return null;
  }
}
