package com.tridium.space;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for creating a Gateway.
 */
public abstract class BGateway
  extends BComponent
{
//region Type
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * The type associated with this class.
   *
   * @return an instance of {@link Type} associated with this class.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGateway.class);

//endregion Type

//region Construction
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  protected BGateway()
  {
  }

//endregion Construction

//region Gateway Management
////////////////////////////////////////////////////////////////
// Gateway Management
////////////////////////////////////////////////////////////////

  /**
   * Get the space implementation used as an ORD gateway.
   *
   * @return the gateway space or null
   */
  public final BSpace getGatewaySpace() { return space; }

  /**
   * Get the ord scheme used by the gateway space.
   * This is based on {@link #getGatewaySchemeId()} which
   * should be overridden to return the actual scheme.
   *
   * @return the ord for the gateway.
   */
  public final BOrd getGatewaySchemeOrd()
  {
    // Builds a scheme-only ord by appending a colon; a subclass returning "foo" yields the ord
    // "foo:".
    return BOrd.make(getGatewaySchemeId() + ':');
  }

  /**
   * Subclasses must override to specify the
   * scheme ID of their gateway implementation.
   *
   * @return the scheme id used by the space.
   */
  public abstract String getGatewaySchemeId();

  /**
    * Subclasses use this callback to create and
    * return an instance of the {@link javax.baja.space.BSpace}
    * implementation to use for the gateway. The returned
    * space must implement {@link BIGatewaySpace}.
    *
    * @return the <code>BSpace</code> implementation.
    */
  protected abstract BSpace makeGatewaySpace();

  /**
    * Subclasses may override to provide additional custom
    * gateway startup logic. This callback is invoked during
    * the component's <code>started</code> callback.
    */
  protected void startGatewaySpace()
  {
  }

  /**
    * Subclasses may override to provide additional custom
    * gateway shutdown logic. This callback is invoked during
    * the component's <code>stopped</code> callback.
    */
  protected void stopGatewaySpace()
  {
  }

//endregion Gateway Management

//region BINavContainer
////////////////////////////////////////////////////////////////
// BINavContainer
////////////////////////////////////////////////////////////////

  /**
   * The nav ord is the component's nav ord followed by
   * the gateway scheme ord.
   */
  public BOrd getNavOrd()
  {
    // The gateway ord is only appended when the component itself has a nav ord; otherwise null is
    // returned unchanged.
    BOrd ord = super.getNavOrd();

    if (ord != null)
      ord = BOrd.make(ord, getGatewaySchemeOrd());

    return ord;
  }

  /**
   * Return the space for the gateway scheme if the name
   * is equal to the gateway scheme; otherwise do the
   * default lookup.
   */
  public BINavNode getNavChild(String name)
  {
    // Only the exact scheme id matches, and only while a space exists, so before start or after
    // stop the name falls through to the normal lookup.
    if (space != null && name.equals(getGatewaySchemeId()))
      return space;

    return super.getNavChild(name);
  }

  /**
   * Return the space for the gateway scheme if the name
   * is equal to the gateway scheme; otherwise do the
   * default resolution.
   */
  public BINavNode resolveNavChild(String name)
  {
    // Same rule as getNavChild, kept in step so lookup and resolution agree on which name reaches
    // the space.
    if (space != null && name.equals(getGatewaySchemeId()))
      return space;

    return super.resolveNavChild(name);
  }

  /**
   * Return the space if there is one; otherwise the default children.
   */
  public BINavNode[] getNavChildren()
  {
    // While a space exists it hides the component's own nav children; they reappear only once the
    // space is cleared on stop.
    if (space == null)
      return super.getNavChildren();
    else
      return new BINavNode[] { space };
  }

//endregion BINavContainer

//region Framework Callbacks
////////////////////////////////////////////////////////////////
// Framework Callbacks
////////////////////////////////////////////////////////////////

  /**
   * This method handles the started, stopped and set space
   * events to manage the lifecycle of the gateway space.
   */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // Local handling runs first and super.fw is always called afterwards, so the base component
    // still sees every event, including the three handled here.
    switch(id)
    {
      case FW_STARTED :    fwStarted(); break;
      case FW_STOPPED :    fwStopped(); break;
      case FW_SET_SPACE :  fwSetSpace((BSpace)a); break;
    }
    return super.fw(id, a, b, c, d);
  }

  /**
   * On started, create the gateway space and start it.
   */
  private void fwStarted()
  {
    BSpace space = makeGatewaySpace();

    // A null space also fails this test, so makeGatewaySpace may never return null; the exception
    // leaves the field unset and startGatewaySpace is not called.
    if (!(space instanceof BIGatewaySpace))
    {
      throw new IllegalStateException(
          "makeGatewaySpace() must return a BIGatewaySpace");
    }

    // The space is stored before the subclass start hook runs, so the hook can already reach it
    // through getGatewaySpace.
    fwSetSpace(space);

    startGatewaySpace();
  }

  /**
   * On stopped, stop and clear the gateway space.
   */
  private void fwStopped()
  {
    // With no space, as after a failed start, the subclass stop hook is skipped entirely.
    if (space != null)
    {
      try
      {
        stopGatewaySpace();
      }
      finally
      {
        // Clearing in finally means the space is dropped even if the stop hook throws, so nav
        // lookups stop returning it.
        space = null;
      }
    }
  }

  /**
   * Set the gateway space.
   */
  private void fwSetSpace(BSpace space)
  {
    this.space = space;
  }

//endregion Framework Callbacks

  private BSpace space;

  /**
   * Event ids passed to fw; they must match the ids the framework sends or the lifecycle handling
   * silently never runs.
   */
  private static final int FW_STARTED = 11;
  private static final int FW_STOPPED = 12;
  private static final int FW_SET_SPACE = 108;
}
