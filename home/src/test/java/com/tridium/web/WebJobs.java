package com.tridium.web;

import static com.tridium.sys.station.TestSession.*;
import static org.junit.Assert.*;

import com.tridium.sys.Nre;
import com.tridium.sys.station.TestStation;
import com.tridium.user.BUserPasswordConfiguration;
import com.tridium.web.servlets.SecurityCheckServlet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.category.BCategoryMask;
import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The station's web service, reached over HTTP on its port: the login flow
 * with each password scheme, the CSRF token, logout, spy pages, the login
 * files, the Host header and the licence check of the desktop tools.
 */
public class WebJobs
{
  @BeforeClass
  public static void boot()
    throws Exception
  {
    station = TestStation.boot();
    BUserService users = BUserService.getService();
    // The station outlives this class in the JVM, so the users and the role are added only when
    // absent.
    if (users.getUser("webDigest") == null)
    {
      BRole admin = new BRole();
      admin.setPermissions(BPermissionsMap.SUPER_USER);
      BRoleService.getService().add("webAdmin", admin);
      users.add("webDigest", user("DigestScheme", "webAdmin"));
      users.add("webBasic", user("HTTPBasicScheme", "webAdmin"));
      // No role, so not a super user: used where access must be refused.
      users.add("webPlain", user("HTTPBasicScheme", ""));
    }
  }

  /** A user logs in through each of the two password schemes. */
  @Test
  public void loginWithEachScheme()
    throws Exception
  {
    for (String name : new String[] { "webDigest", "webBasic" })
    {
      HttpClient c = client();
      HttpResponse<String> r = get(c, "/login");
      // Without a session /login sends to /prelogin: the name is asked first, the password after.
      assertEquals("/prelogin", r.headers().firstValue("location").get());
      r = get(c, "/prelogin");
      assertTrue(r.body(), r.body().contains("name=\"j_username\""));
      assertEquals("SAMEORIGIN", r.headers().firstValue("X-Frame-Options").get());

      // The name alone is posted; this client's session keeps it for the password step.
      r = post(c, "/prelogin", "j_username=" + name);
      assertEquals("/login", r.headers().firstValue("location").get());
      r = get(c, "/login");
      assertTrue(r.body(), r.body().contains("name=\"j_password\""));

      r = post(c, "/j_security_check", "j_password=wrong");
      assertEquals("/login?auth=fail", r.headers().firstValue("location").get());
      r = get(c, "/login?auth=fail");
      assertTrue(r.body(), r.body().contains("The login failed"));
      // After a failed password the session is still not logged in, so an ord page redirects.
      assertEquals(302, get(c, "/ord?station:%7Cslot:/").statusCode());

      r = post(c, "/j_security_check", "j_password=" + PASSWORD);
      assertEquals(302, r.statusCode());
      r = get(c, r.headers().firstValue("location").get());
      assertEquals(200, r.statusCode());
      assertTrue(r.body(), r.body().contains("Source"));
    }
  }

  /**
   * A page asked for before the login is where the login lands; a POST needs
   * the session's CSRF token; spy pages are served to a super user; logout
   * ends the session; the desktop tools stop at the licence check.
   */
  @Test
  public void sessionTokenSpyAndLogout()
    throws Exception
  {
    HttpClient c = client();
    // This page, asked for before the login, is where the login lands.
    assertEquals(302, get(c, "/ord?spy:/sysInfo").statusCode());
    HttpResponse<String> r = login(c, "webDigest", PASSWORD);
    assertEquals("/ord?spy:/sysInfo", r.headers().firstValue("location").get());
    r = get(c, "/ord?spy:/sysInfo");
    assertEquals(200, r.statusCode());
    assertTrue(r.body(), r.body().contains("demo"));

    // The session's token, read from the logout confirmation page; every POST below needs it.
    String token = token(get(c, "/logoutConfirm").body());
    // A POST without the token is refused.
    assertEquals(403, post(c, "/ord?spy:/sysInfo", "").statusCode());
    assertEquals(200, post(c, "/ord?spy:/sysInfo", "csrfToken=" + URLEncoder.encode(token, StandardCharsets.UTF_8)).statusCode());

    // A GET of /logout only asks for confirmation; the POST with the token ends the session.
    assertEquals("/logoutConfirm", get(c, "/logout").headers().firstValue("location").get());
    r = post(c, "/logout", "csrfToken=" + URLEncoder.encode(token, StandardCharsets.UTF_8));
    assertEquals("/login", r.headers().firstValue("location").get());
    assertEquals("/login", get(c, "/ord?spy:/sysInfo").headers().firstValue("location").get());

    // a user who is not a super user cannot resolve a spy ord
    HttpClient d = client();
    login(d, "webPlain", PASSWORD);
    // A user who is not a super user gets 404 for a spy page.
    assertEquals(404, get(d, "/ord?spy:/sysInfo").statusCode());
    // the desktop tools stop at the licence check
    assertEquals(403, get(d, "/wb/").statusCode());
    r = get(d, "/webstart/webstartparams");
    assertEquals(403, r.statusCode());
    assertTrue(r.body(), r.body().contains("not licensed"));
  }

  /**
   * A user who may read one child of a folder only reaches the folder's
   * page, to get to that child.
   */
  @Test
  public void readOnOneChildReachesItsFolder()
    throws Exception
  {
    BComponent folder = new BComponent();
    station.add("WebJobsPlant", folder);
    BComponent boiler = new BComponent();
    folder.add("Boiler", boiler);
    boiler.setCategoryMask(BCategoryMask.make(new int[] { 5 }), null);
    // Length 6 so that index 5 exists; only category 5 gets operator read, and only Boiler is in
    // it.
    BPermissions[] permissions = new BPermissions[6];
    permissions[5] = BPermissions.operatorRead;
    BRole reader = new BRole();
    reader.setPermissions(BPermissionsMap.make(permissions));
    BRoleService.getService().add("webBoilerReader", reader);
    BUserService.getService().add("webBoiler", user("HTTPBasicScheme", "webBoilerReader"));

    HttpClient c = client();
    login(c, "webBoiler", PASSWORD);
    assertEquals(200, get(c, "/ord?station:%7Cslot:/WebJobsPlant/Boiler").statusCode());
    HttpResponse<String> r = get(c, "/ord?station:%7Cslot:/WebJobsPlant");
    assertEquals(200, r.statusCode());
    // The folder's page is served and lists the child the user may read.
    assertTrue(r.body(), r.body().contains("Boiler"));
  }

  /**
   * The login files of the allowed extensions are served, others refused;
   * a station file is served through its ord, the second time from the
   * file cache; a bad Host header is refused.
   */
  @Test
  public void filesHostAndLicence()
    throws Exception
  {
    HttpClient c = client();
    HttpResponse<String> r = get(c, "/login/core/login.css");
    assertEquals(200, r.statusCode());
    assertTrue(r.body().contains(".login"));
    // A .vm file under /login is refused.
    assertEquals(403, get(c, "/login/loginN4.vm").statusCode());
    r = get(c, "/login/thirdPartyLicenses");
    assertEquals(200, r.statusCode());
    assertTrue(r.body(), r.body().contains("jetty-server"));

    // a station file through its ord, the second time from the file cache
    Path zip = Nre.protectedStationHome.toPath().resolve("shared/webJobs.zip");
    Files.write(zip, new byte[] { 'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
    login(c, "webDigest", PASSWORD);
    for (int i = 0; i < 2; ++i)
    {
      HttpResponse<byte[]> f = c.send(HttpRequest.newBuilder(uri("/ord?file:%5EwebJobs.zip")).build(), HttpResponse.BodyHandlers.ofByteArray());
      assertEquals(200, f.statusCode());
      // Both requests must return the file byte for byte.
      assertArrayEquals(Files.readAllBytes(zip), f.body());
    }
    // Two fetches leave one file in the cache, so the second did not add an entry.
    assertTrue(get(c, "/ord?spy:/webFileCache/ordFileCache").body().contains("Files</td><td class='spy-prop-value'>1<"));

    BComponent settings = (BComponent)((BComponent)((BComponent)station.get("Services")).get("WebService")).get("hostHeaderValidationSettings");
    // The valid list is set before validation is turned on.
    settings.set("validHostHeaders", BString.make("localhost"));
    settings.set("validateHostHeader", BBoolean.TRUE);
    try
    {
      // A raw socket, since HttpClient sets the Host header from the URI.
      assertTrue(raw("localhost:" + TestStation.webPort).startsWith("HTTP/1.1 302"));
      assertTrue(raw("evil.example:" + TestStation.webPort).startsWith("HTTP/1.1 400"));
    }
    finally
    {
      // Turned off again so other tests reaching the port are not refused.
      settings.set("validateHostHeader", BBoolean.FALSE);
    }
  }

  /**
   * A user whose password must be reset is asked for a new one, and every
   * other page sends him back, until a strong one is taken; a user whose
   * password expires soon is warned, and may go on.
   */
  @Test
  public void passwordResetAndExpiry()
    throws Exception
  {
    BUser resetting = user("HTTPBasicScheme", "webAdmin");
    BUserService.getService().add("webReset", resetting);
    BUserPasswordConfiguration config = ((BPasswordAuthenticator)resetting.getAuthenticator()).getPasswordConfig();
    // The reset is forced before the user's first login.
    config.setForceResetAtNextLogin(true);

    HttpClient c = client();
    assertEquals("/login", login(c, "webReset", PASSWORD).headers().firstValue("location").get());
    // While the reset is pending every other page sends back to /login.
    assertEquals("/login", get(c, SecurityCheckServlet.HOME).headers().firstValue("location").get());
    HttpResponse<String> r = get(c, "/login");
    assertTrue(r.body(), r.body().contains("name=\"newPassword\"") && r.body().contains("Password reset"));

    r = post(c, "/j_security_check", "newPassword=weak&confirmPassword=weak");
    assertEquals("/login", r.headers().firstValue("location").get());
    r = get(c, "/login");
    // The error comes as a script alert; the \\n in the Java text matches the two characters
    // backslash and n in the page.
    assertTrue(r.body(), r.body().contains("alert('Error resetting password:\\n\\nThe password is not strong enough"));

    r = post(c, "/j_security_check", "newPassword=Better456y&confirmPassword=Better456y");
    assertEquals(SecurityCheckServlet.HOME, r.headers().firstValue("location").get());
    // The flag clears only once a strong password is taken.
    assertFalse(config.getForceResetAtNextLogin());
    assertEquals(200, get(c, SecurityCheckServlet.HOME).statusCode());
    // The new password works from a fresh client.
    assertEquals(SecurityCheckServlet.HOME, login(client(), "webReset", "Better456y").headers().firstValue("location").get());

    BUser expiring = user("HTTPBasicScheme", "webAdmin");
    BUserService.getService().add("webExpiring", expiring);
    ((BPasswordAuthenticator)expiring.getAuthenticator()).getPasswordConfig().setExpiration(BAbsTime.now().add(BRelTime.makeDays(2)));
    HttpClient d = client();
    assertEquals("/login", login(d, "webExpiring", PASSWORD).headers().firstValue("location").get());
    r = get(d, "/login");
    assertTrue(r.body(), r.body().contains("Password expiration") && r.body().contains("Do you want to change it now?"));
    // Declining the change goes on to the home page.
    r = post(d, "/j_security_check", "passwordReset=false");
    assertEquals(SecurityCheckServlet.HOME, r.headers().firstValue("location").get());
    assertEquals(200, get(d, SecurityCheckServlet.HOME).statusCode());
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private static BUser user(String scheme, String roles)
  {
    BUser user = new BUser();
    user.setAuthenticationSchemeName(scheme);
    user.setRoles(roles);
    ((BPasswordAuthenticator)user.getAuthenticator()).setPassword(BPassword.make(PASSWORD));
    return user;
  }

  private static String token(String page)
  {
    // The token sits in a single-quoted attribute with + and = written as entities; they are
    // turned back before the caller URL-encodes the token.
    Matcher m = Pattern.compile("name='csrfToken' value='([^']*)'").matcher(page);
    assertTrue(page, m.find());
    return m.group(1).replace("&#43;", "+").replace("&#61;", "=");
  }

  /** The status line of a GET of /login with the given Host header. */
  private static String raw(String host)
    throws Exception
  {
    try (Socket s = new Socket("127.0.0.1", TestStation.webPort))
    {
      OutputStream out = s.getOutputStream();
      // Connection: close lets the server end the stream after the response, so readAllBytes
      // returns; ISO-8859-1 maps each byte to one character.
      out.write(("GET /login HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      InputStream in = s.getInputStream();
      return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String PASSWORD = "Secret123x";

  private static BStation station;
}
