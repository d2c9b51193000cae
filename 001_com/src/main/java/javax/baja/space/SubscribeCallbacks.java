package javax.baja.space;

import javax.baja.sys.BComponent;

/**
 * SubscribeCallbacks tell a component space which of its components
 * are subscribed, so that a space holding copies of remote
 * components can keep them up to date.  The base class serves a
 * space whose components are the originals: it only checks that the
 * components are mounted in the space.
 */
public class SubscribeCallbacks
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Make the callbacks of a space.
   */
  public SubscribeCallbacks(BComponentSpace space)
  {
    // Components are checked against this space by identity.
    this.space = space;
  }

////////////////////////////////////////////////////////////////
// Subscription
////////////////////////////////////////////////////////////////

  /**
   * The components got their first subscriber; depth is the number
   * of levels of children subscribed with them.
   */
  public void subscribe(BComponent[] components, int depth)
  {
    // Depth is ignored here; the only effect is the mount check.
    check(components);
  }

  /**
   * The components lost their last subscriber.
   */
  public void unsubscribe(BComponent[] components)
  {
    check(components);
  }

  private void check(BComponent[] components)
  {
    // An empty array passes. The first foreign component throws, after the ones before it were
    // checked and nothing was changed.
    for (int i = 0; i < components.length; ++i)
    {
      // Identity is compared, so a component in an equal but different space also fails.
      if (components[i].getComponentSpace() != space)
        throw new IllegalStateException("Not mounted in " + space.getNavName() + ": " + components[i]);
    }
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final BComponentSpace space;
}
