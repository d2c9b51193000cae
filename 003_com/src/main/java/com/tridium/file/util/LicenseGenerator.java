package com.tridium.file.util;

import com.tridium.sys.Nre;
import com.tridium.sys.module.NModule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFile;
import javax.baja.file.BMemoryFileStore;
import javax.baja.file.FilePath;
import javax.baja.sys.Sys;

/**
 * LicenseGenerator makes the licence pages that the login page links: the
 * licence agreement names the modules of the runtime with their vendors and
 * versions, under whose terms they are used; the third-party licences name
 * each outside library of the runtime home's {@code lib} folder with the
 * licence that its manifest declares.
 */
public final class LicenseGenerator
{
  private LicenseGenerator() {}

  /**
   * The licence agreement, as a text file.
   */
  public static BIFile makeLicenseAgreement()
    throws Exception
  {
    StringBuilder s = new StringBuilder("Licence agreement\n\n")
      .append("The software of this station is used under the terms of the vendor of each of its modules:\n\n");
    // One line for each module: its part name, vendor and vendor version, separated by two spaces.
    for (NModule m : Nre.getModuleManager().getModules())
      s.append(m.getModulePartName()).append("  ").append(m.getVendor()).append("  ").append(m.getVendorVersion()).append('\n');
    return text("licenseAgreement.txt", s);
  }

  /**
   * The licences of the outside libraries, as a text file.
   */
  public static BIFile makeThirdPartyLicenses()
    throws Exception
  {
    StringBuilder s = new StringBuilder("Third-party licences\n\n");
    // listFiles returns null when lib is not a directory or cannot be read; that gives an empty
    // list.
    File[] jars = new File(Sys.getNiagaraHome(), "lib").listFiles((dir, name) -> name.endsWith(".jar"));
    if (jars == null) jars = new File[0];
    // Files compare by path, so the libraries always come in the same order.
    Arrays.sort(jars);
    for (File jar : jars)
    {
      String license = null;
      // The jar is opened only for its manifest, and closed by the try. A jar that cannot be
      // opened throws out of the method.
      try (JarFile j = new JarFile(jar))
      {
        if (j.getManifest() != null)
        {
          Attributes a = j.getManifest().getMainAttributes();
          license = a.getValue("Bundle-License");
        }
      }
      // A jar with no manifest, or whose manifest declares no Bundle-License, gets the fallback
      // text.
      s.append(jar.getName()).append("  ").append(license == null ? "see the library's own notice" : license).append('\n');
    }
    return text("thirdPartyLicenses.txt", s);
  }

  private static BIFile text(String name, CharSequence text)
    throws Exception
  {
    // Kept in memory only; nothing is written to disk.
    BDataFile file = new BDataFile(new BMemoryFileStore(null, new FilePath(name)));
    file.write(text.toString().getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
