package javax.baja.hx.mgr;

import javax.baja.sys.BComponent;
import javax.baja.sys.Type;

/**
 * HxMgrModel is the model of a manager view: the component that it manages and
 * the types of the components that it adds to it.
 */
@Deprecated
public class HxMgrModel
{
  /**
   * The model of a manager of the target that adds components of the new types.
   */
  public HxMgrModel(BComponent target, Type[] newTypes)
  {
    this.target = target;
    this.newTypes = newTypes.clone();
  }

  /** The component managed. */
  public BComponent getTarget() { return target; }

  /** The types of the components that the manager adds. */
  public Type[] getNewTypes() { return newTypes.clone(); }

  /**
   * A new component of one of the new types.
   */
  public BComponent newInstance(Type type)
  {
    return (BComponent)type.getInstance();
  }

  private final BComponent target;
  private final Type[] newTypes;
}
