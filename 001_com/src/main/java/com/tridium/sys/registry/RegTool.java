/*
 * Command-line tool over the running registry: "types <t>" prints each non-abstract type returned
 * by getTypes for t, and no arguments prints usage.
 */
package com.tridium.sys.registry;

import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;

public class RegTool  
{           
  public static void main(String[] args)
  {     
    if (args.length == 0)
    {           
      println("RegTool <cmd>:");  
      println("  types <t>  List types which extent t");  
      return;
    }
    
    if (args[0].equals("types"))
      types(args[1]);
    
  }
  
  public static void types(String type0)
  {
    TypeInfo type = Sys.getRegistry().getType(type0);
    TypeInfo[] types = Sys.getRegistry().getTypes(type);
    System.out.println("Types: " + type);
    for(int i=0; i<types.length; ++i)
    {
      TypeInfo t = types[i];
      // Abstract types are skipped; for the others, required agent permissions are printed, or
      // nothing when getAgentInfo fails for a non-agent.
      if (t.isAbstract()) continue;
      System.out.print("  " + TextUtil.padRight(t.toString(), 50));
      try { System.out.print("  " + t.getAgentInfo().getRequiredPermissions()); }
      catch(Exception e) {}
      System.out.println();
    }
  }
  
  public static void println(String s)
  {
    System.out.println(s);
  }

}
