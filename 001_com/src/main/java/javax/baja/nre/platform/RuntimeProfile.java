package javax.baja.nre.platform;

/**
 * RuntimeProfile names the runtime environment a module part is built
 * for. The constants are declared from the most basic environment to
 * the most inclusive: rt (runtime, needed everywhere), ux (browser user
 * experience), wb (workbench), se (standard edition user interface,
 * also the profile of legacy user interface modules) and doc
 * (documentation). A module part may depend on parts of its own
 * profile or of a profile declared before it.
 */
public enum RuntimeProfile
{
  /**
   * Declaration order is the dependency order: supportsDependency compares positions, so
   * reordering these changes which dependencies are allowed.
   */
  rt,
  ux,
  wb,
  se,
  doc;

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the profile whose name is name, or def if name is null or
   * names no profile. Names are case sensitive: "wb", not "WB".
   */
  public static RuntimeProfile valueOf(String name, RuntimeProfile def)
  {
    if (name == null) return def;
    for (RuntimeProfile p : values())
    {
      // Names must match exactly; unlike Enum.valueOf, an unknown name gives def instead of
      // throwing.
      if (p.name().equals(name)) return p;
    }
    return def;
  }

  /**
   * Return true if a module part of this profile can serve as a
   * dependency of a module part of the dependent profile, which is
   * when this profile is declared no later than the dependent's: rt
   * serves every profile, while doc serves only doc.
   */
  public boolean supportsDependency(RuntimeProfile dependent)
  {
    // rt.supportsDependency(wb) is true, since rt comes first; doc.supportsDependency(rt) is
    // false.
    return compareTo(dependent) <= 0;
  }
}
