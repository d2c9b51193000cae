package com.tridium.hx.px;

import static com.tridium.sys.station.TestSession.*;
import static org.junit.Assert.*;

import com.tridium.sys.station.TestStation;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.category.BCategory;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BStation;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Px views in a browser: the hx view of the demo station's px view of Source
 * (shared/px/source.px, a label bound to Source's value) and the "new" form of a
 * folder's hx manager, through the web service of the started demo station.
 */
public class HxTest
{
  @BeforeClass
  public static void boot()
    throws Exception
  {
    station = TestStation.boot();
    BRole admin = new BRole();
    admin.setPermissions(BPermissionsMap.SUPER_USER);
    BRoleService.getService().add("hxAdmin", admin);
    BUserService.getService().add("hxAdmin", user("hxAdmin"));
    // hxPlain has no role, so the refusal test can use it.
    BUserService.getService().add("hxPlain", user(""));
  }

  /**
   * The px view's page carries the bound value, an update after a change the new
   * one, and an input event posted to the label reaches it.
   */
  @Test
  public void pxViewValueUpdateAndEvent()
    throws Exception
  {
    BComponent source = (BComponent)station.get("Source");
    source.set("value", BDouble.make(12.5));
    HttpClient c = client();
    login(c, "hxAdmin", PASSWORD);
    HttpResponse<String> r = get(c, SOURCE);
    assertEquals(200, r.statusCode());
    // 12.5 is shown with two decimals: 12.50.
    assertTrue(r.body(), r.body().contains("<span id='w0'>12.50</span>"));

    source.set("value", BDouble.make(42));
    // The token from the first page is sent with every later post.
    String token = token(r.body());
    String update = "";
    // Polls up to 50 times, 200 ms apart (about 10 s), until the change shows. The update answer
    // is only the changed span.
    for (int i = 0; i < 50 && !update.contains(">42.00<"); ++i)
    {
      Thread.sleep(200);
      update = post(c, SOURCE, "hx.request=update&csrfToken=" + token).body();
    }
    assertEquals("<span id='w0'>42.00</span>", update);

    assertEquals(200, post(c, SOURCE, "hx.request=event&hx.widget=w0&w0.id=1&w0.x=3&w0.y=4&csrfToken=" + token).statusCode());
    // label() asserts that exactly one px view is in the cache, so it is the one just served.
    Object event = label().getClass().getMethod("getLastInputEvent").invoke(label());
    assertEquals(1, event.getClass().getMethod("getId").invoke(event));
    assertEquals(3.0, event.getClass().getMethod("getX").invoke(event));
  }

  /** The manager's "new" form adds two components of the type chosen. */
  @Test
  public void managerNewForm()
    throws Exception
  {
    BFolder folder = new BFolder();
    station.add("HxFolder", folder);
    HttpClient c = client();
    login(c, "hxAdmin", PASSWORD);
    String page = get(c, FOLDER).body();
    assertTrue(page, page.contains("name='hx.command' value='new'"));
    String token = token(page);
    String form = post(c, FOLDER, "hx.command=new&csrfToken=" + token).body();
    // The number of the Component type is read from the form, not fixed.
    Matcher m = Pattern.compile("<option value='(\\d+)'>Component</option>").matcher(form);
    assertTrue(form, m.find());

    post(c, FOLDER, "hx.command=new&hx.type=" + m.group(1) + "&hx.num=2&csrfToken=" + token);
    BComponent[] kids = folder.getChildComponents();
    assertEquals(2, kids.length);
    assertEquals(BComponent.TYPE, kids[1].getType());
  }

  /**
   * A user who may not read Source is refused it; an operator who may read it but
   * not its px view (an admin slot) gets no px view; of a px view that he may read
   * (an operator slot) the label bound to an admin property shows no value.
   */
  @Test
  public void refused()
    throws Exception
  {
    HttpClient plain = client();
    login(plain, "hxPlain", PASSWORD);
    assertEquals(403, get(plain, SOURCE).statusCode());

    BCategory plant = new BCategory();
    plant.setIndex(1);
    BCategoryService.getService().add("hxPlant", plant);
    BRole operator = new BRole();
    // Index 1 of the map gives read ("r") on category 1; index 0 is left null.
    operator.setPermissions(BPermissionsMap.make(new BPermissions[] { null, BPermissions.make("r") }));
    BRoleService.getService().add("hxOperator", operator);
    BUserService.getService().add("hxOperator", user("hxOperator"));
    BComponent source = (BComponent)station.get("Source");
    // Source is put in category 1 only, which the operator may read.
    source.setCategoryMask(BCategoryMask.make(new int[] { 1 }), null);
    HttpClient c = client();
    login(c, "hxOperator", PASSWORD);
    HttpResponse<String> r = get(c, SOURCE);
    assertEquals(200, r.statusCode());
    // The pxView slot is still admin-level here, so no label is rendered.
    assertFalse(r.body(), r.body().contains("id='w0'"));

    // With the slot at operator level the view renders, but the label bound to an admin property
    // stays empty.
    source.setFlags(source.getSlot("pxView"), Flags.OPERATOR);
    r = get(c, SOURCE);
    assertTrue(r.body(), r.body().contains("<span id='w0'></span>"));
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** The label of the one px view in the cache, reached through the hx module's class loader. */
  private static Object label()
    throws Exception
  {
    // The hx classes are reached through the hx module's class loader, and their private fields by
    // reflection.
    Class<?> cache = Sys.getType("hx:HxPxView").getTypeClass().getClassLoader().loadClass("com.tridium.hx.px.HxPxCache");
    Field list = cache.getClassLoader().loadClass("com.tridium.hx.px.HxPxCache$Monitor").getDeclaredField("cache");
    list.setAccessible(true);
    // trim gives the cache's entries as an array.
    Object[] items = (Object[])list.get(null).getClass().getMethod("trim").invoke(list.get(null));
    assertEquals(1, items.length);
    Field space = cache.getDeclaredField("space");
    space.setAccessible(true);
    return ((BComponentSpace)space.get(items[0])).getRootComponent();
  }

  private static BUser user(String roles)
  {
    BUser user = new BUser();
    user.setAuthenticationSchemeName("DigestScheme");
    user.setRoles(roles);
    ((BPasswordAuthenticator)user.getAuthenticator()).setPassword(BPassword.make(PASSWORD));
    return user;
  }

  private static String token(String page)
  {
    Matcher m = Pattern.compile("name='csrfToken' value=\"([^\"]*)\"").matcher(page);
    assertTrue(page, m.find());
    // The page escapes + and = as HTML entities. They are unescaped and then URL-encoded for the
    // form body: "a&#43;b&#61;" becomes "a+b=", then "a%2Bb%3D".
    return URLEncoder.encode(m.group(1).replace("&#43;", "+").replace("&#61;", "="), StandardCharsets.UTF_8);
  }

  /**
   * %7C is the ord's '|'.
   */
  private static final String SOURCE = "/ord?station:%7Cslot:/Source";
  private static final String FOLDER = "/ord?station:%7Cslot:/HxFolder";
  private static final String PASSWORD = "Secret123x";

  private static BStation station;
}
