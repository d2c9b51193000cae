package javax.baja.authn;

import com.tridium.nre.security.NullAlgorithmBundle;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * BAuthenticationScheme represents a means by which the
 * AuthenticationService can perform a logical login.  It is an
 * abstraction of the existing LoginModule framework.
 *
 */
@NiagaraSlots
public abstract class BAuthenticationScheme
  extends BComponent
  implements BIAgent
{
/////////////////////////////////////////////////////////////////
// Abstract methods
/////////////////////////////////////////////////////////////////

  /**
   * Get the name of this scheme.
   */
  public abstract String getSchemeName();

  /**
   * Return the JAAS Configuration for this AuthenticationScheme.
   * The Configuration may be backed by a Java Configuration file,
   * created on-the-fly, whatever.
   */
  public abstract Configuration getLoginConfiguration();

/////////////////////////////////////////////////////////////////
// Polymorphic due to BIAgent
/////////////////////////////////////////////////////////////////

  public final <T extends BIObject> T getAgentOn(Class<T> cls) {
    // Returns null when no agents are registered for this scheme's type.
    AgentList registeredAgents = Sys.getRegistry().getSpecificAgents(getType().getTypeInfo());
    if (registeredAgents == null || registeredAgents.size() == 0) return null;
    
    // Matching works on a clone, so entries can be removed without changing the registry's list.
    AgentList clonedList = (AgentList) registeredAgents.clone();
    for (final AgentInfo ai : clonedList.list()) {
      // Agents whose instances are not assignable to cls are dropped; the first remaining one is
      // returned.
      if (!(cls.isAssignableFrom(ai.getInstance().getClass()))) clonedList.remove(ai);
    }
    if (clonedList == null || clonedList.size() == 0) return null;
    return (T) clonedList.get(0).getInstance();
  }
  
/////////////////////////////////////////////////////////////////
// Static
/////////////////////////////////////////////////////////////////

  public static BAuthenticationScheme getSchemeFromName(String name) {
    // Scans every registered scheme agent and returns the first whose scheme name equals the
    // argument, or null if none does.
    AgentList agents = Sys.getRegistry().getSpecificAgents(BAuthenticationScheme.TYPE.getTypeInfo());
    for (AgentInfo info : agents.list()) {
      BObject agent = info.getInstance();
      if(agent instanceof BAuthenticationScheme) {
        BAuthenticationScheme scheme = (BAuthenticationScheme) agent;
        // A null name never matches, because equals is called on the scheme's name.
        if(scheme.getSchemeName().equals(name))
          return scheme;
      }
    }
    return null;
  }

//////////////////////////////////////////////////////////////////////////
// Object Overrides
//////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }
  
//////////////////////////////////////////////////////////////////////////
// AuthenticationScheme Methods
//////////////////////////////////////////////////////////////////////////

  /**
   * Whether this scheme supports remote users.
   */
  public boolean supportsRemoteUsers()
  {
    // Defaults to false; subclasses that accept remote users override this.
    return false;
  }

  /**
   * Name of the key exchange algorithm used by this scheme.
   */
  public String getKeyExchangeMethodName()
  {
    // By default no real key exchange is named; the null algorithm bundle's name is returned.
    return NullAlgorithmBundle.getInstance().getAlgorithmName();
  }

/////////////////////////////////////////////////////////////////
// Logging in and out
/////////////////////////////////////////////////////////////////

  /**
   * Peforms the actual login using the login configuration.
   * LoginContext.login() is called on the LoginContext successfully constructed.
   *
   * @param cbk action to be delegated to JAAS
   * @see javax.security.auth.login.LoginContext#login
   */
  public LoginContext login(final CallbackHandler cbk) throws LoginException {

    // Stays null if construction throws; in that case the exception propagates and nothing is
    // returned.
    LoginContext ctx = null;

    // Backup the existing Thread Context ClassLoader
    // and set new one to module's class loader!
    ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
    ClassLoader newLoader = getClass().getClassLoader() ;
    try {

      // JAAS resolves login modules through the thread context class loader, so it is set to this
      // module's loader for the login.
      changeClassLoader(Thread.currentThread(), newLoader) ;

      // The empty application name relies on the scheme's own Configuration to supply the login
      // modules.
      ctx = new LoginContext("",null,cbk,getLoginConfiguration());
      ctx.login();

    } finally
    {
      // Revert back so we don't leave the old one hanging around
      changeClassLoader(Thread.currentThread(), oldLoader) ;    
    }

    return ctx;
  }



  /**
   * Runs privileged because setting a thread's context class loader can require a permission the
   * caller may lack.
   */
  private static void changeClassLoader(final Thread t, final ClassLoader loader)
  {
    AccessController.doPrivileged
    (
      new PrivilegedAction<Void>()
      {
        @Override
        public Void run()
        {
          t.setContextClassLoader(loader);
          return null;
        }
      }
    );
  }

  /**
   * Gets the default authenticator for the scheme
   * @see BAbstractAuthenticator
   */
  public abstract BAbstractAuthenticator getDefaultAuthenticator();

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////


  public static final Type TYPE = Sys.loadType(BAuthenticationScheme.class);
}
