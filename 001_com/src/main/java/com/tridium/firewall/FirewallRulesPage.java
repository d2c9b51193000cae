package com.tridium.firewall;

import com.tridium.nre.firewall.FirewallRule;
import com.tridium.nre.firewall.RedirectRule;

import javax.baja.firewall.BServerPort;
import javax.baja.spy.SpyDir;
import javax.baja.spy.SpyWriter;

public class FirewallRulesPage
    extends SpyDir
{
  public void write(SpyWriter out) throws Exception
  {
    try
    {
      // Write out the header
      out.w("<b>").w(BServerPort.getFirewallName()).w("</b><br><br>").nl();
      out.w("<p>").safe(BServerPort.getFirewallDescription()).w("</p><br>").nl();

      FirewallRule[] rules = BServerPort.getRuleList();

      // Empty list prints a note and no table.
      if (rules.length <= 0)
      {
        out.println("<i>no rules currently defined</i><br>");
      }
      else
      {
        //Write the table header and the start of the main table
        out.w("<b>Redirect Rules</b><br><br>").nl();
        out.startTable(true);
        out.w("<tr>").nl();

        out.thTitle("publicServerPort").nl();
        out.thTitle("localServerPort").nl();
        out.thTitle("ipProtocol").nl();
        out.thTitle("adapter").nl();

        out.w("</tr>").nl();

        // Only redirect rules get a row; other rule types are skipped.
        for (int ix = 0; ix < rules.length; ix++)
        {
          switch (rules[ix].getRuleType())
          {
            case REDIRECT_RULE:
              // The cast relies on REDIRECT_RULE always belonging to a RedirectRule.
              RedirectRule rule = (RedirectRule) rules[ix];
              out.tr(rule.getPublicServerPort(),
                     rule.getLocalServerPort(),
                     rule.getIpProtocol().toString(),
                     rule.getAdapter());
              break;
            default:
              break;
          } // end switch
        } //end for

        // end the rules table
        out.endTable();
      } //end if the list of rules is empty
    } // end try
    catch (Exception e)
    {
      // ignore any failure while rendering the page
    }
  }
}
