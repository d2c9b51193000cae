/*
 * Renders an HTML spy page that lists, for each installed module file, the permission groups its
 * policy grants. The constructor checks a view permission when a SecurityManager is installed.
 * write() loads the module set, emits CSS and a two-column table, and looks up each module's
 * groups inside a privileged action. It writes one row per group, with the module cell spanning
 * all of them. writeGroupDescription fills each row with a nested type/purpose/parameters/risk
 * table, and getIcon picks the risk marker.
 */
package com.tridium.security;

import com.tridium.nre.security.NiagaraBasicPermission;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;
import com.tridium.sys.module.DefaultModulesFileManager;
import com.tridium.sys.module.ManagedModuleFile;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.util.Lexicon;

/**
 * This class is used to print out the permissions that are enforced for any installed
 * module that has a policy associated with it.
 */
public final class PolicySpy
  extends Spy
{
  public PolicySpy()
  {
    // With no security manager installed, no check is made and construction always succeeds.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null)
      sm.checkPermission(new NiagaraBasicPermission("VIEW_NIAGARA_POLICY"));

  }

  public String getTitle() { return "Policy Information"; }

  public void write(SpyWriter out) throws Exception
  {
    // The lexicon is created on the first write and reused afterwards; writeGroupDescription reads
    // bajaLex, so it must only run after this step.
    if (bajaLex == null)
      bajaLex = Lexicon.make("baja");

    DefaultModulesFileManager.ModuleFileSet modules = ((DefaultModulesFileManager) DefaultModulesFileManager.get().get()).init(false);
    out.w("<style type=\"text/css\">");
    out.w(".table {border-collapse: collapse; border-bottom: 1px solid #adb2b8;}");
    out.w(".table, .th, .tdMod, .td {text-align:left; padding:3px 8px;}");
    out.w(".th, .tdMod {background-color:#848b95; color:white; white-space: nowrap;}");
    out.w(".tdMod {vertical-align:top;}");
    out.w(".topRow {color: #3b3f44; border-top:1px solid #adb2b8;}");
    out.w(".innerRow {color: #3b3f44; border-top:1px solid #e4e5e7;}");
    out.w(".td:hover {background-color: #f1f2f3;}");
    out.w(".moreInfo { display:inline; text-decoration: underline;}");
    out.w(".moreInfoText span { display:none; color: #535960;}");
    out.w(".moreInfoText:hover span { z-index: 1; display:block; position:absolute; width:450px; margin:0px; padding:10px; color:white; font-weight:normal; background:#848b95; text-align:left; border:1px solid #6b727b;}");
    out.w(".innerTableHeader { vertical-align: top; text-align: right; padding: 0px 10px 0px 0px;  white-space: nowrap;}");
    out.w(".innerTableData { vertical-align: top;}");
    out.w("</style>");
    out.w("<table class=\"table\">");
    out.w("<tr class=\"tr\">");
    out.w("<th class=\"th\">").safe(bajaLex.get("permissions.policySpy.moduleColumnName")).w("</th>");
    out.w("<th class=\"th\">").safe(bajaLex.get("permissions.policySpy.permissionColumn")).w("</th>");
    out.w("</tr>");

    // The first row of each module opens inside the module branch, and every later group opens its
    // own row. Each iteration closes exactly one row per group.
    for (ManagedModuleFile modFile: modules)
    {
      String modSource;
      try
      { modSource = NiagaraPolicyUtil.canonicalizeCodeSource(modFile.getFile().getPath()); }
      catch (IOException ioe) { continue; }

      // Running the lookup privileged means it is checked against this class's permissions, not
      // those of whoever is viewing the page.
      Set<NiagaraPermissionGroup> permissionGroups = AccessController.doPrivileged(
        (PrivilegedAction<Set<NiagaraPermissionGroup>>) () -> NiagaraPolicyUtil.getAllPermissionGroups(modSource));


      // A module with an empty group set is left out of the table entirely.
      if (!permissionGroups.isEmpty())
      {
        boolean firstRun = true;
        out.w("<tr class=\"topRow\">");
        // The rowspan equals the group count. With 3 groups, the module cell spans the topRow plus
        // two innerRows.
        out.w("<td class=\"tdMod\" rowspan=\"" + permissionGroups.size() + "\">" + modFile.getModulePartName() + "</td>");
        for (NiagaraPermissionGroup group : permissionGroups)
        {
          // The first group's cell shares the topRow opened above, so only later groups open an
          // innerRow.
          if (!firstRun)
          {
            out.w("<tr class=\"innerRow\">");
          }
          firstRun = false;
          out.w("<td class=\"td\">");
          writeGroupDescription(out, group);
          out.w("</td>"); //end td
          out.w("</tr>"); //end permission row
        }
      }
    }
    out.w("</table>");
    out.flush();
  }

  private void writeGroupDescription(SpyWriter out, NiagaraPermissionGroup group)
  {
    out.w("<table style=\"padding:0; border-spacing:0;\">");
    out.w("<tr><td class=\"innerTableHeader\">").safe(bajaLex.get("permissions.type")).w("</td>");
    out.w("<td class=\"innerTableData\">").safe(group.getType()).w("</td></tr>");

    out.w("<tr><td class=\"innerTableHeader\">").safe(bajaLex.get("permissions.purpose")).w("</td>");
    out.w("<td class=\"innerTableData\">").safe(group.getPurpose()).w("</td></tr>");

    out.w("<tr><td class=\"innerTableHeader\">").safe(bajaLex.get("permissions.params")).w("</td>");
    out.w("<td class=\"innerTableData\">").safe(group.getParameters()).w("</td></tr>");

    out.w("<tr><td class=\"innerTableHeader\">").safe(bajaLex.get("permissions.riskLevel")).w("</td>");
    // The icon markup goes through w() so it is emitted as HTML, while the risk text goes through
    // safe().
    out.w("<td class=\"innerTableData\">").w(getIcon(group.getRiskLevel())).safe(" " + group.getLocalizedRiskLevel());
    out.w(" (<div class=\"moreInfo\">");
    // The inner span is hidden until its outer span is hovered, per the moreInfoText rules in the
    // style block.
    out.w("<span class=\"moreInfoText\">" + bajaLex.get("permissions.policySpy.moreInfo") + "<span>").safe(group.getRiskDescription()).w("</span></span>");
    out.w("</div>)");
    out.w("</td></tr>");

    out.w("</table>"); //end table
  }

  private String getIcon(NiagaraPermissionGroup.RiskLevel riskLevel)
  {
    switch (riskLevel)
    {
      case MILD: return mildIcon;
      case MODERATE: return moderateIcon;
      case SEVERE: return severeIcon;
      // Any risk level other than the three named ones gets the moderate marker.
      default:
        return moderateIcon;
    }
  }

  /**
   * This field is package-private and stays null until the first call to write.
   */
  Lexicon bajaLex;

  static final String mildIcon = "<img height=\"13px\" width=\"13px\" src=\"module://icons/x16/shapes/circleGreen.png\"/>";
  static final String moderateIcon = "<img height=\"13px\" width=\"13px\" src=\"module://icons/x16/shapes/circleGold.png\"/>";
  static final String severeIcon = "<img height=\"13px\" width=\"13px\" src=\"module://icons/x16/shapes/circleRed.png\"/>";
}
