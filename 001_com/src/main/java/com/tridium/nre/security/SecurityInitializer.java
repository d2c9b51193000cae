package com.tridium.nre.security;

import java.security.Provider;
import java.security.Security;

/**
 * SecurityInitializer installs the JCE providers chosen at boot. FIPS
 * providers go first so that they serve every request; any other provider
 * is added after the platform's own.
 */
public final class SecurityInitializer
{
  private SecurityInitializer() {}

  /**
   * Install the providers.
   *
   * @param providers the providers, in order of preference.
   * @param fips true if they are FIPS validated providers.
   */
  public static synchronized void initialize(Provider[] providers, boolean fips)
  {
    // The order of the array sets the order of preference.
    for (int i = 0; i < providers.length; i++)
    {
      if (fips)
      {
        // insertProviderAt does nothing when a provider of that name is already installed.
        // Removing it first makes the insert take effect at the wanted position.
        Security.removeProvider(providers[i].getName());
        // The positions are 1-based, so providers end up at 1..n in array order, ahead of the
        // platform's own.
        Security.insertProviderAt(providers[i], i + 1);
      }
      else if (Security.getProvider(providers[i].getName()) == null)
      {
        // Non-FIPS providers go last and never replace one already installed under the same name.
        Security.addProvider(providers[i]);
      }
    }
    // Set only after every provider is in place.
    SecurityInitializer.fips = fips;
  }

  /**
   * Return true if FIPS providers were installed.
   */
  public static boolean isFips()
  {
    return fips;
  }

  private static volatile boolean fips;
}
