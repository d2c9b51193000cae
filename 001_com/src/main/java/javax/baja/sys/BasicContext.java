package javax.baja.sys;

import javax.baja.user.BUser;

/**
 * BasicContext is the default implementation of Context.  It carries
 * an optional base context, a set of facets, a user and a language.
 * What it does not define itself is looked up in its base.
 */
public class BasicContext
  implements Context
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make a context with no base, no facets, no user and
   * the system language.
   */
  public BasicContext()
  {
    // The language stays null, so getLanguage picks up the system language when it is called, not
    // when the context is built.
    this(null, null, BFacets.NULL, null);
  }

  /**
   * Make a context which adds the given facets to the base
   * context; user and language come from the base.
   */
  public BasicContext(Context base, BFacets facets)
  {
    this(base, null, facets, null);
  }

  /**
   * Make a context for the given user and language.
   */
  public BasicContext(BUser user, String language)
  {
    this(null, user, BFacets.NULL, language);
  }

  private BasicContext(Context base, BUser user, BFacets facets, String language)
  {
    this.base = base;
    this.user = user;
    // A null facets becomes BFacets.NULL, so facets is never null for getFacet and getFacets.
    this.facets = (facets == null) ? BFacets.NULL : facets;
    this.language = language;
  }

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  /**
   * Get the base context or null.
   */
  @Override
  public Context getBase()
  {
    return base;
  }

  /**
   * Look up a facet in this context's facets, then in the base.
   */
  @Override
  public BObject getFacet(String name)
  {
    BObject v = facets.get(name);
    // Only a null from this context's facets falls through to the base. The lookup walks the whole
    // chain of bases.
    if (v == null && base != null) v = base.getFacet(name);
    return v;
  }

  /**
   * The base's facets merged with this context's facets;
   * this context's values win.
   */
  @Override
  public BFacets getFacets()
  {
    if (base == null) return facets;
    // The merge is made on every call rather than cached.
    return BFacets.make(base.getFacets(), facets);
  }

  /**
   * The user of this context, else the user of the base.
   */
  @Override
  public BUser getUser()
  {
    if (user != null) return user;
    return (base == null) ? null : base.getUser();
  }

  /**
   * The language of this context, else the language of
   * the base, else the system language.
   */
  @Override
  public String getLanguage()
  {
    if (language != null) return language;
    if (base != null) return base.getLanguage();
    // The system language is read on each call, never stored.
    return Sys.getLanguage();
  }

  @Override
  public String toString()
  {
    // Only this context's own facets are shown, while user and language are resolved through the
    // base.
    return "BasicContext[user=" + getUser() + ", lang=" + getLanguage() + ", facets=" + facets + "]";
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final Context base;
  private final BUser user;
  private final BFacets facets;
  private final String language;
}
