package javax.baja.sys;

import javax.baja.user.BUser;

/**
 * Context provides meta-data to methods such as encoding,
 * decoding, formating.
 *
 * @see javax.baja.sys.BObject#toString(Context)
 */
public interface Context
{           
  /** @return the parent context if any */
  public Context getBase();
  
  /** 
   * The Context.decoding context is used to indicate that an object 
   * is being decoded.
   */
  public static final Context decoding = new BasicContext()
  {
    // Identity equality means only this singleton matches. Each marker context uses a different
    // hash constant.
    public boolean equals( Object obj )
    {
      return this == obj;
    }
    
    public int hashCode()
    {
      return 31;
    }
    
    public String toString()
    {
      return "Context.decoding";
    }
  };

  /** 
   * The Context.copying context is used to indicate that an object is 
   * being copied.
   */
  public static final Context copying = new BasicContext()
  {
    public boolean equals( Object obj )
    {
      return this == obj;
    }
    
    public int hashCode()
    {
      return 37;
    }
    
    public String toString()
    {
      return "Context.copying";
    }
  };

  /** 
   * The Context.commit context is used to indicate that an object is 
   * being handled as part of a commit operation.
   */
  public static final Context commit = new BasicContext()
  {
    public boolean equals( Object obj )
    {
      return this == obj;
    }
    
    public int hashCode()
    {
      return 39;
    }
    
    public String toString()
    {
      return "Context.commit";
    }
  };

  /** 
   * The Context.skipValidate context is used to indicate that 
   * validation should not be done.
   */
  public static final Context skipValidate = new BasicContext()
  {
    public boolean equals( Object obj )
    {
      return this == obj;
    }
    
    public int hashCode()
    {
      return 43;
    }
    
    public String toString()
    {
      return "Context.skipValidate";
    }
  };

  /** 
   * The Context.forceValidate context is used to indicate that 
   * validation must be done.
   */
  public static final Context forceValidate = new BasicContext()
  {
    public boolean equals( Object obj )
    {
      return this == obj;
    }
    
    public int hashCode()
    {
      return 47;
    }
    
    public String toString()
    {
      return "Context.forceValidate";
    }
  };
    
  /**
   * NULL is plain null, so every method taking a Context must accept null.
   */
  public static final Context NULL = null;          
  
  /** Lookup a facet by name. */
  public BObject getFacet(String name);
  
  /** Lookup the facets for a context. */
  public BFacets getFacets();
  
  /**
   * Get the user associated with this context.
   */
  public BUser   getUser();

  /**
   * Get the locale language used in this context.
   */
  public String getLanguage();

  /**
   * Return the String rep of the language tag for context. (dash instead of underscore)
   */
  public static String getLanguageTag(Context cx) { return getLanguageTag(cx == null ? null : cx.getLanguage()); }
  /**
   * Null falls back to Sys.getLanguage(), and underscores become dashes, so "en_US" becomes
   * "en-US".
   */
  public static String getLanguageTag(String languageTag)
  {
    return (languageTag == null ? Sys.getLanguage() : languageTag).replace("_", "-");
  }
}
