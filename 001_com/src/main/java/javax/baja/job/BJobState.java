package javax.baja.job;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BJobState is the state of a job: unknown before it is submitted,
 * running, canceling while a cancel is requested, then one of the
 * complete states canceled, success or failed.
 */
public final class BJobState
  extends BFrozenEnum
{

////////////////////////////////////////////////////////////////
// BFrozenEnum
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Return true while the job runs and no cancel is requested.
   */
  public boolean isRunning()
  {
    // Only running counts. A canceling job is not running, which is what ends BJob.isAlive().
    return getOrdinal() == RUNNING;
  }

  /**
   * Return true once the job has ended: canceled, success or failed.
   */
  public boolean isComplete()
  {
    int ordinal = getOrdinal();
    // The unknown and canceling states are neither running nor complete.
    return ordinal == CANCELED || ordinal == SUCCESS || ordinal == FAILED;
  }

////////////////////////////////////////////////////////////////
// Java
////////////////////////////////////////////////////////////////

  private BJobState(int ordinal) { super(ordinal); }

////////////////////////////////////////////////////////////////
// Variants
////////////////////////////////////////////////////////////////

  public static final int UNKNOWN   = 0;
  /**
   * isRunning and isComplete compare these ordinals, so the states they test are tied to these
   * numbers.
   */
  public static final int RUNNING   = 1;
  public static final int CANCELING = 2;
  /**
   * CANCELED, SUCCESS and FAILED form the complete set tested by isComplete().
   */
  public static final int CANCELED  = 3;
  public static final int SUCCESS   = 4;
  public static final int FAILED    = 5;

  public static final BJobState unknown   = new BJobState(UNKNOWN);
  public static final BJobState running   = new BJobState(RUNNING);
  public static final BJobState canceling = new BJobState(CANCELING);
  public static final BJobState canceled  = new BJobState(CANCELED);
  public static final BJobState success   = new BJobState(SUCCESS);
  public static final BJobState failed    = new BJobState(FAILED);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BJobState.class);

  /**
   * A job that was never submitted reads as unknown.
   */
  public static final BJobState DEFAULT = unknown;
}
