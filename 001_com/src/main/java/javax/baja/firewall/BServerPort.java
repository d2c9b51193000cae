/*
 * Component describing a station server port that keeps a matching redirect rule in a firewall
 * processor shared by the whole process. Starting the component installs the rule and stopping
 * removes it. While it runs, changes to the port, protocol or adapter properties rebuild the rule.
 * updateFirewallRules validates a new RedirectRule, skips it if it is equivalent to the rule last
 * installed, and otherwise swaps it in and reprocesses the rules; the installed rule's local port
 * and loopback flag are cached for getBindingPort and getBindToLoopback. The processor is created
 * lazily, once, by FirewallHolder and reached through the static helpers.
 */
package javax.baja.firewall;

import com.tridium.firewall.ConcurrentFirewallProcessor;
import com.tridium.firewall.FirewallRulesPage;
import com.tridium.nre.firewall.FirewallProcessor;
import com.tridium.nre.firewall.FirewallRule;
import com.tridium.nre.firewall.IpProtocol;
import com.tridium.nre.firewall.NullFirewallProcessor;
import com.tridium.nre.firewall.RedirectRule;
import com.tridium.nre.firewall.pf.InvalidRuleException;
import com.tridium.nre.firewall.pf.PfFirewallProcessor;
import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.platform.PlatformUtil;

import java.util.logging.Logger;

import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.spy.Spy;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BServerPort models server ports that are launched by the Station and available to the outside world.
 */
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "publicServerPort", type = "int",
    defaultValue = "0",
    facets = {
      @Facet(name = "BFacets.MIN", value = "1"),
      @Facet(name = "BFacets.MAX", value = "65535"),
      @Facet(name = "BFacets.RADIX", value = "10")
    }),
  @NiagaraProperty(name = "localServerPort", type = "int",
    defaultValue = "0",
    facets = {
      @Facet(name = "BFacets.MIN", value = "0"),
      @Facet(name = "BFacets.MAX", value = "65535"),
      @Facet(name = "BFacets.RADIX", value = "10")
    },
    flags = 4),
  @NiagaraProperty(name = "ipProtocol",  type = "BIpProtocolEnum",
    defaultValue = "BIpProtocolEnum.tcp",
    flags = 1),
  @NiagaraProperty(name = "adapter", type = "String",
    defaultValue = "any",
    flags = 5)
})
public class BServerPort extends BComponent
{
  public int getPublicServerPort()  { return getInt(publicServerPort); }
  public void setPublicServerPort(int v)  { setInt(publicServerPort, v, null);}
  /** Slot for the {@code publicServerPort} property. */
  public static final Property publicServerPort = newProperty(0, 0,
          BFacets.make(BFacets.make(BFacets.make("min", 1), BFacets.make("max", 65535)), BFacets.make("radix", 10)));


  public int getLocalServerPort()  { return getInt(localServerPort); }
  public void setLocalServerPort(int v)  { setInt(localServerPort, v, null);}
  /** Slot for the {@code localServerPort} property. */
  public static final Property localServerPort = newProperty(4, 0, BFacets.make(BFacets.make(BFacets.make("min", 0), BFacets.make("max", 65535)), BFacets.make("radix", 10)));

  
  public BIpProtocolEnum getIpProtocol()  { return (BIpProtocolEnum)get(ipProtocol); }
  public void setIpProtocol(BIpProtocolEnum v)  { set(ipProtocol, v, null);}
  /** Slot for the {@code ipProtocol} property. */
  public static final Property ipProtocol = newProperty(1, BIpProtocolEnum.tcp, null);

  public String getAdapter()  { return getString(adapter); }
  public void setAdapter(String v)  { setString(adapter, v, null);}
  /** Slot for the {@code adapter} property. */
  public static final Property adapter = newProperty(5, "any", null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerPort.class);

  public BServerPort()
  {
  }

  public BServerPort( int publicServerPort )
  {
    setPublicServerPort(publicServerPort);
  }

  public BServerPort( int publicServerPort, IpProtocol ipProtocol )
  {
    this( publicServerPort);
    // IpProtocol and BIpProtocolEnum share their ordinals (TCP 0, UDP 1, TCP_AND_UDP 2), as
    // BIpProtocolEnum.make(BIpProtocolEnum) maps them back.
    setIpProtocol(  BIpProtocolEnum.make( ipProtocol.ordinal() ) );
  }

  // Relies on the same ordinal correspondence as the constructor above.
  public BServerPort( int publicServerPort, int localServerPort, IpProtocol ipProtocol )
  {
    this( publicServerPort);
    setLocalServerPort(localServerPort);
    setIpProtocol(  BIpProtocolEnum.make( ipProtocol.ordinal() ) );
  }

  @Override
  public void started() throws Exception
  {
    // The rule is installed only after the component has started.
    super.started();
    updateFirewallRules();
  }

  @Override
  public void stopped() throws Exception
  {
    // Removal does nothing when no rule was installed.
    super.stopped();
    removeFirewallRules();
  }

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // Changes made with a null context, as the setters in this class make them, are not acted on
    // here; the rule catches up at the next start or getBindingPort call.
    if (isRunning()
            && context != null
            && !FACET_ALREADY_PROCESSED.equals(context.getFacet(FACET_KEY))
            && ( property == publicServerPort ||  property == localServerPort || property == adapter || property == ipProtocol  ))
    {
      updateFirewallRules();
      // Updating the firewall rules may affect other server ports under the same parent,
      // so the change is fired up to our parent's parent, marked so that this port is skipped.
      BasicContext bc = new BasicContext(context, BFacets.make(FACET_KEY, FACET_ALREADY_PROCESSED));
      // The change is reported under the slot that holds this port, with a context carrying the
      // marker facet so that this branch skips it.
      Property parentPort = getPropertyInParent();
      getParent().getParentComponent().changed(parentPort, bc);

    }
  }

  /**
   * Returns true if the validated firewall rule binds this server to the loopback interface.
   */
  public boolean getBindToLoopback()
  {
    return bindToLoopback;
  }

  /**
   * Updates the firewall rules and returns the port local to this device.
   */
  public int getBindingPort()
  {
    // Rebuilds the rule on every call; bindingPort stays 0 until a rule has been added, and keeps
    // its earlier value if an add fails.
    updateFirewallRules();
    return bindingPort;
  }

  private void updateFirewallRules()
  {
    synchronized (mutext)
    {
      // Built from the current property values, with the enum converted to the firewall's
      // IpProtocol.
      RedirectRule newRule = new RedirectRule( getPublicServerPort(), getLocalServerPort(), BIpProtocolEnum.make(getIpProtocol()), getAdapter() );
      FirewallRule validatedRule;

      try
      {
        validatedRule = fw().validateRule( newRule );
        // An equivalent rule leaves the firewall untouched, so repeated calls do not cause churn.
        if( validatedRule.equivalentTo( last ) )
        {
          return;
        }
      }
      catch( InvalidRuleException e )
      {
        // An invalid rule is logged and ignored, and any previously installed rule stays in place.
        Logger.getLogger( "firewall" ).severe( "invalid rule provided, rule ignored: " + e.getLocalizedMessage() );
        return;
      }

      // The old rule is removed before the new one is added, so the two never coexist.
      if( last != null )
          fw().removeRule( last );

       try
       {
         last = (RedirectRule) fw().addRule(validatedRule);
         bindingPort = last.getLocalServerPort();
         bindToLoopback = last.getBindToLoopback();
       }
       catch( InvalidRuleException e )
       {
         // If the add fails, no rule is held, but processRules below still runs so that the
         // removal takes effect.
         last = null;
       }

      fw().processRules();
    }
  }

  private void removeFirewallRules()
  {
    if( last == null ) return;

    fw().removeRule( last );
    last = null;
    fw().processRules();
  }

  @Override
  public String toString(Context cx)
  {
    // For example, port 443 with tcp gives "443 tcp".
    return String.format( "%d %s", getPublicServerPort(), getIpProtocol().getTag() );
  }

  public static FirewallRule[] getRuleList() { return fw().getRulesList(); }

  public static String getFirewallName() { return fw().getFirewallName(); }

  public static String getFirewallDescription() { return fw().getDescription(); }

  // The first call loads FirewallHolder and so creates the processor.
  private static FirewallProcessor fw() { return FirewallHolder.fw; }

  private static final class FirewallHolder
  {
    private static FirewallProcessor fw;

    static
    {
      // this is a lazy entry point in that the first access of fw() causes this class to be initialized.
      // this instance will persist for the life time of BServerPort via this static
      if( PlatformUtil.isTridiumPlatform() && OperatingSystemEnum.isOS( OperatingSystemEnum.qnx ) )
      {
        fw = new ConcurrentFirewallProcessor( new PfFirewallProcessor() );
        Logger.getLogger( "firewall" ).finer( "setting firewall implementation to PfFirewallProcessor" );
      }
      else
      {
        fw = new ConcurrentFirewallProcessor( new NullFirewallProcessor() );
        Logger.getLogger( "firewall" ).finer( "setting firewall implementation to NullFirewallProcessor" );
      }
      // Runs once with the holder's static initializer, so the spy page is registered a single
      // time.
      Spy.ROOT.add( "Firewall Rules", new FirewallRulesPage() );
    }

  }

  // The rule this port installed most recently, or null when none is installed.
  private RedirectRule last = null;
  // Serializes rule rebuilds for this port.
  private final Object mutext = new Object();
  private boolean bindToLoopback = false;
  private int bindingPort = 0;

  public static final String LOCALHOST_INTERFACE = "127.0.0.1";
  // Key and value of the facet marking a change already handled by a server port.
  private static final String FACET_KEY = "BServerPort";
  private static final String FACET_ALREADY_PROCESSED = "alreadyProcessed";

}
