package javax.baja.web;

import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;
import com.tridium.web.BHostHeaderValidationSettings;
import com.tridium.web.BProfileFilterFactory;
import com.tridium.web.LoginFilter;

import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.baja.firewall.BServerPort;
import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.servlets.UnauthenticatedServlet;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * BWebService is the station service that serves the web: when the station
 * starts its services it starts a servlet container on its HTTP port, and
 * stops it when the service stops.
 * <p>
 * Every module may register servlets and filters the way the servlet
 * specification lets a jar do it: a {@code META-INF/web-fragment.xml} in the
 * module jar, whose {@code servlet}, {@code servlet-mapping}, {@code filter}
 * and {@code filter-mapping} elements (with their {@code init-param}s) are
 * read when the server starts, the classes loaded through the module. Before
 * them, every request passes the {@link LoginFilter}; the filters of the
 * allowed profile filter factories come after them.
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "httpEnabled", type = "boolean", defaultValue = "true"),
  @NiagaraProperty(name = "httpPort", type = "baja:ServerPort", defaultValue = "new BServerPort(80)"),
  @NiagaraProperty(name = "httpsEnabled", type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "httpsPort", type = "baja:ServerPort", defaultValue = "new BServerPort(443)"),
  @NiagaraProperty(name = "httpsOnly", type = "boolean", defaultValue = "false"),
  @NiagaraProperty(name = "rememberUserIdCookie", type = "boolean", defaultValue = "true"),
  @NiagaraProperty(name = "xFrameOptions", type = "web:XFrameOptionsEnum", defaultValue = "BXFrameOptionsEnum.DEFAULT"),
  @NiagaraProperty(name = "hostHeaderValidationSettings", type = "web:HostHeaderValidationSettings", defaultValue = "new BHostHeaderValidationSettings()"),
  @NiagaraProperty(name = "appletModuleCachingType", type = "web:AppletModuleCachingType", defaultValue = "BAppletModuleCachingType.user"),
  @NiagaraProperty(name = "webStartConfig", type = "web:WebStartConfig", defaultValue = "new BWebStartConfig()"),
  @NiagaraProperty(name = "clientEnvironments", type = "web:ClientEnvironments", defaultValue = "new BClientEnvironments()")
})
public class BWebService
  extends BComponent
  implements BIService
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "httpEnabled"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code httpEnabled} property.
   * @see #getHttpEnabled
   * @see #setHttpEnabled
   */
  public static final Property httpEnabled = newProperty(0, true, null);

  /**
   * Get the {@code httpEnabled} property.
   * @see #httpEnabled
   */
  public boolean getHttpEnabled() { return getBoolean(httpEnabled); }

  /**
   * Set the {@code httpEnabled} property.
   * @see #httpEnabled
   */
  public void setHttpEnabled(boolean v) { setBoolean(httpEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "httpPort"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code httpPort} property.
   * @see #getHttpPort
   * @see #setHttpPort
   */
  public static final Property httpPort = newProperty(0, new BServerPort(80), null);

  /**
   * Get the {@code httpPort} property.
   * @see #httpPort
   */
  public BServerPort getHttpPort() { return (BServerPort)get(httpPort); }

  /**
   * Set the {@code httpPort} property.
   * @see #httpPort
   */
  public void setHttpPort(BServerPort v) { set(httpPort, v, null); }

////////////////////////////////////////////////////////////////
// Property "httpsEnabled"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code httpsEnabled} property.
   * @see #getHttpsEnabled
   * @see #setHttpsEnabled
   */
  public static final Property httpsEnabled = newProperty(0, false, null);

  /**
   * Get the {@code httpsEnabled} property.
   * @see #httpsEnabled
   */
  public boolean getHttpsEnabled() { return getBoolean(httpsEnabled); }

  /**
   * Set the {@code httpsEnabled} property.
   * @see #httpsEnabled
   */
  public void setHttpsEnabled(boolean v) { setBoolean(httpsEnabled, v, null); }

////////////////////////////////////////////////////////////////
// Property "httpsPort"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code httpsPort} property.
   * @see #getHttpsPort
   * @see #setHttpsPort
   */
  public static final Property httpsPort = newProperty(0, new BServerPort(443), null);

  /**
   * Get the {@code httpsPort} property.
   * @see #httpsPort
   */
  public BServerPort getHttpsPort() { return (BServerPort)get(httpsPort); }

  /**
   * Set the {@code httpsPort} property.
   * @see #httpsPort
   */
  public void setHttpsPort(BServerPort v) { set(httpsPort, v, null); }

////////////////////////////////////////////////////////////////
// Property "httpsOnly"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code httpsOnly} property.
   * @see #getHttpsOnly
   * @see #setHttpsOnly
   */
  public static final Property httpsOnly = newProperty(0, false, null);

  /**
   * Get the {@code httpsOnly} property.
   * @see #httpsOnly
   */
  public boolean getHttpsOnly() { return getBoolean(httpsOnly); }

  /**
   * Set the {@code httpsOnly} property.
   * @see #httpsOnly
   */
  public void setHttpsOnly(boolean v) { setBoolean(httpsOnly, v, null); }

////////////////////////////////////////////////////////////////
// Property "rememberUserIdCookie"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code rememberUserIdCookie} property.
   * @see #getRememberUserIdCookie
   * @see #setRememberUserIdCookie
   */
  public static final Property rememberUserIdCookie = newProperty(0, true, null);

  /**
   * Get the {@code rememberUserIdCookie} property.
   * @see #rememberUserIdCookie
   */
  public boolean getRememberUserIdCookie() { return getBoolean(rememberUserIdCookie); }

  /**
   * Set the {@code rememberUserIdCookie} property.
   * @see #rememberUserIdCookie
   */
  public void setRememberUserIdCookie(boolean v) { setBoolean(rememberUserIdCookie, v, null); }

////////////////////////////////////////////////////////////////
// Property "xFrameOptions"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code xFrameOptions} property.
   * @see #getXFrameOptions
   * @see #setXFrameOptions
   */
  public static final Property xFrameOptions = newProperty(0, BXFrameOptionsEnum.DEFAULT, null);

  /**
   * Get the {@code xFrameOptions} property.
   * @see #xFrameOptions
   */
  public BXFrameOptionsEnum getXFrameOptions() { return (BXFrameOptionsEnum)get(xFrameOptions); }

  /**
   * Set the {@code xFrameOptions} property.
   * @see #xFrameOptions
   */
  public void setXFrameOptions(BXFrameOptionsEnum v) { set(xFrameOptions, v, null); }

////////////////////////////////////////////////////////////////
// Property "hostHeaderValidationSettings"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code hostHeaderValidationSettings} property.
   * @see #getHostHeaderValidationSettings
   * @see #setHostHeaderValidationSettings
   */
  public static final Property hostHeaderValidationSettings = newProperty(0, new BHostHeaderValidationSettings(), null);

  /**
   * Get the {@code hostHeaderValidationSettings} property.
   * @see #hostHeaderValidationSettings
   */
  public BHostHeaderValidationSettings getHostHeaderValidationSettings() { return (BHostHeaderValidationSettings)get(hostHeaderValidationSettings); }

  /**
   * Set the {@code hostHeaderValidationSettings} property.
   * @see #hostHeaderValidationSettings
   */
  public void setHostHeaderValidationSettings(BHostHeaderValidationSettings v) { set(hostHeaderValidationSettings, v, null); }

////////////////////////////////////////////////////////////////
// Property "appletModuleCachingType"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code appletModuleCachingType} property.
   * @see #getAppletModuleCachingType
   * @see #setAppletModuleCachingType
   */
  public static final Property appletModuleCachingType = newProperty(0, BAppletModuleCachingType.user, null);

  /**
   * Get the {@code appletModuleCachingType} property.
   * @see #appletModuleCachingType
   */
  public BAppletModuleCachingType getAppletModuleCachingType() { return (BAppletModuleCachingType)get(appletModuleCachingType); }

  /**
   * Set the {@code appletModuleCachingType} property.
   * @see #appletModuleCachingType
   */
  public void setAppletModuleCachingType(BAppletModuleCachingType v) { set(appletModuleCachingType, v, null); }

////////////////////////////////////////////////////////////////
// Property "webStartConfig"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code webStartConfig} property.
   * @see #getWebStartConfig
   * @see #setWebStartConfig
   */
  public static final Property webStartConfig = newProperty(0, new BWebStartConfig(), null);

  /**
   * Get the {@code webStartConfig} property.
   * @see #webStartConfig
   */
  public BWebStartConfig getWebStartConfig() { return (BWebStartConfig)get(webStartConfig); }

  /**
   * Set the {@code webStartConfig} property.
   * @see #webStartConfig
   */
  public void setWebStartConfig(BWebStartConfig v) { set(webStartConfig, v, null); }

////////////////////////////////////////////////////////////////
// Property "clientEnvironments"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code clientEnvironments} property.
   * @see #getClientEnvironments
   * @see #setClientEnvironments
   */
  public static final Property clientEnvironments = newProperty(0, new BClientEnvironments(), null);

  /**
   * Get the {@code clientEnvironments} property.
   * @see #clientEnvironments
   */
  public BClientEnvironments getClientEnvironments() { return (BClientEnvironments)get(clientEnvironments); }

  /**
   * Set the {@code clientEnvironments} property.
   * @see #clientEnvironments
   */
  public void setClientEnvironments(BClientEnvironments v) { set(clientEnvironments, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  // Only the generated block ends here; the methods below are written by hand.
  public static final Type TYPE = Sys.loadType(BWebService.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /**
   * Start the servlet container on the HTTP port, with the servlets and
   * filters of every module.
   */
  @Override
  public synchronized void serviceStarted()
    throws Exception
  {
    // With HTTP disabled no server is made and server stays null, so serviceStopped does nothing.
    if (!getHttpEnabled()) return;
    // Start and stop are synchronized on this service, so a stop cannot run while a start is
    // building or starting the server.
    Server s = new Server();
    ServerConnector connector = new ServerConnector(s);
    BServerPort port = getHttpPort();
    // Only the binding port is used. With bind-to-loopback set, only the local interface listens
    // and other hosts cannot connect; otherwise Jetty listens on all interfaces.
    connector.setPort(port.getBindingPort());
    if (port.getBindToLoopback()) connector.setHost(BServerPort.LOCALHOST_INTERFACE);
    s.addConnector(connector);

    // SESSIONS gives the context a session handler, so servlets can create HTTP sessions.
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    // With the root context path, url-patterns from fragments and factories match from the start
    // of the request path.
    context.setContextPath("/");
    // This set goes to the LoginFilter before any module is read and is filled by register
    // afterwards; the filter sees those names only through this same set, so it must not be
    // replaced.
    Set<String> unauthenticated = new HashSet<>();
    // Added first, so it runs before every module and profile filter on a matching path. Only
    // REQUEST dispatches pass it; forwards, includes and error dispatches do not.
    context.addFilter(new FilterHolder(new LoginFilter(this, unauthenticated)), "/*", EnumSet.of(DispatcherType.REQUEST));
    for (NModule module : Nre.getModuleManager().getModules())
    {
      // A module without a zip file can hold no fragment and is skipped.
      if (module.getZipFile() == null) continue;
      ZipEntry entry = module.getZipFile().getEntry(WEB_FRAGMENT);
      if (entry == null) continue;
      // The stream is closed even if parsing or registration throws. Such an exception leaves
      // serviceStarted before start, so one bad fragment keeps the whole server from starting.
      try (InputStream in = module.getZipFile().getInputStream(entry))
      {
        register(context, module, XParser.make(in).parse(), unauthenticated);
      }
    }
    // Profile filters are added after every module filter, so they run after them; factories that
    // are not allowed are skipped before being instantiated.
    for (TypeInfo type : Sys.getRegistry().getConcreteTypes(BProfileFilterFactory.TYPE.getTypeInfo()))
    {
      if (!BProfileFilterFactory.isProfileFilterFactoryAllowed(type)) continue;
      BProfileFilterFactory factory = (BProfileFilterFactory)type.getInstance();
      // An empty filter means the factory adds nothing, and its path spec is not read.
      Optional<Filter> filter = factory.makeFilter();
      if (filter.isPresent())
        context.addFilter(new FilterHolder(filter.get()), factory.getPathSpec(), EnumSet.of(DispatcherType.REQUEST));
    }
    s.setHandler(context);
    try
    {
      s.start();
    }
    catch (Exception e)
    {
      // Stop releases whatever start had already bound, such as the port, before the failure is
      // rethrown.
      s.stop();
      throw e;
    }
    // Assigned only after a successful start, so a failed start leaves it null and serviceStopped
    // has nothing to stop.
    server = s;
    // getLocalPort reports the port actually bound, which differs from the configured one when the
    // binding port is 0.
    log.info("Web server started on port " + connector.getLocalPort());
  }

  /**
   * Stop the servlet container.
   */
  @Override
  public synchronized void serviceStopped()
    throws Exception
  {
    // Null when HTTP is disabled, the start failed or the server was already stopped, so a
    // repeated stop does nothing.
    if (server == null) return;
    server.stop();
    server = null;
    log.info("Web server stopped");
  }

  /**
   * The web feature of the licence.
   */
  public Feature getLicenseFeature()
  {
    return Sys.getLicenseManager().getFeature("tridium", "web");
  }

////////////////////////////////////////////////////////////////
// Registration
////////////////////////////////////////////////////////////////

  /**
   * Add the servlets and filters that a module's web fragment declares; the
   * names of its unauthenticated servlets go to the given set.
   */
  private static void register(ServletContextHandler context, NModule module, XElem fragment, Set<String> unauthenticated)
    throws Exception
  {
    // Servlets are read before their mappings because a mapping finds its servlet by name in this
    // map, and names are local to one fragment. A repeated name replaces the earlier holder, and
    // the mappings then use the later one.
    Map<String, ServletHolder> servlets = new HashMap<>();
    for (XElem e : fragment.elems("servlet"))
    {
      Servlet servlet = (Servlet)instance(module, e, "servlet-class");
      ServletHolder holder = new ServletHolder(servlet);
      // Names and class names are trimmed, since an element's XML text may carry surrounding
      // whitespace and newlines.
      holder.setName(e.elem("servlet-name").string().trim());
      // The set holds names only, not holders or modules, so a same-named servlet of another
      // module shares the entry.
      if (servlet instanceof UnauthenticatedServlet) unauthenticated.add(holder.getName());
      holder.setInitParameters(params(e));
      servlets.put(holder.getName(), holder);
    }
    for (XElem e : fragment.elems("servlet-mapping"))
    {
      // Each url-pattern of a mapping adds the same holder again, so one servlet may serve several
      // patterns.
      ServletHolder holder = servlets.get(e.elem("servlet-name").string().trim());
      for (XElem pattern : e.elems("url-pattern"))
        context.addServlet(holder, pattern.string().trim());
    }
    Map<String, FilterHolder> filters = new HashMap<>();
    for (XElem e : fragment.elems("filter"))
    {
      FilterHolder holder = new FilterHolder((Filter)instance(module, e, "filter-class"));
      holder.setName(e.elem("filter-name").string().trim());
      holder.setInitParameters(params(e));
      filters.put(holder.getName(), holder);
    }
    // Filters run in the order of their filter-mapping elements, after the LoginFilter and before
    // the profile filters, and only on REQUEST dispatches.
    for (XElem e : fragment.elems("filter-mapping"))
    {
      FilterHolder holder = filters.get(e.elem("filter-name").string().trim());
      for (XElem pattern : e.elems("url-pattern"))
        context.addFilter(holder, pattern.string().trim(), EnumSet.of(DispatcherType.REQUEST));
    }
  }

  // The class is loaded through the module, so it may live in the module jar. It needs a
  // no-argument constructor reachable from here, and any reflective failure aborts the server
  // start.
  private static Object instance(NModule module, XElem e, String classElem)
    throws Exception
  {
    return module.loadClass(e.elem(classElem).string().trim()).getDeclaredConstructor().newInstance();
  }

  // Reads the params of a servlet or filter element; a repeated param-name keeps the last value,
  // and an element with none yields an empty map.
  private static Map<String, String> params(XElem e)
  {
    Map<String, String> map = new HashMap<>();
    for (XElem p : e.elems("init-param"))
      map.put(p.elem("param-name").string().trim(), p.elem("param-value").string().trim());
    return map;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** The web fragment of a module jar. */
  public static final String WEB_FRAGMENT = "META-INF/web-fragment.xml";

  /** The log of the web service. */
  public static final Logger log = Logger.getLogger("web");

  // Non-null only after a successful start and until the next stop; read and written under this
  // service's lock.
  private Server server;
}
