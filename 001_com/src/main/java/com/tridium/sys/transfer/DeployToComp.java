/*
 * Deploys the deployable held in a mark into a target component by running the steps the
 * deployable supplies. getSteps checks the target and asks the deployable for its steps, each
 * pairing a mark to copy with a destination ord. transfer runs the steps, creating missing file
 * directories when a destination does not resolve. It then gathers the inserted names into a
 * result that refuses undo and passes that result to the deployable's postDeploy.
 */
package com.tridium.sys.transfer;

import java.util.logging.Logger;

import javax.baja.file.BDirectory;
import javax.baja.file.BIDeployable;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.util.Lexicon;

/**
 * DeployToComp supports deploying a distribution file descriptor into
 * an existing container.
 *
 */
public class DeployToComp extends TransferStrategy
{

  private static Lexicon lex = Lexicon.make("template");

  public static Context NoPostConfigEdit = new BasicContext();
  public static Context NoPostLink = new BasicContext();

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  public boolean getSteps(Object db)
  {
    // Any false return leaves steps unchanged. An exception from the deployable's getSteps is
    // swallowed and also returns false.
    if (!target.isComponent())
      return false;
    deployable = (BIDeployable)mark.getValue(0);
    if (!deployable.isDeployable(target.asComponent()))
      return false;
    try {
      BIDeployable.Step[] s = deployable.getSteps(db, target.asComponent(), mark.getNames()[0]);
      if (s != null && s.length != 0)
      {
        steps = s;
        return true;
      }
      return false;
    }
    catch(Throwable e)
    {
      return false;
    }
  }

  public TransferResult transfer()
    throws Exception
  {
    // When no steps are set, they are fetched here with a null db; if that still yields none,
    // transfer returns null.
    if (steps == null) getSteps(null);
    if (steps == null) return null;
    String[] names = mark.getNames();
    TransferResult[][] results = new TransferResult[names.length][steps.length];
    
    // The first name runs every step and each later name runs only step 0. With 3 steps and 2
    // names, tot is 3+2-1=4 and the status counter runs from 1 to 4.
    int tot = steps.length + names.length - 1;
    int n = 1;
    for (int i=0; i<names.length; ++i)
    {
      int last = (i == 0) ? steps.length : 1;
      for (int j=0; j<last; ++j)
      {
        updateStatus(lex.getText("deploy.transfer", new Object[] { n++, tot, steps[j].mark.getName(0) }));
        BObject target = getTarget(steps[j].destination, this.target);
        long t = Clock.ticks();
        // Each step copies its own mark into its resolved destination; for every name after the
        // first, j is always 0.
        results[i][j] = steps[j].mark.copyTo(target, getParameters(), context);
        long ms = Clock.ticks()-t;
        deployLog.fine("Deploy " + steps[j].mark.getName(0) + " took (ms) " + ms);
      }
    }
    // Replaces each of the mark's names with the first insert name from that name's step 0 result.
    for (int i=0; i<names.length; ++i)
      names[i] = results[i][0].getInsertNames()[0];

    TransferResult result = makeResult((BComponent)target, names);
    deployable.postDeploy(new TransferResult[] { result }, this, context);
    return result;
  }

  public TransferResult makeResult(BComponent target, String[] insertNames)
  {
    // The returned result throws UnsupportedOperationException on undo.
    return new DeployTransferResult(target, insertNames)
    {
      public void undo()
      {
        throw new UnsupportedOperationException();
      }
    };
  }

  public class DeployTransferResult extends TransferResult
  {
    public DeployTransferResult(BComponent target, String[] insertNames)
    {
      super(insertNames);
      this.target = target;
      this.insertNames = insertNames;
    }
    public void undo() { throw new UnsupportedOperationException(); }
    public BComponent target;
    public String[] insertNames;
  }

////////////////////////////////////////////////////////////////
// Debug
////////////////////////////////////////////////////////////////

  public void setContext(Context cx)
  {
    context = cx;
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  private BObject getTarget(BOrd ord, BObject target)
    throws Exception
  {
    // resolve
    try { return ord.resolve(target).get(); }
    catch(UnresolvedException e) { }

    // do what it takes to make it resolve
    OrdQuery[] array = ord.parse();
    // After a first failed resolve, each FilePath query in the ord gets its directory made through
    // the file space reached by resolving file:^ from the target. The ord is then resolved once
    // more, which throws if it still fails.
    for (int i=0; i<array.length; ++i)
    {
      if (array[i] instanceof FilePath)
      {
        FilePath fp = (FilePath)array[i];
        BDirectory dir = (BDirectory)BOrd.make("file:^").resolve(target).get();
        dir.getFileSpace().makeDir(fp);
      }
    }

    // try again
    return ord.resolve(target).get();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  Logger deployLog = Logger.getLogger("template.deploy");

  /**
   * Set by getSteps from the mark's first value; transfer later calls its postDeploy.
   */
  BIDeployable deployable;
  BIDeployable.Step[] steps;
}
