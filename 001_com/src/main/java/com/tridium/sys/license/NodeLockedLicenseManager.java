package com.tridium.sys.license;

import com.tridium.sys.Nre;
import com.tridium.sys.license.dom.LicenseDatabase;

import java.io.File;
import java.util.ArrayList;

import javax.baja.sys.Sys;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Implementation of NLicenseManager that uses the license
 * files that reside in the default licenses directory.
 *
  */
@SuppressWarnings("PMD.AbstractNaming")
public class NodeLockedLicenseManager
  extends NLicenseManager
{
  /**
   * Reads only files ending in ".license", ignoring case, from security/licenses under Niagara
   * home. A missing directory gives an empty array. Each file is loaded against this manager as
   * soon as it is found.
   */
  protected LicenseFile[] loadLicenses()
  {
    // Only the side effect of this call matters; its result is discarded.
    LicenseDatabase.LOCAL_INSTANCE.getHostIds();

    ArrayList list = new ArrayList();
    File[] files = new File(Sys.getNiagaraHome(), "security" + File.separator + "licenses").listFiles();

    for (int i = 0; files != null && i < files.length; ++i)
    {
      if (files[i].getName().toLowerCase().endsWith(".license"))
      {
        LicenseFile r = new NodeLockedLicense(files[i]);
        r.load(this);
        list.add(r);
      }
    }
    return (LicenseFile[])list.toArray(new LicenseFile[list.size()]);
  }

  ////////////////////////////////////////////////////////////////
  // NodeLockedLicense
  ////////////////////////////////////////////////////////////////

  /**
   * NodeLockedLicense file reads license by loading it from disk.
   */
  private static class NodeLockedLicense extends LicenseFile
  {

    /**
     * Return name of the license (ex "foo.license") for dump or error messages.
     */
    @Override
    protected String getLicenseName()
    {
      return file.getName();
    }

    /**
     * Return root xml element to be parsed.
     */
    @Override
    protected XElem getRoot()
      throws Exception
    {
      // The file is parsed again on every call.
      return XParser.make(file).parse();
    }

    public NodeLockedLicense(File file)
    {
      this.file = file;
    }

  //////////////////////////////////////////////////////////////////////////
  // Overrides
  //////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isLicenseHostIdValid() {
      // Valid only on the host whose id equals the running host id exactly; the comparison is
      // case-sensitive.
      return this.hostId.equals(Nre.getHostId());
    }

    File file;
  }

}
