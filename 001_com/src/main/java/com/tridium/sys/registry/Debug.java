/*
 * Spy pages that render the type registry as linked HTML tables. SummaryPage registers six child
 * pages under fixed names, and its links use those same names. The module and type directories
 * create a detail page for whatever name is requested, and every page builds relative hrefs, such
 * as "../" and "../../types/", that assume this directory layout. All data comes from
 * Sys.getRegistry(), except the adapter list, which is read from the registry manager's database.
 */
package com.tridium.sys.registry;

import com.tridium.sys.Nre;

import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.agent.AgentInfo;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.RegistryException;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;

/**
 * Spy pages for browsing the registry.
 */
public class Debug
{
  /**
   * Logger for the "sys.registry" category.
   */
  public static final Logger log = Logger.getLogger("sys.registry");

  public static class SummaryPage extends SpyDir
  {
    /**
     * The names passed to add here are the path segments that the hrefs in write link to, so each
     * pair must be changed together.
     */
    SummaryPage()
    {
      add("modules",    new ModulePartsPage());
      add("types",      new TypesPage());
      add("defs",       new DefsPage());
      add("fileExts",   new FileExtsPage());
      add("ordSchemes", new OrdSchemesPage());
      add("adapters",   new AdaptersPage());
    }

    public void write(SpyWriter out)
      throws Exception
    {
      out.startTable(true);
      out.trTitle("Registry", 1);
      out.w("<tr>").td("<a href='"+out.href("modules")+"'>Installed Modules</a>").w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("types")+"'>Installed Types</a>").w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("defs")+"'>Registry Definitions</a>").w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("fileExts")+"'>Installed File Extensions</a>").w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("ordSchemes")+"'>Installed Ord Schemes</a>").w("</tr>");
      out.w("<tr>").td("<a href='"+out.href("adapters")+"'>Installed Adapters</a>").w("</tr>");
      out.endTable();
    }
  }

  public static class ModulePartsPage extends SpyDir
  {
    /**
     * Any name is accepted here. It is only looked up as a module part name when the page is
     * written.
     */
    public Spy find(String name) { return new ModulePartPage(name); }

    public void write(SpyWriter out)
      throws Exception
    {
      ModuleInfo[] moduleinfos = Sys.getRegistry().getModules();
      out.startTable(true);
      out.trTitle("Installed Modules", 9);
      for(int i = 0; i <  moduleinfos.length; i++)
      {
        // The cast assumes the registry returns NModuleInfo instances, which expose the part name
        // and flags shown below.
        NModuleInfo module = (NModuleInfo)moduleinfos[i];
        out.w("<tr>")
          .td("<a href='"+out.href(module.getModulePartName())+"'>" + module.getModulePartName() + "</a>")
          .td(module.getVendor())
          .td(module.getVendorVersion())
          .td(module.getDescription())
          .td(BAbsTime.make(module.getBuildTime()))
          .td(module.hasPalette() ? "palette" : "no palette")
          .td(module.isAutoload() ? "autoload" : "non-autoload")
          .td(module.isReloadable() ? "reloadable" : "non-reloadable")
          .td(module.isWar() ? "WAR" : "non-WAR")
          .w("</tr>\n")
          ;
      }
      out.endTable();
    }
  }

  public static class ModulePartPage extends Spy
  {
    ModulePartPage(String modulePartName) { this.modulePartName = modulePartName; }

    public void write(SpyWriter out)
      throws Exception
    {
      // Arrays.asList gives a fixed-size list, but sorting it in place is allowed.
      List<TypeInfo> typeList = Arrays.asList(Sys.getRegistry().moduleForDependency(modulePartName).getTypes());
      // Types are ordered by their string form, so the listing is alphabetical by type spec.
      typeList.sort((TypeInfo p1, TypeInfo p2) -> p1.toString().compareTo(p2.toString()));

      out.startTable(true);
      out.trTitle("Module \"" + modulePartName + "\"", 1);
      for (TypeInfo typeinfo: typeList)
      {
        NTypeInfo type = (NTypeInfo)typeinfo;
        out.w("<tr>")
          .td("<a href='"+out.href("../../types/"+type.toString())+"'>"+type+"</a>")
          .w("</tr>\n")
          ;
      }
      out.endTable();
    }

    String modulePartName;
  }

  public static class TypesPage extends SpyDir
  {
    /**
     * Every requested name becomes a TypePage, and the type spec is resolved only during write.
     */
    public Spy find(String name) { return new TypePage(name); }

    public void write(SpyWriter out)
      throws Exception
    {
      TypeInfo[] types = Sys.getRegistry().getTypes();
      SortUtil.sort(types);

      out.startTable(true);
      out.trTitle("Installed Types", 1);
      // The link is built as "../types/" plus the type's own string, which reaches types/<spec>
      // from this directory.
      for(int i = 0; i < types.length; ++i)
        out.w("<tr>").td("<a href='"+"../types/"+out.href(types[i].toString())+"'>"+types[i]+"</a>").w("</tr>\n");
      out.endTable();
    }
  }

  public static class TypePage extends Spy
  {
    TypePage(String typeSpec) { this.typeSpec = typeSpec; }

    public void write(SpyWriter out)
      throws Exception
    {
      // A null result for an unknown spec is not checked before use below.
      NTypeInfo type = (NTypeInfo)Sys.getRegistry().getType(typeSpec);
      // Type pages live at types/<spec>, so "../" plus a type spec links to a sibling type page.
      String base  = "../";

      out.startTable(true);

      StringWriter sw = new StringWriter();
      HtmlWriter h = new HtmlWriter(sw);
      // The module is looked up by both name and runtime profile so the header can link to that
      // exact module part.
      ModuleInfo module =
        Sys.getRegistry().getModule(type.getModuleName(), type.getRuntimeProfile());

      h.w("Type ")
        .a("../../modules/"+module.getModulePartName(), type.getModuleName())
        .w(":")
        .w(type.getTypeName())
        ;
      out.trTitle(sw, 2);

      out.w("<tr>").td("isAbstract").td(""+type.isAbstract()).w("</tr>\n");
      out.w("<tr>").td("isInterface").td(""+type.isInterface()).w("</tr>\n");
      out.w("<tr>").td("superType").td(typeref(base, type.getSuperType())).w("</tr>\n");
      out.w("<tr>").td("runtimeProfile").td(""+type.getRuntimeProfile().name()).w("</tr>\n");

      TypeInfo[] interfaces = type.getInterfaces();
      if (interfaces.length > 0)
      {
        out.trTitle("Interfaces", 2);
        for (TypeInfo i: interfaces)
          out.w("<tr><td colspan='2'>").w(typeref(base, i)).w("</td></tr>\n");
      }

      // Each agent row shows the type the agent is registered on, followed by its match string.
      NTypeInfo.NAgentOnInfo[] agent = type.agents;
      if (agent.length > 0)
      {
        out.trTitle("Agents", 2);
        for (NTypeInfo.NAgentOnInfo a: agent)
          out.w("<tr><td colspan='2'>")
              .w(typeref(base, a.on))
              .w(" ")
              .w(a.match)
              .w("</td></tr>\n");
      }

      NTypeInfo[] on = type.agentOn;
      if (on.length > 0)
      {
        out.trTitle("Agent On", 2);
        for (NTypeInfo i: on)
          out.w("<tr><td colspan='2'>").w(typeref(base, i)).w("</td></tr>\n");
      }

      NTypeInfo[] is = type.is;
      out.trTitle("Is Types", 2);
      for (NTypeInfo i: is)
        out.w("<tr><td colspan='2'>").w(typeref(base, i)).w("</td></tr>\n");

      // The registry's list is filtered down to direct subtypes. For an interface it keeps types
      // that list it among their own interfaces; for a class it keeps types whose super type
      // equals it.
      TypeInfo[] subtypes = Sys.getRegistry().getTypes(type);
      Array<TypeInfo> buf = new Array<>(TypeInfo.class);
      for(int i = 0; i < subtypes.length; ++i)
      {
        TypeInfo s = subtypes[i];
        if (type.isInterface())
        {
          if (new Array<>(s.getInterfaces()).indexOf(type) != -1) buf.add(s);
        }
        else
        {
          TypeInfo superType = s.getSuperType();
          if (superType != null && superType.equals(type)) buf.add(s);
        }
      }
      // trim returns the collected entries as an array sized to the count.
      subtypes = buf.trim();
      if (subtypes.length > 0)
      {
        out.trTitle("Sub Types", 2);
        for (TypeInfo i: subtypes)
          out.w("<tr><td colspan='2'>").w(typeref(base, i)).w("</td></tr>\n");
      }

      // When getAgentInfo throws RegistryException, the AgentInfo section is left out entirely,
      // because its title is written only after the call succeeds.
      try
      {
        AgentInfo agentInfo = type.getAgentInfo();
        out.trTitle("AgentInfo", 2);
        out.w("<tr>").td("requiredPermissions").td(agentInfo.getRequiredPermissions()).w("</tr>\n");
        out.w("<tr>").td("appName").td(""+agentInfo.getAppName()).w("</tr>\n");
      }
      catch(RegistryException e)
      {
      }

      out.endTable();
    }

    private String typeref(String base, TypeInfo info)
    {
      // Shows a null type, such as a missing super type, as plain text instead of a link.
      if (info == null) return "null";
      return "<a href='" + base + info.toString() + "'>" + info.toString() + "</a>";
    }

    String typeSpec;
  }

  public static class DefsPage extends Spy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      String[] keys = Sys.getRegistry().getDefs();
      // Passing keys as both arguments sorts the keys by their own string values.
      SortUtil.sort(keys, keys); // sort by key
      out.startTable(true);
      out.trTitle("Defs [" + keys.length + "]", 2);
      for (String key: keys)
      {
        out.tr(key, Sys.getRegistry().getDef(key));
      }
      out.endTable();
    }
  }

  public static class FileExtsPage extends Spy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      // This page sits one level below the summary, so "../types/" reaches TypePage.
      String base = "../";
      String[] exts = Sys.getRegistry().getFileExtensions();
      out.startTable(true);
      out.trTitle("Installed File Extensions", 2);
      for (String ext: exts)
      {
        // The lookup is repeated for each extension, and its result is used without a null check.
        TypeInfo fileType = Sys.getRegistry().getFileTypeForExtension(ext);
        out.w("<tr>")
           .td(ext)
           .td("<a href='"+base+"types/"+fileType.toString()+"'>"+fileType+"</a>")
           .w("</tr>\n");
      }
      out.endTable();
    }
  }

  public static class OrdSchemesPage extends Spy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      String base = "../";
      String[] schemes = Sys.getRegistry().getOrdSchemes();
      out.startTable(true);
      out.trTitle("Installed Ord Schemes", 2);
      for (String scheme : schemes)
      {
        TypeInfo resolverType = Sys.getRegistry().getOrdScheme(scheme);
        out.w("<tr>")
          .td(scheme)
          .td("<a href='"+base+"types/"+resolverType.toString()+"'>"+resolverType+"</a>")
          .w("</tr>\n");
      }
      out.endTable();
    }
  }

  public static class AdaptersPage extends Spy
  {
    public void write(SpyWriter out)
      throws Exception
    {
      String base = "../";
      // The registry manager is fetched inside a privileged action, and its database's adapters
      // array is read directly.
      NAdapterInfo[] adapters =
        ((NRegistry)AccessController.doPrivileged(
          new PrivilegedAction<NRegistry>()
          {
            public NRegistry run()
            {
              return Nre.getRegistryManager();
            }
          }
        )).db().adapters;

      out.startTable(true);
      out.trTitle("Installed Adapters", 3);
      out.w("<tr>")
        .th("Type")
        .th("From")
        .th("To")
        .w("</tr>\n");

      // Each row links the adapter type and its from and to types to their type pages.
      for(NAdapterInfo a: adapters)
      {
        out.w("<tr>")
          .td("<a href='"+base+"types/"+a.type.toString()+"'>"+a.type+"</a>")
          .td("<a href='"+base+"types/"+a.from.toString()+"'>"+a.from+"</a>")
          .td("<a href='"+base+"types/"+a.to.toString()+"'>"+a.to+"</a>")
          .w("</tr>\n")
          ;
      }
      out.endTable();
    }
  }  
}
