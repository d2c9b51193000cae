package com.tridium.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;

/**
 * Template fills the HTML templates of the web module: each {@code ${name}}
 * in the text is replaced by the value of that name in the map. A name that
 * the map does not hold is left as it is.
 */
public final class Template
{
  private Template() {}

  /**
   * The text of the template file at the ord, with no values.
   */
  public static String process(BOrd template)
    throws IOException
  {
    return process(Collections.emptyMap(), template);
  }

  /**
   * The template file at the ord, filled from the map.
   */
  public static String process(Map<String, String> map, BOrd template)
    throws IOException
  {
    // The ord must resolve to a file, or the cast throws.
    BIFile file = (BIFile)template.get();
    // The template is always read as UTF-8.
    return process(map, new String(file.read(), StandardCharsets.UTF_8));
  }

  /**
   * The template text, filled from the map.
   */
  public static String process(Map<String, String> map, String template)
  {
    Matcher m = NAME.matcher(template);
    StringBuilder s = new StringBuilder();
    while (m.find())
    {
      String value = map.get(m.group(1));
      // quoteReplacement keeps "$" and "\" in values as plain text. An unknown name puts back the
      // whole "${name}" unchanged.
      m.appendReplacement(s, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    m.appendTail(s);
    return s.toString();
  }

  /**
   * Names are letters, digits, "_" and "."; "${a-b}" does not match and is left as it is.
   */
  private static final Pattern NAME = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)\\}");
}
