package com.tridium.sys.license.dom;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.xml.XWriter;

/**
 * CertificateDatabase manages a set of the vendor certificates.
 */
public class CertificateDatabase extends CertificateSet
{
  /**
   * certDbRoot's file space and path anchor every lookup, read and write.
   */
  public CertificateDatabase(BDirectory certDbRoot)
  {
    this.certDbRoot = certDbRoot;
  }

  /**
   * Constructor for subclasses which set certDbRoot themselves.
   */
  protected CertificateDatabase()
  {
  }


////////////////////////////////////////////////////////////////
//Provisioning
////////////////////////////////////////////////////////////////

public VendorCertificate[] getCertificates()
    throws Exception
{
  List<VendorCertificate> buffer = new ArrayList<>();

  // A missing root directory yields an empty array rather than an error. Only the exact extension
  // "certificate" is read.
  BDirectory dir = (BDirectory) getSpace().findFile(getRootPath());
  if (dir != null)
  {
    for (BIFile f : dir.listFiles())
    {
      if ("certificate".equals(f.getExtension()))
      {
        buffer.add(VendorCertificate.make(f));
      }
    }
  }
  return buffer.toArray(new VendorCertificate[buffer.size()]);
}

/**
 * Add a certificate to the set (replacing any
 * certificates with the same vendor).
 */
public boolean add(VendorCertificate certificate)
    throws Exception
{
  // A certificate older than the stored one for the same vendor is rejected with false. An equal
  // generated time replaces the stored one. True means an existing certificate was replaced; a new
  // vendor also returns false.
  VendorCertificate old = getCertificate(certificate.getVendor());
  if (old != null)
  {
    // protect against using an older certificate
    if (certificate.getGenerated() < old.getGenerated())
    {
      return false;
    }
  }

  // replace or add file
  FilePath path = getFilePath(certificate.getVendor());
  BIFile file = getSpace().makeFile(path);
  OutputStream out = file.getOutputStream();

  // write xml
  writeCertificate(certificate, out);

  // flush/close
  try { out.close(); } catch(Exception e) {}

  return old != null;
}

/**
 * Remove a certificate from the set.
 */
public boolean remove(VendorCertificate certificate)
    throws Exception
{
  return removeCertificate(certificate.getVendor());
}

/**
 * Remove all certificates.
 */
public void clear()
    throws Exception
{
  // Only files with the "certificate" extension are deleted; other files in the root stay.
  BDirectory certDir = getSpace().makeDir(getRootPath(), null);
  for (BIFile file : certDir.listFiles())
  {
    if ("certificate".equals(file.getExtension()))
      file.delete();
  }
}

/**
 * Get the list of vendors such as "tridium" or "acme".
 */
public String[] getVendors()
{
  init();

  List<String> buffer = new ArrayList<>();

  BDirectory dir = (BDirectory) getSpace().findFile(getRootPath());
  if (dir != null)
  {
    for (BIFile f : dir.listFiles())
    {
      if ("certificate".equals(f.getExtension()))
      {
        // Vendors come from the file names, not from the certificate contents.
        buffer.add(f.getFileName());
      }
    }
  }

  return buffer.toArray(new String[buffer.size()]);
}

/**
 * Get the certificate for the specified vendor.
 */
public VendorCertificate getCertificate(String vendor)
    throws Exception
{
  init();
  BIFile file = getSpace().findFile(getFilePath(vendor));
  if (file == null)
  {
    return null;
  }
  return VendorCertificate.make(file);
}

/**
 * Remove the certificate for the specified vendor.
 */
public boolean removeCertificate(String vendor)
    throws Exception
{
  init();
  BIFile file = getSpace().findFile(getFilePath(vendor));
  if (file == null)
  {
    return false;
  }
  file.delete();
  return true;
}

/**
 * Import a certificate file or a license archive.
 */
public void importFile(BIFile file)
    throws Exception
{
  // The extension picks the path. A "lar" archive imports every certificate it holds; a single
  // certificate goes straight to add. Either way the older-than-stored rule applies.
  if ("lar".equals(file.getExtension()))
  {
    importCertificates(file);
  }
  else if ("certificate".equals(file.getExtension()))
  {
    add(VendorCertificate.make(file));
  }
  else
  {
    throw new IllegalArgumentException("importFile argument must be a certificate file or license archive");
  }
}

/**
 * Import the certificates of a license archive file.
 */
public void importCertificates(BIFile file)
    throws Exception
{
  InputStream in = file.getInputStream();
  try
  {
    importLicenses(in);
  }
  finally
  {
    try
    {
      in.close();
    }
    catch (Exception e)
    {
    }
  }
}

/**
 * Import vendor licenses from a stream which can either
 * be a ZipInputStream or a stream that will be wrapped
 * with a ZipInputStream.
 */
public void importLicenses(InputStream origIn)
    throws Exception
{
  // A caller's ZipInputStream is used as is and left open for the caller. Any other stream is
  // wrapped, and the wrapper is closed at the end, which also closes the stream it wraps.
  ZipInputStream in = (origIn instanceof ZipInputStream)
      ? (ZipInputStream) origIn : new ZipInputStream(origIn);

  try
  {
    ZipEntry e = in.getNextEntry();
    while (e != null)
    {
      String name = e.getName();
      // Only entries under "certificates/" are read. Each one is read from the zip stream
      // positioned at the current entry; other entries are skipped by closeEntry.
      if (name.startsWith("certificates/"))
      {
        VendorCertificate lic = VendorCertificate.make("lar", in, false);
        // The result is ignored, so an older certificate in the archive is skipped silently.
        add(lic);
      }
      in.closeEntry();
      e = in.getNextEntry();
    }
  }
  finally
  {
    if (!(origIn instanceof ZipInputStream))
    {
      try
      {
        in.close();
      }
      catch (Exception e)
      {
      }
    }
  }
}

/**
 * Export vendor licenses to a stream which can either
 * be a ZipOutputStream or a stream that will be wrapped
 * with a ZipOutputStream.
 */
public void exportLicenses(OutputStream origOut)
    throws Exception
{
  init();

  // Same ownership rule as importLicenses: a caller's ZipOutputStream stays open, while a wrapper
  // created here is closed in finally.
  ZipOutputStream out = (origOut instanceof ZipOutputStream)
      ? (ZipOutputStream) origOut : new ZipOutputStream(origOut);

  try
  {
    BDirectory dir = (BDirectory) getSpace().findFile(getRootPath());
    if (dir == null) return;
    for (BIFile f : dir.listFiles())
    {
      if ("certificate".equals(f.getExtension()))
      {
        VendorCertificate certificate = VendorCertificate.make(f);
        // Entry names use the "certificates/" prefix that importLicenses reads, so an exported
        // archive can be imported again.
        ZipEntry ze = new ZipEntry("certificates/" + TextUtil.capitalize(certificate.getVendor()) + ".certificate");
        out.putNextEntry(ze);
        writeCertificate(certificate, out);
        out.closeEntry();
      }
    }
  }
  finally
  {
    if (!(origOut instanceof ZipOutputStream))
    {
      try
      {
        out.close();
      }
      catch (Exception e)
      {
      }
    }
  }
}

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** Invoke before operating on the database.
   *  Subclasses implement to do late loading.
   */
  protected void init()
  {
  }

  /**
   * Shared database rooted at !security/certificates. The directory is made inside a privileged
   * block. Checked failures are unwrapped: runtime exceptions are rethrown as they are, and others
   * are wrapped in BajaRuntimeException.
   */
  private static class LocalCertificateDatabase extends CertificateDatabase
  {

    public LocalCertificateDatabase()
    {
      super();
      try
      {
        certDbRoot = AccessController.doPrivileged((PrivilegedExceptionAction<BDirectory>) () -> BFileSystem.INSTANCE.makeDir(new FilePath("!security/certificates")));
      }
      catch (PrivilegedActionException e)
      {
        // unwrap to runtime exception
        Exception t = e.getException();
        if (t instanceof RuntimeException) throw (RuntimeException)t;
        throw new BajaRuntimeException(t);
      }
    }
  }

  /**
   * Built during class initialization. A failure in its constructor therefore fails initialization
   * of CertificateDatabase itself.
   */
  public static final CertificateDatabase LOCAL_INSTANCE = new LocalCertificateDatabase();
  public static final FilePath CERTS_PATH = new FilePath("!security/certificates");

  protected BFileSpace getSpace() { return certDbRoot.getFileSpace(); }
  protected FilePath getRootPath() { return certDbRoot.getFilePath(); }
  protected FilePath getFilePath(String vendor)
  {
    // Example: vendor "acme" maps to "Acme.certificate" under the root. add, getCertificate and
    // removeCertificate all share this name.
    return getRootPath().merge(TextUtil.capitalize(vendor)+".certificate");
  }

  protected void writeCertificate(VendorCertificate certificate, OutputStream out)
      throws Exception
  {
    // Flushes without closing, so the caller keeps the stream and further zip entries can follow.
    XWriter xw = new XWriter(out);
    certificate.save(xw);
    xw.flush();
  }

  protected BDirectory certDbRoot;
}
