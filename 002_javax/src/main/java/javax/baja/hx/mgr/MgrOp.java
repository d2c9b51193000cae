package javax.baja.hx.mgr;

import javax.baja.hx.HxOp;

/**
 * MgrOp is the HxOp used for all Manager operations.  It acts
 * like a standard HxOp, but has the following convenience functions:
 *   - getModel: getter for HxMgrModel of the current view
 *   - getCmdArgs: returns the command arguments as a String array
 */
@Deprecated
public class MgrOp
        extends HxOp
{
  /** Construct with the specified model and base HxOp */
  public MgrOp(HxMgrModel model, HxOp op)
  {
    super(op.getUniqueName(), op, op);
    this.model = model;
  }

  /** Get the model */
  public HxMgrModel getModel() { return model; }

  /** Get the command arguments */
  public String[] getCmdArgs() { return args; }

  /**
   * Package-private, so only classes in this package can set the arguments.
   */
  void setCmdArgs(String[] args)
  {
    this.args = args;
  }

  private HxMgrModel model;
  /**
   * getCmdArgs() returns an empty array, not null, until setCmdArgs() is called. setCmdArgs()
   * stores whatever array it is given, including null.
   */
  private String[] args = new String[0];
}
