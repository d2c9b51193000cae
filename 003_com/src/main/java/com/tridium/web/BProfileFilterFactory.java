package com.tridium.web;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.Filter;

/**
 * BProfileFilterFactory is an extensible mechanism for registering servlet filters globally.
 *
 */
@NiagaraType
public abstract class BProfileFilterFactory
  extends BSingleton
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * The path under which the filter should run.
   *
   * @return the path spec of the filter
   */
  public String getPathSpec()
  {
    return "/*";
  }

  /**
   * Return the filter that should be registered at the pathSpec specified.
   * return Optional.empty() if this filter should not be registered.
   *
   * @return Filter or Optional.empty()
   */
  public abstract Optional<Filter> makeFilter();

  /**
   * Return whether the ProfileFilterFactory is in the approvedList.
   *
   * @return boolean is the factory in the list.
   */
  public static boolean isProfileFilterFactoryAllowed(TypeInfo typeInfo)
  {
    // Only types named in approvedList pass, compared by the TypeInfo string in "module:Type"
    // form; a new factory must be added there to be allowed.
    return approvedList.contains(typeInfo.toString());
  }

  /**
   * The approvedList is the list of ProfileFilterFactories that have been approved.
   */
  private final static List<String> approvedList = Collections.unmodifiableList(Arrays.asList(
    "azureAgent:ApplicationInsightsFilterFactory",
    "jettyTest:MockProfileFilterFactory"
  ));

  public static final Type TYPE = Sys.loadType(BProfileFilterFactory.class);
}
