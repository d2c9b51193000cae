package javax.baja.sys;

import javax.baja.agent.BIAgent;

/**
 * MixIn components are components that
 * are contained "behind the scenes" and are
 * never directly viewable, manageable, or accessible.
 */
public interface BIMixIn extends BIAgent
{
////////////////////////////////////////////////////////////////
// BIMixIn
////////////////////////////////////////////////////////////////

  /**
   * Get a localized display name in relation to the given
   * context.  Unlike a regular display name, the mixin's
   * display name is contextually related, element by element,
   * to another component.
   */                           
  abstract String getDisplayNameInParent(Context cx);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  static final Type TYPE = Sys.loadType(BIMixIn.class);
}
