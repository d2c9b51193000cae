/*
 * Stand-in for JxBrowser 6 (a commercial Chromium engine, not in this tree): its JavaScript, cut
 * down to the plain statements that hand values and calls between a page and the Java objects
 * registered on its window. There is no JavaScript engine here.
 */
package com.teamdev.jxbrowser.chromium;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a script statement by statement (split at top-level semicolons and line ends), each one
 * of: a literal (string, number, true, false, null, undefined); a path of properties from the
 * window (window, window.a.b or a.b); an assignment of a value to a path; delete of a path; a
 * call of a path with values as arguments, which calls the function (a registered Java
 * callback) found there. The calls history.pushState, window.open, alert and console.log go to
 * the browser. Any other statement answers undefined and does nothing.
 */
final class Script
{
  Script(Browser browser)
  {
    this.browser = browser;
  }

  /** Runs the statements; answers the value of the last. */
  JSValue run(String code)
  {
    JSValue last = JSValue.UNDEFINED;
    // A line end always ends a statement here; JavaScript runs a line followed by one starting
    // ".b" as one statement.
    for (String s : split(code, true)) { last = statement(s.trim()); }
    return last;
  }

  private JSValue statement(String s)
  {
    if (s.startsWith("delete "))
    {
      String p = s.substring(7).trim();
      int dot = p.lastIndexOf('.');
      JSValue owner = dot < 0 ? browser.getWindow() : path(p.substring(0, dot));
      return new JSBoolean(owner.isObject() && owner.asObject().removeProperty(p.substring(dot + 1)));
    }
    Matcher a = ASSIGN.matcher(s);
    if (a.matches())
    {
      String p = a.group(1);
      int dot = p.lastIndexOf('.');
      JSValue owner = dot < 0 ? browser.getWindow() : path(p.substring(0, dot));
      JSValue v = expression(a.group(2));
      if (owner.isObject()) { owner.asObject().setProperty(p.substring(dot + 1), v); }
      return v;
    }
    return expression(s);
  }

  private JSValue expression(String s)
  {
    s = s.trim();
    if (s.isEmpty() || s.equals("undefined")) { return JSValue.UNDEFINED; }
    if (s.equals("null")) { return JSValue.NULL; }
    if (s.equals("true") || s.equals("false")) { return new JSBoolean(Boolean.parseBoolean(s)); }
    if (s.startsWith("'") || s.startsWith("\"")) { return new JSString(string(s)); }
    if (NUMBER.matcher(s).matches()) { return new JSNumber(Double.parseDouble(s)); }
    if (PATH.matcher(s).matches()) { return path(s); }
    Matcher c = CALL.matcher(s);
    if (c.matches())
    {
      List<JSValue> args = new ArrayList<>();
      for (String arg : split(c.group(2), false)) { args.add(expression(arg)); }
      String name = c.group(1).startsWith("window.") ? c.group(1).substring(7) : c.group(1);
      String first = args.isEmpty() ? "" : args.get(0).toString();
      switch (name)
      {
        case "history.pushState":
          if (args.size() > 2 && args.get(2).isString()) { browser.pushState(args.get(2).toString()); }
          return JSValue.UNDEFINED;
        case "open": browser.openPopup(first); return JSValue.UNDEFINED;
        case "alert": browser.alert(first); return JSValue.UNDEFINED;
        case "console.log": browser.console(first); return JSValue.UNDEFINED;
        default:
          JSValue f = path(name);
          if (f.isFunction()) { return ((JSFunction)f).invoke(null, args.toArray()); }
      }
    }
    // Anything unmatched is skipped with a FINE log, unlike Chromium, which runs it or raises an
    // error.
    LoggerProvider.getBrowserLogger().log(Level.FINE, "statement not run: " + s);
    return JSValue.UNDEFINED;
  }

  /** The value at a path of properties from the window; undefined where it breaks off. */
  private JSValue path(String p)
  {
    JSValue v = browser.getWindow();
    for (String name : p.split("\\."))
    {
      if (name.equals("window") && v == browser.getWindow()) { continue; }
      v = v.isObject() ? v.asObject().getProperty(name) : JSValue.UNDEFINED;
    }
    return v;
  }

  private static String string(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 1; i < s.length() - 1; i++)
    {
      char ch = s.charAt(i);
      if (ch == '\\' && i + 1 < s.length() - 1)
      {
        ch = s.charAt(++i);
        // Only \n and \t are decoded; others such as \r give the bare letter, unlike JavaScript.
        ch = ch == 'n' ? '\n' : ch == 't' ? '\t' : ch;
      }
      b.append(ch);
    }
    return b.toString();
  }

  /** Splits at top-level semicolons and line ends (statements) or commas (arguments). */
  private static List<String> split(String s, boolean statements)
  {
    List<String> parts = new ArrayList<>();
    int depth = 0;
    char quote = 0;
    int from = 0;
    for (int i = 0; i < s.length(); i++)
    {
      char ch = s.charAt(i);
      if (quote != 0)
      {
        if (ch == '\\') { i++; }
        else if (ch == quote) { quote = 0; }
      }
      else if (ch == '\'' || ch == '"') { quote = ch; }
      else if (ch == '(' || ch == '{' || ch == '[') { depth++; }
      else if (ch == ')' || ch == '}' || ch == ']') { depth--; }
      else if (depth == 0 && (statements ? ch == ';' || ch == '\n' : ch == ','))
      {
        parts.add(s.substring(from, i));
        from = i + 1;
      }
    }
    parts.add(s.substring(from));
    if (!statements && parts.size() == 1 && parts.get(0).trim().isEmpty()) { parts.clear(); }
    return parts;
  }

  private static final Pattern PATH = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
  private static final Pattern ASSIGN = Pattern.compile("([A-Za-z_$][\\w$.]*)\\s*=(?!=)\\s*(.+)", Pattern.DOTALL);
  private static final Pattern CALL = Pattern.compile("([A-Za-z_$][\\w$.]*)\\s*\\((.*)\\)", Pattern.DOTALL);
  private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

  private final Browser browser;
}
