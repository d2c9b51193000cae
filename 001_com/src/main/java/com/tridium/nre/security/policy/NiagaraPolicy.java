package com.tridium.nre.security.policy;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The security policy: grants what the policy it wraps grants (the Java policy files), plus the
 * permissions that the permission group store and the policy delegates installed by
 * {@link NiagaraPolicyUtil#init} give each module's code source. A granted
 * {@link NiagaraPermission} also implies the permissions of its supported classes.
 */
public final class NiagaraPolicy
  extends Policy
{
////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  /**
   * The kind of runtime the policy serves; a manifest's permission requests name the kind they
   * are for.
   */
  public enum PolicyType
  {
    STATION,
    WORKBENCH
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Wrap the given policy.
   */
  NiagaraPolicy(Policy base)
  {
    this.base = base;
  }

////////////////////////////////////////////////////////////////
// Policy
////////////////////////////////////////////////////////////////

  /**
   * The wrapped policy's permissions for the code source plus those granted to its module.
   */
  @Override
  public PermissionCollection getPermissions(CodeSource codeSource)
  {
    Permissions result = new Permissions();
    // A fresh collection is built each time, so the shared, read-only grants are never added to.
    addAll(result, base.getPermissions(codeSource));
    addAll(result, getGranted(codeSource));
    return result;
  }

  /**
   * The wrapped policy's permissions for the domain plus those granted to its code source's
   * module.
   */
  @Override
  public PermissionCollection getPermissions(ProtectionDomain domain)
  {
    Permissions result = new Permissions();
    addAll(result, base.getPermissions(domain));
    // With a null domain only the wrapped policy's permissions are returned.
    if (domain != null)
      addAll(result, getGranted(domain.getCodeSource()));
    return result;
  }

  /**
   * Does the wrapped policy, or a grant to the domain's module, imply the permission?
   */
  @Override
  public boolean implies(ProtectionDomain domain, Permission permission)
  {
    // The wrapped policy is asked first, so the canonicalizing lookup only runs for checks it
    // refuses.
    if (base.implies(domain, permission))
      return true;
    if (domain == null)
      return false;

    Permissions granted = getGranted(domain.getCodeSource());
    if (granted.implies(permission))
      return true;

    // Permissions only asks grants of the checked permission's class, so the grants that imply
    // other classes are asked here.
    Enumeration<Permission> e = granted.elements();
    while (e.hasMoreElements())
    {
      Permission p = e.nextElement();
      // Only grants that declare the checked permission's class are asked to imply it.
      if (p instanceof NiagaraPermission && supports((NiagaraPermission)p, permission) && p.implies(permission))
        return true;
    }
    return false;
  }

  /**
   * Reload the wrapped policy and forget the grants looked up so far.
   */
  @Override
  public void refresh()
  {
    base.refresh();
    clearCache();
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /**
   * Forget the grants looked up so far, after the store or delegates change.
   */
  void clearCache()
  {
    cache.clear();
  }

  /**
   * The permissions granted to the module at the code source's location, empty for a code
   * source without a file location or without grants. Looked up once per location.
   */
  private Permissions getGranted(CodeSource codeSource)
  {
    URL location = (codeSource == null) ? null : codeSource.getLocation();
    if (location == null)
      return EMPTY;

    // The key is the raw location string. Two URLs for the same file are looked up separately but
    // canonicalize to the same code source.
    String key = location.toString();
    Permissions granted = cache.get(key);
    if (granted != null)
      return granted;

    // Canonicalizing reads the file system, whose own permission checks come back here: those
    // nested checks are answered by the wrapped policy alone.
    if (lookingUp.get())
      return EMPTY;
    lookingUp.set(Boolean.TRUE);
    try
    {
      // Privileged, so the file reads are checked against this class's domain alone, not against
      // whatever code triggered the check.
      granted = AccessController.doPrivileged((PrivilegedAction<Permissions>)() -> lookUp(location));
    }
    finally
    {
      // This is cleared in finally so that a failed lookup cannot leave the thread answering EMPTY
      // from then on.
      lookingUp.remove();
    }
    // Empty results are cached too, so a grant added later needs clearCache. The EMPTY answers to
    // nested checks are returned before this line and are never cached. Two threads may both look
    // up one key; the last put wins.
    cache.put(key, granted);
    return granted;
  }

  private static Permissions lookUp(URL location)
  {
    Permissions result = new Permissions();
    try
    {
      String codeSource = NiagaraPolicyUtil.canonicalizeCodeSource(location);
      for (Permission p : NiagaraPolicyUtil.getPermissions(codeSource))
        result.add(p);
    }
    catch (IOException | SecurityException e)
    {
      // not a readable module file: nothing granted beyond the wrapped policy
    }
    // This is read-only because the cached collection is shared by every check for this location.
    result.setReadOnly();
    return result;
  }

  private static boolean supports(NiagaraPermission granted, Permission permission)
  {
    Set<Class<? extends Permission>> classes = granted.getSupportedClasses();
    for (Class<? extends Permission> c : classes)
    {
      if (c.isInstance(permission))
        return true;
    }
    return false;
  }

  private static void addAll(Permissions to, PermissionCollection from)
  {
    // A null collection from the wrapped policy adds nothing.
    if (from == null)
      return;
    for (Enumeration<Permission> e = from.elements(); e.hasMoreElements(); )
      to.add(e.nextElement());
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Permissions EMPTY = new Permissions();

  static
  {
    // EMPTY is shared by every code source without grants, so it must not accept additions.
    EMPTY.setReadOnly();
  }

  private final Policy base;
  private final Map<String, Permissions> cache = new ConcurrentHashMap<>();
  /**
   * The flag is per thread, so one thread's lookup does not short-circuit checks on other threads.
   */
  private final ThreadLocal<Boolean> lookingUp = ThreadLocal.withInitial(() -> Boolean.FALSE);
}
