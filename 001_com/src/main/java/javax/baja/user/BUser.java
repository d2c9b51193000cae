package javax.baja.user;

import com.tridium.authn.BAuthenticationService;
import com.tridium.nre.util.SecurityManagerUtil;
import com.tridium.session.NiagaraSuperSession;
import com.tridium.session.SessionManager;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.user.AutoLogoffSettingsTransferUtil;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.category.BCategoryMask;
import javax.baja.license.LicenseException;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.NavFileDecoder;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.role.BIRole;
import javax.baja.role.BIRoleService;
import javax.baja.role.BRoleService;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BIProtected;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.security.PermissionException;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;
import javax.baja.util.BNotification;
import javax.baja.util.BServiceContainer;
import javax.baja.util.Queue;
import javax.security.auth.Subject;

/**
 * A station user account.  The user also acts as the {@link Context} and
 * {@link Principal} for itself, and answers permission checks made on its behalf.
 */
@NiagaraType
@NiagaraProperties(
  {
    @NiagaraProperty(
      name = "fullName",
      type = "String",
      defaultValue = ""
    ),
    @NiagaraProperty(
      name = "enabled",
      type = "boolean",
      defaultValue = "true"
    ),
    @NiagaraProperty(
      name = "expiration",
      type = "BAbsTime",
      defaultValue = "BAbsTime.NULL",
      facets = @Facet("BFacets.make(BFacets.FIELD_EDITOR, BString.make(\"wbutil:ExpirationFE\"), BFacets.UX_FIELD_EDITOR, BString.make(\"webEditors:ExpirationEditor\"))")
    ),
    @NiagaraProperty(
      name = "lockOut",
      type = "boolean",
      defaultValue = "false",
      flags = Flags.READONLY
    ),
    @NiagaraProperty(
      name = "permissions",
      type = "BPermissionsMap",
      defaultValue = "BPermissionsMap.DEFAULT",
      flags = Flags.HIDDEN | Flags.READONLY | Flags.TRANSIENT
    ),
    @NiagaraProperty(
      name = "language",
      type = "String",
      defaultValue = "",
      facets = @Facet("BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(6))")
    ),
    @NiagaraProperty(
      name = "email",
      type = "String",
      defaultValue = "",
      flags = Flags.OPERATOR
    ),
    @NiagaraProperty(
      name = "authenticator",
      type = "BAbstractAuthenticator",
      defaultValue = "new BPasswordAuthenticator()",
      flags = Flags.OPERATOR
    ),
    @NiagaraProperty(
      name = "facets",
      type = "BFacets",
      defaultValue = "BFacets.NULL",
      flags = Flags.OPERATOR,
      facets = @Facet("BFacets.make(BFacets.FIELD_EDITOR, BString.make(\"wbutil:UserFacetsFE\"), BFacets.UX_FIELD_EDITOR, BString.make(\"webEditors:UserFacetsEditor\"))")
    ),
    @NiagaraProperty(
      name = "navFile",
      type = "BOrd",
      defaultValue = "BOrd.NULL"
    ),
    @NiagaraProperty(
      name = "prototypeName",
      type = "String",
      defaultValue = "",
      facets = @Facet("BFacets.make(BFacets.FIELD_EDITOR, BString.make(\"workbench:UserPrototypeFE\"), BFacets.UX_FIELD_EDITOR, BString.make(\"webEditors:UserPrototypeEditor\"))")
    ),
    @NiagaraProperty(
      name = "networkUser",
      type = "boolean",
      defaultValue = "false",
      facets = @Facet(name = "BFacets.FIELD_EDITOR", value = "\"wbutil:NetworkUserFE\"")
    ),
    @NiagaraProperty(
      name = "version",
      type = "String",
      defaultValue = "",
      flags = Flags.READONLY | Flags.HIDDEN
    ),
    @NiagaraProperty(
      name = "prototypeVersion",
      type = "String",
      defaultValue = "",
      flags = Flags.READONLY | Flags.HIDDEN
    ),
    @NiagaraProperty(
      name = "cellPhoneNumber",
      type = "String",
      defaultValue = "",
      flags = Flags.OPERATOR
    ),
    @NiagaraProperty(
      name = "authenticationSchemeName",
      type = "String",
      defaultValue = "DigestScheme",
      facets = @Facet("BFacets.make(BFacets.FIELD_EDITOR, BString.make(\"wbutil:AuthenticationSchemeFE\"), BFacets.UX_FIELD_EDITOR, BString.make(\"webEditors:AuthenticationSchemeEditor\"))")
    ),
    @NiagaraProperty(
      name = "roles",
      type = "String",
      defaultValue = "",
      facets = @Facet("BFacets.make(BFacets.FIELD_EDITOR, BString.make(\"wbutil:RoleFE\"), BFacets.UX_FIELD_EDITOR, BString.make(\"webEditors:RolesEditor\"))")
    ),
    @NiagaraProperty(
      name = "allowConcurrentSessions",
      type = "boolean",
      defaultValue = "true"
    ),
    @NiagaraProperty(
      name = "autoLogoffSettings",
      type = "BAutoLogoffSettings",
      defaultValue = "new BAutoLogoffSettings()"
    ),
    @NiagaraProperty(
      name = "typeVersion",
      type = "int",
      defaultValue = "0",
      flags = Flags.READONLY | Flags.HIDDEN
    )
  })
@NiagaraActions
(
  {
    @NiagaraAction(
      name = "clearLockOut"
    ),
    @NiagaraAction(
      name = "setModified"
    )
  }
)

public class BUser
  extends BComponent
  implements BIStatus, Context, Principal
{

  static final Logger log = Logger.getLogger("sys.service");
  static final BOrd DEFAULT_HOME_PAGE = BOrd.make("station:|slot:/");
  static private volatile boolean checkLicense = true;
  static private boolean guestLicensed;

  public String getFullName() { return getString(fullName); }
  public void setFullName(String v) { setString(fullName, v, null); }
/**
 * Slot for the {@code fullName} property.
 * @see #getFullName
 * @see #setFullName
 */
public static final Property fullName = newProperty(0, "", null);

  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
/**
 * Slot for the {@code enabled} property.
 * @see #getEnabled
 * @see #setEnabled
 */
public static final Property enabled = newProperty(0, true, null);

  /** Get the expiration for this user */
  public BAbsTime getExpiration() { return (BAbsTime)get(expiration); }
  /** Set the expiration for this user */
  public void setExpiration(BAbsTime v) { set(expiration, v, null); }
/**
 * Slot for the {@code expiration} property.
 * Expiration date does not apply to this user if it is BAbsTime.NULL
 * @see #getExpiration
 * @see #setExpiration
 */
public static final Property expiration = newProperty(0, BAbsTime.NULL, BFacets.make(BFacets.FIELD_EDITOR, BString.make("wbutil:ExpirationFE"), BFacets.UX_FIELD_EDITOR, BString.make("webEditors:ExpirationEditor")));

  public boolean getLockOut() { return getBoolean(lockOut); }
  public void setLockOut(boolean v) { setBoolean(lockOut, v, null); }
/**
 * Slot for the {@code lockOut} property.
 * @see #getLockOut
 * @see #setLockOut
 */
public static final Property lockOut = newProperty(Flags.READONLY, false, null);

  public BPermissionsMap getPermissions() { return (BPermissionsMap)get(permissions); }
  public void setPermissions(BPermissionsMap v) { set(permissions, v, null); }
/**
 * Slot for the {@code permissions} property.
 * @see #getPermissions
 * @see #setPermissions
 */
public static final Property permissions = newProperty(Flags.HIDDEN | Flags.READONLY | Flags.TRANSIENT, BPermissionsMap.DEFAULT, null);

  /**
  * Get the language property.
  * @see #setLanguage
  */
  @Override
  public String getLanguage() { return getString(language); }

  /**
  * Set the language property.
  * @see #getLanguage
  */
  public void setLanguage(String v) { setString(language, v, null); }

  /**
  * Slot for the {@code language} property.
  * @see #getLanguage
  * @see #setLanguage
  */
  public static final Property language = newProperty(0, "", BFacets.make(BFacets.FIELD_WIDTH, BInteger.make(6)));
  public String getEmail() { return getString(email); }
  public void setEmail(String v) { setString(email, v, null); }
/**
 * Slot for the {@code email} property.
 * @see #getEmail
 * @see #setEmail
 */
public static final Property email = newProperty(Flags.OPERATOR, "", null);

  public BAbstractAuthenticator getAuthenticator() { return (BAbstractAuthenticator)get(authenticator); }
  public void setAuthenticator(BAbstractAuthenticator v) { set(authenticator, v, null); }
/**
 * Slot for the {@code authenticator} property.
 * @see #getAuthenticator
 * @see #setAuthenticator
 */
public static final Property authenticator = newProperty(Flags.OPERATOR, new BPasswordAuthenticator(), null);

  @Override
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }
/**
 * Slot for the {@code facets} property.
 * @see #getFacets
 * @see #setFacets
 */
public static final Property facets = newProperty(Flags.OPERATOR, BFacets.NULL, BFacets.make(BFacets.FIELD_EDITOR, BString.make("wbutil:UserFacetsFE"), BFacets.UX_FIELD_EDITOR, BString.make("webEditors:UserFacetsEditor")));

  public BOrd getNavFile() { return (BOrd)get(navFile); }
  public void setNavFile(BOrd v) { set(navFile, v, null); }
/**
 * Slot for the {@code navFile} property.
 * @see #getNavFile
 * @see #setNavFile
 */
public static final Property navFile = newProperty(0, BOrd.NULL, null);

  public String getPrototypeName() { return getString(prototypeName); }
  public void setPrototypeName(String v) { setString(prototypeName, v, null); }
/**
 * Slot for the {@code prototypeName} property.
 * @see #getPrototypeName
 * @see #setPrototypeName
 */
public static final Property prototypeName = newProperty(0, "", BFacets.make(BFacets.FIELD_EDITOR, BString.make("workbench:UserPrototypeFE"), BFacets.UX_FIELD_EDITOR, BString.make("webEditors:UserPrototypeEditor")));

  public boolean getNetworkUser() { return getBoolean(networkUser); }
  public void setNetworkUser(boolean v) { setBoolean(networkUser, v, null); }
/**
 * Slot for the {@code networkUser} property.
 * @see #getNetworkUser
 * @see #setNetworkUser
 */
public static final Property networkUser = newProperty(0, false, BFacets.make(BFacets.FIELD_EDITOR, "wbutil:NetworkUserFE"));

  /**
   * Used for synchronization of users between nodes.  When a change
   * is made to a user its version is also changed to match
   * the station the change was made on and the time the change
   * was made. */
  public String getVersion() { return getString(version); }
  public void setVersion(String v) { setString(version, v, null); }
/**
 * Slot for the {@code version} property.
 * Used for synchronization of users between nodes.  When a change
 * is made to a user its version is also changed to match
 * the station the change was made on and the time the change
 * was made.
 * @see #getVersion
 * @see #setVersion
 */
public static final Property version = newProperty(Flags.READONLY | Flags.HIDDEN, "", null);
  public String getPrototypeVersion() { return getString(prototypeVersion); }
  public void setPrototypeVersion(String v) { setString(prototypeVersion, v, null); }
/**
 * Slot for the {@code prototypeVersion} property.
 * @see #getPrototypeVersion
 * @see #setPrototypeVersion
 */
public static final Property prototypeVersion = newProperty(Flags.READONLY | Flags.HIDDEN, "", null);
  public String getCellPhoneNumber() { return getString(cellPhoneNumber); }
  public void setCellPhoneNumber(String v) { setString(cellPhoneNumber, v, null); }
/**
 * Slot for the {@code cellPhoneNumber} property.
 * @see #getCellPhoneNumber
 * @see #setCellPhoneNumber
 */
public static final Property cellPhoneNumber = newProperty(Flags.OPERATOR, "", null);

  public String getAuthenticationSchemeName() { return getString(authenticationSchemeName); }
  public void setAuthenticationSchemeName(String v) { setString(authenticationSchemeName, v, null); }
/**
 * Slot for the {@code authenticationSchemeName} property.
 * @see #getAuthenticationSchemeName
 * @see #setAuthenticationSchemeName
 */
public static final Property authenticationSchemeName = newProperty(0, "DigestScheme", BFacets.make(BFacets.FIELD_EDITOR, BString.make("wbutil:AuthenticationSchemeFE"), BFacets.UX_FIELD_EDITOR, BString.make("webEditors:AuthenticationSchemeEditor")));

  /**
   * Get a list of the IDs of the roles this user possesses, delimited by the ROLE_DELIMITER.
   */
  public String getRoles() { return getString(roles); }
  /**
   * Set a list of the IDs of the roles this user possesses, delimited by the ROLE_DELIMITER.
   */
  public void setRoles(String v) { setString(roles, v, null); }
  /**
   * Slot for the {@code roles} property.
   * @see #getRoles
   * @see #setRoles
   */
  public static final Property roles = newProperty(0, "", BFacets.make(BFacets.FIELD_EDITOR, BString.make("wbutil:RoleFE"), BFacets.UX_FIELD_EDITOR, BString.make("webEditors:RolesEditor")));

  public boolean getAllowConcurrentSessions() { return getBoolean(allowConcurrentSessions); }
  public void setAllowConcurrentSessions(boolean v) { setBoolean(allowConcurrentSessions, v, null); }
/**
 * Slot for the {@code allowConcurrentSessions} property.
 * @see #getAllowConcurrentSessions
 * @see #setAllowConcurrentSessions
 */
public static final Property allowConcurrentSessions = newProperty(0, true, null);

  /**
   * Get autoLogoffSettings.
   * @see #setAutoLogoffSettings
   */
  public BAutoLogoffSettings getAutoLogoffSettings() { return (BAutoLogoffSettings)get(autoLogoffSettings); }

  /**
   * Set autoLogoffSettings.
   * @see #getAutoLogoffSettings
   */
  public void setAutoLogoffSettings(BAutoLogoffSettings v) { set(autoLogoffSettings, v, null); }

  /**
   * Slot for the {@code autoLogoffSettings} property.
   * The auto logoff settings of this user.
   * @see #getAutoLogoffSettings
   * @see #setAutoLogoffSettings
   */
  public static final Property autoLogoffSettings = newProperty(0, new BAutoLogoffSettings(), null);

  public int  getTypeVersion() { return getInt(typeVersion ); }
  public void setTypeVersion(int  v) { setInt(typeVersion , v, null); }
/**
 * Slot for the {@code typeVersion} property.
 * @see #getTypeVersion
 * @see #setTypeVersion
 */
public static final Property typeVersion  = newProperty(Flags.READONLY | Flags.HIDDEN, 0, null);

  /**
   * Slot for the {@code clearLockOut} action.
   * @see #clearLockOut()
   */
  public static final Action clearLockOut = newAction(0, null);

  /**
   * Invoke the {@code clearLockOut} action.
   * @see #clearLockOut
   */
  public void clearLockOut() { invoke(clearLockOut, null, null); }

  /**
   * Slot for the {@code setModified} action.
   * @see #setModified()
   */
  public static final Action setModified = newAction(0, null);

  /**
   * Invoke the {@code setModified} action.
   * @see #setModified
   */
  public void setModified() { invoke(setModified, null, null); }

  //////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUser.class);

  public static final String ROLE_DELIMITER = ",";

  static BUser makeGuest()
  {
    BUser guest = new BUser();
    // A new guest account always starts disabled, before any license check runs.
    guest.setEnabled(false);
    guest.checkGuest();
    return guest;
  }

  /**
   * Utility to keep settings on "guest" up to date.
   */
  private void checkGuest()
  {
    // don't run during station load
    if (!isRunning()) return;

    // The license is read once per JVM and the result is shared by every guest account. A
    // LicenseException counts as not licensed.
    if (checkLicense)
    {
      try
      {
        guestLicensed = Sys.getLicenseManager().getFeature("tridium", "station").getb("guestEnabled", false);
      }
      catch (LicenseException e)
      {
        guestLicensed = false;
      }

      checkLicense = false;

      if (log.isLoggable(Level.FINE) && !guestLicensed)
      {
        log.fine("Guest user account not licensed. Guest user is disabled.");
      }
    }

    // When licensed, the guest slot is unhidden and made writable, and all of its descendants are
    // made writable. When unlicensed, the account is disabled, hidden and made read-only
    // throughout.
    if (guestLicensed)
    {
      BComplex parent = getParent();
      Property p = getPropertyInParent();
      if (parent != null && p != null)
      {
        int flags = parent.getFlags(p);
        if ((flags & Flags.HIDDEN) != 0)
        {
          flags &= ~Flags.HIDDEN;
        }
        if ((flags & Flags.READONLY) != 0)
        {
          flags &= ~Flags.READONLY;
        }
        parent.setFlags(p, flags);
        Flags.setAllReadonly(this, false, null);
      }
    }
    else
    {
      if (getEnabled())
      {
        setEnabled(false);
      }

      BComplex parent = getParent();
      Property p = getPropertyInParent();
      if (parent != null && p != null)
      {
        int flags = parent.getFlags(p);
        if ((flags & Flags.HIDDEN) == 0)
          flags |= Flags.HIDDEN;
        if ((flags & Flags.READONLY) == 0)
          flags |= Flags.READONLY;
        parent.setFlags(p, flags);
        Flags.setAllReadonly(this, true, null);
      }
    }
  }

  /////////////////////////////////////////////////////////////////
  // Convenience
  /////////////////////////////////////////////////////////////////

  public String getUsername()
  {
    // Slot names are stored escaped, so they are unescaped for display. A user with no name gives
    // "".
    String n = getName();
    if (n == null) return "";
    return SlotPath.unescape(n);
  }

  public boolean isExpired()
  {
    return isExpired(getExpiration());
  }

  public static boolean isExpired(BAbsTime expiration)
  {
    // A NULL expiration never expires. An expiration equal to the current time still counts as
    // valid, because the comparison is strict.
    if (expiration.isNull()) return false;
    return expiration.getMillis() < Clock.millis();
  }

  /**
   * @return The navNode for this user's home page or the default home page of station:|slot:/
   * if the navFile is not explicitly set.
   */
  public BOrd getHomePage() {
    // Any failure loading the nav file is printed and falls back to the station root.
    try {
      BOrd navFileOrd = getNavFile();
      if (!navFileOrd.isNull()) {
        return NavFileDecoder.load(navFileOrd).getRootNode().getOrdInSession();
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    return DEFAULT_HOME_PAGE;
  }

  /////////////////////////////////////////////////////////////////
  // Context
  /////////////////////////////////////////////////////////////////

  @Override
  public final Context getBase() { return null; }
  @Override
  public final BUser getUser() { return this; }
  // Facet lookups read from the facets property.
  @Override
  public final BObject getFacet(String key) { return getFacets().get(key); }

  /////////////////////////////////////////////////////////////////
  // BIStatus
  /////////////////////////////////////////////////////////////////

  @Override
  public BStatus getStatus()
  {
    int bits = 0;
    // The bits combine. A disabled, locked-out user reports DISABLED|ALARM.
    if (!getEnabled()) bits |= BStatus.DISABLED;
    if (isExpired())   bits |= BStatus.FAULT;
    if (getLockOut())  bits |= BStatus.ALARM;
    return BStatus.make(bits);
  }

  /////////////////////////////////////////////////////////////////
  // Authentication and Lock Out
  /////////////////////////////////////////////////////////////////

  /**
   * Return the active {@link BAuthenticationScheme} registered with the
   * {@link BAuthenticationService}, which this user is configured with.  An
   * authentication scheme from {@link #getAuthenticationSchemeName()} is
   * returned or <code>null</code> if an authentication service isn't present.
   *
   * @return BAuthenticationScheme objects.
   */
  public BAuthenticationScheme getAuthenticationScheme()
  {
    BAuthenticationService authService = null;
    try
    {
      authService = (BAuthenticationService) Sys.getService(BAuthenticationService.TYPE);
    }
    catch (ServiceNotFoundException exc)
    {
      // Look for the service in the enclosing service container.
      BComplex complex = getParent();
      // When the service is not registered with Sys, the search falls back to the nearest
      // enclosing service container. The first authentication service child found there is used.
      // With no service at all, null is returned.
      while (complex != null && !(complex instanceof BServiceContainer))
      {
        complex = complex.getParent();
      }

      if (complex != null)
      {
        BServiceContainer container = ((BServiceContainer) complex);
        container.lease(3);
        Object[] services = container.getChildren(BAuthenticationService.class);
        if (services.length > 0)
        {
          authService = (BAuthenticationService) services[0];
        }
      }
    }

    if (authService == null)
    {
      return null;
    }

    authService.lease(3);
    return authService.getAuthenticationScheme(getAuthenticationSchemeName());
  }

  /**
   * Callback to handle an authentication OK event.  This is called
   * when a user successfully logs into a station.  It clears the
   * recorded authentication failures.
   *
   * @param userService The UserService for the station
   */
  public void authenticateOk(BUserService userService)
  {
    authFailTimes.clear();
  }

  /**
   * Callback to handle an authentication failure event.  If lock out
   * is enabled on the UserService, the failure is recorded and the
   * user is locked out once too many failures fall within the lock
   * out window.
   *
   * @param userService The UserService for the station
   */
  public void authenticateFailed(BUserService userService)
  {
    if (!userService.getLockOutEnabled()) return;
    // A failure is recorded only when lock-out is enabled on the user service.
    BAbsTime now = BAbsTime.now();
    authFailTimes.enqueue(now);
    BAbsTime t = now.subtract(userService.getLockOutWindow());
    // Entries older than the lock-out window are dropped from the front. For example, with a 5
    // minute window and a limit of 3, failures at 0, 2 and 6 minutes leave only 2 and 6 in the
    // queue at the third failure, so there is no lock-out.
    while (((BAbsTime)authFailTimes.peek()).isBefore(t))
    {
      authFailTimes.dequeue();
    }
    if (authFailTimes.size() >= userService.getMaxBadLoginsBeforeLockOut())
    {
      setLockOut(true);
      // The failure queue is cleared on lock-out, so counting starts from zero once the lock-out
      // ends. The lock-out lasts one lock-out period from this moment.
      authenticateOk(userService);
      Clock.schedule(this, userService.getLockOutPeriod(), clearLockOut, null);
    }
  }

  /**
   * Clear the lock out.
   */
  public void doClearLockOut()
  {
    // Clearing the lock-out leaves the failure queue as it is.
    setLockOut(false);
  }

  /////////////////////////////////////////////////////////////////
  // Roles
  /////////////////////////////////////////////////////////////////

  private final Object ROLE_LOCK = new Object();

  /**
   * @return true if the user has the role.
   */
  public boolean hasRole(String roleId)
  {
    // The id is compared with unescaped role ids.
    return getRoleIds().contains(roleId);
  }

  /**
   * @return the set of roles this user possesses.  Will return an empty set if
   * the {@link BRoleService} isn't available.
   */
  public Set<BIRole> getRoleSet()
  {
    try
    {
      // A missing role service gives an empty set instead of an error.
      return getRoleSet(BRoleService.getService());
    }
    catch (ServiceNotFoundException ignored)
    {
    }
    return Collections.emptySet();
  }

  /**
   * @return the set of roles this user possesses, given a
   * {@link BIRoleService}.
   */
  private Set<BIRole> getRoleSet(BIRoleService roleService)
  {
    Set<BIRole> roles = new TreeSet<>();
    // Ids are looked up as stored, without unescaping. Ids the service does not know are left out.
    for (String roleId : getRoles().split(ROLE_DELIMITER))
    {
      BIRole role = roleService.getRole(roleId);
      if (role != null)
      {
        roles.add(role);
      }
    }
    return roles;
  }

  /**
   * @return the set of role IDs set on this user.
   */
  public Set<String> getRoleIds()
  {
    return splitRoles(getRoles());
  }

  /**
   * @return a set of {@code String} roles IDs, by splitting a delimited
   * {@code String} in the manner done for this class.  Any null or empty
   * values are skipped.  The results are unescaped.
   */
  public static Set<String> splitRoles(String roles)
  {
    // A value made only of delimiters, such as ",", splits to an empty array. Empty pieces such as
    // the one in "a,,b" are skipped. The result is a sorted set of unescaped ids, so duplicates
    // collapse.
    String[] rolesArr = roles.split(ROLE_DELIMITER);
    if (rolesArr.length <= 0)
    {
      return Collections.emptySet();
    }
    Set<String> rolesSet = new TreeSet<>();
    for (String role : rolesArr)
    {
      if (role == null || role.isEmpty()) continue;
      rolesSet.add(SlotPath.unescape(role));
    }
    return rolesSet;
  }

  /**
   * Add a role to this user.
   */
  public void addRole(String roleId, Context cx)
  {
    // Only the three role-editing methods take this lock, so their read-modify-write of the roles
    // string cannot interleave with each other. A direct setRoles call does not take it.
    synchronized (ROLE_LOCK)
    {
      Set<String> roles = getRoleIds();
      roles.add(roleId);
      setRoles(delimitRoles(roles));
    }
  }

  /**
   * Remove a role from this user.
   */
  public void removeRole(BIRoleService roleService, String roleId, Context cx)
  {
    synchronized (ROLE_LOCK)
    {
      Set<String> roles = getRoleIds();
      roles.remove(roleId);
      setRoles(delimitRoles(roles));
    }
  }

  /**
   * Rename a role on this user.
   */
  public void renameRole(BIRoleService roleService, String oldId, String newId, Context cx)
  {
    synchronized (ROLE_LOCK)
    {
      Set<String> roles = getRoleIds();
      roles.remove(oldId);
      roles.add(newId);
      setRoles(delimitRoles(roles));
    }
  }

  /**
   * Validates changes to the roles property against the acting user.
   */
  @Override
  public IPropertyValidator getPropertyValidator(Property prop, Context cx)
  {
    if (prop == roles)
    {
      return
        new IPropertyValidator()
        {
          @Override
          public void validateSet(Validatable obj, Context cx)
          {
            // The check runs only when the context carries a user. Changes made with no user in
            // the context are not checked.
            if(cx != null && !(cx.getUser()==null)) {
              String oldRoles = ((BString) obj.getExistingValue(roles)).getString();
              String newRoles = ((BString) obj.getProposedValue(roles)).getString();
              checkRoleChange(cx.getUser(), oldRoles, newRoles);
            }
          }
        };
    }
    return null;
  }

  /**
   * Determines if the active user is allowed to change a user's roles.
   * SuperUsers can make any change; other users may only set roles that
   * they possess or that the user already has.
   */
  public static void checkRoleChange(BUser activeUser, String existingRoles, String checkRoles)
  {
    // Super Users are allowed to make any change.
    if (activeUser.getPermissions().isSuperUser()) return;

    // The allowed set is the union of the acting user's roles and the roles the target already
    // has. With an actor holding {a} and existing roles {b}, a new value of {a,b} passes and {c}
    // is refused. Removing roles always passes, because the new set stays within the existing one.
    Set<String> roleSet = splitRoles(activeUser.getRoles());
    roleSet.addAll(splitRoles(existingRoles));
    Set<String> checkSet = splitRoles(checkRoles);
    if (!roleSet.containsAll(checkSet))
    {
      throw new RuntimeException("cannot set role");
    }
  }

  /**
   * Called when a role that this user has is changed.  Users will update
   * their permissions map based on the change. Roles that are disabled do
   * not apply to permissions.
   */
  public void changedRole(BIRoleService roleService, String roleName, Context cx)
  {
    // Permissions are rebuilt only when this user holds the changed role.
    if (hasRole(roleName))
    {
      updatePermissions();
    }
  }

  /**
   * Helper method for manipulating a delimited list of role IDs from a set.
   * @return an empty string if the input set is empty.
   */
  public static String delimitRoles(Set<String> roles)
  {
    // Every id is followed by a delimiter, and the last one is removed, so {"a","b"} gives "a,b".
    // Null entries are skipped.
    StringBuilder sb = new StringBuilder();
    for (String role : roles)
    {
      if (role == null) continue;
      sb.append(role).append(ROLE_DELIMITER);
    }
    int len = sb.length();
    if (len > 1)
    {
      sb.deleteCharAt(len - 1);
    }
    return sb.toString();
  }

  /*
   * Update the permissions map from the user's roles.
   */
  protected void updatePermissions()
  {
    setPermissions(getRoleBasedPermissions());
  }

  /**
   * @return the combination of all permissions the user has from his
   * assigned roles.
   */
  public BPermissionsMap getRoleBasedPermissions()
  {
    try
    {
      // A missing role service gives DEFAULT permissions.
      BRoleService roleService = BRoleService.getService();
      if (roleService != null)
      {
        return getPermissions(roleService);
      }
    }
    catch (ServiceNotFoundException ignored)
    {
    }
    return BPermissionsMap.DEFAULT;
  }

  /**
   * Get the permissions as defined by this user's roles.  Any role that permits
   * superuser makes this method return superuser.  Any roles that are disabled
   * do not factor into this calculation.
   * @return the combination of all permissions the user has from his
   * assigned roles.
   */
  public BPermissionsMap getPermissions(BIRoleService roleService)
  {
    // This is the OR of the maps of all enabled roles. The first enabled super-user role returns
    // SUPER_USER at once. With no roles, only disabled roles or unknown ids, the result is
    // DEFAULT.
    BPermissionsMap permissionsMap = BPermissionsMap.DEFAULT;
    for (BIRole role : getRoleSet(roleService))
    {
      if (role.getEnabled())
      {
        // Roles that are disabled add nothing to the result.
        BPermissionsMap roleMap = role.getPermissions();
        if (roleMap.isSuperUser())
        {
          return BPermissionsMap.SUPER_USER;
        }
        else
        {
          permissionsMap = permissionsMap.or(roleMap);
        }
      }
    }
    return permissionsMap;
  }

  /**
   * Get the {@link BPermissionsMap} for this user, preferring one supplied by a
   * PermissionsManager of the user service.
   * @param protectedObj the {@code BIProtected} instance calling for the permissions.
   */
  private BPermissionsMap getPermissionsMap(final BIProtected protectedObj)
  {
    // Check for a PermissionsManager.
    if (getParent() instanceof BUserService)
    {
      final BUserService userService = (BUserService) getParent();
      PermissionsManager[] managers =
        AccessController.doPrivileged(
          new PrivilegedAction<PermissionsManager[]>()
          {
            public PermissionsManager[] run()
            {
              return userService.getPermissionsManagers();
            }
          }
        );
      // The first manager that returns a non-null map wins, so manager order decides the result.
      // When no manager answers, the transient permissions property is used. The manager list is
      // fetched inside doPrivileged so the lookup does not depend on the permissions of the
      // calling code.
      for (PermissionsManager manager : managers)
      {
        BPermissionsMap permissions = manager.getPermissionsMap(this, protectedObj);
        if ((permissions != null))
        {
          return permissions;
        }
      }
    }
    return getPermissions();
  }

  /////////////////////////////////////////////////////////////////
  // Permissions
  /////////////////////////////////////////////////////////////////

  /**
   * Answer what the context grants this user.
   */
  @Override
  public BPermissions getPermissions(Context cx)
  {
    BPermissions p = super.getPermissions(cx);
    BUser user = null;
    if (cx != null) user = cx.getUser();
    if (user == null) return p;
    if (user != this)
    {
      if (!p.hasAdminRead()) return BPermissions.none;
      // These reductions apply only when another user is asking about this account. With no admin
      // read, that user gets nothing. Without admin write, operator write is cleared. A super-user
      // account viewed by a non-super user loses both admin write and operator write. When a user
      // asks about itself, or there is no user, the inherited permissions pass through unchanged.
      if (!p.hasAdminWrite())   p = BPermissions.make(p.getMask() & ~BPermissions.OPERATOR_WRITE);
      else if (getPermissions().isSuperUser() && !user.getPermissions().isSuperUser())
                                p = BPermissions.make(BPermissions.make(p.getMask() & ~BPermissions.ADMIN_WRITE).getMask() & ~BPermissions.OPERATOR_WRITE);
    }
    return p;
  }

  public BPermissions getPermissionsFor(BIProtected p)
  {
    // A component that is not mounted and has no category mask gets every permission. Otherwise a
    // super-user map from the permissions property is used as it stands, and only non-super maps
    // are offered to the PermissionsManagers.
    BCategoryMask mask = p.getAppliedCategoryMask();
    // If the permission object is a BComponent that is _not_ mounted to the station (i.e. in a view)
    // and has no category mask, then return ALL permissions
    if ((p instanceof BComponent) && !((BComponent)p).isMounted() && mask.isNull()) return BPermissions.all;
    // The map taken from the property is checked first, before any manager is asked.
    BPermissionsMap permissionsMap = getPermissions();
    if (!permissionsMap.isSuperUser())
    {
      permissionsMap = getPermissionsMap(p);
    }
    BPermissions permissions = permissionsMap.getCategoryPermissions(mask);

    // Without operator read on the object itself, check its descendants.
    if (!permissions.hasOperatorRead())
    {
      // With no operator read on the object, the result becomes exactly operatorRead if any
      // descendant's category mask gives this user some permission. Read access then lets the user
      // reach those descendants, but nothing more is granted on the object itself.
      BComponent comp = null;
      if (p instanceof BComponent)
      {
        comp = (BComponent)p;
      }
      else if (p instanceof BComponentSpace)
      {
        comp = ((BComponentSpace)p).getRootComponent();
      }

      if (comp != null)
      {
        BCategoryMask deepCatMask = ((ComponentSlotMap)comp.fw(1)).getDeepOrCategoryMask();
        // Any non-zero mask for the descendants is enough to grant operator read.
        if (permissionsMap.getCategoryPermissions(deepCatMask).getMask() != 0)
        {
          // Some descendant is accessible, so the object may be read to reach it.
          permissions = BPermissions.operatorRead;
        }
      }
    }

    // A slot value that lives directly under a user, such as its authenticator, is judged as that
    // user. The super-user reduction below then also covers the user's children.
    if (p instanceof BComplex)
    {
      BComplex parent = ((BComplex)p).getParent();
      if (parent instanceof BUser)
      {
        p = (BIProtected)parent;
      }
    }

    // A non-super user loses rights on another user that is a super user.
    if (p instanceof BUser           &&
        p != this                    &&
        !permissionsMap.isSuperUser()   &&
        ((BUser)p).getPermissions().isSuperUser())
    {
      // A non-super user keeps fewer rights on another user whose own map is super user. The check
      // uses the map that was resolved above, which may have come from a PermissionsManager. For
      // children of a user, the parent swap above makes this reduction reach them too.
      permissions = BPermissions.make((BPermissions.make(permissions.getMask() & ~BPermissions.ADMIN_WRITE).getMask() & ~BPermissions.OPERATOR_WRITE));
    }

    return permissions;
  }

  /**
   * Guard method.
   */
  public void check(BIProtected p, BPermissions required)
    throws PermissionException
  {
    // A PermissionException is thrown unless the object's permissions cover every required bit.
    BPermissions permissions = getPermissionsFor(p);
    if (!permissions.has(required))
    {
      throw new PermissionException(permissions + " < " + required);
    }
  }

  // Operator slots need operator read, and all other slots need admin read.
  public void checkRead(BComponent comp, Slot slot)
  {
    if (Flags.isOperator(comp, slot)) check(comp, BPermissions.operatorRead);
    else                              check(comp, BPermissions.adminRead);
  }

  // The super-user guard runs before the category check. A non-super user is refused a write on a
  // mounted super-user account even if the categories would allow it.
  public void checkWrite(BComponent comp, Slot slot)
  {
    // Only a super user may modify a mounted super user
    if ((comp instanceof BUser) && comp.isMounted() && ((BUser)comp).getPermissions().isSuperUser() && !getPermissions().isSuperUser())
      throw new PermissionException("SuperUser required");

    if (Flags.isOperator(comp, slot)) check(comp, BPermissions.operatorWrite);
    else                              check(comp, BPermissions.adminWrite);
  }

  // Operator slots need operator invoke, and all other slots need admin invoke.
  public void checkInvoke(BComponent comp, Slot slot)
  {
    if (Flags.isOperator(comp, slot)) check(comp, BPermissions.operatorInvoke);
    else                              check(comp, BPermissions.adminInvoke);
  }

  @Override
  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    switch(id)
    {
      case 2:
      {
        // Only fire immediate events, if the componentSpace
        // is set to allow for it.
        BComponentSpace componentSpace = getComponentSpace();
        // Change callbacks are handled here only when there is no component space or the space
        // allows direct callbacks. Every id still reaches super.fw after the local handling.
        if (componentSpace == null || componentSpace.fireDirectCallbacks()) fwChanged((Property)a, (Context)b);
        break;
      }
      case 11:
      {
        // Start-up handling happens before the call is passed to super.fw.
        fwStarted();
        break;
      }
      case 13:
      {
        fwDescendantsStarted();
        break;
      }
      case 23:
      {
        fwStationStarted();
        break;
      }
      default:
        // Do nothing
    }
    return super.fw(id, a, b, c, d);
  }

  private void fwStarted()
  {
    BComplex parent = getParent();
    if (parent instanceof BUserService)
    {
      // Keep the guest account in line with the license.
      if (getName().equals("guest")) checkGuest();
      // A lock-out that was saved before a restart is given a fresh, full lock-out period from
      // start-up. A user outside the user service never stays locked out.
      if (getLockOut())
      {
        Clock.schedule(this, ((BUserService)parent).getLockOutPeriod(), clearLockOut, null);
      }
    }
    else
    {
      if (getLockOut())
      {
        setLockOut(false);
      }
    }
    // A user that has no version yet is stamped once at start. An existing version is kept.
    if (getVersion().isEmpty())
    {
      updateVersion();
    }
    // Permissions are rebuilt at every start because the property is transient and so is not saved
    // with the station.
    updatePermissions();
  }

  private void fwChanged(Property property, Context cx)
  {
    if (getParent() instanceof BUserService)
    {
      // Keep the guest account in line with the license.
      if (getName().equals("guest")) checkGuest();
      // Any change to a running user under the user service rebuilds permissions from its roles.
      if (isRunning()) updatePermissions();
    }

    // Changing the prototype while running clears the prototype version.
    if (isRunning() && property.equals(prototypeName))
    {
      setPrototypeVersion("");
    }
  }

  @Override
  public void changed(Property property, Context context)
  {
    // If the authentication scheme changes, we want to ensure that we update
    // the associatedAuthenticator.
    super.changed(property, context);
    if (property.equals(authenticationSchemeName) && Sys.isStationStarted())
    {
      BAbstractAuthenticator scheme = getAuthenticationScheme().getDefaultAuthenticator();
      BAbstractAuthenticator currentAuth = getAuthenticator();
      // The authenticator is replaced only when its type differs from the scheme's default. An
      // authenticator of the right type keeps its stored state. The authSchemeChanged context
      // marks this set so it can be told apart from an ordinary edit.
      if (!currentAuth.getType().getTypeSpec().equals(scheme.getType().getTypeSpec()))
      {
        set(authenticator, scheme, authSchemeChanged);

        BNotification notification = new BNotification();
        notification.add("title", BString.make(String.format("%s's Authentication Scheme Changed", getName())));
        notification.add("message", BString.make(String.format("User %s's Authenticator has also changed and may need to be updated.", getName())));
        notification.raise(true);
      }
    }

    if (Sys.isStationStarted() && isMounted())
    {
      // This runs only on a started station for a mounted user.
      if (property.equals(enabled) && !getEnabled() || property.equals(expiration) && isExpired())
        AccessController.doPrivileged(
          new PrivilegedAction<Void>()
          {
            @Override
            public Void run()
            {
              // Session invalidation runs with the class's own privileges.
              SessionManager.invalidateSuperSessions(BUser.this);
              return null;
            }
          }
        );

      // Turning off concurrent sessions, or changing the scheme, ends every session of this user
      // except the session making the change, which is matched by id. Disabling or expiring the
      // account ends all of them with no exemption.
      if (property.equals(allowConcurrentSessions) && !getAllowConcurrentSessions() || property.equals(authenticationSchemeName))
      {
        final Set<String> exemptSessions = new HashSet<>();
        NiagaraSuperSession currentNiagaraSession = SessionManager.getCurrentNiagaraSuperSession();
        if (currentNiagaraSession != null)
        {
          exemptSessions.add(currentNiagaraSession.getId());
        }
        AccessController.doPrivileged(
          new PrivilegedAction<Void>()
          {
            @Override
            public Void run()
            {
              SessionManager.invalidateSuperSessions(BUser.this, exemptSessions);
              return null;
            }
          }
        );
      }
    }

    // Mark the property as overridden when the user's prototype allows overriding it.
    BComplex parent = getParent();
    if (parent instanceof BUserService)
    {
      // The prototype is looked up by this user's prototype name.
      String prototypeName = getPrototypeName();
      BValue value = ((BUserService)parent).getUserPrototypes().get(prototypeName);
      if (value instanceof BUserPrototype)
      {
        value = ((BUserPrototype)value).get(property.getName());
        if ((value instanceof BUserPrototypeProperty) && ((BUserPrototypeProperty)value).getOverridable())
        {
          // The flag is added with OR, so the property's other flags are kept. This happens only
          // when the user's prototype has an entry for this property and marks it overridable.
          setFlags(property, getFlags(property) | Flags.USER_DEFINED_1);
        }
      }
    }
  }

  private void fwDescendantsStarted()
  {
    // This method intentionally does nothing
  }

  private void fwStationStarted()
  {
    int version = getTypeVersion();
    // A typeVersion of 0 means the auto logoff settings have not been moved to this user yet.
    // Setting it to 1 keeps the transfer from running again at a later start.
    if (version == 0)
    {
      // Transfer auto logoff settings from config to user entities
      AutoLogoffSettingsTransferUtil.transferAutoLogoffSettings(this);
      // The new type version is saved so the transfer happens only once.
      setTypeVersion(1);
    }
  }

  /////////////////////////////////////////////////////////////////
  // Java
  /////////////////////////////////////////////////////////////////

  @Override
  public String toString(Context cx)
  {
    // The display string is the unescaped username.
    return getUsername();
  }

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("user.png");

  public void doSetModified()
  {
    // The parent is cast to BComponent before it is tested.
    BComponent parent = (BComponent)getParent();
    // Under the user service, the service is told about the change. A user outside it only
    // restamps its own version.
    if (parent instanceof BUserService)
    {
      ((BUserService)parent).setModified(this);
    }
    else
    {
      updateVersion();
    }
  }

  //////////////////////////////////////////////////////////////////
//  Version
//////////////////////////////////////////////////////////////////

  /**
   * Update this User's version
   * based on system time and station name.
   */
  public void updateVersion()
  {
    String stationName = "";
    if (Sys.getStation() != null)
    {
      stationName = Sys.getStation().getStationName();
    }
    // The version has the form station name, colon, millis, for example "east:1234". With no
    // station, the name part is empty, giving ":1234".
    setVersion(stationName + ':' + System.currentTimeMillis());
  }

//////////////////////////////////////////////////////////////////
//  Auth Failure Times
//////////////////////////////////////////////////////////////////

  Queue authFailTimes = new Queue();

//////////////////////////////////////////////////////////////////
//  Static Utilities
//////////////////////////////////////////////////////////////////

  /**
   * Get the current authenticated BUser object from a given Subject
   */
  public static BUser getUserFromSubject(Subject subject)
  {
    if (subject != null)
    {
      Set<BUser> buserSet = subject.getPrincipals(BUser.class);
      // The first non-null BUser principal is returned. With several, the set's iteration order
      // decides which one.
      for (final BUser buser : buserSet)
      {
        if (buser != null)
        {
          return buser;
        }
      }
    }
    return null;
  }

  /**
   * Get the authenticated user for the current thread.  May be null
   */
  public static BUser getCurrentAuthenticatedUser()
  {
    // A thread with no authenticated subject gives null.
    Subject subject = SecurityManagerUtil.getCurrentAuthenticatedSubject();
    if (subject != null)
    {
      return BUser.getUserFromSubject(subject);
    }
    return null;
  }
  
  /**
   * Context used when the authenticator is replaced after an authentication scheme change.
   */
  private static final Context authSchemeChanged =
    new BasicContext()
    {
      // Equality is by identity, so only this single instance matches. The hash comes from the
      // fixed name, which stays consistent with that.
      @Override
      public boolean equals(Object obj)
      {
        // A null argument is never equal.
        return (obj != null) && (this == obj);
      }

      @Override
      public int hashCode()
      {
        return toString().hashCode();
      }

      @Override
      public String toString()
      {
        return "Context.authSchemeChanged";
      }
    };
}
