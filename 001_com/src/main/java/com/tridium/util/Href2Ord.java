package com.tridium.util;

import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.Sys;

/**
 * Convert an href to a Baja Ord
 */
public class Href2Ord
{

  public Href2Ord(BOrd rawBase)
  {
    // A base ending in "spy:" gets a trailing slash so relative hrefs resolve beneath it.
    if (rawBase.toString().endsWith("spy:"))
      rawBase = BOrd.make(rawBase.toString() + "/");
    this.rawBase = rawBase;
  }

////////////////////////////////////////////////////////////////
// Hrefs
////////////////////////////////////////////////////////////////

  /**
   * If href already starts with a valid ord scheme, the ord is
   * returned.  Otherwise use the href as a navigation URI based
   * on our local basePath.
   */
  public BOrd hrefToOrd(String href)
  {
    // if not already an ord, assume it is a file href using nav conventions
    if (!isAlreadyOrd(href))
      href = new FilePath(fileScheme(), href).toString();
    // Ord hrefs pass through unchanged; others become file paths using the context's scheme, then
    // are resolved against baseOrd().
    return BOrd.make(baseOrd(), href).normalize();
  }

  /**
   * Check for a registered ord scheme prefix.
   */
  public boolean isAlreadyOrd(String href)
  {
    // Text before the first colon counts as a scheme only if the registry knows it, so "c:foo" is
    // a file href unless "c" is registered.
    int colon = href.indexOf(':');
    if (colon == -1) return false;

    String scheme  = href.substring(0, colon);
    return Sys.getRegistry().isOrdScheme(scheme);
  }

////////////////////////////////////////////////////////////////
// Base Ord
////////////////////////////////////////////////////////////////

  /**
   * Base ord for converting hrefs to ords which may include
   * the context and begin with "spy:", "file", etc scheme.
   */
  public BOrd baseOrd()
  {
    // Computed once and cached; rawBase is not expected to change afterwards.
    if (baseOrd == null)
    {
      // for html, css and bajadoc files use the parent directory
      FilePath file = filePath();
      if (file != null && file.depth()>0)
      {
        String filename = file.nameAt(file.depth()-1);
        String ext      = "";
        int    sep      = filename.lastIndexOf('.');
        // Dot at index 0 is ignored, so ".html" has no extension and does not trigger the
        // parent-directory rule.
        if (sep > 0) ext = filename.substring(sep+1);
        if (ext.equals("html") || ext.equals("css") || ext.equals("bajadoc"))
          baseOrd = BOrd.make(rawBase, file.getParent().toString()).normalize();
      }

      // otherwise fall back to the rawBase set in constructor
      if (baseOrd == null)
        baseOrd = rawBase;
    }
    return baseOrd;
  }

  /**
   * Return the scheme of the context file path (default "file").
   */
  public String fileScheme()
  {
    if (fileScheme == null)
    {
      fileScheme = "file";
      FilePath file = filePath();
      if (file != null) fileScheme = file.getScheme();
    }
    return fileScheme;
  }

  /**
   * Return context as a file path (return null if context is not file).
   */
  public FilePath filePath()
  {
    OrdQuery[] queries = rawBase.parse();
    // Scans from the end so the last FilePath query in the ord wins.
    for (int i=queries.length-1; i>=0; --i)
    {
      if (queries[i] instanceof FilePath)
        return (FilePath)queries[i];
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BOrd   rawBase;    // passed to the constructor
  BOrd   baseOrd;    // context normalized for use with navigation hrefs
  String fileScheme; // derived scheme for file separator
}
