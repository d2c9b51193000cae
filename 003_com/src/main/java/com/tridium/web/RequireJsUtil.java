/*
 * Emits JavaScript, optionally wrapped in HTML script tags, that builds a RequireJS configuration
 * before the RequireJS loader runs. Each public requirejs variant writes some leading script and
 * then calls createRequireJs. That method writes config assignments through the inner
 * ConfigBuilder and lets every registered BIRequireJsConfig type append its own config to the same
 * writer. In HTML mode it then adds the loader script tag, an optional Promise setup and a define
 * of selected system properties. The module prefix chosen at construction decides whether module
 * paths use the workbench host URL or the relative /module/ path.
 */
package com.tridium.web;

import java.io.IOException;
import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.web.WebDev;
import javax.baja.web.js.BIRequireJsConfig;
import javax.baja.web.js.JsInfo;

public final class RequireJsUtil
{
  /**
   * Ord scheme prefix that is rewritten to the chosen module prefix wherever an ord becomes a URL.
   */
  public final static String initialModulePrefix = "module://";
  public static final String remoteModulePrefix = "/module/";
  public static final String wbModulePrefix = "https://workbench/module/";
  public static final String wbHostName = "workbench";

  public static RequireJsUtil make(boolean useLocalWbRc, Context cx)
  {
    return new RequireJsUtil(useLocalWbRc, cx);
  }

  private RequireJsUtil(boolean useLocalWbRc, Context cx)
  {
    this.useLocalWbRc = useLocalWbRc;
    // Computed once and shared by ConfigBuilder.path, the nmodule path and the data-main rewrite.
    this.modulePrefix  = getModulePrefix(useLocalWbRc);
    this.cx = cx;
  }

  public void requirejs(Writer writer)
    throws IOException
  {
    requirejs(BOrd.NULL, writer);
  }

  public void requirejsNoHtml(Writer writer)
    throws IOException
  {
    // The typeof guard keeps any require object defined earlier, so the later `x = x || default`
    // assignments only fill in missing values.
    writer.write("var require = typeof require === 'undefined' ? {} : require;\n");
    createRequireJs(BOrd.NULL, writer, false);
  }

  public void requirejs(BOrd mainOrd, Writer writer)
    throws IOException
  {
    writer.write(
      "<script type='text/javascript'>" +
        "var require = typeof require === 'undefined' ? {} : require;" +
        "</script>\n");
    createRequireJs(mainOrd, writer, true);
  }


  /**
   * Writes the given script as the initial require setup before the generated config.
   */
  public void requirejs(BOrd mainOrd, String requireJs, Writer writer)
    throws IOException
  {
    writer.write("<script type='text/javascript'>");
    // The caller's script runs before the generated config, so any require fields it sets survive
    // the `||` defaults that follow.
    writer.write(requireJs);
    writer.write("</script>\n");
    createRequireJs(mainOrd, writer, true);
  }


  public void requirejs(BOrd mainOrd, BOrd configFileOrd, Writer writer)
    throws IOException
  {
    // output a script tag to load the require.config.js file
    writer.write("<script type='text/javascript' src='");
    writer.write(TextUtil.replace(
      configFileOrd.toString(),
      initialModulePrefix,
      getModulePrefix(this.useLocalWbRc)));
    writer.write("?version=");
    writer.write(getUrlVersion());
    writer.write("'></script>\n");

    createRequireJs(mainOrd, writer, true);
  }

  private void createRequireJs(BOrd main, Writer writer, boolean html)
    throws IOException
  {
    // These WebDev flags choose unminified sources and are also passed to the page as
    // require.config flags.
    final boolean isWebDevBajaScript = WebDev.get("bajaScript").isEnabled();
    final boolean isWebDevJs         = WebDev.get("js").isEnabled();
    final String urlVersion = getUrlVersion();
    // ConfigBuilder has no buffer and writes straight to the writer that the BIRequireJsConfig
    // instances also use, so the output follows the call order.
    final ConfigBuilder out = new ConfigBuilder(writer);

    if (html)
    {
      out.w("<script type='text/javascript'>");
    }

    // Most settings use `x = x || default` so earlier values win, but waitSeconds and the boolean
    // flags below are assigned unconditionally and overwrite them.
    out.w("require.urlArgs=require.urlArgs ||  'version=%s';", urlVersion);
    out.w("require.waitSeconds=0;");

    out.w("require.config=require.config || {};");
    out.w("require.config.ord=require.config.ord || {};");
    out.w("require.config.ord.useLocalWbRc=%s;", this.useLocalWbRc);
    out.w("require.config.baja=require.config.baja || {};");
    out.w("require.config.baja.webdev=%s;", isWebDevBajaScript);
    out.w("require.config.baja.offline=%s;", !Sys.isStation());
    out.w("require.config.lex=require.config.lex || {};");
    out.w("require.config.lex.webdev=%s;", isWebDevJs);
    out.w("require.hbs=require.hbs || {};");
    out.w("require.hbs.i18n=require.hbs.i18n===undefined?false:require.hbs.i18n;");
    out.w("require.hbs.helpers=require.hbs.helpers===undefined?false:require.hbs.helpers;");
    out.w("require.hbs.fetchText = function (uri, callback) {" +
          "\n  function unmodularize(href) {" +
          "\n    var res;" +
          "\n    if (href) {" +
          "\n      res = /^module:\\/\\/(.+)$/.exec(href);" +
          "\n      if (res && res[1]) {" +
          "\n        href = '/module/' + res[1];" +
          "\n      }" +
          "\n    }" +
          "\n    return href;" +
          "\n  }" +
          "\n  " +
          "\n  require(['baja!', 'jquery'], function (baja, $) {" +
          "\n    if (baja.isOffline()) {" +
          "\n      uri = /([^?]*)\\??.*/.exec(uri)[1];" +
          "\n      uri = uri.replace('" + wbModulePrefix + "', 'module://');" +
          "\n      baja.rpc('type:web:FileRpc', 'readTextFile', uri)" +
          "\n        .then(function (text) {" +
          "\n          callback(text, uri);" +
          "\n        });" +
          "\n    }" +
          "\n    else {" +
          "\n      $.ajax(unmodularize(uri)).then(function (text) {" +
          "\n        callback(text, uri);" +
          "\n      });" +
          "\n    }" +
          "\n  });" +
          "\n};");
    // Tying the lexicon storage id to the URL version gives each new version value a fresh storage
    // id.
    out.w("require.config['nmodule/js/rc/lex/lex']={storageId:'%s'};", urlVersion);
    out.w("require.paths=require.paths || {};");
    // Drops the trailing slash, so "/module/" becomes "/module".
    out.w("require.paths.nmodule=require.paths.nmodule || '%s';",
      modulePrefix.substring(0, modulePrefix.length() - 1));

    /*
      Core require paths.
      All paths are relative to the module prefix.
     */
    out.path("Promise",             "js/rc/bluebird/bluebird", (isWebDevJs ? "" : ".min"))
       .path("bajaScript",          "bajaScript/rc")
       .path("bajaux",              "bajaux/rc")
       .path("jquery",              "js/rc/jquery/jquery-3.2.0", (isWebDevJs ? "" : ".min"))
       .path("dialogs",             "js/rc/dialogs/dialogs", (isWebDevJs ? "" : ".built.min"))
       .path("ord",                 "js/com/tridium/js/require/ord")
       .path("lex",                 "js/rc/lex/lexplugin")
       .path("css",                 "js/com/tridium/js/ext/require/css")
       .path("text",                "js/com/tridium/js/ext/require/text")
       .path("baja",                "bajaScript/rc/plugin/baja")
       .path("obix",                "obixjs/rc/obix", (isWebDevJs ? "" : ".built.min"))
       .path("Handlebars",          "js/rc/handlebars/handlebars", (isWebDevJs ? "-v4.0.6" : ".min-v4.0.6"))
       .path("underscore",          "js/rc/underscore/underscore", (isWebDevJs ? "" : ".min"))
       .path("hbs",                 "js/rc/require-handlebars-plugin/hbs", (isWebDevJs ? "" : ".built.min"))
       .path("moment",              "js/rc/moment/moment.min")
       .path("d3",                  "js/rc/d3/d3", (isWebDevJs ? "" : ".min"))
       .path("hx",                  "hx/javax/baja/hx/hx")
       .path("jqueryContextMenu",   "js/rc/jquery/contextMenu/jquery.contextMenu")
       .path("ace", "js/rc/ace");

    out
      .w("require.shim=require.shim || {};")
      .w("require.shim.d3=require.shim.d3 || {};")
      .w("require.shim.d3.exports=require.shim.d3.exports || 'd3';")
      .w("require.shim.jqueryContextMenu=require.shim.jqueryContextMenu || {deps:['jquery'],exports:'jQuery'};");

    // Each concrete config type is instantiated and writes its config after the core paths and
    // shims, in the order the registry returns the types.
    for (TypeInfo type : Sys.getRegistry().getConcreteTypes(BIRequireJsConfig.TYPE.getTypeInfo()))
    {
      final BIRequireJsConfig config = (BIRequireJsConfig) type.getInstance();
      config.write(writer, modulePrefix, isWebDevJs, cx);
    }

    if (html)
    {
      out.w("</script>");
      out.w("<script type='text/javascript' %s src='%sjs/com/tridium/js/ext/require/%s?version=%s'></script>",
      ( !main.isNull() ? String.format("data-main='%s'", useLocalWbRc ?
        JsInfo.toRequireJsId(main) : TextUtil.replace(main.toString(), initialModulePrefix, modulePrefix)) : "" ),
        modulePrefix,
        (isWebDevJs ? "require.js" : "require.min.js"),
        urlVersion);

      // Bluebird warnings are turned off in non-WebDev mode, and in any mode when
      // niagara.noPromiseWarnings is set.
      if (!isWebDevJs || noPromiseWarnings)
      {
        out.w("<script type='text/javascript'>"
          + "require(['Promise'], function (Promise) {"
          + "if (!Promise.config) { return; }"
          + "Promise.config({"
          + "warnings: false, "
          + "longStackTraces: false, "
          + "cancellation: false, "
          + "monitoring: false"
          + "});"
          + "});"
          + "</script>");
      }

      out.w("<script type='text/javascript'>%s</script>", defineSystemProperties());
    }
  }


  private static String getUrlVersion()
  {
    // With debug args every call returns the current millis, so each page load gets new URLs.
    // Otherwise the registry build time keeps the version the same until that build time changes.
    return DEBUG_ARGS ?
        String.valueOf(BAbsTime.now().getMillis()) :
        String.valueOf(Sys.getRegistry().getLastBuildTime().getMillis());
  }

  public String defineSystemProperties()
  {
    final StringBuilder sb = new StringBuilder();
    sb.append("define('niagaraSystemProperties', function () {\n");
    sb.append("  return {\n");
    sb.append("    ");
    // Properties are read inside doPrivileged, and unset ones become null and are dropped by the
    // filter, so the returned object may be empty.
    String jsonPairs = AccessController.doPrivileged((PrivilegedAction<String>) () ->
      getExposedSystemProperties().stream()
        .map(RequireJsUtil::toJsonPair)
        .filter(Objects::nonNull)
        .collect(Collectors.joining(",\n    ")));
    sb.append(jsonPairs);
    sb.append("\n  };\n");
    sb.append("});\n");
    return sb.toString();
  }

  /**
   * Convert to JSON name/value pair.
   * Null if property has no value.
   *
   * @param propKey name
   * @return JSON name/value pair, or null
   */
  private static String toJsonPair(String propKey)
  {
    String propValue = System.getProperty(propKey);
    if (propValue != null)
    {
      // Backslashes are doubled first so the backslashes added before quotes are not doubled
      // again; a"b\c becomes a\"b\\c.
      propValue = propValue
        .replace("\\", "\\\\") // backslash is the escape character
        .replace("\"", "\\\""); // just in case

      // Produces a line such as "niagara.webChart.maxSamplingSize": "500"; the key itself is not
      // escaped.
      return String.join("", "\"", propKey, "\": \"", propValue, "\"");
    }
    return null;
  }

  private List<String> getExposedSystemProperties()
  {
    return Arrays.asList(EXPOSED_SYSTEM_PROPERTIES);
  }

  public static String getModulePrefix(boolean useLocalWbRc)
  {
    return useLocalWbRc ? wbModulePrefix : remoteModulePrefix;
  }

  ///////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////

  private class ConfigBuilder
  {
    private final Writer writer;

    private ConfigBuilder(Writer writer)
    {
      this.writer = writer;
    }

    private ConfigBuilder w(String s, Object... objs)
      throws IOException
    {
      // s is a format string, so a literal percent sign must be written as %%. Each call ends with
      // a newline and returns this so calls can be chained.
      writer.write(String.format(s, objs));
      writer.write("\n");
      return this;
    }

    private ConfigBuilder path(String key, String value)
      throws IOException
    {
      return path(key, value, "");
    }

    private ConfigBuilder path(String key, String value, String optional)
      throws IOException
    {
      // For example, path("jquery", "js/rc/jquery/jquery-3.2.0", ".min") with the remote prefix
      // writes require.paths.jquery=require.paths.jquery ||
      // '/module/js/rc/jquery/jquery-3.2.0.min';
      return w("require.paths.%s=require.paths.%s || '%s%s%s';", key, key, modulePrefix, value, optional);
    }

  };

  private final boolean useLocalWbRc;
  private final String modulePrefix;
  /**
   * Passed to each BIRequireJsConfig.write call.
   */
  private final Context cx;
  /**
   * Read once at class load, so a later change to the property has no effect until the class is
   * reloaded.
   */
  private final static boolean noPromiseWarnings = AccessController.doPrivileged(
    (PrivilegedAction<Boolean>) () -> Boolean.getBoolean("niagara.noPromiseWarnings"));
  /**
   * Only these property keys can appear in the niagaraSystemProperties module, and only when they
   * are set.
   */
  private static String[] EXPOSED_SYSTEM_PROPERTIES = {
    "niagara.nav.touch.scanRate",
    "niagara.webChart.autoSamplingSize",
    "niagara.webChart.maxSamplingSize",
    "niagara.webChart.maxSeriesCapacity"
  };
  /**
   * When true, getUrlVersion uses the current time instead of the registry build time.
   */
  private static final boolean DEBUG_ARGS = AccessController.doPrivileged(
    (PrivilegedAction<Boolean>) () -> Boolean.getBoolean("niagara.requirejs.debugArgs"));
}
