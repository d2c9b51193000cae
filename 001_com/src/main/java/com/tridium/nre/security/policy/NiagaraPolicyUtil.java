package com.tridium.nre.security.policy;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.Permission;
import java.security.Policy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Installs the {@link NiagaraPolicy} with its permission group store and policy delegates, and
 * answers questions about the code sources they grant permissions to. Code sources are keyed by
 * the URL string of their canonical file.
 */
public final class NiagaraPolicyUtil
{
  private NiagaraPolicyUtil()
  {
  }

////////////////////////////////////////////////////////////////
// Setup
////////////////////////////////////////////////////////////////

  /**
   * Install the policy for the given kind of runtime: wrap the current policy in a
   * {@link NiagaraPolicy} unless it already is one, open the store and initialize each delegate.
   * A store installed earlier is closed.
   *
   * @throws SecurityException if the caller may not set the policy
   */
  public static void init(AbstractPermissionGroupStore store,
                          NiagaraPolicy.PolicyType type,
                          IPolicyDelegate[] delegates)
  {
    // Setting the policy comes first, so a caller without the right to do so changes nothing.
    Policy current = Policy.getPolicy();
    // On a second init the installed NiagaraPolicy is reused, so the policy never wraps itself.
    NiagaraPolicy policy = (current instanceof NiagaraPolicy) ? (NiagaraPolicy)current : new NiagaraPolicy(current);
    Policy.setPolicy(policy);

    // The store reads the policy type while it opens.
    policyType = type;
    store.open();
    for (IPolicyDelegate delegate : delegates)
      delegate.init(type);

    // The new store is installed before the old one is closed, so readers switch over before the
    // old store goes away. Re-initializing with the same store does not close it.
    AbstractPermissionGroupStore old = permissionGroupStore;
    permissionGroupStore = store;
    // The array is cloned, so later changes to the caller's array do not alter the delegates.
    policyDelegates = delegates.clone();
    if (old != null && old != store)
      old.close();

    // The cache is cleared last, so grants looked up under the earlier store or delegates are
    // dropped.
    policy.clearCache();
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The kind of runtime given to {@link #init}, or null before it.
   */
  public static NiagaraPolicy.PolicyType getPolicyType()
  {
    return policyType;
  }

  /**
   * The permission groups granted to the given canonical code source, empty when none or
   * before {@link #init}.
   */
  public static Set<NiagaraPermissionGroup> getAllPermissionGroups(String codeSource)
  {
    // The volatile field is read once, so the null check and the call see the same store.
    AbstractPermissionGroupStore store = permissionGroupStore;
    if (store == null)
      return Collections.emptySet();
    return Collections.unmodifiableSet(store.getAllPermissionGroups(codeSource));
  }

  /**
   * The permissions that the store and the delegates grant to the given canonical code source.
   */
  static Set<Permission> getPermissions(String codeSource)
  {
    Set<Permission> result = new HashSet<>();
    AbstractPermissionGroupStore store = permissionGroupStore;
    if (store != null && store.appliesTo(codeSource))
      result.addAll(store.get(codeSource));
    // This starts as an empty array, so before init no delegate is asked.
    for (IPolicyDelegate delegate : policyDelegates)
    {
      if (delegate.appliesTo(codeSource))
        result.addAll(delegate.get(codeSource));
    }
    return result;
  }

////////////////////////////////////////////////////////////////
// Code sources
////////////////////////////////////////////////////////////////

  /**
   * The canonical form of the code source at the given file path: the URL string of the
   * canonical file, e.g. "file:/opt/home/modules/baja.jar".
   */
  public static String canonicalizeCodeSource(String path)
    throws IOException
  {
    // getCanonicalFile resolves "." and ".." and links. Different paths to the same file therefore
    // give the same key. It throws IOException if resolution fails.
    return new File(path).getCanonicalFile().toURI().toURL().toString();
  }

  /**
   * The canonical form of the code source at the given file URL, as for a file path.
   *
   * @throws IOException if the URL is null or not a file URL
   */
  public static String canonicalizeCodeSource(URL url)
    throws IOException
  {
    if (url == null || !"file".equals(url.getProtocol()))
      throw new IOException("Not a file code source: " + url);
    try
    {
      // new File(URI) throws IllegalArgumentException for a file URI with an authority, query or
      // fragment. toURI throws URISyntaxException for a URL that is not a valid URI. Both become
      // IOException.
      return canonicalizeCodeSource(new File(url.toURI()).getPath());
    }
    catch (URISyntaxException | IllegalArgumentException e)
    {
      throw new IOException("Not a file code source: " + url, e);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static volatile NiagaraPolicy.PolicyType policyType;
  private static volatile AbstractPermissionGroupStore permissionGroupStore;
  /**
   * This is an empty array, not null, so the loops over delegates need no check.
   */
  private static volatile IPolicyDelegate[] policyDelegates = new IPolicyDelegate[0];
}
