/*
 * SpyWriter is an HtmlWriter for spy pages that carries the spy path and an optional context. It
 * adds helpers that write two-column property tables and that add, strip or check CSRF tokens in
 * spy names. A table is opened with startProps, filled with prop rows and closed with endProps.
 * addCsrfToken appends the prefix and the escaped session token, and the two check methods split a
 * name at that prefix and give the token to the session.
 */
package javax.baja.spy;

import com.tridium.util.EscUtil;

import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.baja.file.FilePath;
import javax.baja.io.HtmlWriter;
import javax.baja.session.CsrfException;
import javax.baja.session.INiagaraSuperSession;
import javax.baja.session.SessionUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;

/**
 * SpyWriter
 */
public class SpyWriter extends HtmlWriter
{

  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  static final String CSRF_TOKEN_PREFIX = com.tridium.util.EscUtil.slot.escape( "?token=" );

  public SpyWriter(Writer out, FilePath path)
  {
    // Context stays null when none is given.
    this(out, path, null);
  }

  public SpyWriter(Writer out, FilePath path, Context cx)
  {
    super(out);
    this.path = path;
    this.cx   = cx;
  }

  public SpyWriter(OutputStream out, FilePath path)
  {
    this(out, path, null);
  }

  public SpyWriter(OutputStream out, FilePath path, Context cx)
  {
    super(out);
    this.path = path;
    this.cx   = cx;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
  
  public FilePath getPath()
  {
    return path;
  }
  
  public Context getContext() 
  {
    return cx;
  }

////////////////////////////////////////////////////////////////
// Writing
//////////////////////////////////////////////////////////////// 
      
  /** intercepted in order to handle BAbsTimes */
  public HtmlWriter w(Object obj) 
  {
    // A BAbsTime is printed through timeFormat, and a null time prints "null"; any other object
    // prints as is.
    if (obj instanceof BAbsTime)
    {
      BAbsTime abs = (BAbsTime)obj;
      if (abs == null || abs.isNull())
        print("null");
      else
        print(timeFormat.format(new Date(abs.getMillis())));
    }
    else
    {
      print(obj); 
    }
    return this; 
  }
  
  public SpyWriter startProps()
  {
    w("<table class='spy-props'>\n");
    return this;
  }

  public SpyWriter startProps(String title)
  {
    w("<table class='spy-props'>\n");
    // The title row spans both columns of the property table.
    w("<tr><th class='spy-prop-title' nowrap='true' colspan='2'>").w(title).w("</th></tr>\n");
    return this;
  }

  public SpyWriter prop(Object name, Object value)
  {
    // Every prop overload turns its value into a string and writes it through writeProp as one
    // name/value row.
    return writeProp(name, String.valueOf(value));
  }

  public SpyWriter prop(Object name, boolean value)
  {
    return writeProp(name, String.valueOf(value));
  }

  public SpyWriter prop(Object name, int value)
  {
    return writeProp(name, String.valueOf(value));
  }

  public SpyWriter prop(Object name, double value)
  {
    return writeProp(name, String.valueOf(value));
  }

  private SpyWriter writeProp(Object name, String value)
  {
    w("<tr class='spy-prop'><td class='spy-prop-name'>").w(name).w("</td>")
     .w("<td class='spy-prop-value'>").w(value).w("</td></tr>\n");
    return this;
  }

  public SpyWriter endProps()
  {
    // Closes the table opened by startProps, so the two calls must be paired.
    endTable();
    return this;
  }

  /**
   * Get the csrf token and add it to the passed in name.
   */
  public static String addCsrfToken(String baseName) {
    // Without a current session the name is returned unchanged; with one, "foo" becomes "foo"
    // followed by the prefix and the escaped token.
    INiagaraSuperSession session = SessionUtil.getCurrentNiagaraSuperSession();
    String name = baseName;

    if (session != null) {
      name += CSRF_TOKEN_PREFIX + com.tridium.util.EscUtil.slot.escape(session.getCsrfToken());
    }

    return name;
  }

  /**
   * Verify the csrf token in the name and return whether the
   * name matches the base name.
   */
  public static boolean verifyNameAndCsrfToken(String name, String baseName) {
    int pos;
    INiagaraSuperSession session = SessionUtil.getCurrentNiagaraSuperSession();
    boolean result = false;

    // Only the first occurrence of the prefix splits name from token.
    pos = name.indexOf(CSRF_TOKEN_PREFIX);

    // The part before the prefix must equal baseName exactly; the token after it is unescaped and
    // handed to the session's verifyCsrfToken, and the result is true.
    if ((pos >= 0) && baseName.equals(name.substring(0, pos))) {
      if (session != null) {
        session.verifyCsrfToken(com.tridium.util.EscUtil.slot.unescape(name.substring(pos + CSRF_TOKEN_PREFIX.length())));
      }

      result = true;
    }
    else {
      // With no usable token, a name that starts with baseName is accepted only when there is no
      // session; with a session a CsrfException is thrown. Any other name gives false.
      if (name.startsWith(baseName)) {
        if (session != null) {
          throw new CsrfException("csrf token missing");
        }

        result = true;
      }
    }

    return result;
  }

  /**
   * Verify the csrf token and return the base name without it.
   */
  public static String getNameWithoutCsrfToken(String name) {
    String baseName;
    int pos = name.indexOf(CSRF_TOKEN_PREFIX);

    if (pos >= 0) {
      baseName = name.substring(0, pos);
      // baseName is the text before the prefix, so the exact-match branch is taken and only the
      // session's token check applies; the boolean result is not used.
      verifyNameAndCsrfToken(name, baseName);
    }
    else {
      // A name without a token is refused when a session exists and is returned whole when none
      // does.
      if (SessionUtil.getCurrentNiagaraSuperSession() != null) {
        throw new CsrfException("csrf token missing");
      }

      baseName = name;
    }

    return baseName;
  }

////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////// 
  
  FilePath path;
  Context cx;
  /**
   * Pattern for hours, minutes, seconds, day, abbreviated month, two-digit year and time zone.
   */
  static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss dd-MMM-yy zzz");
}
