/*
 * Holds vendor certificates in an in-memory list in insertion order. load fills it from the
 * certificate files of one directory, skipping subdirectories and printing read failures instead
 * of throwing them.
 */
package com.tridium.sys.license.dom;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.nre.util.TextUtil;

/**
 * CertificateSet manages a set of certificates.
 */
public class CertificateSet
{
////////////////////////////////////////////////////////////////
//Provisioning
////////////////////////////////////////////////////////////////

public VendorCertificate[] getCertificates()
    throws Exception
{
  VendorCertificate[] c = new VendorCertificate[list.size()];
  list.toArray(c);
  return c;
}

public boolean add(VendorCertificate certificate)
    throws Exception
{
  list.add(certificate);
  // Always reports false: nothing is ever replaced, and an equal certificate added twice is simply
  // kept twice.
  return false;
}

public boolean remove(VendorCertificate certificate)
    throws Exception
{
  return list.remove(certificate);
}

public void clear()
    throws Exception
{
  list.clear();
}

public void load(BDirectory dir)
{
  BIFile[] files = dir.listFiles();

  for (int i = 0; files != null && i < files.length; ++i)
  {
    BIFile f = files[i];
    // Directories are skipped even when their name carries the certificate extension.
    if (!f.isDirectory())
    {
      if ("certificate".equals(f.getExtension()))
      {
        try
        {
          VendorCertificate cert = VendorCertificate.make(f);
          add(cert);
        }
        catch (Exception e)
        {
          // One unreadable file is reported and skipped, so the remaining files still load.
          System.out.println("ERROR: Cannot read \"" + f + "\"");
          e.printStackTrace();
        }
      }
    }
  }

}

////////////////////////////////////////////////////////////////
// Dump
////////////////////////////////////////////////////////////////

public void dump()
    throws Exception
{
  PrintWriter out = new PrintWriter(System.out);
  dump(out);
}

public void dump(PrintWriter out)
    throws Exception
{
  out.println(TextUtil.getClassName(getClass()));
  for (VendorCertificate cert : list)
  {
    cert.dump(out);
  }
}

  public CertificateSet() {}
  private List<VendorCertificate> list = new ArrayList<>();

}
