package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.user.BUser;

/**
 * A Transaction is a SyncBuffer which also serves as a Context,
 * collecting changes until they are committed.
 *
 */
public abstract class Transaction
  extends SyncBuffer
  implements Context
{

  /**
   * Start a transaction on the component's space, or return the
   * given context if the component has no space.
   */
  public static Context start(BComponent component, Context cx)
  {
    BComponentSpace space = component.getComponentSpace();
    // With no space, the caller's context is returned unchanged, and end() then commits nothing
    // because it is not a Transaction.
    if (space != null) return space.newTransaction(cx);
    return cx;
  }

  /**
   * Commit the transaction if the given context is one.
   */
  public static void end(BComponent component, Context cx)
    throws Exception
  {
    if (cx instanceof Transaction)
    {
      Transaction trans = (Transaction)cx;
      // The commit runs under the original base context, not under this transaction.
      trans.commit(trans.baseContext);
    }
  }

  /**
   * Constructor.
   */
  protected Transaction(BComponentSpace space, Context base)
  {
    this(space, base, BFacets.NULL);
  }

  /**
   * Constructor.
   */
  protected Transaction(BComponentSpace space, Context base, BFacets facets)
  {
    // Transactions never coalesce, so every set keeps its full path and value.
    super(space, false);
    // A transaction cannot wrap another transaction; the base context must be a plain context.
    if (base instanceof Transaction)
      throw new IllegalStateException("Nested transactions not supported");

    // A null base context becomes an empty BasicContext, so user and language lookups never see a
    // null base.
    this.baseContext = base == null ? new BasicContext() : base;
    // The given facets are layered over the base facets; null facets mean the base facets are used
    // as they are.
    this.facets = facets == null ? baseContext.getFacets() :
      BFacets.make(baseContext.getFacets(), facets);
  }

  /**
   * Get base context.
   */
  public Context getBase()
  {
    return baseContext;
  }

  public BUser getUser()
  {
    return baseContext.getUser();
  }

  public BFacets getFacets() { return facets; }
  public BObject getFacet(String name){ return facets.getFacet(name); }

  public String getLanguage() { return baseContext.getLanguage(); }

  private final Context baseContext;
  private final BFacets facets;

}
