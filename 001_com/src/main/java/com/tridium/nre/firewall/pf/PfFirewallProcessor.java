package com.tridium.nre.firewall.pf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Pattern;

import com.tridium.nre.firewall.FirewallProcessor;
import com.tridium.nre.firewall.FirewallRule;
import com.tridium.nre.firewall.IpProtocol;
import com.tridium.nre.firewall.RedirectRule;

/**
 * PfFirewallProcessor applies redirect rules with the BSD packet filter
 * (pf), through the pfctl command.
 * <p>
 * A rule whose local port differs from its public port becomes a pf
 * "rdr" rule that sends traffic for the public port to 127.0.0.1 at the
 * local port; its server then listens on loopback. A rule with no local
 * port, or the same one, redirects nothing and its server listens on the
 * public port. The rules are loaded, replacing the previous ones, into
 * the pf anchor "station"; the host's main ruleset must hold a
 * matching rdr-anchor line for them to take effect.
 */
public class PfFirewallProcessor
  extends FirewallProcessor
{

////////////////////////////////////////////////////////////////
// Rules
////////////////////////////////////////////////////////////////

  /**
   * Validate the rule, and add it unless it clashes with one already
   * added: same public port, overlapping protocols and adapters, one of
   * them redirecting.
   */
  @Override
  public synchronized FirewallRule addRule(FirewallRule rule)
    throws InvalidRuleException
  {
    // Every rule in the list came through validateRule and this method, so the casts hold.
    RedirectRule validated = (RedirectRule)validateRule(rule);
    for (FirewallRule existing : rules)
    {
      RedirectRule r = (RedirectRule)existing;
      // Compared in validated form. E.g. TCP any:80 -> 8080 clashes with TCP_AND_UDP em0:80 -> 80;
      // two rules that do not redirect never clash.
      if (clash(r, validated))
      {
        throw new InvalidRuleException("rule \"" + validated + "\" clashes with rule \"" + r + "\"");
      }
    }
    rules.add(validated);
    return validated;
  }

  /**
   * Accept a RedirectRule with a public port from 1 to 65535, a local
   * port from 0 to 65535, and an adapter that is "any" or a pf interface
   * name. Return it bound to loopback when it redirects, else with its
   * local port set to its public port.
   */
  @Override
  public FirewallRule validateRule(FirewallRule rule)
    throws InvalidRuleException
  {
    RedirectRule r = checkRedirectRule(rule);
    int publicPort = r.getPublicServerPort();
    int localPort = r.getLocalServerPort();
    // The adapter is written into pfctl's input, so it must be "any" or a letter followed by at
    // most 14 letters, digits, '_' or '.'.
    if (!ANY.equals(r.getAdapter()) && !INTERFACE_NAME.matcher(r.getAdapter()).matches())
    {
      throw new InvalidRuleException("invalid adapter name: \"" + r.getAdapter() + "\"");
    }
    // E.g. 80 with local 0 or 80 becomes 80 -> 80, not redirected; 80 with local 8080 is
    // redirected on loopback.
    if (localPort == 0 || localPort == publicPort)
    {
      return new RedirectRule(publicPort, publicPort, r.getIpProtocol(), r.getAdapter(), false);
    }
    return new RedirectRule(publicPort, localPort, r.getIpProtocol(), r.getAdapter(), true);
  }

  /**
   * Load the redirecting rules into the anchor with "pfctl -a station
   * -f -", replacing what the anchor held. Failures are logged.
   */
  @Override
  public void processRules()
  {
    String ruleset;
    // The lock covers only building the ruleset; pfctl runs outside it, so addRule does not wait
    // on the process.
    synchronized (this)
    {
      ruleset = toRuleset(rules);
    }
    // "-f -" reads the ruleset from standard input; "-a" confines the load to the anchor, leaving
    // the main ruleset as it is.
    String[] command = { pfctl(), "-a", ANCHOR, "-f", "-" };
    try
    {
      // Errors are merged into the output, so one read drains both and pfctl cannot block on a
      // full error pipe.
      Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
      // Closing the input ends the ruleset for pfctl. An empty ruleset empties the anchor.
      try (OutputStream in = p.getOutputStream())
      {
        // US_ASCII works because adapter names are limited by the pattern and the rest of each
        // line is ASCII.
        in.write(ruleset.getBytes(StandardCharsets.US_ASCII));
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream out = p.getInputStream())
      {
        out.transferTo(output);
      }
      // Waited for only after the output is drained, so the process is not left blocked on
      // writing.
      int exit = p.waitFor();
      if (exit != 0)
      {
        logger.severe("pfctl failed (" + exit + "): " + output.toString(StandardCharsets.UTF_8).trim() +
          "\nruleset:\n" + ruleset);
      }
      else
      {
        logger.fine("pf anchor \"" + ANCHOR + "\" loaded:\n" + ruleset);
      }
    }
    catch (IOException e)
    {
      logger.log(Level.SEVERE, "cannot run pfctl", e);
    }
    catch (InterruptedException e)
    {
      // Restores the interrupt flag that waitFor cleared, for callers up the stack.
      Thread.currentThread().interrupt();
      logger.log(Level.SEVERE, "interrupted while running pfctl", e);
    }
  }

////////////////////////////////////////////////////////////////
// Description
////////////////////////////////////////////////////////////////

  @Override
  public String getFirewallName()
  {
    return "pf";
  }

  @Override
  public String getDescription()
  {
    return "Port redirections are loaded with pfctl into the pf anchor \"" + ANCHOR +
      "\"; a redirected server listens on 127.0.0.1 at its local port.";
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /**
   * The pf rules for the redirecting rules in the list, one a line, e.g.
   * "rdr pass on em0 inet proto tcp from any to any port 80 -&gt; 127.0.0.1 port 8080".
   */
  static String toRuleset(List<FirewallRule> rules)
  {
    StringBuilder s = new StringBuilder();
    for (FirewallRule rule : rules)
    {
      RedirectRule r = (RedirectRule)rule;
      if (!r.getBindToLoopback())
      {
        continue;
      }
      // Rules with the same public and local port are skipped: they listen directly and need no pf
      // rule. "pass" lets redirected packets skip the filter rules.
      s.append("rdr pass");
      if (!ANY.equals(r.getAdapter()))
      {
        s.append(" on ").append(r.getAdapter());
      }
      // "inet" limits the rule to IPv4.
      s.append(" inet proto ").append(pfProto(r.getIpProtocol()))
       .append(" from any to any port ").append(r.getPublicServerPort())
       .append(" -> 127.0.0.1 port ").append(r.getLocalServerPort())
       .append('\n');
    }
    return s.toString();
  }

  private static String pfProto(IpProtocol protocol)
  {
    switch (protocol)
    {
      case TCP:
        return "tcp";
      case UDP:
        return "udp";
      default:
        // TCP_AND_UDP, as a pf list.
        return "{ tcp udp }";
    }
  }

  private static boolean clash(RedirectRule a, RedirectRule b)
  {
    // TCP_AND_UDP overlaps with either protocol; "any" overlaps with every adapter.
    boolean protocols = a.getIpProtocol() == b.getIpProtocol() ||
      a.getIpProtocol() == IpProtocol.TCP_AND_UDP || b.getIpProtocol() == IpProtocol.TCP_AND_UDP;
    boolean adapters = a.getAdapter().equals(b.getAdapter()) ||
      ANY.equals(a.getAdapter()) || ANY.equals(b.getAdapter());
    // When neither rule redirects, both servers listen on the public port without pf, so no rdr
    // conflict arises.
    return a.getPublicServerPort() == b.getPublicServerPort() && protocols && adapters &&
      (a.getBindToLoopback() || b.getBindToLoopback());
  }

  private static String pfctl()
  {
    // Falls back to finding "pfctl" on the PATH when the usual location is absent.
    return new File(PFCTL_PATH).exists() ? PFCTL_PATH : "pfctl";
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /** The pf anchor the rules are loaded into. */
  private static final String ANCHOR = "station";

  private static final String ANY = "any";
  private static final String PFCTL_PATH = "/sbin/pfctl";
  /**
   * A letter followed by up to 14 more characters, so at most 15 in all.
   */
  private static final Pattern INTERFACE_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9_.]{0,14}");
}
