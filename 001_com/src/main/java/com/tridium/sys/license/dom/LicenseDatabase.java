/*
 * Keeps vendor licenses as files in a directory tree, with one subdirectory per host id and one
 * ".license" file per license, and answers lookups, imports and exports over that tree. The query
 * and export methods call init() first; the local instance uses that hook to pull in licenses from
 * the shared licenses directory and its inbox once, before the first query. Lookups and removal
 * find a file by host directory plus a vendor or brand name, add writes XML through writeLicense,
 * and zip archives go through importLicenses and exportLicenses. The local subclass also queues
 * local-host licenses that came from an archive or the inbox and copies them out to the shared
 * directory.
 */
package com.tridium.sys.license.dom;

import com.tridium.sys.license.Brand;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.xml.XWriter;

/**
 * LicenseDatabase implements a persistent set of VendorLicenses. <p> On first
 * use, the static database will be loaded from disk. Automatically imports
 * licenses from the shared !security/licenses/inbox directory.
 */
public class LicenseDatabase extends LicenseSet {
    // Default instance that is the local license database
    public static final LicenseDatabase LOCAL_INSTANCE = new LocalLicenseDatabase();
    // The database directory
    protected BDirectory licenseDbRoot;
    // Location of the shared license file directory
    public final static FilePath LICENSES_DIR_PATH = new FilePath("!security/licenses");

    /**
     * The given directory becomes the root whose child directories are host ids; init() does
     * nothing here, so no importing happens.
     */
    public LicenseDatabase(BDirectory dir) {
        licenseDbRoot = dir;
    }

    /**
     * Leaves licenseDbRoot null, so a subclass must set it before anything reaches getSpace or
     * getRootPath.
     */
    protected LicenseDatabase() {
    }

    // The iterator does not synchronize on this object.
    public Iterator<VendorLicense> iterator() throws Exception {
        // The iterator takes its host id list when it is created, so hosts added later are not
        // visited.
        return new LicenseDatabaseIterator();
    }

    public boolean add(VendorLicense vL) throws Exception {
        // A host id of "*" is refused: nothing is written and add reports false.
        if (vL.getHostId().equals("*")) {
            return false;
        }
        // If a stored license for the same host, vendor and brand exists, an older generated stamp
        // is dropped, while an equal or newer one overwrites it. For example, with a stored stamp
        // of 200, an incoming 100 is rejected and an incoming 200 is written.
        VendorLicense pre = getLicense(vL.getHostId(), vL.getVendor(), vL.getBrandId());
        if (pre != null && vL.getGenerated() < pre.getGenerated()) {
            // an older license does not replace a newer one
            return false;
        }
        // makeHostDirectory creates the host directory if it is missing, and makeFile on the same
        // license name overwrites an existing file.
        BDirectory dir = makeHostDirectory(vL.getHostId());
        BIFile file = getSpace().makeFile(dir.getFilePath().merge(vL.getLicenseName() + ".license"));
        OutputStream out = file.getOutputStream();
        writeLicense(vL, out);
        // A failure while closing is swallowed, so add still reports true.
        try {
            out.close();
        } catch (Exception e) {
        }
        return true;
    }

    public boolean remove(VendorLicense vL) throws Exception {
        // Removal goes through removeLicense, which also deletes the host directory when it
        // becomes empty.
        return removeLicense(vL.getHostId(), vL.getVendor(), vL.getBrandId());
    }

    public void clear() throws Exception {
        // get top-level hostId dirs
        BIFile[] hostDirs = getSpace().makeDir(getRootPath(), null).listFiles();
        for (int i = 0; i < hostDirs.length; i++) {
            BIFile dir = hostDirs[i];
            if (!(dir instanceof BDirectory)) {
                continue;
            }
            // A host directory is deleted only when every child was a license file; any other file
            // or subdirectory keeps it.
            boolean doRemoveDir = true;
            for (final BIFile file : ((BDirectory) dir).listFiles()) {
                if ("license".equals(file.getExtension())) {
                    file.delete();
                } else {
                    doRemoveDir = false;
                }
            }
            if (doRemoveDir) {
                // only removes if there were no other subdirs (or files)
                dir.delete();
            }
        }
    }

    public HostLicenseSet toHostLicenseSet(String hostId, String brandId) throws Exception {
        // Reads the host's files directly and returns null when the host has no directory or no
        // license passes the brand filter.
        init();
        BIFile[] files;
        HostLicenseSet result = null;
        BDirectory dir = getHostDirectory(hostId);
        if (dir != null) {
            files = dir.listFiles();
            for (int i = 0; i < files.length; ++i) {
                BIFile file = files[i];
                if ("license".equals(file.getExtension())) {
                    VendorLicense vL = VendorLicense.make(file);
                    // A null filter accepts every license, and a license without a brand id passes
                    // any filter.
                    if (brandId == null || vL.getBrandId() == null ||
                            vL.getBrandId().equals(brandId)) {
                        // matches filtering criteria
                        if (result == null) {
                            result = new HostLicenseSet();
                        }
                        // Two files in one host directory that carry the same vendor both pass the
                        // filter here and cause the exception.
                        if (result.getVendorLicense(vL.getVendor()) != null) {
                            throw new RuntimeException("Duplicate licenses for same hostId and vendor: " +
                                    vL.getVendor());
                        }
                        result.add(vL);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Get a list of unique hostId's that have at least one
     * VendorLicense.
     *
     * @return a list of unique hostId's.
     */
    public String[] getHostIds() {
        // The root is located with findFile and is not created, unlike in clear, so a missing root
        // gives an empty array.
        init();
        List<String> result = new ArrayList<String>();
        BDirectory rootDir = ((BDirectory) (getSpace().findFile(getRootPath())));
        if (rootDir != null) {
            BIFile[] dirs = rootDir.listFiles();
            for (int i = 0; i < dirs.length; ++i) {
                BIFile hostDir = dirs[i];
                if (hostDir instanceof BDirectory) {
                    BIFile[] files = ((BDirectory) hostDir).listFiles();
                    for (int j = 0; j < files.length; ++j) {
                        BIFile file = files[j];
                        if ("license".equals(file.getExtension())) {
                            // The break keeps each host id to a single entry, and host directories
                            // that hold no license file are left out.
                            result.add(hostDir.getFileName());
                            break;
                        }
                    }
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Get all licenses for a specified hostId.
     *
     * @param hostId The ID of the host being searched.
     * @return a list of licenses for the specified hostId.
     */
    public VendorLicense[] getLicenses(String hostId) {
        // A null brand applies no brand filter at the start.
        return getLicenses(hostId, null);
    }

    /**
     * Get all VendorLicenses for a specified hostId.
     */
    public VendorLicense[] getLicenses(String hostId, String brand) {
        init();
        BIFile[] files;
        List<VendorLicense> result = new ArrayList<VendorLicense>();
        BDirectory dir = getHostDirectory(hostId);
        if (dir != null) {
            files = dir.listFiles();
            for (int i = 0; i < files.length; ++i) {
                BIFile file = files[i];
                if ("license".equals(file.getExtension())) {
                    try {
                        VendorLicense vL = VendorLicense.make(file);
                        // The first matching license that has a brand fixes the filter for the
                        // files after it. With files A (no brand), B (brand x) and C (brand y)
                        // listed in that order, A and B are kept, the filter becomes x after B,
                        // and C is skipped. The result therefore depends on listing order.
                        if (brand == null || vL.getBrandId() == null ||
                                brand.equals(vL.getBrandId())) {
                            result.add(vL);
                            brand = vL.getBrandId();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result.toArray(new VendorLicense[result.size()]);
    }

    public VendorLicense getLicense(String hostId, String vendor, String brandId) {
        init();
        VendorLicense result = null;
        BIFile file;
        BDirectory dir = getHostDirectory(hostId);
        if (dir != null) {
            String fileName;  // tridium licenses are filed under the brand id
            // For that one vendor, a non-null brand id picks the file name; otherwise the vendor
            // name does. For example, vendor "acme" looks for "acme.license".
            if ("tridium".equalsIgnoreCase(vendor) && brandId != null) {
                fileName = brandId;
            } else {
                fileName = vendor;
            }
            file = (BIFile) dir.getNavChild(fileName + ".license");
            try {
                result = file == null ? null : VendorLicense.make(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean removeLicense(String hostId, String vendor, String brandId) throws Exception {
        boolean result = false;
        BIFile file;
        BDirectory dir = getHostDirectory(hostId);
        if (dir != null) {
            String fileName;  // tridium licenses are filed under the brand id
            if ("tridium".equalsIgnoreCase(vendor) && brandId != null) {
                fileName = brandId;
            } else {
                fileName = vendor;
            }
            file = (BIFile) dir.getNavChild(fileName + ".license");
            if (file != null) {
                file.delete();
                result = true;
                // Removing the last file of a host also removes its directory, so getHostIds and
                // iteration no longer see that host.
                if (dir.listFiles().length == 0) {
                    dir.delete();
                }
            }
        }
        return result;
    }

    /**
     * Import a file (license or license archive)
     */
    public void importFile(BIFile file) throws Exception {
        // Only the extension decides the format: "lar" is treated as a zip archive and "license"
        // as a single file.
        if ("lar".equals(file.getExtension())) {
            importLicenses(file);
        } else if ("license".equals(file.getExtension())) {
            add(VendorLicense.make(file));
        } else {
            throw new IllegalArgumentException("importFile argument must be a license file or license archive");
        }
    }

    /**
     * Import licenses from a license archive.
     */
    public void importLicenses(BIFile file) throws Exception {
        InputStream in = file.getInputStream();
        try {
            importLicenses(in);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Import licenses from a license archive.
     */
    public void importLicenses(InputStream in) throws Exception {
        // A caller's ZipInputStream is used as it is; any other stream is wrapped. The finally
        // block closes only a wrapper created here, so a caller's zip stream stays open.
        ZipInputStream zipIn = in instanceof ZipInputStream ? (ZipInputStream) in : new ZipInputStream(in);
        try {
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                // Only entries whose names end in ".license" are read, each with source "lar",
                // which the local subclass uses to queue copies. Other entries are skipped.
                if (entry.getName().endsWith(".license")) {
                    add(VendorLicense.make("lar", zipIn, false));
                }
                // closeEntry advances past whatever of the entry remains unread, so the next
                // getNextEntry starts at the following entry.
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } finally {
            if (!(in instanceof ZipInputStream)) {
                try {
                    zipIn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Export licenses to a license archive.
     */
    public void exportLicenses(OutputStream out) throws Exception {

        init();

        // The caller's zip stream is reused or the output is wrapped, and the finally block closes
        // only a wrapper created here.
        ZipOutputStream zipOut = out instanceof ZipOutputStream ? (ZipOutputStream) out : new ZipOutputStream(out);

        try {

            BDirectory rootDir = ((BDirectory) (getSpace().findFile(getRootPath())));

            // With no root, the method returns early, but the finally block still closes the
            // wrapper, so the output ends up as an archive with no entries.
            if (rootDir == null) {
                return;
            }

            BIFile[] dirs = rootDir.listFiles();

            for (int i = 0; i < dirs.length; ++i) {
                BIFile hostDir = dirs[i];
                if (hostDir instanceof BDirectory) {
                    BIFile[] files = ((BDirectory) hostDir).listFiles();
                    for (int j = 0; j < files.length; ++j) {
                        BIFile file = files[j];
                        if ("license".equals(file.getExtension())) {
                            VendorLicense vL = VendorLicense.make(file);
                            // Entry paths use the host id read from the license, not the directory
                            // name. For example, host "abc" and license name "acme" give
                            // "licenses/abc/acme.license".
                            ZipEntry entry = new ZipEntry("licenses/" + vL.getHostId() + "/" + vL.getLicenseName() + ".license");
                            zipOut.putNextEntry(entry);
                            // writeLicense only flushes its writer, so the zip stream stays open
                            // for the next entry.
                            writeLicense(vL, zipOut);
                            zipOut.closeEntry();
                        }
                    }
                }
            }
        } finally {
            if (!(out instanceof ZipOutputStream)) {
                try {
                    zipOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Export licenses to a license archive.
     */
    public void exportLicenses(String[] hostIds, OutputStream out) throws Exception {

        init();

        ZipOutputStream zipOut = out instanceof ZipOutputStream ? (ZipOutputStream) out : new ZipOutputStream(out);

        try {

            BDirectory rootDir = ((BDirectory) (getSpace().findFile(getRootPath())));

            if (rootDir == null) {
                return;
            }

            for (String id : hostIds) {
                // Requested host ids with no directory under the root are skipped without error.
                BDirectory hostDir = (BDirectory) rootDir.getNavChild(id);
                if (hostDir != null) {
                    BIFile[] files = hostDir.listFiles();
                    for (int j = 0; j < files.length; ++j) {
                        BIFile file = files[j];
                        if ("license".equals(file.getExtension())) {
                            VendorLicense vL = VendorLicense.make(file);
                            ZipEntry entry = new ZipEntry("licenses/" + vL.getHostId() + "/" + vL.getLicenseName() + ".license");
                            zipOut.putNextEntry(entry);
                            writeLicense(vL, zipOut);
                            zipOut.closeEntry();
                        }
                    }
                }
            }
        } finally {
            if (!(out instanceof ZipOutputStream)) {
                try {
                    zipOut.close();
                } catch (Exception e) {
                }
            }
        }

    }


    // protected operations

    protected BDirectory getHostDirectory(String hostId) {
        // findFile gives null for an unknown host, and every caller checks for null before
        // listing.
        return (BDirectory) getSpace().findFile(getRootPath().merge(hostId));
    }

    protected BDirectory makeHostDirectory(String hostId) throws Exception {
        // Unlike getHostDirectory, this creates the host directory when it is missing.
        return getSpace().makeDir(getRootPath().merge(hostId));
    }

    protected BFileSpace getSpace() {
        // The file space and root path both come from licenseDbRoot, so all file access stays
        // under that one directory.
        return licenseDbRoot.getFileSpace();
    }

    protected FilePath getRootPath() {
        return licenseDbRoot.getFilePath();
    }

    /**
     * Hook for subclasses to prepare the database before it is used.
     */
    protected void init() {
    }

    protected void writeLicense(VendorLicense vL, OutputStream out) throws Exception {
        // The writer is flushed but not closed, which leaves the underlying stream to the caller.
        XWriter w = new XWriter(out);
        vL.save(w);
        w.flush();
    }

    // Member classes

    /**
     * Iterator over the licenses in a LicenseDatabase.
     */
    private class LicenseDatabaseIterator implements Iterator<VendorLicense> {
        /**
         * Host ids taken at construction; hostIdx is the host currently being read,
         * licensesForHost holds its licenses or is null between hosts, and licenseIdx is the next
         * license to return.
         */
        private final String[] hostIds;
        private int hostIdx;
        private VendorLicense[] licensesForHost;
        private int licenseIdx;

        public LicenseDatabaseIterator() throws Exception {
            hostIds = getHostIds();
            // An index of -1 means no host has been loaded yet, so the first hasNext starts at
            // host 0.
            hostIdx = -1;
            licensesForHost = null;
            licenseIdx = -1;
        }

        public boolean hasNext() {
            try {
                // loop looking ahead for valid licenses on the
                // next hostId by rolling the hostIdx index.
                for (; ; ) {
                    // The loop loads the next host's licenses when none are held, reports true
                    // while licenses remain in the current array, and releases the array once it
                    // is used up. This passes over hosts whose arrays are empty.
                    if (licensesForHost == null) {
                        if (hostIdx + 1 < hostIds.length) {
                            ++hostIdx;
                            // Licenses are read without a brand filter, and a host whose files all
                            // fail to parse yields an empty array, which the loop skips.
                            licensesForHost = getLicenses(hostIds[hostIdx]);
                            licenseIdx = 0;
                        } else {
                            // exhausted the search
                            licensesForHost = null;
                            licenseIdx = -1;
                            return false;
                        }
                    } else if (licenseIdx < licensesForHost.length) {
                        // valid licenses pointed to by licenseIdx
                        return true;
                    } else {
                        // ready to roll hostIdx, to the next hostId
                        licensesForHost = null;
                        licenseIdx = -1;
                    }
                }
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                // Iterator methods cannot throw checked exceptions, so these are wrapped in a
                // runtime exception while runtime exceptions pass through unchanged.
                throw new BajaRuntimeException(e);
            }
        }

        public VendorLicense next() {
            // hasNext only moves between hosts and never consumes a license, so calling it first
            // here is harmless; next alone advances licenseIdx.
            if (hasNext()) {
                VendorLicense license = licensesForHost[licenseIdx];
                ++licenseIdx;
                return license;
            } else {
                throw new IllegalStateException("Called next() when hasNext==false");
            }
        }

        public void remove() {
            // Removal through the iterator is not supported.
            throw new UnsupportedOperationException();
        }
    }


    /**
     * The static local instance, rooted at "!security/licenses/db" in the local file system, with
     * its init importing from the shared directory.
     */
    private static class LocalLicenseDatabase extends LicenseDatabase {

        public LocalLicenseDatabase() {
            try {
                // makeDir creates the database directory if it is missing; checked failures are
                // rethrown unchecked because the static field initializer cannot throw them.
                licenseDbRoot = BFileSystem.INSTANCE.makeDir(new FilePath("!security/licenses/db"));
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new BajaRuntimeException(e);
            }
        }

        protected void init() {
            // The flag is set before any work. Inside this method, add calls getLicense, which
            // calls init again, and that call must return at once. A failed init is also not
            // retried.
            if (initialized) {
                return;
            }
            initialized = true;
            try {
                // The brand is read first so that exportNewLicenses can filter queued licenses by
                // it.
                brandId = getBrand();
                // The shared directory is read first, keeping this host's files there. Then the
                // inbox is read, and every license file in it is deleted after import.
                importDir(BFileSystem.INSTANCE.makeDir(LICENSES_DIR_PATH), false);
                importDir(BFileSystem.INSTANCE.makeDir(LICENSES_DIR_PATH.merge("inbox")), true);
                exportNewLicenses();
            } catch (Exception e) {
                // Errors are logged and swallowed, leaving the database usable with whatever was
                // imported before the failure.
                Logger.getLogger("sys.license").log(Level.SEVERE, "Error initializing local license database", e);
                e.printStackTrace();
            }
        }

        private String getBrand() {
            // load from the brand properties file
            BIFile brandPropertiesFile = BFileSystem.INSTANCE.findFile(Brand.BRAND_PROPS_PATH);
            if (brandPropertiesFile != null) {
                Properties brandProperties = new Properties();
                try (InputStream in = brandPropertiesFile.getInputStream()) {
                    // import current Brand configuration
                    brandProperties.load(in);
                    if (brandProperties.containsKey("brand.id")) {
                        return brandProperties.getProperty("brand.id");
                    }
                } catch (Exception ex) {
                }
            }

            BIFile licensesDir = BFileSystem.INSTANCE.findFile(LICENSES_DIR_PATH);
            // Takes the brand of the first license file in the shared directory that belongs to
            // this host and has a brand id; files that fail to load are skipped.
            for (BIFile file : licensesDir == null ? new BIFile[0] : BFileSystem.INSTANCE.getChildren(licensesDir)) {
                if ("license".equals(file.getExtension())) {
                    VendorLicense vendorLicense = new VendorLicense();
                    try {
                        vendorLicense.load(file);
                        if ((!vendorLicense.getHostId().equals(Sys.getHostId())) ||
                                (vendorLicense.getBrandId() == null)) {
                            continue;
                        }
                        return vendorLicense.getBrandId();
                    } catch (Exception ignored) {   // invalid or unsigned license file
                    }
                }
            }
            // A null brand can still be filled in by add when a local branded license is imported.
            return null;
        }

        /*
         * imports the license files and archives in the local directory
         * passed in to the database. Archives, licenses for other hosts and,
         * if fromInbox is true, all license files are deleted after import.
         */
        protected void importDir(BDirectory dir, boolean fromInbox)
                throws Exception {
            Logger log = Logger.getLogger("sys.license");
            BIFile[] inboxFiles = dir.listFiles();
            for (int i = 0; i < inboxFiles.length; ++i) {
                BIFile file = inboxFiles[i];
                if ("license".equals(file.getExtension())) {
                    VendorLicense vL = VendorLicense.make(file);
                    add(vL);
                    // licenses for this host stay in the shared directory
                    // unless they came from the inbox
                    if (!fromInbox && vL.getHostId().equals(Sys.getHostId())) {
                        continue;
                    }
                    try {
                        file.delete();
                        log.info("moved " + file);
                    } catch (Exception e) {
                        log.log(Level.WARNING, "error deleting " + file, e);
                    }
                } else if ("lar".equals(file.getExtension())) {
                    // The archive goes through importFile and importLicenses, so each entry
                    // reaches add with source "lar" and is deleted afterward whatever host it
                    // belongs to.
                    importFile(file);
                    try {
                        file.delete();
                        log.info("imported and removed license archive " + file);
                    } catch (Exception e) {
                        log.log(Level.WARNING, "error deleting " + file, e);
                    }
                }
            }
        }

        public boolean add(VendorLicense vL) throws Exception {
            // Nothing is queued or learned when the base add refused the license, such as for host
            // "*" or an older generated stamp.
            boolean modified = super.add(vL);
            if (!modified) {
                return modified;
            }
            // licenses for the local host that came from an archive or
            // the inbox are added to the copyList.
            // exportNewLicenses() will write them out.
            String source = vL.getSource();
            // Only this host's licenses from an archive, or from a source path that contains
            // "licenses/inbox/" after its first character, are queued for copying to the shared
            // directory.
            if (Sys.getHostId().equals(vL.getHostId()) &&
                    ("lar".equals(source) || source.indexOf("licenses/inbox/") > 0)) {
                copyList.add(vL);
            }
            // The first local branded license added fills in the brand when none was found
            // earlier, so exportNewLicenses can proceed.
            if (brandId == null && Sys.getHostId().equals(vL.getHostId()) &&
                    vL.getBrandId() != null) {
                brandId = vL.getBrandId();
            }
            return modified;
        }

        private void exportNewLicenses() {
            Logger log = Logger.getLogger("sys.license");
            // Without a brand, nothing is exported, and because this return comes before the
            // clear, the queue is kept.
            if (brandId == null) {
                log.severe("Could not determine brand");
                return;
            }
            for (Object o : copyList) {
                VendorLicense vL = (VendorLicense) o;
                try {
                    // Licenses with a different brand are skipped, while licenses with no brand
                    // are always exported.
                    if (vL.getBrandId() != null &&
                            !vL.getBrandId().equals(brandId)) {
                        continue;
                    }
                    // Each copy is named by its license name in the shared directory, overwriting
                    // any file of that name.
                    FilePath fp = new FilePath("!security/licenses/" + vL.getLicenseName() +
                            ".license");
                    BIFile file = BFileSystem.INSTANCE.makeFile(fp);
                    log.info("LicenseDatabase is exporting new license to " + file);
                    vL.save(file);
                } catch (Exception e) {
                    log.log(Level.SEVERE,
                            String.format("LicenseDatabase " +
                                    "could not copy license file to %s",
                                    LICENSES_DIR_PATH.getBody()), e);
                }
            }
            // The queue is cleared after the loop, including licenses that were skipped or failed
            // to copy.
            copyList.clear();
        }

        private boolean initialized = false;
        private String brandId;
        // new licenses to be copied out to the shared
        // licenses directory by exportNewLicenses()
        private final List<VendorLicense> copyList = new ArrayList<VendorLicense>();
    }
}
