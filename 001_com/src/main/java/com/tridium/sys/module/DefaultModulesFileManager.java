/*
 * Scans the modules directory under the Niagara home for jar and sjar files and turns each one
 * whose manifest qualifies into a managed module file; it also walks bin/ext recursively for
 * extension jars. Two static caches keyed by file name hold the parsed module files and the names
 * already judged not to be modules, so a later scan reopens a jar only when its name, size or
 * modification time has changed. Each update copies the cache into a fresh ModuleFileSet, indexed
 * by module name and runtime profile, by module part name and by file name, and swaps it in. The
 * lookup methods call init first, so the first lookup triggers the scan, and update can also
 * report what changed against the previous set.
 */
package com.tridium.sys.module;

import com.tridium.crypto.core.cert.TridiumCertValidator;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.sys.DefaultBootEnv;
import com.tridium.sys.Nre;
import com.tridium.util.MapUtil;
import com.tridium.util.jar.ModuleEntry;
import com.tridium.util.jar.ModuleFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Each instance holds its own published ModuleFileSet, while the caches it is built from are
 * static and so shared by every instance.
 */
public class DefaultModulesFileManager implements ModulesFileManager
{

   /**
    * Null when the module name is unknown or when it has no entry for that exact profile.
    */
   @Override public File findModuleFile(String moduleName, RuntimeProfile profile)
   {
      init(false);
      ManagedModuleFile managedDependency = moduleFileSet.getByModuleName(moduleName, profile);
      return managedDependency == null ? null : managedDependency.getFile();
   }

   /**
    * Returns one file per runtime profile registered under the name, in HashMap order; an unknown
    * name gives null rather than an empty array.
    */
   @Override public File[] findModuleFiles(String moduleName)
   {
      init(false);
      ManagedModuleFile[] managedModules = moduleFileSet.getByModuleName(moduleName);
      return managedModules == null ? null : Arrays.stream(managedModules).map(ManagedFile::getFile).toArray(File[]::new);
   }

   /**
    * The part name is the manifest "name" attribute, which can differ from the module name used by
    * findModuleFile.
    */
   @Override public File findDependency(String modulePartName)
   {
      init(false);
      ManagedModuleFile managedDependency = moduleFileSet.getByModulePartName(modulePartName);
      return managedDependency == null ? null : managedDependency.getFile();
   }

   /**
    * bin/ext is scanned once and kept in the static extFiles map, so later calls return that same
    * result without looking at the directory again.
    */
   @Override public Collection<ManagedFile> getExtFiles()
   {
      if (extFiles == null)
      {
         extFiles = getExtFiles(new File(Nre.niagaraHome, "bin/ext"), "bin/ext", new HashMap<>());
      }
      return extFiles.values();
   }

   /**
    * Keys are relative paths rather than bare names, e.g. a jar at bin/ext/lib/a.jar is found only
    * as "bin/ext/lib/a.jar".
    */
   @Override
   public ManagedFile getExtFile(String fileName)
   {
      getExtFiles();
      return extFiles.get(fileName);
   }

   /**
    * Empty when the boot environment is not a DefaultBootEnv; the cast expects that environment's
    * manager to be this class.
    */
   public static Optional<DefaultModulesFileManager> get()
   {
      return Nre.bootEnv instanceof DefaultBootEnv
         ? Optional.of((DefaultModulesFileManager)((DefaultBootEnv)Nre.bootEnv).getModulesFileManager())
         : Optional.empty();
   }

   /**
    * Once a set exists the flag is ignored and the existing set is returned. Otherwise the flag
    * travels down to makeManagedFile, where true keeps each newly parsed manifest in memory.
    */
   public ModuleFileSet init(boolean justModulePartAndVersion)
   {
      if (moduleFileSet != null)
      {
         return moduleFileSet;
      }
      update(justModulePartAndVersion);
      return moduleFileSet;
   }

   public void update(boolean justModulePartAndVersion)
   {
      update(false, justModulePartAndVersion);
   }

   /**
    * The new set replaces the field before the comparison runs, so compareModuleFiles sees it as
    * current. Returns null unless calculateChanges is true.
    */
   public MapUtil.ComparisonResults<ManagedModuleFile> update(boolean calculateChanges, boolean isUpdating)
   {
      // A fresh set is built so that files dropped from the cache also disappear from the lookups.
      ModuleFileSet next = new ModuleFileSet();
      updateManagedFileCache(isUpdating).values().forEach(next::add);
      ModuleFileSet previous = moduleFileSet;
      moduleFileSet = next;
      return calculateChanges ? compareModuleFiles(previous) : null;
   }

   /**
    * Must run after the set has been built, since it reads the current set directly. Entries are
    * matched by file name and count as unchanged only when their modification times are equal; a
    * null previous is passed through as null.
    */
   public MapUtil.ComparisonResults<ManagedModuleFile>
      compareModuleFiles(ModuleFileSet previous)
   {
      return MapUtil.compare(
         previous == null ? null : previous.byFileName,
         moduleFileSet.byFileName,
         (a, b) -> a.getFileLastModified() == b.getFileLastModified());
   }

   /**
    * Reads the current set directly, so init or update must have run first. Later getManifest
    * calls then reread each jar; the cast holds because makeManagedFile only creates
    * DefaultManagedModuleFile entries.
    */
   public void clearCachedManifests()
   {
      moduleFileSet
         .iterator()
         .forEachRemaining(managedModuleFile ->
            ((DefaultManagedModuleFile)managedModuleFile).clearCachedManifest());
   }

   /**
    * path is the relative prefix for dir, and each file's key extends it. A jar with no module.xml
    * becomes a plain managed file. A jar with a manifest becomes a module file only if it declares
    * runtimeProfile and sets both nre and installable to false.
    */
   private Map<String, ManagedFile> getExtFiles(File dir, String path, Map<String, ManagedFile> extFiles)
   {
      for (File file : dir.listFiles())
      {
         final String filePath = String.format("%s/%s", path, file.getName());
         if (file.isDirectory())
         {
            getExtFiles(file, filePath, extFiles);
         }
         else if (file.getName().endsWith(".jar"))
         {
            try
            {
               try (JarFile jar = new JarFile(file))
               {
                  JarEntry manifest = jar.getJarEntry("META-INF/module.xml");
                  if (manifest == null)
                  {
                     // An entry only at the lower-case path is left out with a warning instead of
                     // being registered as a plain jar.
                     if (jar.getJarEntry("meta-inf/module.xml") == null)
                     {
                        extFiles.put(filePath, new DefaultManagedFile(file, path));
                     }
                     else
                     {
                        Logger.getLogger("baja").log(Level.WARNING, String.format(
                           "ext/%s ignored, no manifest at META-INF/module.xml (is it an AX module?)",
                           file.getName()));
                     }
                  }
                  else
                  {
                     XElem manifestElem = XParser.make(new BufferedInputStream(jar.getInputStream(manifest))).parse();
                     // Both getb calls default to true, so a missing nre or installable attribute
                     // also rejects the jar.
                     if (manifestElem.get("runtimeProfile", null) == null)
                     {
                        Logger.getLogger("baja").log(Level.WARNING, String.format(
                           "ext/%s not loaded, missing 'runtimeProfile' manifest attribute (is it an AX module?)",
                           file.getName()));
                     }
                     else if (manifestElem.getb("nre", true))
                     {
                        Logger.getLogger("baja").log(Level.WARNING, String.format(
                           "ext/%s not loaded, 'nre' manifest attribute should be false", file.getName()));
                     }
                     else if (manifestElem.getb("installable", true))
                     {
                        Logger.getLogger("baja").log(Level.WARNING, String.format(
                           "ext/%s not loaded, 'installable' manifest attribute should be false", file.getName()));
                     }
                     else
                     {
                        // false means the manifest is not kept in memory, so getManifest rereads
                        // the jar each time.
                        extFiles.put(filePath, new DefaultManagedModuleFile(file, path, manifestElem, false));
                     }
                  }
               }
            }
            catch (Exception e)
            {
               // A jar that cannot be opened or parsed is still registered, as a plain file with
               // no module name.
               extFiles.put(filePath, new DefaultManagedFile(file, path));
            }
         }
      }
      return extFiles;
   }

   /**
    * Returns null for every file that is not a usable module. Qualifying files are recorded in
    * managedFileByFileName, and rejected ones are marked in fileNamesWithNoManagedFile.
    */
   private ManagedModuleFile makeManagedFile(File file, boolean isUpdate)
   {
      // if file no longer exists in the filesystem then remove it from the cache
      if (!file.exists())
      {
         Logger.getLogger("baja").log(Level.WARNING, String.format("Module file does not exist: %s", file.getName()));
         return notManaged(file);
      }
      else if (fileNamesWithNoManagedFile.contains(file.getName()))
      {
         return null;
      }
      else if (managedFileByFileName.containsKey(file.getName()))
      {
         ManagedModuleFile cached = managedFileByFileName.get(file.getName());
         // A cached entry is reused only while its name, size and modification time still match;
         // otherwise control falls through and the jar is parsed again, replacing the entry.
         if (cached.describesFile(file))
         {
            return cached;
         }
      }
      // Files without these extensions fall through to notManaged.
      if (file.getName().endsWith(".jar") ||
          file.getName().endsWith(".sjar"))
      {
         try (ModuleFile jar = new ModuleFile(file))
         {
            ModuleEntry manifest = jar.getJarEntry("META-INF/module.xml");
            if (manifest == null)
            {
               if (jar.getJarEntry("meta-inf/module.xml") == null)
               {
                  Logger.getLogger("baja").log(Level.INFO, String.format(
                     "modules/%s ignored, no module manifest", file.getName()));
               }
               else
               {
                  Logger.getLogger("baja").log(Level.WARNING, String.format(
                     "modules/%s ignored, no manifest at META-INF/module.xml (is it an AX module?)", file.getName()));
               }
            }
            else
            {
               XElem manifestElem = XParser.make(new BufferedInputStream(manifest.getInputStream())).parse();
               // Template jars are checked first, so their other attributes are never examined.
               if (manifestElem.getb("templateJar", false))
               {
                  return notManaged(file); // template jar, silently ignore
               }
               else if (  !manifestElem.getb("nre", true) ||
                          !manifestElem.getb("installable", true))
               {
                  Logger.getLogger("baja").log(Level.INFO, String.format(
                     "modules/%s ignored, should it be in bin/ext?", file.getName()));
               }
               else if (manifestElem.get("runtimeProfile", null) == null)
               {
                  Logger.getLogger("baja").log(Level.WARNING, String.format(
                     "modules/%s ignored, missing runtimeProfile manifest attribute (is it an AX module?)", file.getName()));
               }
               else
               {
                  ManagedModuleFile file1 = new DefaultManagedModuleFile(
                     file, "modules", manifestElem, isUpdate, manifest.getCertificates() != null);
                  // If validation throws, the catch below logs it and the file ends up not
                  // managed, because the cache put comes after this call.
                  if (file1.hasJavaPermissions())
                  {
                     TridiumCertValidator.validateCertChain(CoreCryptoManager.get(Nre.getSecurityInfoProvider()),
                                                            manifest, true);
                  }
                  managedFileByFileName.put(file.getName(), file1);
                  // Clears any earlier not-managed mark, so a name that once failed and now
                  // qualifies stays consistent in both caches.
                  fileNamesWithNoManagedFile.remove(file.getName());
                  return file1;
               }
            }
         }
         catch (Throwable err)
         {
            // Catches any Throwable, including parse and permission-check failures; the file is
            // then marked not managed by the return below.
            Logger.getLogger("baja").log(Level.WARNING, String.format("Error processing module file %s", file.getName()), err);
         }
      }
      return notManaged(file);
   }

   /**
    * Always returns null so that callers can return its result directly.
    */
   private ManagedModuleFile notManaged(File file)
   {
      // drop from the cache and remember the file as not managed
      managedFileByFileName.remove(file.getName());
      fileNamesWithNoManagedFile.add(file.getName());
      return null;
   }

   /**
    * Names cached or marked not managed before this pass but no longer listed in the directory are
    * evicted and their marks cleared. The returned map is the shared static cache itself, not a copy.
    */
   private Map<String, ManagedModuleFile> updateManagedFileCache(boolean stripImplementationHints)
   {
      File modulesDir = new File(Nre.niagaraHome, "modules");
      // Starts with every name known from earlier passes; each name found in the listing is
      // removed, leaving only the names that have disappeared.
      Set<String> iter = new HashSet<>();
      iter.addAll(managedFileByFileName.keySet());
      iter.addAll(fileNamesWithNoManagedFile);

      // add new entries
      for (File file : modulesDir.listFiles())
      {
         iter.remove(file.getName());
         // The return value is unused; the call updates the static caches as it goes.
         makeManagedFile(file, stripImplementationHints);
      }

      // remove ones not in dir
      iter.forEach(k -> { managedFileByFileName.remove(k); fileNamesWithNoManagedFile.remove(k); });

      // The caller copies only the values into a new ModuleFileSet.
      return managedFileByFileName;
   }

   /**
    * Null until the first init or update call.
    */
   private ModuleFileSet moduleFileSet = null;

   /**
    * Static and sorted by file name, so update adds entries to a set in file-name order.
    */
   private final static Map<String, ManagedModuleFile> managedFileByFileName = new TreeMap<>();
   private final static Set<String> fileNamesWithNoManagedFile = new TreeSet<>();
   /**
    * Filled by the first getExtFiles call and not reset anywhere in this class.
    */
   private static Map<String, ManagedFile> extFiles = null;

   /**
    * Takes a snapshot of the file's name, size and modification time at construction; moduleName
    * stays null for plain jars.
    */
   public static class DefaultManagedFile implements ManagedFile
   {
      @Override public String getFileName()
      {
         return fileName;
      }

      @Override public long getFileLength()
      {
         return fileLength;
      }

      @Override public long getFileLastModified()
      {
         return fileLastModified;
      }

      @Override public File getFile()
      {
         return file;
      }

      @Override
      public String getModuleName()
      {
         return moduleName;
      }

      @Override
      public String getParentPath()
      {
         return parentPath;
      }

      private DefaultManagedFile(File file, String parentPath)
      {
         this(file, parentPath, null);
      }

      /**
       * These values are read once, and describesFile later compares the live file against them.
       */
      private DefaultManagedFile(File file, String parentPath, String moduleName)
      {
         this.file = file;
         this.fileName = file.getName();
         this.fileLastModified = file.lastModified();
         this.fileLength = file.length();
         this.moduleName = moduleName;
         this.parentPath = parentPath;
      }

      private final String fileName;
      private final long fileLength;
      private final long fileLastModified;
      private final File file;
      private final String moduleName;
      private final String parentPath;
   }

   public static class DefaultManagedModuleFile extends DefaultManagedFile implements ManagedModuleFile
   {

      /**
       * False for a deleted file or for any change in size or modification time; a rewrite that
       * keeps both would still count as the same file.
       */
      @Override public boolean describesFile(File file)
      {
         return file.exists() &&
                file.getName().equals(getFileName()) &&
                file.lastModified() == getFileLastModified() &&
                file.length() == getFileLength();
      }

      @Override public boolean isSigned()
      {
         return signed;
      }

      @Override public RuntimeProfile getRuntimeProfile()
      {
         return runtimeProfile;
      }

      @Override public String getModulePartName()
      {
         return modulePartName;
      }

      @Override public Version getBajaVersion()
      {
         return bajaVersion;
      }

      @Override public String getVendor()
      {
         return vendor;
      }

      @Override public Version getVendorVersion()
      {
         return vendorVersion;
      }

      @Override public String getDescription()
      {
         return description;
      }

      @Override public long getBuildTime()
      {
         return buildTime;
      }

      @Override public boolean isAutoloadModule()
      {
         return isAutoloadModule;
      }

      @Override public boolean isReloadableModule()
      {
         return isReloadableModule;
      }

      @Override public boolean hasNiagaraPermissions()
      {
         return hasNiagaraPermissions;
      }

      @Override public boolean hasJavaPermissions()
      {
         return hasJavaPermissions;
      }

      /**
       * When no manifest was kept, the jar is reopened and parsed on every call and the result is
       * not stored.
       */
      @Override public XElem getManifest()
      {
         if (cachedManifest.isPresent())
         {
            return cachedManifest.get();
         }
         else
         {
            try (ModuleFile jar = new ModuleFile(getFile()))
            {
               ModuleEntry manifest = jar.getJarEntry("META-INF/module.xml");
               if (manifest != null)
               {
                  return XParser.make(new BufferedInputStream(manifest.getInputStream())).parse();
               }
            }
            catch (Throwable err)
            {
               throw new BajaRuntimeException("Error processing manifest for " + getFile().getAbsolutePath(), err);
            }
            // A jar that opens but has no manifest entry reaches this line, outside the try, so
            // this exception is not wrapped by the catch above.
            throw new BajaRuntimeException("No manifest for " + getFile().getAbsolutePath());
         }
      }

      /**
       * Used by clearCachedManifests; once cleared, the manifest cannot come back, because the
       * field is only set in the constructor.
       */
      void clearCachedManifest()
      {
         if (cachedManifest.isPresent())
         {
            cachedManifest = Optional.empty();
         }
      }

      private Optional<XElem> cachedManifest;
      private final RuntimeProfile runtimeProfile;
      private final String modulePartName;
      private final Version bajaVersion;
      private final String vendor;
      private final Version vendorVersion;
      private final String description;
      private final boolean hasJavaPermissions;
      private final boolean hasNiagaraPermissions;
      private final long buildTime;
      private final boolean isAutoloadModule;
      private final boolean isReloadableModule;
      private boolean signed;

      /**
       * signed is set only here; the four-argument constructor, used for bin/ext, leaves it false.
       */
      private DefaultManagedModuleFile(File file, String path, XElem manifest, boolean cacheManifest, boolean signed)
      {
         this(file, path, manifest, cacheManifest);
         this.signed = signed;
      }

      private DefaultManagedModuleFile(File file, String path, XElem manifestElem, boolean cacheManifest)
      {
         // Falls back to the part name when there is no moduleName attribute, e.g. name="foo-rt"
         // alone gives the module name "foo-rt".
         super(file, path, manifestElem.get("moduleName", manifestElem.get("name")));
         this.cachedManifest = cacheManifest ? Optional.of(manifestElem) : Optional.empty();
         this.modulePartName = manifestElem.get("name");
         this.runtimeProfile = RuntimeProfile.valueOf(manifestElem.get("runtimeProfile", null), null);
         this.bajaVersion = new Version(manifestElem.get("bajaVersion"));
         this.vendor = manifestElem.get("vendor");
         this.vendorVersion = new Version(manifestElem.get("vendorVersion"));
         this.description = manifestElem.get("description");
         // A missing buildMillis gives 0. A non-numeric value throws, which makes a modules file
         // not managed and a bin/ext jar a plain file.
         this.buildTime = Long.parseLong(manifestElem.get("buildMillis", "0"));
         // A missing autoload attribute means true, and a missing reloadable attribute means
         // false.
         this.isAutoloadModule = manifestElem.getb("autoload", true);
         this.isReloadableModule = manifestElem.getb("reloadable", false);
         // The permission flags only record whether the child elements exist, not what they
         // contain.
         XElem permissionsConfig = manifestElem.elem("permissions");
         if (permissionsConfig == null)
         {
            hasJavaPermissions = false;
            hasNiagaraPermissions = false;
         }
         else
         {
            hasJavaPermissions = permissionsConfig.elem("java-permissions") != null;
            hasNiagaraPermissions = permissionsConfig.elem("niagara-permission-groups") != null;
         }
      }
   }

   /**
    * Three indexes over the same entries. On a key clash the last one added wins in each index,
    * e.g. a.jar and b.jar with the same module name and profile leave b.jar in byModuleName, while
    * both stay in byFileName.
    */
   public static class ModuleFileSet implements Iterable<ManagedModuleFile>
   {
      public void add(ManagedModuleFile managedModuleFile)
      {
         // A null entry, which is what makeManagedFile returns for a rejected file, is ignored.
         if (managedModuleFile == null) { return; }

         Map<RuntimeProfile, ManagedModuleFile> map = byModuleName.get(managedModuleFile.getModuleName());
         if (map == null)
         {
            byModuleName.put(managedModuleFile.getModuleName(), map = new HashMap<>());
         }
         map.put(managedModuleFile.getRuntimeProfile(), managedModuleFile);
         byFileName.put(managedModuleFile.getFile().getName(), managedModuleFile);
         byModulePartName.put(managedModuleFile.getModulePartName(), managedModuleFile);
      }

      public void removeByFileName(String fileName)
      {
         if (byFileName.containsKey(fileName))
         {
            ManagedModuleFile file = byFileName.get(fileName);
            byFileName.remove(fileName);
            // The inner profile map can become empty but stays, so getByModuleName(name) then
            // returns an empty array instead of null.
            byModuleName.get(file.getModuleName()).remove(file.getRuntimeProfile());
            byModulePartName.remove(file.getModulePartName());
         }
      }

      /**
       * Iterate all entries sorted by file name.
       */
      @Override public Iterator<ManagedModuleFile> iterator()
      {
         return this.stream().iterator();
      }

      /**
       * byFileName is already a TreeMap, so sorted() keeps the same natural order of file names.
       */
      public Stream<ManagedModuleFile> stream()
      {
         return byFileName.keySet().stream().sorted().map(byFileName::get);
      }

      public ManagedModuleFile getByModuleName(String moduleName, RuntimeProfile runtimeProfile)
      {
         return byModuleName.containsKey(moduleName)
            ? byModuleName.get(moduleName).get(runtimeProfile)
            : null;
      }

      public ManagedModuleFile[] getByModuleName(String moduleName)
      {
         return byModuleName.containsKey(moduleName)
            ? byModuleName.get(moduleName).values().stream().toArray(ManagedModuleFile[]::new)
            : null;
      }

      public ManagedModuleFile getByModulePartName(String modulePartName)
      {
         return byModulePartName.containsKey(modulePartName)
            ? byModulePartName.get(modulePartName)
            : null;
      }

      public ManagedModuleFile getByFileName(String fileName)
      {
         return byFileName.get(fileName);
      }

      /**
       * Outer keys are module names, and inner maps hold at most one file per runtime profile.
       */
      private final Map<String, Map<RuntimeProfile, ManagedModuleFile>> byModuleName = new TreeMap<>();
      private final Map<String, ManagedModuleFile> byModulePartName = new TreeMap<>();
      private final Map<String, ManagedModuleFile> byFileName = new TreeMap<>();
   }

}
