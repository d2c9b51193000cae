/*
 * Works out which install category (runtime, ui or doc) a module manifest belongs to, and maps
 * each category to a runtime profile. A manifest named "baja" is always runtime. Otherwise an
 * explicit archiveInstall attribute decides. Failing that, the category comes from the install
 * attributes of the dir entries.
 */
package com.tridium.sys.module;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.xml.XElem;

/**
 * AxModuleContent categorizes the install location.
 *
 */
public enum AxModuleContent
{
    runtime,
    ui,
    doc;

    /**
     * Compute content category from the archiveInstall attribute
     * if present, otherwise by looking at the dirs entries.
     */
    public static AxModuleContent forModuleManifest(XElem mf)
    {
        if (mf.get("name").equals("baja")) return runtime;

        String archiveInstall = mf.get("archiveInstall", null);
        if (archiveInstall != null) return AxModuleContent.valueOf(archiveInstall);

        AxModuleContent category = null;
        boolean ret = true;
        XElem dirs = mf.elem("dirs");
        if(dirs != null && dirs.elems("dir").length !=0)
        {
          for(XElem elem : dirs.elems("dir"))
          {
            // A dir with no install attribute counts as ui. Among non-doc entries the highest
            // declaration order wins, so reordering the constants changes results. For example,
            // dirs of runtime and doc give runtime, while runtime then ui gives ui.
            AxModuleContent ec = AxModuleContent.valueOf(elem.get("install", "ui"));
            if(ec != doc)
            {
              ret = false;
              if(category == null || ec.compareTo(category) > 0)
              {
                category = ec;
                // Once ui is found no other non-doc value can rank higher, so the scan can stop.
                if(ec == ui) break;
              }
            }
          }
          // Only when every dir was doc does the module count as doc.
          if(ret) return doc;
          return category;
        }
        // Reached when there is no dirs element or it holds no dir entries.
        return runtime;
    }

    /**
     * Map AxModuleContent enum to an equivalent
     * runtime profile.
     */
    public RuntimeProfile getEquivalentRuntimeProfile()
    {
      switch(this)
      {
        case runtime: return RuntimeProfile.rt;
        case ui: return RuntimeProfile.se;
        case doc: return RuntimeProfile.doc;
      }
      // Never reached, because the switch covers every constant.
      throw new IllegalStateException();
    }

}
