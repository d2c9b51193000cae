/*
 * Holds vendor licenses in an in-memory list and builds per-host views, file loads and text dumps
 * on top of iterator() and add(). Subclasses that override those two methods, or toHostLicenseSet
 * with a brand, change what the other methods see without changing them. toHostLicenseSet filters
 * by host id and optional brand and rejects two licenses for one vendor.
 */
package com.tridium.sys.license.dom;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.nre.util.TextUtil;

/**
 * LicenseSet is a simple collection of vendor licenses.
 *
 */
public class LicenseSet {

   public Iterator<VendorLicense> iterator() throws Exception
   { 
      // Returns the list's own iterator, so changing the set while iterating follows ArrayList's
      // rules.
      return list.iterator(); 
   }

   public boolean add(VendorLicense vL) throws Exception 
   { 
      list.add(vL); 
      // The license is always appended, even if it is a duplicate, yet false is returned, so the
      // result cannot show whether the set changed.
      return false; 
   }

   public boolean remove(VendorLicense vL) throws Exception 
   { 
      return list.remove(vL); 
   }

   public void clear() throws Exception 
   { 
      list.clear();
   }

   public HostLicenseSet toHostLicenseSet(String hostId)
      throws Exception 
   {
      // A null brand id turns brand filtering off.
      return toHostLicenseSet(hostId, null);
   } 

   public HostLicenseSet toHostLicenseSet(String hostId, String brandId)
      throws Exception
   {
      HostLicenseSet result = null;
      // Scans every license and returns null, not an empty set, when none matches the host and
      // brand.
      for(Iterator it = iterator(); it.hasNext(); )
      {
         VendorLicense vL = (VendorLicense)it.next();
         // Host ids are matched exactly, so a license for "*" is returned only when "*" is the
         // requested host id.
         if (hostId.equals(vL.getHostId()))
         {
            if (brandId == null ||
                vL.getBrandId() == null ||
                vL.getBrandId().equals(brandId))
            {
               // matches filtering criteria
               if (result == null)
                  result = new HostLicenseSet();
               // A second license for a vendor already in the result throws, even when the two
               // licenses differ in brand.
               if (result.getVendorLicense(vL.getVendor()) != null)
                  throw new RuntimeException("Duplicate licenses for same hostId and vendor: " +
                     vL.getVendor());
               result.add(vL);
            }
         }
      }
      return result;
   }

   public void load(BDirectory dir)
   {
      BIFile[] files = dir.listFiles();
      // A null listing is treated as an empty directory.
      for (int i = 0; files != null && i < files.length; ++i)
      {
         BIFile file = files[i];
         // Subdirectories and files without the ".license" extension are skipped, and a file that
         // fails to load is printed while loading continues with the rest.
         if (!file.isDirectory() && "license".equals(file.getExtension()))
         {
            try 
            {
               VendorLicense vL = VendorLicense.make(file);
               add(vL);
            }
            catch (Exception e)
            {
               System.out.println("ERROR: Cannot read \"" + file + "\"");
               e.printStackTrace();
            }
         }
      }
   }

   public void dump() 
      throws Exception
   {
      dump(new PrintWriter(System.out));
   }
 
   public void dump(PrintWriter out)
      throws Exception
   {
      // Prints the class name first, then each license in iterator order.
      out.println(TextUtil.getClassName(getClass()));
      for(Iterator it = iterator(); it.hasNext(); )
      {
         VendorLicense l = (VendorLicense)it.next();
         l.dump(out);
      }
   }

   // ----------- member data ----------

   private List<VendorLicense> list = new ArrayList<VendorLicense>();
}
