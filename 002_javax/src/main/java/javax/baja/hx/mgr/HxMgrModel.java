package javax.baja.hx.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

/**
 * HxMgrModel is the model of a manager view: the types of the components that it
 * adds to the component that it manages.
 */
@Deprecated
public class HxMgrModel
{
  /**
   * The model of a manager of the target that adds components of the new types.
   */
  public HxMgrModel(BComponent target, Type[] newTypes)
  {
    // Copied on the way in and again on the way out, so neither the caller's array nor a returned
    // one can change the model's types.
    this.newTypes = newTypes.clone();
  }

  /** The types of the components that the manager adds. */
  public Type[] getNewTypes() { return newTypes.clone(); }

  /**
   * A new component of one of the new types.
   */
  public BComponent newInstance(Type type)
  {
    return (BComponent)type.getInstance();
  }

  private final Type[] newTypes;
}
