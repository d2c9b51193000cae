/*
 * Holds the agent data for one registered type: the permissions needed to use it, an optional
 * application name, and a preference that ranks it as a default choice. Identity, display name,
 * icon and instance all come from the wrapped NTypeInfo, so the agent id is that type's string
 * form. read and write move the three local fields through a binary stream in one fixed order, and
 * NAgentList uses the preference when picking a default.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.agent.AgentInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * NAgentInfo
 *
 */
public class NAgentInfo implements AgentInfo
{ 
  public final TypeInfo getTypeInfo() { return typeInfo; }

  @Override
  public final String getAgentId() { return typeInfo.toString(); }
  
  @Override
  public final BObject getInstance() { return typeInfo.getInstance(); }
    
  @Override
  public final TypeInfo getAgentType() { return typeInfo; }

  @Override
  public final String getAppName() { return appName; }

  @Override
  public TypeInfo[] getAgentOn() { return typeInfo.agentOn; }

  @Override
  public final String getDisplayName(Context cx) { return typeInfo.getDisplayName(cx); }
  
  @Override
  public final BIcon getIcon(Context cx) { return typeInfo.getIcon(cx); }

  @Override
  public final BPermissions getRequiredPermissions() { return permissions; }
  
  @Override
  public final String toString() { return "AgentInfo for " + typeInfo; }
  
  /**
   * The type this agent is registered for. It is set once in a constructor, and every type-derived
   * getter delegates to it.
   */
  final NTypeInfo typeInfo;
  /**
   * Starts as none, so an agent whose record was never read requires no permissions.
   */
  BPermissions permissions = BPermissions.none;
  /**
   * Null means no application name; write records that with a false flag and leaves the string
   * out.
   */
  String appName;
  
  /**
   * Default preferrence - provides hints on which agent would be preferred 
   * as the default
   */
  int defaultPreferrence = 0;
  /**
   * Values for defaultPreferrence. NAgentList.getDefault returns the first DEFAULT_PREFERRED entry
   * and falls back to a DEFAULT_NOT_PREFERRED one only when nothing else is acceptable.
   */
  public static final int NO_PREFERRENCE          = 0;
  public static final int DEFAULT_PREFERRED       = 1;
  public static final int DEFAULT_NOT_PREFERRED  = 2;

//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////  

  public NAgentInfo(NTypeInfo typeInfo)
  {
    this.typeInfo = typeInfo;
  }

  /**
   * Constructor which takes a defaultPreferrence arg
   */  
  public NAgentInfo(NTypeInfo typeInfo, int defaultPreferrence)
  {
    this.typeInfo = typeInfo;
    this.defaultPreferrence = defaultPreferrence;
  }

//////////////////////////////////////////////////////////////////
// Isolated
//////////////////////////////////////////////////////////////////  
    
  /**
   * Return true if the required permissions contain any of the bits in mask 0x70.
   */
  public static boolean isAdmin(AgentInfo info)
  {
    // Only the admin bits count, so a mask that sets only other bits is not treated as admin.
    return (info.getRequiredPermissions().getMask() & (BPermissions.ADMIN_READ | BPermissions.ADMIN_WRITE | BPermissions.ADMIN_INVOKE)) != 0;
  }

//////////////////////////////////////////////////////////////////
// Persistence 
//////////////////////////////////////////////////////////////////  

  void read(com.tridium.sys.registry.RegistryDatabase db, DataInputStream in)
    throws Exception
  {      
    // The record is an int permission mask, a short preference, a presence flag, and then the UTF
    // name only when the flag is true; write must emit the same order.
    permissions = BPermissions.make(in.readInt());
    defaultPreferrence = in.readShort();
    if (in.readBoolean())
      appName = in.readUTF();
  }
  
  void write(com.tridium.sys.registry.RegistryDatabase db, DataOutputStream out)
    throws Exception
  {      
    out.writeInt(permissions.getMask());  
    // writeShort keeps only the low 16 bits, which leaves the three preference constants
    // unchanged.
    out.writeShort(defaultPreferrence);
    out.writeBoolean(appName != null);
    if (appName != null)
      out.writeUTF(appName);
  }  
}
