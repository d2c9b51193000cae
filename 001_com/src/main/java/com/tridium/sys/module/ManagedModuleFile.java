package com.tridium.sys.module;

import java.io.File;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * A ManagedModuleFile is a module jar file or sjar file with a module manifest.
 *
 * Each ManagedModuleFile describes a <em>release</em> of a module part for a given vendorVersion.
 */
public interface ManagedModuleFile extends ManagedFile
{
   /**
    * Does this ModuleFile describe the specified File instance?
    */
   boolean describesFile(File file);

   /**
    * Module runtime profile
    */
   RuntimeProfile getRuntimeProfile();

   /**
    * Module Part name
    */
   String getModulePartName();

   /**
    * Version of Baja against which this module was built
    */
   Version getBajaVersion();

   /**
    * Module vendor
    */
   String getVendor();

   /**
    * Module vendor version
    */
   Version getVendorVersion();

   /**
    * Module description
    */
   String getDescription();

   /**
    * Module build time in milliseconds
    */
   long getBuildTime();

   /**
    * Return 'autoload' value
    */
   boolean isAutoloadModule();

   /**
    * Return 'reloadable' value
    */
   boolean isReloadableModule();

   /**
    * Get the module manifest
    */
   XElem getManifest();

   /**
    * Is the module signed
    */
   boolean isSigned();

   /**
    * Does this module have java permissions?
    */
   boolean hasJavaPermissions();

   /**
    * Does this module have niagara permission groups?
    */
   boolean hasNiagaraPermissions();
}
