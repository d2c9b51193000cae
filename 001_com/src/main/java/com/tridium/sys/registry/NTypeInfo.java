package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Modifier;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.nre.util.TextUtil;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

public class NTypeInfo implements TypeInfo
{

  public NTypeInfo(int id, BTypeSpec typeSpec, RuntimeProfile rp) 
  { 
    this.id = id; 
    this.typeSpec = typeSpec;
    this.profile = rp;
  }

  /**
   * Get the runtime-profile for this type.
   */
  public final RuntimeProfile getRuntimeProfile() { return profile; }

  /**
   * Get the module name for this type.
   */
  public final String getModuleName() { return typeSpec.getModuleName(); }

  /**
   * Get the name of this type.
   */
  public final String getTypeName() { return typeSpec.getTypeName(); }

  /**
   * Get the TypeSpec for this type.
   */
  public final BTypeSpec getTypeSpec() { return typeSpec; }

  /**
   * Same as getTypeSpec().getInstance().
   */
  public final BObject getInstance() { return typeSpec.getInstance(); }

  /**
   * Get the type used as the superclass for this type.
   */
  public final TypeInfo getSuperType() { return superType; }

  /**
   * Get the interfaces implemented by this type.
   */
  public final TypeInfo[] getInterfaces()
  {
    return interfaces.clone();
  }

  /**
   * Is this type marked abstract
   */
  public final boolean isAbstract()
  {
    return Modifier.isAbstract(modifiers);
  }

  /**
   * Is this type marked final.
   */
  public final boolean isFinal()
  {
    return Modifier.isFinal(modifiers);
  }

  /**
   * Is this type really an interface
   */
  public final boolean isInterface()
  {
    return Modifier.isInterface(modifiers);
  }

  /**
   * Is this type transient?
   */
  public final boolean isTransient()
  {
    return isTransientType;
  }

  /**
   * Get the class name of this type's implementation.
   */
  public final String getTypeClassName()
  {
    return className;
  }

  /**
   * Use this type as an agent, return its AgentInfo.
   * The type must implement BIAgent.
   */
  public final AgentInfo getAgentInfo()
  {
    // created lazily
    if (agentInfo == null)
    {
      if (!is(BIAgent.TYPE))
        throw new RegistryException("Type \"" + this + "\" is not baja:Agent");
      agentInfo = new NAgentInfo(this);
    }
    return agentInfo;
  }

  /**
   * Get a list of all the agents which apply
   * to this type.
   */
  public final AgentList getAgents()
  {
    NAgentList acc = new NAgentList();
    // The loop walks the is list backwards, so agents on the most general ancestors are added
    // first and those on the type itself are added last.
    for (int i=is.length-1; i>=0; --i)
    {
      NAgentOnInfo[] agents = is[i].agents;
      for (NAgentOnInfo info : agents) acc.add(info.on.getAgentInfo());
    }
    return acc;
  }

  /**
   * Is this type implements the same type or extends it.
   */
  public final boolean is(TypeInfo type)
  {
    NTypeInfo[] is = this.is;
    for (NTypeInfo t : is)
      if (t.equals(type))
        return true;
    return false;
  }

  /**
   * Return is(type.getTypeInfo()).
   */
  public final boolean is(Type type) { return is(type.getTypeInfo()); }

  /**
   * hashCode and equals both depend only on typeSpec, so two instances with the same spec are
   * equal whatever their id or profile.
   */
  public final int hashCode() { return toString().hashCode(); }
  public final boolean equals(Object that)
  {
    return that instanceof NTypeInfo && typeSpec.equals(((NTypeInfo)that).typeSpec);
  }

  /**
   * Return getTypeSpec().toString(null).
   */
  public final String toString() { return typeSpec.toString(null); }

  public Lexicon getLexicon(Context cx)
  {
    // TODO - this caches lexicon, need some refresh rules
    if (cx == null)
    {
      // The cached lexicon is replaced when the system language changes. A non-null context always
      // builds a new lexicon and does not cache it.
      if ((lexicon == null) || !lexicon.language.equals(Sys.getLanguage()))
      {
        lexicon = Lexicon.make(getModuleName());
      }
      return lexicon;
    }
    else
      return Lexicon.make(getModuleName(), cx);
  }


  public String getDisplayName(Context cx)
  {
    String displayName = getLexicon(cx).get(getTypeName()+".displayName");
    if (displayName != null) return displayName;
    // Only the friendly-name fallback is cached; a lexicon displayName is looked up on every call.
    if(friendlyTypeName == null){
      friendlyTypeName = TextUtil.toFriendly(getTypeName());
    }
    return friendlyTypeName;
  }

  public BIcon getIcon(Context cx)
  {
    String iconStr = getLexicon(cx).get(getTypeName()+".icon");
    if (iconStr!=null) return BIcon.make(iconStr);

    // With no icon key, the lookup walks up the supertype chain and returns null past the root.
    TypeInfo superTypeInfo = getSuperType();
    if (superTypeInfo != null)
      return superTypeInfo.getIcon(cx);

    return null;

  }
////////////////////////////////////////////////////////////////
// Read Database
////////////////////////////////////////////////////////////////

  void read(RegistryDatabase ctx, DataInputStream in) throws Exception
  {
    typeSpec   = BTypeSpec.make(in.readUTF());
    // modifiers is written as a short, so only the low 16 bits survive a round trip.
    modifiers    = in.readUnsignedShort();
    className    = in.readUTF();
    superType    = readType(ctx, in);
    interfaces   = readTypes(ctx, in);
    agents       = readAgentTypes(ctx, in);
    is           = readTypes(ctx, in);

    boolean isA = in.readBoolean();
    if (isA)
    {
      agentInfo = new NAgentInfo(this);
      agentInfo.read(ctx, in);
    }

    profile = RuntimeProfile.valueOf(in.readUTF());
  }

////////////////////////////////////////////////////////////////
// Write Database
////////////////////////////////////////////////////////////////

  void write(RegistryDatabase ctx, DataOutputStream out) throws Exception
  {
    out.writeUTF(typeSpec.encodeToString());
    out.writeShort(modifiers);
    out.writeUTF(className);
    writeType(ctx, out, superType);
    writeTypes(ctx, out, interfaces);
    writeAgentTypes(ctx, out, agents);
    writeTypes(ctx, out, is);

    if (agentInfo == null)
      out.writeBoolean(false);
    else
    {
      out.writeBoolean(true);
      agentInfo.write(ctx, out);
    }
    out.writeUTF(profile.name());
  }

////////////////////////////////////////////////////////////////
// Registry DB
////////////////////////////////////////////////////////////////

  static NTypeInfo readType(RegistryDatabase ctx, DataInputStream in)
    throws Exception
  {
    short id = in.readShort();
    // An id of -1, written by writeType for null, decodes as null; any negative id does the same.
    if (id < 0) return null;
    return ctx.types[id];
  }

  static void writeType(RegistryDatabase ctx, DataOutputStream out, NTypeInfo type)
    throws Exception
  {
    if (type == null) out.writeShort(-1);
    else out.writeShort(type.id);
  }

  static NTypeInfo[] readTypes(RegistryDatabase ctx, DataInputStream in)
    throws Exception
  {
    int size = in.readUnsignedShort();
    // An empty list returns the shared noTypes array instead of allocating a new one.
    if (size == 0) return noTypes;
    NTypeInfo[] list = new NTypeInfo[size];
    for (int i=0; i<size; ++i)
      list[i] = ctx.types[in.readShort()];
    return list;
  }

  static void writeTypes(RegistryDatabase ctx, DataOutputStream out, NTypeInfo[] list)
    throws Exception
  {
    out.writeShort(list.length);
    for (NTypeInfo type : list) out.writeShort(type.id);
  }

  static NAgentOnInfo[] readAgentTypes(RegistryDatabase ctx, DataInputStream in)
  throws Exception
  {
    int size = in.readUnsignedShort();
    if (size == 0) return noAgents;
    NAgentOnInfo[] list = new NAgentOnInfo[size];
    for (int i=0; i<size; ++i)
    {
      NAgentOnInfo acc = new NAgentOnInfo();
      acc.on = ctx.types[in.readShort()];
      // A match that is null or empty is written only as a false flag, so after a round trip it
      // reads back as null.
      if (in.readBoolean()) acc.match = in.readUTF();
      list[i] = acc;
    }
    return list;
  }

  static void writeAgentTypes(RegistryDatabase ctx, DataOutputStream out, NAgentOnInfo[] list)
  throws Exception
  {
    out.writeShort(list.length);
    for (NAgentOnInfo info : list)
    {
      out.writeShort(info.on.id);
      out.writeBoolean(info.hasMatch());
      if (info.hasMatch()) out.writeUTF(info.match);
    }
  }

////////////////////////////////////////////////////////////////
// NAgentOnInfo
////////////////////////////////////////////////////////////////

  static class NAgentOnInfo
  {
    public NAgentOnInfo() {}

    public NAgentOnInfo(NTypeInfo on, String match)
    {
      this.on = on;
      this.match = match;
    }

    NTypeInfo on;
    String match;
    
    public boolean hasMatch() {
      return match != null && !match.isEmpty();
    }
  }
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  int id;
  BTypeSpec typeSpec;
  int modifiers=0;           // java.lang.reflect modifiers
  String className=null;     // Class name of type implementation
  boolean isTransientType=false;    // is this type transient?
  NAgentInfo agentInfo=null;       // if this is an agent
  NTypeInfo superType = null;    // super type (or null)
  NTypeInfo[] interfaces = noTypes;  // interfaces this type defines
  NAgentOnInfo[] agents = noAgents;
  NTypeInfo[] is          = noTypes;  // this.equals(t) || interfaces(t) || extends(t)
  NTypeInfo[] agentOn     = noTypes;  // this.agents(t)
  Lexicon lexicon;      // used (by default) to look up lexicon property for this type. If the language changes 
                        // this will be refreshed in the getLexicon method.

  String friendlyTypeName;
  RuntimeProfile profile;

////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  final static NTypeInfo[] noTypes  = new NTypeInfo[0];
  final static NAgentOnInfo[] noAgents = new NAgentOnInfo[0];

}
