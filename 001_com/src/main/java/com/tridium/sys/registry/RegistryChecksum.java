/*
 * Records each module file by its stem name, with its size and last-modified time, plus the
 * enabled runtime profiles, and stores them in a binary file headed by a magic long and a version
 * int. read loads that file into the modules map. Call checkUpToDate once per file afterwards: it
 * removes each matching entry and throws RegistryException for a stem with no entry or with a
 * different size or timestamp. Entries left in the map after every file has been checked have no
 * matching file. write emits the same fields in the order read expects.
 */
package com.tridium.sys.registry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.RegistryException;

/*
 * RegistryChecksum is a lightweight snapshot of the module files
 * (name, timestamp and size) plus the enabled runtime profiles,
 * used to check whether the registry database is still up to date.
 */
public class RegistryChecksum
{

  void checkUpToDate(File file)
  {
    String n = file.getName();

    if (n.endsWith(".jar"))
    {
      // Strips the extension to get the map key, e.g. "control.jar" becomes "control".
      n = n.substring(0, n.length() - ".jar".length());
    }
    else if (n.endsWith(".sjar"))
    {
      n = n.substring(0, n.length() - ".sjar".length());
    }
    else
    {
      // not a module file
      return;
    }

    // is this module new since the last database load?
    ModuleSnapshot s = modules.get(n);
    if (s == null)
    {
      // A stem with no entry here is reported as added.
      throw new RegistryException("Module added \"" + n + '"');
    }

    // is this module changed since the last database load?
    if (s.size != file.length() || s.timestamp != file.lastModified())
    {
      // Either a size or a timestamp difference is enough to reject the snapshot.
      throw new RegistryException("Module changed \"" + n + '"');
    }

    // module matches
    modules.remove(n);
  }

  void read(File file)
    throws Exception
  {
    try (DataInputStream in =
      new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
    {
      long m = in.readLong();
      // Header values must match the constants below, or the file is rejected before any module is
      // read.
      if (m != magic) throw new IOException("Invalid magic");
      int v = in.readInt();
      if (v != version) throw new IOException("Invalid version");

      int modulesSize = in.readInt();
      // Capacity is three times the count, so the map never has to grow while it is filled.
      modules = new HashMap<>(modulesSize * 3);
      for (int i = 0; i < modulesSize; ++i)
      {
        ModuleSnapshot snapshot = new ModuleSnapshot();
        snapshot.name = in.readUTF();
        snapshot.timestamp = in.readLong();
        snapshot.size = in.readLong();
        modules.put(snapshot.name, snapshot);
      }

      // The profiles are stored as one string of comma-joined enum names, written by write and
      // parsed back with valueOf.
      enabledRuntimeProfiles = Arrays.stream(in.readUTF().split(","))
        .map(RuntimeProfile::valueOf)
        .collect(Collectors.toList());
    }
  }

  void write(File file)
    throws Exception
  {
    DataOutputStream out =
            new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    // The field order here must match read exactly, because the format has no tags.
    out.writeLong(magic);
    out.writeInt(version);

    out.writeInt(modules.size());
    for (ModuleSnapshot snapshot : modules.values())
    {
      out.writeUTF(snapshot.name);
      out.writeLong(snapshot.timestamp);
      out.writeLong(snapshot.size);
    }

    out.writeUTF(enabledRuntimeProfiles.stream().map(RuntimeProfile::name).collect(Collectors.joining(",")));

    out.close();
  }


/////////////////////////////////////////////////////////////////
// Model
/////////////////////////////////////////////////////////////////

  Map<String, ModuleSnapshot> modules;  // by moduleName
  /**
   * Profiles that were enabled when the snapshot was taken.
   */
  List<RuntimeProfile> enabledRuntimeProfiles;

  static class ModuleSnapshot
  {
    String name;
    /**
     * timestamp comes from File.lastModified and size from File.length.
     */
    long timestamp, size;
  }

  /**
   * Header constant written first and checked first by read.
   */
  public static final long magic = 7958534986241635693L;
  public static final int version = 4;
}
