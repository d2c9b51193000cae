package javax.baja.agent;

import java.util.function.Predicate;

import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * AgentFilter specifies a predicate for filtering an AgentList.
 *
 */
public abstract class AgentFilter
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////:

  /**
   * All passes filter and is included.
   */
  public static final AgentFilter all =
    new AgentFilter()
    {
      // Every agent passes, so filtering with this returns all entries.
      public boolean include(AgentInfo ai) { return true; }
    };

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////:

  /**
   * Return true if the specified AgentInfo should be included.
   */
  public abstract boolean include(AgentInfo ai);

  /**
   * Filter by the specified type name.
   * See {@link #is(javax.baja.registry.TypeInfo)}
   */
  static public AgentFilter is(String spec)
  {
    // The spec is resolved through the registry when the filter is built, not when it is applied.
    return is(Sys.getRegistry().getType(spec));
  }

  /**
   * Filter by the specified type.
   * See {@link #is(javax.baja.registry.TypeInfo)}
   */
  static public AgentFilter is(Type type)
  {
    return is(type.getTypeInfo());
  }

  /**
   * AgentInfo matching the the specifed type.
   */
  static public AgentFilter is(TypeInfo type)
  {
    return new IsFilter(type);
  }

  /**
   * Return a filter that returns the inverse of the
   * specified filter.  For example:
   * <pre>
   * // create a list of everything except edit views
   * not(is(BEditView.TYPE))
   * </pre>
   */
  static public AgentFilter not(AgentFilter a)
  {
    return new NotFilter(a);
  }

  /**
   * Return a filter that returns true if the specified
   * permissions have the required permissions of the
   * agent.  For example:
   * <pre>
   * BPermissions p = BPermissions.make("read,query");
   * AgentList list = ag.getInViews().filter(has(p));
   * </pre>
   */
  static public AgentFilter has(BPermissions p)
  {
    return new HasFilter(p);
  }

  /**
   * Return a filter that returns the and combination of
   * two filters.
   */
  static public AgentFilter and(AgentFilter a, AgentFilter b)
  {
    return new AndFilter(a, b);
  }

  /**
   * Return a filter that returns the and combination of
   * a filter and a permission.
   */
  static public AgentFilter and(AgentFilter a, BPermissions p)
  {
    return and(a, has(p));
  }

  /**
   * Return a filter that returns the or combination of two filters.
   */
  static public AgentFilter or(AgentFilter a, AgentFilter b)
  {
    // Unused slots are null and are skipped by OrFilter.
    return new OrFilter(a,b,null,null);
  }

  /**
   * Return a filter that returns the or combination of three filters.
   */
  static public AgentFilter or(AgentFilter a, AgentFilter b, AgentFilter c) {
    return new OrFilter(a,b,c,null);
  }

  /**
   * Return a filter that returns the or combination of four filters.
   */
  static public AgentFilter or(AgentFilter a, AgentFilter b, AgentFilter c, AgentFilter d){
    return new OrFilter(a,b,c,d);
  }

  /**
   * Return an equivalent java.util.function.Predicate&lt;AgentInfo&gt;. Helpful for
   * integration with the expanded facilities of java.util.stream.Stream.
   *
   * @return the predicate
   */
  public Predicate<AgentInfo> toPredicate()
  {
    // The predicate reads this filter's current state on every call and takes no copy.
    return this::include;
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////:

  static class IsFilter extends AgentFilter
  {
    IsFilter(TypeInfo t) { this.t = t; }
    /**
     * Tests type compatibility via is(), so subtypes of t also pass.
     */
    public final boolean include(AgentInfo ai) { return ai.getAgentType().is(t); }
    TypeInfo t;
  }

  static class NotFilter extends AgentFilter
  {
    NotFilter(AgentFilter f) { this.f = f; }
    public final boolean include(AgentInfo ai) { return !f.include(ai); }
    AgentFilter f;
  }

  static class HasFilter extends AgentFilter
  {
    HasFilter(BPermissions p) { this.p = p; }

    public final boolean include(AgentInfo ai) {
      try {
        // Passes only when p covers every permission the agent requires.
        return p.has(ai.getRequiredPermissions());
      }
      catch (Exception e) {
        // Any failure is printed and the agent is treated as excluded.
        e.printStackTrace();
        return false;
      }
    }

    BPermissions p;
  }

  static class AndFilter extends AgentFilter
  {
    AndFilter(AgentFilter a, AgentFilter b) { this.f1 = a; this.f2 = b; }
    /**
     * Short-circuits, so f2 is never consulted when f1 rejects.
     */
    public final boolean include(AgentInfo ai) { return f1.include(ai) && f2.include(ai); }
    AgentFilter f1;
    AgentFilter f2;
  }

  static class OrFilter extends AgentFilter
  {
    AgentFilter f1, f2, f3, f4;
    OrFilter(AgentFilter f1, AgentFilter f2, AgentFilter f3, AgentFilter f4) {
      this.f1 = f1;
      this.f2 = f2;
      this.f3 = f3;
      this.f4 = f4;
    }
    /**
     * Checks the filters in order and stops at the first one that accepts; with all four null
     * nothing passes.
     */
    public final boolean include(AgentInfo ai)
    {
      if ( f1 != null )
        if ( f1.include(ai) ) { return true; }
      if ( f2 != null )
        if ( f2.include(ai) ) { return true; }
      if ( f3 != null )
        if ( f3.include(ai) ) { return true; }
      if ( f4 != null )
        if ( f4.include(ai) ) { return true; }
      return false;
    }
  }
}
