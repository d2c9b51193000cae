package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javax.baja.util.Lexicon;

/**
 * This base class provides the fields necessary to support a NiagaraPermissionGroup with all
 * abstract methods implemented as best as we can currently with a generic implementation.
 *
 * This makes it easy to create plumbing for various types of permission groups as we need to on a
 * case-by-case basis.
 *
 */
public abstract class BasePermissionGroup extends NiagaraPermissionGroup
{
  /**
   * Lexicon key for the text shown when a group type takes no parameters.
   */
  private final String NONE_KEY = "permissions.params.none";

  protected final String requestingModuleName;
  protected final String purposeKey;
  protected final String riskDescriptionKey;
  protected final Map<String, String> parameters;

  /**
   * Loaded lazily on first use and shared by all subclasses; the unsynchronized check can create
   * it more than once, which only repeats the same lookup.
   */
  private static Lexicon bajaLex = null;

  /**
   * Used for "dummy" permission group instances, which carry no requesting module, purpose or
   * parameters.
   *
   * @param riskLevel           severity of a permission grant
   * @param flags               permission group flags
   * @param riskDescriptionKey  severity risk description lexicon key
   */
  protected BasePermissionGroup(RiskLevel riskLevel, EnumSet<Flags> flags, String riskDescriptionKey)
  {
    super(riskLevel, flags);
    this.requestingModuleName = "";
    this.purposeKey = "";
    this.parameters = null;
    this.riskDescriptionKey = riskDescriptionKey;
  }

  /**
   * Used when defining/displaying "real" permission group instances.
   *
   * @param riskLevel           severity of a permission grant
   * @param flags               permission group flags
   * @param key                 a key using the format: {MODULE_NAME}:{LEXICON_KEY}
   * @param parameters          map of parameter names to their values
   * @param riskDescriptionKey  severity risk description lexicon key
   */
  protected BasePermissionGroup(RiskLevel riskLevel,
                                EnumSet<Flags> flags,
                                String key,
                                Map<String, String> parameters,
                                String riskDescriptionKey)
  {
    super(riskLevel, flags);

    // The key must contain ':', or substring(0, -1) throws. Only the first colon splits, so
    // "mod:a:b" gives module "mod" and purpose "a:b".
    int lbi = key.indexOf(':');
    this.requestingModuleName = key.substring(0, lbi);
    this.purposeKey = key.substring(lbi + 1);
    this.parameters = parameters;
    this.riskDescriptionKey = riskDescriptionKey;
  }

  /**
   * Falls back to the raw purpose key when the requesting module's lexicon lacks it.
   */
  @Override
  public String getPurpose()
  {
    Lexicon lex = Lexicon.make(requestingModuleName);
    return lex.get(purposeKey, purposeKey);
  }

  // Can be overridden to provide defaults to return for parameters if they are missing at runtime
  @Override
  public String getParameters()
  {
    if (bajaLex == null)
    {
      bajaLex = Lexicon.make("baja");
    }

    // A null parameter-info list means the type takes no parameters, as opposed to parameters that
    // happen to be unset.
    List<ParameterInfo> paramInfo = getParameterInfo();
    if (paramInfo == null)
    {
      return bajaLex.get(NONE_KEY, "None");
    }
    else
    {
      StringJoiner sj = new StringJoiner(" | ", "[ ", " ]");
      for (ParameterInfo param : paramInfo)
      {
        sj.add(bajaLex.get(param.lexiconKey, param.defaultText) + ": " +
          this.parameters.get(param.xmlAttribute));
      }
      return sj.toString();
    }
  }

  @Override
  public String getLocalizedRiskLevel()
  {
    if (bajaLex == null)
    {
      bajaLex = Lexicon.make("baja");
    }

    String riskLevel = getRiskLevel().toString();
    return bajaLex.get("permissions.riskLevel." + riskLevel, riskLevel);
  }

  @Override
  public String getRiskDescription()
  {
    if (bajaLex == null)
    {
      bajaLex = Lexicon.make("baja");
    }

    // No default text is given, so a missing key leaves the result to Lexicon's own fallback.
    return bajaLex.get(riskDescriptionKey);
  }

  public abstract List<ParameterInfo> getParameterInfo();

  public static class ParameterInfo
  {
    /**
     * Namespace string is used to persist the parameter into the NiagaraPermissionGroup object
     * and it is how we reference parameters when pulling them out of instantiated instances of
     * NiagaraPermissionGroups.
     */
    public String xmlAttribute;

    /**
     * Key used to lookup the localized version of the namespace string so that it can be displayed
     * in the UI alongside the parameter's value.
     */
    public String lexiconKey;

    /**
     * Default text used as the parameter's lexicon value when the lexiconKey is not found or not
     * known at compile time.
     */
    public String defaultText;

    protected ParameterInfo(String xmlAttribute, String lexiconKey, String defaultText)
    {
      this.xmlAttribute = xmlAttribute;
      this.lexiconKey = lexiconKey;
      this.defaultText = defaultText;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////
  // Functions allow access to the protected initPermissionGroupMap() static function
  ///////////////////////////////////////////////////////////////////////////////////////

  static void initNiagaraPermissionGroupMap(Map<String, NiagaraPermissionGroup> permissionGroupMap)
  {
    initPermissionGroupMap(permissionGroupMap);
  }
}
