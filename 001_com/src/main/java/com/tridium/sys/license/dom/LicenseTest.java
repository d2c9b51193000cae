/*
 * Exercises the license DOM classes and is run from main, which calls readTridium, fromScratch and
 * licenseSet in that order. Every check goes through verify, which counts each passing check in
 * verifies and throws on the first failure, so the final line prints only when all checks pass.
 * roundRobinIO writes a VendorLicense to bytes, parses them into a new object and compares the two
 * field by field and then byte by byte. licenseSet writes its own license files under
 * !security/licenses/test before loading them.
 */
package com.tridium.sys.license.dom;

import com.tridium.sys.NreLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.util.Version;
import javax.baja.xml.XWriter;

/**
 * LicenseTest is used for development testing.
 */
public class LicenseTest
{ 
  /**
   * Main entry
   */
  public static void main(String[] args) throws Exception
  {
    LicenseTest test = new LicenseTest();
    test.readTridium();
    test.fromScratch();
    test.licenseSet();
    System.out.println("ALL TESTS PASSED [" + test.verifies + "]");
  }

  /**
   * Read Tridium.license (or Vykon.license) from !security/licenses
   */
  public void readTridium() throws Exception
  {
    BIFile f = BFileSystem.INSTANCE.findFile(new FilePath("!security/licenses/Tridium.license"));
    // Falls back to Vykon.license only when Tridium.license is not found.
    if (f == null) f = BFileSystem.INSTANCE.findFile(new FilePath("!security/licenses/Vykon.license"));
    VendorLicense x = this.trid = new VendorLicense();
    x.load(f);
    // The installed license must report Long.MAX_VALUE as its expiration and must carry this
    // machine's host id.
    verify(x.getExpiration() == Long.MAX_VALUE);
    verify(x.getHostId().equals(NreLib.getHostId()));
    verify(x.getVendor().equals("Tridium"));
    verify(x.getVersion() != null);

    Feature f0 = x.getFeature("about");
    // Feature lookup ignores case and returns the same instance, while getName and getKey keep the
    // stored spelling.
    verify(f0 == x.getFeature("AbOuT"));
    verify(f0.getName().equals("about"));
    verify(f0.getKey().equals("about"));
    verify(f0.getExpiration() == Long.MAX_VALUE);
    verify(f0.get("owner") != null);
    verify(f0.get("project") != null);
    verify(f0.get("foobar") == null);
    // The two-argument get returns the supplied default when the key is absent.
    verify(f0.get("foobar", "rocking").equals("rocking"));

    Feature.Brand brand = x.getBrandFeature();
    verifyEq(brand.getStationIn(), "*");
    verifyEq(brand.getStationOut(), "*");
    verifyEq(brand.getWbIn(), "*");
    verifyEq(brand.getWbOut(), "*");

    // Saving to a discarded stream only checks that save completes without throwing.
    x.save(new ByteArrayOutputStream());

    this.roundRobinIO(this.trid);
  }

  /**
   * Build a license in memory from scratch
   */
  public void fromScratch() throws Exception
  {
    VendorLicense x = new VendorLicense();
    x.setVendor("sampleco");
    x.setVersion(new Version("3.2"));
    x.setHostId("win-host-id");
    // The signature is arbitrary text here, because only the write and reread are tested.
    x.setSignature("abcdefghijklmnopqrstuvwxyz");
    roundRobinIO(x);

    Feature f = x.addFeature("kickIt");
    // A lookup spelled differently ("KickIt") still finds the feature added as "kickIt".
    verify(x.getFeature("KickIt") == f);
    verify(f.getParent() == x);
    verify(f.getName().equals("kickIt"));
    verify(f.list().length == 0);
    roundRobinIO(x);

    f.set("alpha", "bravo");
    f.set("charlie", "delta");
    // Boolean and int values are stored as keys too, so list grows to 4 entries, and getb and geti
    // return the stored values rather than their defaults.
    f.set("bool", false);
    f.set("int", 77);
    verify(f.list().length == 4);
    verifyEq(f.get("alpha"), "bravo");
    verifyEq(f.get("charlie"), "delta");
    verify(f.getb("bool", true) == false);
    verify(f.geti("int", 99) == 77);
    roundRobinIO(x);

    // After removal a case-insensitive lookup returns null, and the round trip confirms the
    // feature is gone from the saved form.
    x.removeFeature("kickIt");
    verify(x.getFeature("KickIt") == null);
    roundRobinIO(x);
  }

  /**
   * LicenseSet tests.
   * A          A-tridium.license    vykon
   * A          A-acme.license
   * B          B-tridium.license    vykon
   * C          C-tridium-1.license  vykon
   * C          C-tridium-2.license  vykon
   * D          D-tridium-1.license  tridium
   * D          D-tridium-2.license  vykon
   */
  public void licenseSet() throws Exception
  {
    // setup -- build license files
    BDirectory dir = BFileSystem.INSTANCE.makeDir(new FilePath("!security/licenses/test"), null);
    // With a null file name makeLic names the file host-vendor.license, so this call writes
    // "A-tridium.license".
    VendorLicense A_tridium = makeLic(dir, "A", "tridium", "vykon", null);
    VendorLicense A_acme = makeLic(dir, "A", "acme", null, null);
    VendorLicense B_tridium = makeLic(dir, "B", "tridium", "vykon", null);
    // Host C gets two tridium licenses with the same brand, which is the conflict expected at the
    // C lookup.
    makeLic(dir, "C", "tridium", "vykon", "C-tridium-1.license");
    makeLic(dir, "C", "tridium", "vykon", "C-tridium-2.license");
    VendorLicense D_tridium = makeLic(dir, "D", "tridium", "tridium", "D-tridium-1.license");
    VendorLicense D_vykon = makeLic(dir, "D", "tridium", "vykon", "D-tridium-2.license");

    // load
    LicenseSet set = new LicenseSet();
    set.load(dir);

    // bad host
    verify(set.toHostLicenseSet("no way", "vykon") == null);

    // host A
    HostLicenseSet A = set.toHostLicenseSet("A", "vykon");
    // Host A combines an acme and a tridium license, and getTridiumLicense returns the one whose
    // vendor is "tridium".
    verifyEq(A.getHostId(), "A");
    verifyEq(A.getVendorLicense("acme"), A_acme);
    verifyEq(A.getVendorLicense("tridium"), A_tridium);
    verifyEq(A.getTridiumLicense(), A_tridium);
    verifyEq(A.getBrandFeature().getBrandId(), "vykon");

    // host B
    HostLicenseSet B = set.toHostLicenseSet("B", "vykon");
    verifyEq(B.getHostId(), "B");
    verifyEq(B.getTridiumLicense(), B_tridium);
    verifyEq(B.getBrandFeature().getBrandId(), "vykon");

    // host C -- conflict, multiple tridium licenses
    Exception err = null;
    try
    {
      set.toHostLicenseSet("C", "vykon");
    }
    catch (Exception e) { err = e; }
    // Only checks that some exception was thrown, not its type or message.
    verify(err != null);

    // host D -- multiple brands
    HostLicenseSet D_nre = set.toHostLicenseSet("D", "tridium");
    verifyEq(D_nre.getHostId(), "D");
    verifyEq(D_nre.getTridiumLicense(), D_tridium);
    verifyEq(D_nre.getBrandFeature().getBrandId(), "tridium");

    HostLicenseSet D_vykonSet = set.toHostLicenseSet("D", "vykon");
    verifyEq(D_vykonSet.getHostId(), "D");
    verifyEq(D_vykonSet.getTridiumLicense(), D_vykon);
    verifyEq(D_vykonSet.getBrandFeature().getBrandId(), "vykon");
  }

  /**
   * Make a license file
   */
  VendorLicense makeLic(BIFile dir, String host, String vendor, String brandId, String fname)
    throws Exception
  {
    VendorLicense x = new VendorLicense();
    x.setHostId(host);
    x.setVendor(vendor);
    x.setVersion(new Version("3.3"));
    x.setSignature("sig");
    // Only tridium licenses get a brand feature, and a null brandId becomes "vykon"; A_acme
    // therefore has no brand feature.
    if (vendor.equals("tridium"))
      x.addFeature("brand").set("brandId", brandId == null ? "vykon" : brandId);
    if (fname == null)
      fname = host + "-" + vendor + ".license";
    // The file name is merged onto the directory path, so every file lands inside the test
    // directory.
    FilePath file = dir.getFilePath().merge(fname);
    BIFile f = BFileSystem.INSTANCE.makeFile(file, null);
    x.save(f);
    return x;
  }

  /**
   * Test that a VendorLicense writes and rereads to XML without any change
   */
  public void roundRobinIO(VendorLicense x1)
    throws Exception
  {
    byte[] buf = this.saveToBuf(x1);
    ByteArrayInputStream in = new ByteArrayInputStream(buf);
    VendorLicense x2 = new VendorLicense();
    // The new object is given the same source as the original.
    x2.load(x1.getSource(), in);
    verifyEq(x1, x2);
  }

  //////////////////////////////////////////////////////////////////
  // Verify
  //////////////////////////////////////////////////////////////////

  public void verifyEq(VendorLicense a, VendorLicense b)
    throws Exception
  {
    verifyEq(a.getVendor(), b.getVendor());
    verifyEq(a.getExpiration(), b.getExpiration());
    verifyEq(a.getHostId(), b.getHostId());

    // Features are paired by index, so both licenses must list them in the same order.
    Feature[] ax = a.getFeatures();
    Feature[] bx = b.getFeatures();
    verify(ax.length == bx.length);
    for (int i=0; i<ax.length; ++i) verifyEq(ax[i], bx[i]);

    // The final byte comparison also catches differences that the field checks above skip, such as
    // version or signature.
    verifyEq(saveToBuf(a), saveToBuf(b));
  }

  public void verifyEq(Feature a, Feature b)
  {
    verifyEq(a.getName(), b.getName());
    verifyEq(a.getExpiration(), b.getExpiration());

    String[] ax = a.list();
    String[] bx = b.list();
    verify(ax.length == bx.length);
    for (int i=0; i<ax.length; ++i)
    {
      String ak = ax[i];
      String bk = bx[i];
      verifyEq(ak, bk);
      // Values are compared key by key in list order, so the key order must also survive the round
      // trip.
      verifyEq(a.get(ak), b.get(bk));
    }
  }

  public void verifyEq(String a, String b)
  {
    // A null string matches only another null.
    if (a == null) verify(b == null);
    else verify(a.equals(b));
  }

  public void verifyEq(long a, long b)
  {
    verify(a == b);
  }

  public void verifyEq(byte[] a, byte[] b)
  {
    // A length mismatch fails before the loop, so the loop never reads past the end of b.
    verify(a.length == b.length);
    boolean same = true;
    for (int i=0; i<a.length; ++i)
      if (a[i] != b[i]) { same = false; break; }
    verify(same);
  }

  public void verify(boolean b)
  {
    if (b)
    {
      this.verifies++;
      return;
    }
    // Failures are not counted; the first one stops the whole run.
    throw new RuntimeException("Test failed");
  }

  public byte[] saveToBuf(VendorLicense x1)
    throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Saving through the XWriter overload gives the pretty-printed form that the byte comparison
    // relies on.
    x1.save(new XWriter(out));
    return out.toByteArray();
  }

  /**
   * Counts the passing checks printed by main.
   */
  int verifies = 0;

  /**
   * Holds the license loaded by readTridium.
   */
  VendorLicense trid;

  static final long NEVER = Long.MAX_VALUE;
}
