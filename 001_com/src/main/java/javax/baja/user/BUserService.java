package javax.baja.user;

import com.tridium.authn.BAuthenticationService;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The user service holds the users of the station, as {@link BUser} children named by their
 * escaped user names, their prototypes, and the lock-out and auto-logoff settings that apply to
 * all of them.
 */
@NiagaraType
@NiagaraProperties(
{
  // With these defaults, 5 failed logins within 30 seconds lock a user out for 10 seconds, and
  // users on the default auto-logoff are logged off after 15 idle minutes.
  @NiagaraProperty(
    name = "lockOutEnabled",
    type = "boolean",
    defaultValue = "true"
  ),
  @NiagaraProperty(
    name = "lockOutPeriod",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(10)"
  ),
  @NiagaraProperty(
    name = "maxBadLoginsBeforeLockOut",
    type = "int",
    defaultValue = "5"
  ),
  @NiagaraProperty(
    name = "lockOutWindow",
    type = "BRelTime",
    defaultValue = "BRelTime.makeSeconds(30)"
  ),
  @NiagaraProperty(
    name = "defaultAutoLogoffPeriod",
    type = "BRelTime",
    defaultValue = "BRelTime.makeMinutes(15)"
  ),
  @NiagaraProperty(
    name = "userPrototypes",
    type = "BUserPrototypes",
    defaultValue = "new BUserPrototypes()"
  )
})
public class BUserService
  extends BComponent
  implements BIService
{
////////////////////////////////////////////////////////////////
// Property "lockOutEnabled"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code lockOutEnabled} property: whether users are locked out after too many
   * failed logins.
   */
  public static final Property lockOutEnabled = newProperty(0, true, null);

  /**
   * Get the {@code lockOutEnabled} property.
   */
  public boolean getLockOutEnabled() { return getBoolean(lockOutEnabled); }

  /**
   * Set the {@code lockOutEnabled} property.
   */
  public void setLockOutEnabled(boolean v) { setBoolean(lockOutEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "lockOutPeriod"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code lockOutPeriod} property: how long a lock-out lasts.
   */
  public static final Property lockOutPeriod = newProperty(0, BRelTime.makeSeconds(10), null);

  /**
   * Get the {@code lockOutPeriod} property.
   */
  public BRelTime getLockOutPeriod() { return (BRelTime)get(lockOutPeriod); }

  /**
   * Set the {@code lockOutPeriod} property.
   */
  public void setLockOutPeriod(BRelTime v) { set(lockOutPeriod, v, null); }

////////////////////////////////////////////////////////////////
// Property "maxBadLoginsBeforeLockOut"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code maxBadLoginsBeforeLockOut} property: the number of failed logins within
   * the lock-out window that locks a user out.
   */
  public static final Property maxBadLoginsBeforeLockOut = newProperty(0, 5, null);

  /**
   * Get the {@code maxBadLoginsBeforeLockOut} property.
   */
  public int getMaxBadLoginsBeforeLockOut() { return getInt(maxBadLoginsBeforeLockOut); }

  /**
   * Set the {@code maxBadLoginsBeforeLockOut} property.
   */
  public void setMaxBadLoginsBeforeLockOut(int v) { setInt(maxBadLoginsBeforeLockOut, v, null); }

////////////////////////////////////////////////////////////////
// Property "lockOutWindow"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code lockOutWindow} property: the time within which failed logins are
   * counted.
   */
  public static final Property lockOutWindow = newProperty(0, BRelTime.makeSeconds(30), null);

  /**
   * Get the {@code lockOutWindow} property.
   */
  public BRelTime getLockOutWindow() { return (BRelTime)get(lockOutWindow); }

  /**
   * Set the {@code lockOutWindow} property.
   */
  public void setLockOutWindow(BRelTime v) { set(lockOutWindow, v, null); }

////////////////////////////////////////////////////////////////
// Property "defaultAutoLogoffPeriod"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code defaultAutoLogoffPeriod} property: the idle period of users whose
   * auto-logoff settings use the default.
   */
  public static final Property defaultAutoLogoffPeriod = newProperty(0, BRelTime.makeMinutes(15), null);

  /**
   * Get the {@code defaultAutoLogoffPeriod} property.
   */
  public BRelTime getDefaultAutoLogoffPeriod() { return (BRelTime)get(defaultAutoLogoffPeriod); }

  /**
   * Set the {@code defaultAutoLogoffPeriod} property.
   */
  public void setDefaultAutoLogoffPeriod(BRelTime v) { set(defaultAutoLogoffPeriod, v, null); }

////////////////////////////////////////////////////////////////
// Property "userPrototypes"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code userPrototypes} property.
   */
  public static final Property userPrototypes = newProperty(0, new BUserPrototypes(), null);

  /**
   * Get the {@code userPrototypes} property.
   */
  public BUserPrototypes getUserPrototypes() { return (BUserPrototypes)get(userPrototypes); }

  /**
   * Set the {@code userPrototypes} property.
   */
  public void setUserPrototypes(BUserPrototypes v) { set(userPrototypes, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUserService.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the user service of the station.
   *
   * @throws javax.baja.sys.ServiceNotFoundException if the station has none.
   */
  public static BUserService getService()
  {
    // The cast holds because the lookup is by this class's own type, the one getServiceTypes
    // answers.
    return (BUserService)Sys.getService(TYPE);
  }

  /**
   * Get the user with the given (unescaped) user name, or null if there is none.
   */
  public BUser getUser(String username)
  {
    // A null or empty name answers null before escaping, so no slot is looked up for it.
    if (username == null || username.isEmpty()) return null;
    // Users are keyed by escaped name, so a name with characters not allowed in slot names is
    // looked up in its escaped form.
    BValue user = get(SlotPath.escape(username));
    // Any slot of that name that is not a BUser answers null, e.g. getUser("lockOutEnabled") finds
    // the boolean setting and answers null.
    return user instanceof BUser ? (BUser)user : null;
  }

  /**
   * Whether the user may log in now: enabled, not expired, not locked out, and accepted by its
   * authenticator.
   */
  public boolean canLogin(BUser user)
  {
    // The user's own flags are checked first. The authenticator is asked only when they pass, and
    // it must accept logins in general as well as for this user.
    if (!user.getEnabled() || user.isExpired() || user.getLockOut()) return false;
    return user.getAuthenticator().canLogin() && user.getAuthenticator().canLogin(user);
  }

  /**
   * Get the authentication scheme of the user. For no user, the scheme that new users get is
   * answered, so that an unknown name is not told apart from a known one.
   */
  public BAuthenticationScheme getAuthenticationSchemeForUser(BUser user)
  {
    // For no user, the scheme named by the default of BUser's authenticationSchemeName is
    // answered, the same as for a user still on the default scheme.
    if (user != null) return user.getAuthenticationScheme();
    BAuthenticationService authService = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    return authService.getAuthenticationScheme(((BString)BUser.authenticationSchemeName.getDefaultValue()).getString());
  }

  /**
   * Get the authentication scheme of the user with the given (unescaped) user name.
   *
   * @see #getAuthenticationSchemeForUser(BUser)
   */
  public BAuthenticationScheme getAuthenticationSchemeForUser(String username)
  {
    // A null, empty or unknown name reaches the no-user case through getUser.
    return getAuthenticationSchemeForUser(getUser(username));
  }

  /**
   * The permission managers of this service: its children that are {@link PermissionsManager}s,
   * in slot order.
   */
  public PermissionsManager[] getPermissionsManagers()
  {
    return getChildren(PermissionsManager.class);
  }

  /**
   * Note that the user was modified: its version is stamped anew.
   */
  public void setModified(BUser user)
  {
    user.updateVersion();
  }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override
  public void serviceStarted()
    throws Exception
  {
    // Nothing to start: users and settings are read when asked for.
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    // Nothing to stop.
  }
}
