package com.tridium.sys.module;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.baja.xml.XElem;

public class ModuleExtJar
{
  public ModuleExtJar(XElem extElem)
  {
    extFilename = extElem.get("name");
    entryPathsByResourcePath = new HashMap<>();
    resourcePaths = new HashSet<>();
    for (XElem entryElem : extElem.elems("entry"))
    {
      // Optional attribute; when missing, the resource path is used as the entry path.
      String entryPath = entryElem.get("moduleEntryPath", null);
      String resourcePath = entryElem.get("resourcePath");

      // entry path is optional and if not specified in jar file, allow it to be identical to the resource path
      if (entryPath != null)
      {
        entryPathsByResourcePath.put(resourcePath, entryPath);
      }
      // Every resource path is registered, mapped or not, and becomes a key for routing to this
      // jar's loader.
      resourcePaths.add(resourcePath);
    }
  }

  // lookup resource path and translate to entry path within jar file
  public String getEntryPath(String resourcePath)
  {
    // Unmapped paths pass through unchanged. For example, a/B.class looks up a/B.class.
    String entryPath = entryPathsByResourcePath.get(resourcePath);
    if (entryPath == null)
    {
      entryPath = resourcePath;
    }
    return entryPath;
  }

  public String extFilename;
  public Map<String, String> entryPathsByResourcePath;
  public Set<String> resourcePaths;
}
