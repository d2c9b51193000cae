/*
 * Boots the test station and, if no user named alice exists yet, adds three categories, an
 * "operator" role and alice before any test runs; every test reads the static station and user
 * service that boot stores. The tests check what alice may do on components in different
 * categories, how her password is stored, tested and judged for strength, and how logins through
 * the authentication service create, join and end sessions in SessionManager. Each test that logs
 * in sets alice's password again, so none depends on the passwords test having run first.
 */
package javax.baja.user;

import static org.junit.Assert.*;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.authn.BHTTPBasicAuthenticationScheme;
import com.tridium.authn.BSessionIdAuthenticationScheme;
import com.tridium.authn.LoginFailureCause;
import com.tridium.authn.SessionIdCallback;
import com.tridium.session.SessionManager;
import com.tridium.sys.station.TestSession;
import com.tridium.sys.station.TestStation;
import com.tridium.web.authn.BWebDigestCallbackHandler;

import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.category.BCategory;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryMode;
import javax.baja.category.BCategoryService;
import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.security.auth.callback.CallbackHandler;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Users and security in the running station: permissions from roles and
 * categories, passwords, password strength and sessions.
 */
public class UserJobs
{
  @BeforeClass
  public static void boot()
    throws Exception
  {
    station = TestStation.boot();
    users = BUserService.getService();
    // The setup runs only when alice is missing, so booting a station that already holds her does
    // not add the categories and role a second time.
    if (users.get("alice") == null)
    {
      BCategoryService cats = BCategoryService.getService();
      BCategory plant = new BCategory();
      // Index 1 is the category index the pump's mask names later, and also the position of this
      // category's entry in the role's permissions map.
      plant.setIndex(1);
      cats.add("plant", plant);
      BCategory office = new BCategory();
      office.setIndex(2);
      // In intersection mode this category can only narrow what other categories give: "Both"
      // keeps read but loses write.
      office.setMode(BCategoryMode.intersection);
      cats.add("office", office);
      BCategory vault = new BCategory();
      vault.setIndex(3);
      vault.setMode(BCategoryMode.intersection);
      cats.add("vault", vault);
      BRole role = new BRole();
      // Entry i of the array gives the permissions for category index i: plant (1) gets "rw",
      // office (2) gets "r", and vault (3) is past the end of the array, so the role names nothing
      // for it.
      role.setPermissions(BPermissionsMap.make(new BPermissions[] { null, BPermissions.make("rw"), BPermissions.make("r") }));
      BRoleService.getService().add("operator", role);
      BUser alice = new BUser();
      // The role is named by the key it was added under in the role service.
      alice.setRoles("operator");
      users.add("alice", alice);
    }
  }

  /** Roles and categories decide what a user may do on a component. */
  @Test
  public void permissions()
  {
    BUser alice = users.getUser("alice");
    BComponent pump = new BComponent();
    station.add("Pump", pump);
    pump.setCategoryMask(BCategoryMask.make(new int[] { 1 }), null);
    BComponent desk = new BComponent();
    station.add("Desk", desk);
    desk.setCategoryMask(BCategoryMask.make(new int[] { 2 }), null);
    BComponent both = new BComponent();
    station.add("Both", both);
    both.setCategoryMask(BCategoryMask.make(new int[] { 1, 2 }), null);

    // Pump is only in plant, where the role gives "rw": operator write is present and admin read
    // is not.
    BPermissions p = alice.getPermissionsFor(pump);
    assertTrue(p.hasOperatorWrite());
    assertFalse(p.hasAdminRead());
    // check throws PermissionException when the permission is missing, as the desk case below
    // shows; here it must return normally.
    alice.check(pump, BPermissions.operatorWrite);
    assertTrue(alice.getPermissionsFor(desk).hasOperatorRead());
    assertFalse(alice.getPermissionsFor(desk).hasOperatorWrite());
    try { alice.check(desk, BPermissions.operatorWrite); fail(); }
    catch (PermissionException e) { }
    // an intersection category takes away what a union category gives
    assertFalse(alice.getPermissionsFor(both).hasOperatorWrite());
    // Worked case: plant gives "rw", office narrows that to "r", so read stays and write goes.
    assertTrue(alice.getPermissionsFor(both).hasOperatorRead());
    // and so does one that the user's roles name nothing for
    BComponent safe = new BComponent();
    station.add("Safe", safe);
    safe.setCategoryMask(BCategoryMask.make(new int[] { 1, 3 }), null);
    // Plant gives "rw", but vault is intersection mode with no entry in the map, so nothing is
    // left.
    assertEquals(BPermissions.none, alice.getPermissionsFor(safe));
  }

  /** A password set on the user is stored one way and checks true only for itself. */
  @Test
  public void passwords()
    throws Exception
  {
    BUser alice = users.getUser("alice");
    BPasswordAuthenticator auth = (BPasswordAuthenticator)alice.getAuthenticator();
    auth.setPassword(BPassword.make("Secret123x"));
    // Setting the password stores it through the PBKDF2-HMAC-SHA256 encoder, a one-way encoding,
    // as the next assert confirms.
    assertEquals(BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE, auth.getPassword().getEncodingType());
    assertFalse(auth.getPassword().getPasswordEncoder().isReversible());
    assertTrue(auth.validate("Secret123x"));
    // Only the exact password validates: changing the case of one letter is enough to fail.
    assertFalse(auth.validate("secret123x"));

    // the user's password configuration keeps it in its history, which the user's scheme reads
    BPasswordAuthenticationScheme scheme = (BPasswordAuthenticationScheme)alice.getAuthenticationScheme();
    // The password just set counts as a duplicate because the scheme reads it from alice's
    // password history.
    assertTrue(scheme.isDuplicatePassword("Secret123x", alice));
    assertFalse(scheme.isDuplicatePassword("Other123x", alice));
    // "Secret123x" is exactly 10 characters, the minimum length named in the error message for
    // "weak".
    scheme.checkPassword("Secret123x");
    try { scheme.checkPassword("weak"); fail(); }
    catch (Exception e) { assertTrue(e.getMessage(), e.getMessage().contains("at least 10 characters")); }
  }

  /** A logged-in user gets a session, which ends. */
  @Test
  public void sessions()
    throws Exception
  {
    BUser alice = users.getUser("alice");
    ((BPasswordAuthenticator)alice.getAuthenticator()).setPassword(BPassword.make("Secret123x"));
    BAuthenticationService authn = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    TestSession s = new TestSession();
    try
    {
      authn.authenticate(s, alice, TestSession.login("alice", "wrong"), new BHTTPBasicAuthenticationScheme());
      fail();
    }
    catch (AuthenticationException e) { }
    // A failed login must leave the session's super id unauthenticated.
    assertFalse(SessionManager.isAuthenticated(s.getSuperId()));

    // On success authenticate returns the user, marks the super id as authenticated and sets the
    // session's user field.
    assertSame(alice, authn.authenticate(s, alice, TestSession.login("alice", "Secret123x"), new BHTTPBasicAuthenticationScheme()));
    assertTrue(SessionManager.isAuthenticated(s.getSuperId()));
    assertSame(alice, SessionManager.getAuthenticatedUserFromSession(s.getSuperId()));
    assertSame(alice, s.user);
    // The session is registered under its own id, which the lookup below relies on.
    assertSame(s, SessionManager.getNiagaraSession(s.getId(), TestSession.class));

    // Removal returns true, and the same lookup then gives null.
    assertTrue(SessionManager.removeSession(s));
    assertNull(SessionManager.getNiagaraSession(s.getId(), TestSession.class));
  }

  /** Too many bad logins within the window lock the user out, even with the right password. */
  @Test
  public void lockOut()
    throws Exception
  {
    BUser bob = new BUser();
    users.add("bob", bob);
    ((BPasswordAuthenticator)bob.getAuthenticator()).setPassword(BPassword.make("Secret123x"));
    BAuthenticationService authn = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    LoginFailureCause cause = null;
    // Each bad login before the limit still leaves bob able to log in; the cause kept after the
    // loop is from the final attempt, so the limit-th failure is the one that locks him out.
    for (int i = 0; i < users.getMaxBadLoginsBeforeLockOut(); ++i)
    {
      assertTrue(users.canLogin(bob));
      TestSession s = new TestSession();
      try { authn.authenticate(s, bob, TestSession.login("bob", "wrong"), new BHTTPBasicAuthenticationScheme()); fail(); }
      catch (AuthenticationException e) { cause = e.getLoginFailureCause(); }
    }
    assertEquals(LoginFailureCause.USER_LOCKOUT, cause);
    assertTrue(bob.getLockOut());
    assertFalse(users.canLogin(bob));

    // the right password, proved by digest, does not log the locked-out user in
    BWebDigestCallbackHandler digest = new BWebDigestCallbackHandler()
    {
      {
        username = "bob";
        password = "Secret123x".toCharArray();
      }
    };
    // The right password still fails, with lock-out as the cause rather than a bad credential.
    try { authn.authenticate(new TestSession(), bob, digest, new BDigestAuthenticationScheme()); fail(); }
    catch (AuthenticationException e) { assertEquals(LoginFailureCause.USER_LOCKOUT, e.getLoginFailureCause()); }
  }

  /**
   * A session that claims a logged-in session's super session id joins it
   * as that session's user, and is refused as any other user.
   */
  @Test
  public void sessionIdLogin()
    throws Exception
  {
    BUser alice = users.getUser("alice");
    ((BPasswordAuthenticator)alice.getAuthenticator()).setPassword(BPassword.make("Secret123x"));
    BAuthenticationService authn = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    TestSession first = new TestSession();
    // The first session must be authenticated so that its super id can be claimed.
    authn.authenticate(first, alice, TestSession.login("alice", "Secret123x"), new BHTTPBasicAuthenticationScheme());

    TestSession second = new TestSession();
    try
    {
      // The claim names the right super id but another username, so it is refused and the second
      // session stays unauthenticated.
      authn.authenticate(second, alice, claim(second, first.getSuperId(), "mallory"), new BSessionIdAuthenticationScheme());
      fail();
    }
    catch (AuthenticationException e) { }
    assertFalse(SessionManager.isAuthenticated(second.getSuperId()));

    assertSame(alice, authn.authenticate(second, alice, claim(second, first.getSuperId(), "alice"), new BSessionIdAuthenticationScheme()));
    // Joining gives the second session the first session's super id.
    assertEquals(first.getSuperId(), second.getSuperId());
    assertSame(alice, SessionManager.getAuthenticatedUserFromSession(second.getSuperId()));
  }

  /** A handler that fills the session id callback with the session, the claimed super session id and user. */
  private static CallbackHandler claim(TestSession session, String superId, String username)
  {
    return callbacks ->
    {
      // The cast takes the session id scheme to pass a SessionIdCallback first; any other callback
      // would throw ClassCastException.
      SessionIdCallback c = (SessionIdCallback)callbacks[0];
      c.setSession(session);
      c.setSessionId(superId);
      c.setUsername(username);
    };
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static BStation station;
  /**
   * Set once in boot and shared by every test, including the users that earlier tests added to it.
   */
  private static BUserService users;
}
