package com.tridium.sys.transfer;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BDirectory;
import javax.baja.file.BIDeployable;
import javax.baja.file.BIFile;
import javax.baja.naming.SlotPath;
import javax.baja.space.BSpace;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * TransferStrategy is the base of the strategies that copy or move
 * the values of a Mark to a target: components into a component
 * (CompToComp), components into a bog file (CompToBog), files into a
 * directory (FileToFile) and deployable files into a component
 * (DeployToComp).
 */
public abstract class TransferStrategy
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make the strategy that transfers the mark to the target.
   *
   * @param action 16 to copy, 32 to move.
   * @param mark the values to transfer.
   * @param target the component or directory receiving them.
   * @param params component holding named parameters, or null.
   * @param cx the context; if it is a TransferListener, it gets the
   *   progress messages.
   */
  public static TransferStrategy make(int action, Mark mark, BObject target, BComponent params, Context cx)
  {
    TransferStrategy s;
    if (target.isComponent())
    {
      // Only the first value is examined: if it can be deployed to the target, the whole mark goes
      // to DeployToComp. An empty mark leads to CompToComp.
      BObject first = (mark.size() > 0) ? mark.getValue(0) : null;
      if (first instanceof BIDeployable && ((BIDeployable)first).isDeployable(target.asComponent()))
        s = new DeployToComp();
      else
        s = new CompToComp();
    }
    else if (target instanceof BDirectory)
    {
      // Component values are written into a bog file; any other mark is handled as files.
      if (mark.areAllValuesComponents())
        s = new CompToBog();
      else
        s = new FileToFile();
    }
    else
    {
      // Neither a component nor a directory: no strategy applies.
      throw new IllegalArgumentException("Cannot transfer to " + target);
    }

    // Strategies are made with no arguments; their state is filled in here before transfer is
    // called.
    s.action  = action;
    s.mark    = mark;
    s.target  = target;
    s.params  = params;
    s.context = cx;
    // Progress goes to the context only when it implements TransferListener; otherwise
    // updateStatus does nothing.
    if (cx instanceof TransferListener) s.listener = (TransferListener)cx;
    return s;
  }

  /**
   * Get the text that names a value in progress messages: its slot
   * name if it has one, else its type.
   */
  public static String toString(BObject obj)
  {
    if (obj instanceof BComplex)
    {
      String name = ((BComplex)obj).getName();
      // Slot names are stored escaped; they are unescaped for display.
      if (name != null) return SlotPath.unescape(name);
    }
    // String.valueOf gives "null" rather than throwing if there is no type.
    return String.valueOf(obj.getType());
  }

  /**
   * Get the space of the mark's values: that of the first value
   * which has one, or null.
   */
  public static BSpace toSpace(Mark mark)
  {
    // Values are tried in mark order. Values that are neither components nor files are skipped, as
    // are those without a space.
    for (int i = 0; i < mark.size(); ++i)
    {
      BObject v = mark.getValue(i);
      BSpace space = null;
      if (v instanceof BComponent) space = ((BComponent)v).getSpace();
      else if (v instanceof BIFile) space = ((BIFile)v).getSpace();
      if (space != null) return space;
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Transfer
////////////////////////////////////////////////////////////////

  /**
   * Run the transfer and return its result.
   */
  public abstract TransferResult transfer()
    throws Exception;

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return true if the values are moved, false if copied.
   */
  public boolean isMove()
  {
    // Any action other than 32 counts as a copy.
    return action == MOVE;
  }

  /**
   * Get the context of the transfer.
   */
  public Context getContext()
  {
    return context;
  }

  /**
   * Get the component holding the parameters, or null.
   */
  public BComponent getParameters()
  {
    return params;
  }

  /**
   * Get the named parameter, or def if it is not given.
   */
  public BObject getParameter(String name, BObject def)
  {
    // A missing parameter component and a missing slot both give def.
    if (params == null) return def;
    BObject v = params.get(name);
    return (v == null) ? def : v;
  }

  /**
   * Get the named boolean parameter, or def if it is not given.
   */
  public boolean getParameter(String name, boolean def)
  {
    BObject v = getParameter(name, (BObject)null);
    // A value that is present but is not a BBoolean also falls back to def.
    return (v instanceof BBoolean) ? ((BBoolean)v).getBoolean() : def;
  }

  /**
   * Pass a progress message to the listener, if any.
   */
  public void updateStatus(String msg)
  {
    if (listener != null) listener.updateStatus(msg);
  }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  /**
   * Return true if debug messages are logged.
   */
  public boolean isDebugOn()
  {
    // Debug output needs FINE enabled on the "sys.transfer" logger.
    return log.isLoggable(Level.FINE);
  }

  /**
   * Log a debug message.
   */
  public void debug(String msg)
  {
    log.fine(msg);
  }

  /**
   * Log the state of this transfer.
   */
  public void dump()
  {
    debug(getClass().getName() + (isMove() ? " move" : " copy"));
    debug("  o target:       " + target);
    debug("  o params:       " + params);
    // Called last, so a strategy's own details follow the common ones.
    dumpExtra();
  }

  /**
   * Log the state particular to the strategy; by default the values
   * of the mark.
   */
  public void dumpExtra()
  {
    for (int i = 0; i < mark.size(); ++i)
      debug("  o mark[" + i + "]:      " + mark.getName(i) + " = " + mark.getValue(i));
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final int MOVE = 32;
  private static final Logger log = Logger.getLogger("sys.transfer");

  /**
   * These fields are set only by make, not by constructors.
   */
  protected int action;
  protected Mark mark;
  protected BObject target;
  protected BComponent params;
  protected Context context;
  protected TransferListener listener;
}
