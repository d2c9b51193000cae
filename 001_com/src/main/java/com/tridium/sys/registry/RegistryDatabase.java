/*
 * Holds an in-memory index of the registry: arrays of modules, types and adapters, plus lookup
 * maps by module name and runtime profile, module part name, type spec, file extension, ord
 * scheme, lexicon key and def key. read fills everything from one stream in a fixed section order.
 * The header preallocates module and type objects by index, so later sections can refer to a type
 * by its position in types. write emits the same sections in the same order. The synthesize
 * methods add transient modules and types at runtime, updating both the arrays and the maps before
 * handing off to the module manager. Queries return copies of the internal arrays.
 */
package com.tridium.sys.registry;

import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleManager;
import com.tridium.util.ArrayUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.LexiconInfo;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BModule;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Type;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * RegistryDatabase provides inspection of the registry's
 * modules, types, defs, file extensions, ord schemes,
 * lexicons and adapters.
 */
public class RegistryDatabase
{

////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////

  public ModuleInfo[] getModules()
  {
    // Returns a copy, so callers that change the array leave the internal array untouched.
    return modules.clone();
  }

  /**
   * Returns one ModuleInfo per runtime profile registered under the name. It throws
   * ModuleNotFoundException both when the name is unknown and when its profile map is empty.
   */
  public ModuleInfo[] getModules(String moduleName)
  {
    if (moduleMapByModuleName.containsKey(moduleName))
    {
      ModuleInfo[] tmp = moduleMapByModuleName.get(moduleName).values().toArray(new ModuleInfo[moduleMapByModuleName.get(moduleName).size()]);

      if(tmp.length==0)
        throw new ModuleNotFoundException(moduleName);

      return tmp;
    }

    throw new ModuleNotFoundException(moduleName);
  }

  public ModuleInfo getModule(String moduleName, RuntimeProfile runtimeProfile)
  {
    // Only an exact match on name and profile succeeds; no other profile is tried as a fallback.
    if (moduleMapByModuleName.containsKey(moduleName) && moduleMapByModuleName.get(moduleName).containsKey(runtimeProfile))
      return moduleMapByModuleName.get(moduleName).get(runtimeProfile);

    throw new ModuleNotFoundException(moduleName);
  }

  public ModuleInfo moduleForDependency(String modulePartName)
  {
    // Part names are indexed separately from module names; a synthesized module uses its module
    // name as its part name.
    if (minfoByModulePartName.containsKey(modulePartName))
      return minfoByModulePartName.get(modulePartName);

    throw new ModuleNotFoundException(modulePartName);
  }

  public TypeInfo[] getTypes()
  {
    return types.clone();
  }

  /**
   * Walks each module's own types rather than the global types array. With instantiable set,
   * abstract types are dropped before the is(base) test.
   */
  public TypeInfo[] getTypes(TypeInfo base, boolean instantiable)
  {
    ArrayList acc = new ArrayList();
    ModuleInfo[] modules = getModules();
    for (int i = 0, n = modules.length; i<n; ++i)
    {
      TypeInfo[] types = modules[i].getTypes();
      for (int j = 0, m = types.length; j<m; ++j)
      {
        if (instantiable && types[j].isAbstract()) continue;
        if (types[j].is(base))
        {
          acc.add(types[j]);
        }
      }
    }

    return (TypeInfo[]) acc.toArray(new TypeInfo[acc.size()]);
  }

  public TypeInfo getType(String spec)
  {
    // Keys are the type's toString form, as stored by readTypes and synthesizeType.
    NTypeInfo ti = typesBySpec.get(spec);
    if (ti == null) throw new TypeNotFoundException(spec);
    return ti;
  }

  public String[] getDefs()
  {
    return defs.keySet().toArray(new String[defs.size()]);
  }

  public String[] getDefs(String key)
  {
    String[] r = (String[]) this.defs.get(key);
    // A missing key yields the shared empty array; a present key yields a copy, so callers cannot
    // alter the stored values.
    if (r == null) return noDefs;
    else return r.clone();
  }

  public String getDef(String key, String defArg)
  {
    String[] r = (String[]) this.defs.get(key);
    // Only the first stored value is returned, and defArg is returned when the key is absent.
    if (r == null) return defArg;
    else return r[0];
  }

  public AgentList getAgents(TypeInfo type)
  {
    return type.getAgents();
  }

  /**
   * Unlike getAgents, which delegates to the type, this collects only the agents listed directly
   * on this type whose entry has no match condition.
   */
  public AgentList getSpecificAgents(TypeInfo on)
  {
    NTypeInfo type = (NTypeInfo)on;
    NAgentList list = new NAgentList();
    for (int i=0; i<type.agents.length; ++i)
    {
      NTypeInfo.NAgentOnInfo t = type.agents[i];
      if (!t.hasMatch())
        list.add(t.on.getAgentInfo());
    }
    return list;
  }

  /**
   * Checks every type in target's is list, which holds the type, its superclass chain and its
   * interfaces. An agent declared on any of them counts if its agent type is the same object as
   * tObj and its entry has no match condition.
   */
  public boolean isAgent(TypeInfo tObj, TypeInfo target)
  {
    NTypeInfo type = (NTypeInfo)target;

    NTypeInfo[] types = type.is;
    for (int i=0, len = types.length; i<len; ++i)
    {
      NTypeInfo.NAgentOnInfo[] aList = types[i].agents;
      for (int j=0, jLen = aList.length; j<jLen; ++j)
      {
        NTypeInfo.NAgentOnInfo t = aList[j];
        if (t.on.getAgentInfo().getAgentType() != tObj)
          continue;

        if (!t.hasMatch())
          return true;
      }
    }
    return false;
  }

  /**
   * Looks only at target's own agent list, comparing each entry's agent type to tObj by reference.
   */
  public boolean isSpecificAgent(TypeInfo tObj, TypeInfo target)
  {
    NTypeInfo type = (NTypeInfo)target;
    NTypeInfo.NAgentOnInfo[] aList = type.agents;
    for (int k=0, kLen = aList.length; k<kLen; ++k)
    {
      NTypeInfo.NAgentOnInfo t = aList[k];
      if (t.on != tObj)
        continue;

      if (!t.hasMatch())
        return true;
    }
    return false;
  }

  public TypeInfo[] getAdapters(TypeInfo sourceType, TypeInfo targetType)
  {
    // Each adapter decides for itself, through isMatch, whether it converts sourceType to
    // targetType.
    return Arrays.stream(adapters)
                     .filter(adapter -> adapter.isMatch(sourceType, targetType))
                     .map(adapter -> adapter.type)
                     .toArray(TypeInfo[]::new);
  }

  public String[] getFileExtensions()
  {
    return (String[]) fileExts.clone();
  }

  public String[] getFileExtensions(TypeInfo base)
  {
    ArrayList acc = new ArrayList();
    for (int i=0; i<fileExts.length; ++i)
    {
      String fileExt = fileExts[i];
      // Each extension read by readFileExts has a type, so the lookup here is expected to find
      // one.
      TypeInfo imageType = (TypeInfo) typesByFileExt.get(fileExt);
      if (imageType.is(base))
        acc.add(fileExt);
    }
    return (String[]) acc.toArray(new String[acc.size()]);
  }

  public TypeInfo getFileTypeForExtension(String fileExt)
  {
    // The argument is lowercased before the lookup, so it finds only keys stored in lower case.
    // Unknown extensions fall back to the baja:DataFile type.
    NTypeInfo t = typesByFileExt.get(TextUtil.toLowerCase(fileExt));
    if (t != null) return t;
    return getType("baja:DataFile");
  }

  public String[] getOrdSchemes()
  {
    return ordSchemes.clone();
  }

  public TypeInfo getOrdScheme(String scheme)
  {
    // Throws UnknownSchemeException when the scheme is unknown, whereas findOrdScheme returns null
    // and isOrdScheme returns false.
    NTypeInfo ti = typesByOrdScheme.get(TextUtil.toLowerCase(scheme));
    if (ti == null) throw new UnknownSchemeException(scheme);
    return ti;
  }

  public TypeInfo findOrdScheme(String scheme)
  {
    return typesByOrdScheme.get(TextUtil.toLowerCase(scheme));
  }

  public boolean isOrdScheme(String scheme)
  {
    return typesByOrdScheme.get(TextUtil.toLowerCase(scheme)) != null;
  }

////////////////////////////////////////////////////////////////
// Lexicons
////////////////////////////////////////////////////////////////

  public LexiconInfo[] getLexicons()
  {
    return lexicons.values().toArray(new LexiconInfo[lexicons.size()]);
  }

  public LexiconInfo[] getLexicons(String moduleName)
  {
    return getLexicons(moduleName, null);
  }

  public LexiconInfo[] getLexicons(String moduleName, String language)
  {
    // A null language becomes "", so getLexicons("baja") matches only lexicons whose language is
    // empty. Both comparisons ignore case.
    if (language == null) { language = ""; }

    final String finalLanguage = language;
    return lexicons.values().stream()
      .filter(l -> l.getModuleName().equalsIgnoreCase(moduleName)
                && l.getLanguage().equalsIgnoreCase(finalLanguage))
      .toArray(LexiconInfo[]::new);
  }

  public LexiconInfo getLexicon(String moduleName, String language, String country, String variant)
  {
    // Uses the same key form as NLexiconInfo.key, which readLexicons uses to fill the map.
    String key = NLexiconInfo.keyFor(moduleName, language, country, variant);
    LexiconInfo li = lexicons.get(key);
    if (li == null) throw new RegistryException("Unknown lexicon" + key);
    return li;
  }

////////////////////////////////////////////////////////////////
// Serialization
///////////////////////////////////////////////////////////////

  void read(InputStream is)
    throws Exception
  {
    // The section order must mirror write exactly. Closing the DataInputStream also closes the
    // stream passed in.
    try (DataInputStream in = new DataInputStream(is))
    {
      readHeader(in);
      readModules(in);
      readTypes(in);
      readDefs(in);
      readFileExts(in);
      readOrdSchemes(in);
      readLexicons(in);
      readAdapters(in);
    }
  }

  /**
   * The header carries the module and type counts. Placeholder objects are created with their
   * index, so later sections can resolve a type by its position before its own data has been read.
   */
  void readHeader(DataInputStream in)
    throws Exception
  {
    long m = in.readLong();
    if (m != magic) throw new IOException("Invalid magic");
    int v = in.readInt();
    if (v != version) throw new IOException("Invalid version");
    int n = in.readInt();
    modules = new NModuleInfo[n];
    minfoByModulePartName = new HashMap<>(n * 3);
    // The by-name map is sized larger than the other maps.
    moduleMapByModuleName = new HashMap<>(n * 12);
    for (int i = 0; i < n; ++i)
      modules[i] = new NModuleInfo(i);
    int m2 = in.readInt();
    types = new NTypeInfo[m2];
    typesBySpec = new HashMap(m2 * 3);
    for (int i = 0; i < m2; ++i)
      types[i] = new NTypeInfo(i, null, null);
  }

  void readModules(DataInputStream in)
    throws Exception
  {
    for (NModuleInfo module:modules){
      // Each module is indexed twice: by part name, and by module name then runtime profile.
      module.read(this, in);
      minfoByModulePartName.put(module.getModulePartName(), module);



      // Modules with the same name but different profiles sit side by side. A later module with
      // the same name and profile replaces the earlier one.
      Map runtimeProfileModuleMap = moduleMapByModuleName.get(module.getModuleName());

      if (runtimeProfileModuleMap == null)
      {
        runtimeProfileModuleMap = new HashMap();
        moduleMapByModuleName.put(module.getModuleName(), runtimeProfileModuleMap);
      }

      runtimeProfileModuleMap.put(module.getRuntimeProfile(), module);

    }
  }

  void readTypes(DataInputStream in)
    throws Exception
  {
    for (NTypeInfo type:types)
    {
      type.read(this, in);
      // typesBySpec is filled while reading, so a type read later can be found by spec after this
      // loop ends.
      typesBySpec.put(type.toString(), type);
    }

    // backpatch agents
    Map<NTypeInfo, ArrayList<NAgentInfo>> m = new HashMap<>();
    // Each entry in a type's agents names the agent type in its on field. Here each agent type
    // collects every type it serves, which then becomes its agentOn array. This is the same
    // relation that synthesizeType builds by hand.
    for (NTypeInfo type:types)
      for (NTypeInfo.NAgentOnInfo a:type.agents)
      {
        ArrayList<NAgentInfo> list = m.get(a.on);
        if (list == null) m.put(a.on, list = new ArrayList<>());
        list.add(new NAgentInfo(type));
      }
    m.keySet().forEach(on -> on.agentOn = m.get(on).stream()
      .map(agentInfo -> (NTypeInfo)agentInfo.getTypeInfo())
      .toArray(NTypeInfo[]::new));
  }

  void readDefs(DataInputStream in)
    throws Exception
  {
    int size = in.readInt();
    defs = new HashMap(size * 3);
    for (int i = 0; i < size; ++i)
    {
      String key = in.readUTF();
      // The value count is one unsigned byte, matching the single byte that writeDefs writes, so a
      // key holds between 0 and 255 values.
      String[] vals = new String[in.readUnsignedByte()];
      for (int j = 0; j < vals.length; ++j)
        vals[j] = in.readUTF();
      defs.put(key, vals);
    }
  }

  void readFileExts(DataInputStream in)
    throws Exception
  {
    // The count is an unsigned short. Each extension is followed by the index of its type in
    // types.
    int size = in.readUnsignedShort();
    fileExts = new String[size];
    typesByFileExt = new HashMap(size * 3);
    for (int i = 0; i < size; ++i)
    {
      String fileExt = in.readUTF();
      fileExts[i] = fileExt;
      // The index is resolved against the types array sized in readHeader, so it must be below the
      // header's type count.
      NTypeInfo type = types[in.readUnsignedShort()];
      typesByFileExt.put(fileExt, type);
    }
  }

  void readOrdSchemes(DataInputStream in)
    throws Exception
  {
    int size = in.readUnsignedShort();
    ordSchemes = new String[size];
    typesByOrdScheme = new HashMap(size * 3);
    for (int i = 0; i < size; ++i)
    {
      String ordScheme = in.readUTF();
      ordSchemes[i] = ordScheme;
      // Same layout as the file extensions: a name, then a type index.
      NTypeInfo type = types[in.readUnsignedShort()];
      typesByOrdScheme.put(ordScheme, type);
    }
  }

  void readLexicons(DataInputStream in)
    throws Exception
  {
    // Lexicons use an int count. Each lexicon is keyed by its module, language, country and
    // variant.
    int size = in.readInt();
    lexicons = new HashMap<>(size * 3);

    for (int i = 0; i < size; ++i)
    {
      NLexiconInfo l = new NLexiconInfo();
      l.read(in);
      lexicons.put(l.key(), l);
    }
  }

  void readAdapters(DataInputStream in)
    throws Exception
  {
    // Adapters use an unsigned-short count and read their own fields through this database.
    int size = in.readUnsignedShort();
    adapters = new NAdapterInfo[size];
    for (int i = 0; i < size; ++i)
    {
      adapters[i] = new NAdapterInfo();
      adapters[i].read(this, in);
    }
  }

////////////////////////////////////////////////////////////////
// Synthesize
////////////////////////////////////////////////////////////////

  public BModule synthesizeModule(String moduleName, Version bajaVersion, String vendor,
                                  Version vendorVersion, String description)
  {
    // check for duplicate module
    if (moduleMapByModuleName.containsKey(moduleName))
    {
      throw new RegistryException("Duplicate module name: " + moduleName);
    }

    // The duplicate check above is by name alone, whatever the profile. The new module gets id -1,
    // the rt profile, no types and no dependencies, and is marked transient.
    NModuleInfo synthodule = new NModuleInfo(-1);
    synthodule.moduleName = moduleName;
    synthodule.modulePartName = moduleName;
    synthodule.bajaVersion = bajaVersion;
    synthodule.vendor = vendor;
    synthodule.vendorVersion = vendorVersion;
    synthodule.description = description;
    synthodule.hasPalette = false;
    synthodule.buildTime = BAbsTime.now().getMillis();
    synthodule.types = NTypeInfo.noTypes;
    synthodule.runtimeProfile = RuntimeProfile.rt;
    synthodule.depends = new NDependencyInfo[0];
    synthodule.isTransientModule = true;

    // The module is registered in both indexes, the same way readModules registers a module.
    minfoByModulePartName.put(synthodule.getModuleName(), synthodule);

    Map runtimeProfileModuleMap = moduleMapByModuleName.get(synthodule.getModuleName());

    if (runtimeProfileModuleMap == null)
    {
      runtimeProfileModuleMap = new HashMap();
      moduleMapByModuleName.put(synthodule.getModuleName(), runtimeProfileModuleMap);
    }

    runtimeProfileModuleMap.put(synthodule.getRuntimeProfile(), synthodule);

    // add it to modules
    modules = ArrayUtil.addOne(modules, synthodule);
    SortUtil.sort(modules);

    // The module manager is obtained inside a privileged block. Its result supplies the returned
    // BModule.
    return ((ModuleManager) AccessController.doPrivileged(
            (PrivilegedAction<ModuleManager>) () -> Nre.getModuleManager()))
            .synthesizeModule(synthodule)
            .bmodule();
  }

  public Type synthesizeType(BTypeSpec spec, String className, TypeInfo superType, TypeInfo[] interfaces,
                             AgentInfo[] agentOn, boolean isAbstract, boolean isFinal)
  {
    // check for duplicate type spec
    if (typesBySpec.get(spec.toString()) != null)
    {
      // Checks run in this order: duplicate spec, existing module name, class package, class-name
      // suffix, then frozen-enum finality.
      throw new RegistryException("Type already exists: " + spec);
    }

    // check for existing module
    if (!moduleMapByModuleName.containsKey(spec.getModuleName()))
    {
      throw new RegistryException("Module does not exist: " + spec.getModuleName());
    }

    // validate class name
    if (!className.startsWith("auto."))
    {
      throw new IllegalArgumentException("Class package must start with 'auto.'.");
    }

    // For example, spec "myMod:Foo" requires a class name such as "auto.pkg.BFoo".
    if (!className.endsWith(".B" + spec.getTypeName()))
    {
      throw new IllegalArgumentException("TypeSpec does not match class name.");
    }

    // validate superType for enums
    if (superType.is(BFrozenEnum.TYPE) && !isFinal)
    {
      throw new IllegalArgumentException("Frozen enumerations must be declared final.");
    }

    // synthesize the NTypeInfo
    NTypeInfo synthotype = new NTypeInfo(-1, spec, null);
    synthotype.superType = (NTypeInfo) superType;
    synthotype.lexicon = Lexicon.make("baja");
    synthotype.className = className;
    synthotype.isTransientType = true;

    boolean isAgentOnObj = false;

    NTypeInfo[] iTypes = new NTypeInfo[interfaces.length];
    for (int i=0; i<interfaces.length; i++)
    {
      iTypes[i] = (NTypeInfo)interfaces[i];

      // Only an interface that is BIAgent or a subtype of it lets this type be an agent on other
      // types.
      if (interfaces[i].is(BIAgent.TYPE))
        isAgentOnObj = true;
    }
    synthotype.interfaces = iTypes;

    // Validate Agents
    if (agentOn.length > 0 && !isAgentOnObj)
      throw new RegistryException("Type is an agent on other types, but does not implement BIAgent.");

    // Add the types on which the synthotype IS an agent
    NTypeInfo[] aTypes = new NTypeInfo[agentOn.length];
    for (int i=0; i<agentOn.length; i++)
    {
      aTypes[i] = (NTypeInfo)agentOn[i].getAgentType();
    }

    // Assign the on types to the synthotype and add the agent into the list of
    // agent infos for each of the on types
    synthotype.agentOn = aTypes;

    // Each on-type also gets an entry pointing back to the new type, so both directions of the
    // relation stay consistent.
    for (int i=0; i<synthotype.agentOn.length; i++)
      synthotype.agentOn[i].agents = ArrayUtil.addOne(synthotype.agentOn[i].agents, new NTypeInfo.NAgentOnInfo(synthotype, null));

    // The type is always public; the abstract and final flags are added only on request.
    int modifiers = Modifier.PUBLIC;

    if (isAbstract) modifiers |= Modifier.ABSTRACT;

    if (isFinal) modifiers |= Modifier.FINAL;

    synthotype.modifiers = modifiers;

    // build is
    Builder.IsMap isMap = new Builder.IsMap();
    for (NTypeInfo temp = synthotype; temp != null; temp = temp.superType)
    {
      isMap.add(temp);
    }
    for (NTypeInfo temp = synthotype; temp != null; temp = temp.superType)
    {
      mapInterfaces(isMap, temp);
    }
    synthotype.is = isMap.toArray();

    // add type to types
    types = ArrayUtil.addOne(types, synthotype);
    typesBySpec.put(synthotype.toString(), synthotype);

    // get a compatible runtime profile for attaching the type
    NModuleInfo minfo = null;

    // A transient module with this name always wins and ends the search. Otherwise the module
    // whose runtime profile compares lowest is chosen.
    for (NModuleInfo m : moduleMapByModuleName.get(spec.getModuleName()).values())
    {
      if (m.isTransient())
      {
        minfo = m;
        break;
      }

      if (minfo == null || minfo.getRuntimeProfile().compareTo(m.getRuntimeProfile()) > 0)
      {
        minfo = m;
      }
    }

    // create one if none exists
    if (minfo == null)
    {
      minfo = (NModuleInfo) synthesizeModule(spec.getModuleName(), Version.ZERO, "", Version.ZERO,
                                             String.format("Synthetic module %s", spec.getModuleName()))
                                                      .getModuleInfo(RuntimeProfile.rt);
    }

    // store runtime profile on typeInfo
    synthotype.profile = minfo.runtimeProfile;

    // add type to module
    minfo.types = ArrayUtil.addOne(minfo.types, synthotype);

    // synthesize using ModuleManager
    ((ModuleManager) AccessController.doPrivileged(
            (PrivilegedAction<ModuleManager>) () -> Nre.getModuleManager()))
            .synthesizeType(spec, className, superType, interfaces, isAbstract, isFinal);
    return spec.getResolvedType();
  }

  /**
   * Recurses depth-first, adding temp if it is an interface and then every interface it extends.
   */
  private void mapInterfaces(Builder.IsMap isMap, NTypeInfo temp)
  {
    if (temp.isInterface()) isMap.add(temp);
    for (int j = 0; j < temp.interfaces.length; ++j)
    {
      mapInterfaces(isMap, temp.interfaces[j]);
    }
  }

////////////////////////////////////////////////////////////////
// Serialization
////////////////////////////////////////////////////////////////

  void write(File file)
    throws Exception
  {
    // The section order here must mirror read exactly.
    try (DataOutputStream out =
      new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
    {
      writeHeader(out);
      writeModules(out);
      writeTypes(out);
      writeDefs(out);
      writeFileExts(out);
      writeOrdSchemes(out);
      writeLexicons(out);
      writeAdapters(out);
    }
  }

  void writeHeader(DataOutputStream out)
    throws Exception
  {
    out.writeLong(magic);
    out.writeInt(version);
    // The counts written here let the reader preallocate placeholders before any module or type
    // data follows.
    out.writeInt(modules.length);
    out.writeInt(types.length);
  }

  void writeModules(DataOutputStream out)
    throws Exception
  {
    for (NModuleInfo m : modules)
    {
      m.write(this, out);
    }
  }

  void writeTypes(DataOutputStream out)
    throws Exception
  {
    for (NTypeInfo t : types)
    {
      t.write(this, out);
    }
  }

  void writeDefs(DataOutputStream out)
    throws Exception
  {
    // Keys are written in the map's iteration order; the reader puts them back into a map, so the
    // order does not matter.
    out.writeInt(defs.size());

    String[] keys = (String[]) defs.keySet().toArray(new String[defs.size()]);
    for (String key:keys)
    {
      String[] vals = (String[]) this.defs.get(key);
      out.writeUTF(key);
      // write(int) emits a single byte, which readDefs reads back with readUnsignedByte.
      out.write(vals.length);
      for (String s:vals)
        out.writeUTF(s);
    }
  }

  void writeFileExts(DataOutputStream out)
    throws Exception
  {
    out.writeShort(fileExts.length);
    for (String fileExt:fileExts)
    {
      NTypeInfo ti = (NTypeInfo) typesByFileExt.get(fileExt);
      out.writeUTF(fileExt);
      // The reader treats this id as an index into types.
      out.writeShort(ti.id);
    }
  }

  void writeOrdSchemes(DataOutputStream out)
    throws Exception
  {
    out.writeShort(ordSchemes.length);
    for (String ordScheme:ordSchemes)
    {
      NTypeInfo ti = (NTypeInfo) typesByOrdScheme.get(ordScheme);
      out.writeUTF(ordScheme);
      out.writeShort(ti.id);
    }
  }

  void writeLexicons(DataOutputStream out)
    throws Exception
  {
    // Each lexicon writes itself, and the reader rebuilds its key from the fields read.
    out.writeInt(lexicons.size());
    for (NLexiconInfo l:lexicons.values())
    {
      l.write(out);
    }
  }

  void writeAdapters(DataOutputStream out)
    throws Exception
  {
    // The adapter count must fit the unsigned short that readAdapters reads.
    out.writeShort(adapters.length);
    for (NAdapterInfo a:adapters) a.write(this, out);
  }

////////////////////////////////////////////////////////////////
// Model
///////////////////////////////////////////////////////////////

  NModuleInfo[] modules;
  /**
   * Maps a module name to its modules keyed by runtime profile.
   */
  Map<String, Map<RuntimeProfile, NModuleInfo>> moduleMapByModuleName;
  /**
   * Maps a module part name to its module; moduleForDependency uses it.
   */
  Map<String, NModuleInfo> minfoByModulePartName;
  NTypeInfo[] types;
  /**
   * Keyed by each type's toString form.
   */
  Map<String, NTypeInfo> typesBySpec;
  /**
   * Maps a def key to its values; getDef uses only the first value.
   */
  Map<String, String[]> defs;
  String[] fileExts;
  Map<String, NTypeInfo> typesByFileExt;  // by file ext
  String[] ordSchemes;
  Map<String, NLexiconInfo> lexicons; // by key (module/lang/country/variant)
  Map<String, NTypeInfo> typesByOrdScheme;  // by scheme
  NAdapterInfo[] adapters;

  /**
   * Shared empty result that getDefs returns for a missing key.
   */
  static String[] noDefs = new String[0];
  /**
   * Header constant that readHeader checks first; a mismatch rejects the stream.
   */
  public static final long magic = 7958534985112118370L;
  public static final int version = 4;

}
