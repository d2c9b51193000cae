/*
 * Defines the contract for files that can be deployed. An implementation reports whether it may
 * deploy under a given parent component, supplies a deployment filename, and splits the work into
 * steps. Each step pairs a marked object property with a destination ord. Once deploying is done,
 * postDeploy receives the transfer results along with the strategy and context.
 */
package javax.baja.file;

import com.tridium.sys.transfer.TransferResult;
import com.tridium.sys.transfer.TransferStrategy;

import javax.baja.naming.BOrd;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDeployable marks BIFiles that can be deployed.
 *
 */
public interface BIDeployable
  extends BIFile
{
 
/**
   * The Type of this interface.
   */
  public static final Type TYPE = Sys.loadType(BIDeployable.class);

////////////////////////////////////////////////////////////////
// Steps
////////////////////////////////////////////////////////////////

  public Step[] getSteps(Object attachment, BComponent parent, String slot) throws Exception;
  
  /**
   * One unit of deployment work; both fields are public and mutable, and neither constructor
   * checks its arguments for null.
   */
  public class Step
  {
    public Step(BObject target, String property, BOrd destination)
    {
      // Builds the mark from the target object and property name instead of taking a ready-made
      // mark.
      this.mark = new Mark(target, property);
      this.destination = destination;
    }
    
    public Step(Mark mark, BOrd destination)
    {
      this.mark = mark;
      this.destination = destination;
    }
    
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

    public Mark mark;
    public BOrd destination;
  }

  /**
   * Callback when deploying is done.
   */
  public void postDeploy(TransferResult[] results, TransferStrategy strategy, Context cx);

////////////////////////////////////////////////////////////////
// Abstract
////////////////////////////////////////////////////////////////

  /**
   * Get the deployment filename.
   *
   */
  public String getDeployName();

  /**
   * Return true if file is deployable.
   */
  public boolean isDeployable(BComponent parent);
}
