package javax.baja.util;

import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.registry.LexiconInfo;
import javax.baja.sys.BModule;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

import org.owasp.encoder.Encode;

/**
 * Lexicon is the localized text of one module in one language.
 * Its entries are read, in increasing priority, from the module's
 * default lexicons, the lexicons the registry lists for the module
 * in the language (the primary language first, then the full tag),
 * and the file {@code lexicon/<language>/<module>.lexicon} under
 * the installation home.  Each source is a properties file in UTF-8.
 */
public class Lexicon
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * Get the lexicon of the module in the system language.
   */
  public static Lexicon make(String moduleName)
  {
    return make(moduleName, Sys.getLanguage());
  }

  /**
   * Get the lexicon of the module in the context's language,
   * or the system language if the context is null.
   */
  public static Lexicon make(String moduleName, Context cx)
  {
    // The module is loaded by name, then the context picks the language.
    return make(Sys.loadModule(moduleName), cx);
  }

  /**
   * Get the lexicon of the module in the locale's language.
   */
  public static Lexicon make(String moduleName, Locale locale)
  {
    // Locale.toString gives forms such as "fr_CA".
    return make(moduleName, (locale == null) ? Sys.getLanguage() : locale.toString());
  }

  /**
   * Get the lexicon of the module in the given language.
   */
  public static Lexicon make(String moduleName, String language)
  {
    return Sys.loadModule(moduleName).getLexicon(language);
  }

  /**
   * Get the lexicon, in the system language, of the module
   * which defines the class.
   */
  public static Lexicon make(Class<?> cls)
  {
    BModule module = Sys.getModuleForClass(cls);
    if (module == null) throw new IllegalArgumentException("No module for " + cls.getName());
    return module.getLexicon();
  }

  /**
   * Get the lexicon of the module in the context's language,
   * or the system language if the context is null.
   */
  public static Lexicon make(BModule module, Context cx)
  {
    // A null context falls back to the module's lexicon in the system language.
    if (cx == null) return module.getLexicon();
    return module.getLexicon(cx.getLanguage());
  }

  /**
   * Load a new lexicon of the module in the given language.
   * Modules cache the result; use {@link BModule#getLexicon(String)}.
   */
  public static Lexicon make(BModule module, String language)
  {
    // Each call builds a new lexicon and reads every source again.
    return new Lexicon(module, (language == null) ? Sys.getLanguage() : language);
  }

  private Lexicon(BModule module, String language)
  {
    this.module = module;
    this.language = language;
    String name = module.getModuleName();
    // Dashes become underscores, so "fr-CA" is handled as "fr_CA" with primary language "fr".
    String tag = language.replace('-', '_');
    int sep = tag.indexOf('_');

    // Later loads overwrite earlier keys, so the order sets priority: neutral, primary language,
    // full tag, the tag as given, then installation files.
    loadRegistry(name, null);
    if (sep > 0) loadRegistry(name, tag.substring(0, sep));
    loadRegistry(name, tag);
    // The registry is also asked for the tag spelled with dashes when that differs.
    if (!tag.equals(language)) loadRegistry(name, language);
    // Files load last, so the installation's lexicon files override all registry lexicons.
    if (sep > 0) loadFile(name, tag.substring(0, sep));
    loadFile(name, tag);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the text for the key, or null if not defined.
   */
  public String get(String key)
  {
    return entries.get(key);
  }

  /**
   * Get the text for the key, or def if not defined.
   */
  public String get(String key, String def)
  {
    String s = entries.get(key);
    return (s == null) ? def : s;
  }

  /**
   * Get the text for the key, or the key itself if not defined.
   */
  public String getText(String key)
  {
    return get(key, key);
  }

  /**
   * Get the text for the key formatted with the arguments by
   * MessageFormat, or the key itself if not defined.
   */
  public String getText(String key, Object[] args)
  {
    String s = get(key);
    if (s == null) return key;
    // The text is a MessageFormat pattern here, so quotes and braces in it have their format
    // meaning.
    return MessageFormat.format(s, args);
  }

  /**
   * Get {@link #getText(String)} encoded for HTML content.
   */
  public String getHtmlSafe(String key)
  {
    return Encode.forHtml(getText(key));
  }

  /**
   * Get {@link #get(String, String)} encoded for HTML content,
   * or null if the key is not defined and def is null.
   */
  public String getHtmlSafe(String key, String def)
  {
    String s = get(key, def);
    // A missing key with a null default stays null rather than being encoded.
    return (s == null) ? null : Encode.forHtml(s);
  }

  /**
   * Get {@link #getText(String)} encoded for HTML content.
   */
  public String getHtmlSafeText(String key)
  {
    return Encode.forHtml(getText(key));
  }

  /**
   * Get {@link #getText(String, Object[])} encoded for HTML content.
   */
  public String getHtmlSafeText(String key, Object[] args)
  {
    return Encode.forHtml(getText(key, args));
  }

  @Override
  public String toString()
  {
    // Example: "baja_fr_CA".
    return module.getModuleName() + '_' + language;
  }

////////////////////////////////////////////////////////////////
// Loading
////////////////////////////////////////////////////////////////

  /**
   * Load the resources of the lexicons which the registry lists for
   * the module and language (null for the language neutral ones).
   */
  private void loadRegistry(String moduleName, String lang)
  {
    LexiconInfo[] infos;
    try
    {
      // If the registry cannot list the lexicons, this step is logged at FINE and the entries
      // loaded so far are kept.
      infos = Sys.getRegistry().getLexicons(moduleName, lang);
    }
    catch (Exception e)
    {
      log.log(Level.FINE, "Cannot list lexicons of " + moduleName, e);
      return;
    }
    for (LexiconInfo info : infos)
    {
      try
      {
        NModule container = Nre.getModuleManager().loadModule(info.getContainerModuleName(), info.getContainerRuntimeProfile());
        URL url = container.getResource(info.getResourcePath());
        // A listed resource that the container module lacks is skipped without logging.
        if (url == null) continue;
        try (InputStream in = url.openStream())
        {
          load(in);
        }
      }
      catch (Exception e)
      {
        // A failing lexicon is logged and skipped; the rest still load.
        log.log(Level.WARNING, "Cannot load lexicon " + info, e);
      }
    }
  }

  /**
   * Load the file lexicon/&lt;lang&gt;/&lt;module&gt;.lexicon of
   * the installation, if there is one.
   */
  private void loadFile(String moduleName, String lang)
  {
    // Without an installation home or boot environment there is no file to read.
    if (Nre.niagaraHome == null || Nre.bootEnv == null) return;
    File f = new File(Nre.niagaraHome, "lexicon" + File.separator + lang + File.separator + moduleName + ".lexicon");
    // The file's presence is checked on disk; its content is read through the boot environment by
    // a '/' separated path.
    if (!f.isFile()) return;
    try (InputStream in = Nre.bootEnv.read("lexicon/" + lang + "/" + moduleName + ".lexicon"))
    {
      load(in);
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot load lexicon " + f, e);
    }
  }

  private void load(InputStream in)
    throws IOException
  {
    Properties props = new Properties();
    // Properties.load on a stream would read ISO-8859-1; the reader makes the text UTF-8.
    Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
    props.load(reader);
    // put replaces a key already loaded from an earlier source.
    for (String key : props.stringPropertyNames())
      entries.put(key, props.getProperty(key));
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final Logger log = Logger.getLogger("sys.lexicon");

  /**
   * The module whose text this is.
   */
  public final BModule module;

  /**
   * The language of this lexicon, such as "en" or "fr_CA".
   */
  public final String language;

  private final Map<String, String> entries = new HashMap<>();
}
