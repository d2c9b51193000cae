package com.tridium.sys.module;

import com.tridium.asm.Buffer;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;

/**
 * AutoClassLoader allows dynamically creating classes in the "auto" package.
 *
 */
public class AutoClassLoader
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

    /**
     * This method will load the <code>byte[]</code> in
     * the class name.  The class name must begin with "auto.".
     */
    public static Class<?> load(Class<?> scope, String className, Buffer buf)
        throws ClassNotFoundException
    {
        // The prefix check comes first so no class outside the auto package is ever defined from a
        // caller's bytes, whichever loader is used.
        if (!className.startsWith("auto."))
            throw new IllegalStateException("class name must begin with auto");

        // if caller is a module, use it to load into the auto namespace
        ClassLoader loader = scope.getClassLoader();
        // A module's own loader keeps the new class in that module's namespace and visibility.
        if (loader instanceof ModuleClassLoader)
            return ((ModuleClassLoader)loader).loadAutoClass(className, buf);

        // otherwise define the class in the shared SysClassLoader
        try
        {
            // Defining a class with a protection domain needs privileges, so the call runs
            // privileged; the caller's own domain is passed so the class gets no more permission
            // than the scope class.
            return AccessController.doPrivileged(
                (PrivilegedExceptionAction<Class<?>>)() -> sysClassLoader.loadAutoClass(className, buf, scope.getProtectionDomain()));
        }
        catch(PrivilegedActionException e)
        {
            // Only ClassNotFoundException is rethrown; any other checked cause falls through and
            // the method returns null.
            Exception cause = e.getException();
            if (cause instanceof ClassNotFoundException)
                throw (ClassNotFoundException)cause;
        }
        return null;
    }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    public static final SysClassLoader sysClassLoader = new SysClassLoader();

    ////////////////////////////////////////////////////////////////
// SysClassLoader
////////////////////////////////////////////////////////////////

    /**
     * SysClassLoader is used to load the auto classes
     * from the sys classloader namespace.  Note that we don't
     * cache the classes, the lifecycle is always controlled
     * by the caller.
     */
    static class SysClassLoader
        extends ClassLoader
    {

        synchronized Class<?> loadAutoClass(String className, Buffer buf, ProtectionDomain protectionDomain)
            throws ClassNotFoundException
        {
            // The buffer and domain are handed to loadClass through fields, so loads are serialized
            // on this loader.
            this.buffer = buf;
            this.domain = protectionDomain;
            return loadClass(className);
        }

        public synchronized Class<?> loadClass(String name, boolean resolveIt)
            throws ClassNotFoundException
        {
            // Only auto classes come from the buffer; every other name goes through normal parent
            // delegation.
            if (!name.startsWith("auto."))
                return super.loadClass(name, resolveIt);
            Class<?> c = defineClass(name, buffer.bytes, 0, buffer.count, domain);
            if (resolveIt)
                resolveClass(c);
            // The buffer is cleared after one define, so each buffer yields one class; a second
            // auto request without a new buffer fails with a NullPointerException.
            buffer = null;
            return c;
        }

        SysClassLoader()
        {
            // Parent is the loader of this class, so auto classes can see the sys classes.
            super(SysClassLoader.class.getClassLoader());
        }

        private Buffer buffer;
        private ProtectionDomain domain;

    }

}
