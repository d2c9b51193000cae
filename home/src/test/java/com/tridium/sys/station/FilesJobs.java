package com.tridium.sys.station;

import static org.junit.Assert.*;

import com.tridium.sys.Nre;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BIFile;
import javax.baja.file.zip.BZipFile;
import javax.baja.file.zip.BZipSpace;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Files and ords in the running station: the station's files, a module's
 * files, a zip file's entries, and what is not there.
 */
public class FilesJobs
{
  @BeforeClass
  public static void boot()
    throws Exception
  {
    // One station is booted for the whole class, and every test reads from it.
    station = TestStation.boot();
  }

  /**
   * file: ords read the station's config.bog and a file in its shared folder.
   */
  @Test
  public void fileOrdsReadStationFiles()
    throws Exception
  {
    File config = new File(Nre.protectedStationHome, "config.bog");
    // "^^" is the protected station home, where config.bog lives. The bytes must match the file on
    // disk exactly.
    BIFile file = (BIFile)BOrd.make("file:^^config.bog").get(station);
    assertArrayEquals(Files.readAllBytes(config.toPath()), file.read());

    // A plain "^" resolves to Nre.stationHome, the shared folder, so the file is written there
    // first.
    Files.write(new File(Nre.stationHome, "filesJobs.txt").toPath(), "shared".getBytes(StandardCharsets.UTF_8));
    file = (BIFile)BOrd.make("file:^filesJobs.txt").get(station);
    assertEquals("shared", new String(file.read(), StandardCharsets.UTF_8));
  }

  /**
   * module: ords read a file of a module's jar.
   */
  @Test
  public void moduleOrdReadsModuleFile()
    throws Exception
  {
    BIFile file = (BIFile)BOrd.make("module://baja/lexicon/baja.lexicon").get(station);
    // The expected bytes come straight from the module's jar, bypassing the ord.
    try (ZipFile jar = new ZipFile(new File(Sys.getNiagaraHome(), "modules/baja.jar")))
    {
      byte[] bytes = jar.getInputStream(jar.getEntry("lexicon/baja.lexicon")).readAllBytes();
      assertArrayEquals(bytes, file.read());
    }
  }

  /**
   * A zip file in the station's folder opens as a zip space whose entries read.
   */
  @Test
  public void zipFileOpensAsZipSpace()
    throws Exception
  {
    // try-with-resources closes the zip and writes its central directory before any ord opens it.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(Nre.protectedStationHome, "filesJobs.zip"))))
    {
      out.putNextEntry(new ZipEntry("a/b.txt"));
      out.write("entry".getBytes(StandardCharsets.UTF_8));
    }
    assertTrue(BOrd.make("file:^^filesJobs.zip").get(station) instanceof BZipFile);
    assertTrue(BOrd.make("file:^^filesJobs.zip|zip:").get(station) instanceof BZipSpace);
    BIFile entry = (BIFile)BOrd.make("file:^^filesJobs.zip|zip:/a/b.txt").get(station);
    assertEquals("entry", new String(entry.read(), StandardCharsets.UTF_8));
  }

  /**
   * Ords to what is not there answer UnresolvedException: a missing slot, a
   * missing module, and config.bog under "^", the station's shared folder.
   */
  @Test
  public void missingTargetsAreUnresolved()
  {
    // config.bog exists only under "^^", so the third ord shows that "^" and "^^" are separate
    // roots.
    String[] ords = { "slot:/FilesJobsMissing", "module://filesJobsMissing/a.txt", "file:^config.bog" };
    for (String ord : ords)
    {
      try
      {
        BOrd.make(ord).get(station);
        fail(ord);
      }
      catch (UnresolvedException e)
      {
        // The exception message must be the unresolved tail of the ord, such as the missing file
        // name.
        assertTrue(e.getMessage(), ord.endsWith(e.getMessage()));
      }
    }
  }

  private static BStation station;
}
