/*
 * Builds a concrete class that can be instantiated in place of an abstract class or an interface.
 * For an abstract class it assembles a subclass, and for an interface it assembles a subclass of
 * BObject that declares the interface. The only method written is a public no-argument constructor
 * that calls the superclass's, and the bytes are loaded through AutoClassLoader. getConcreteClass
 * caches one generated class per input, while generate builds a fresh class on every call, setting
 * asm and cp before genConstants and genConstructor read them.
 */
package com.tridium.util;

import com.tridium.asm.Assembler;
import com.tridium.asm.Code;
import com.tridium.asm.ConstantPool;
import com.tridium.asm.MethodInfo;
import com.tridium.asm.OpCodes;
import com.tridium.sys.module.AutoClassLoader;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import javax.baja.sys.BObject;

public class AbstractStubGen
  implements OpCodes
{
    public static Class<?> getConcreteClass(Class<?> cls)
             throws Exception
    {
      // A class that is neither abstract nor an interface is returned as it is, with no stub.
      if (!isAbstract(cls))
        if (!cls.isInterface()) return cls;

      // Lookup and generation happen under one lock, so concurrent callers asking for the same
      // class share a single stub.
      synchronized(cache)
      {
        Class<?> out = cache.get(cls);
        if (out == null)
        {
          out = new AbstractStubGen(cls).generate();
          cache.put(cls, out);
        }
        return out;
      }
    }

    public AbstractStubGen(Class<?> cls)
    {
      this.cls = cls;
    }

    public Class<?> generate()
              throws Exception
    {
      String fcls;

      if (!cls.isInterface())
      {
        String superName = cls.getName().replace('.', '/');
        // For example, a.b.C becomes auto/a/b/CStub, a subclass of a/b/C.
        fcls = "auto/" + superName + "Stub";
        // access flags: public, super
        asm = new Assembler(fcls, superName, 33, null);
        cp  = asm.cp;
      }
      else
      {
        String superName = BObject.class.getName().replace('.', '/');
        fcls = "auto/" + cls.getName().replace('.', '/') + "BObjectStub";
        String[] ifaceNames = new String[] {cls.getName().replace('.', '/')};
        // access flags: public, super
        asm = new Assembler(fcls, superName, 33, ifaceNames);
        cp  = asm.cp;
      }

      // constants
      genConstants();

      // constructor
      genConstructor();

      // load
      return AutoClassLoader.load(cls, fcls.replace('/', '.'), asm.compile());
    }

    private void genConstants()
    {
      // init is the constant-pool index of "<init>", used both as the super call target and as the
      // new constructor's name, so this must run before genConstructor.
      init = cp.utf("<init>");
    }

    private void genConstructor()
    {
      Code m = new Code(asm);

      // this, super(); return
      m.add(ALOAD_0);
      // The superclass must have an accessible no-argument constructor for this call to resolve.
      m.add(INVOKESPECIAL, m.cp.method(asm.superClass, init, "()V"));
      m.add(RETURN);

      // <init>
      asm.addMethod(new MethodInfo(asm, init, "()V", ACC_PUBLIC, m));
    }

    public static boolean isAbstract(Class<?> cls) { return Modifier.isAbstract(cls.getModifiers()); }
    public static boolean isAbstract(Method m) { return Modifier.isAbstract(m.getModifiers()); }

    /**
     * Shared across threads; reads and writes in getConcreteClass hold its own lock.
     */
    public static final HashMap<Class<?>, Class<?>> cache = new HashMap<>();
    Class<?> cls;
    Assembler asm;
    ConstantPool cp;
    int init;
}
