/*
 * Resolves ords of the h scheme. The query body is taken as a handle and looked up in the
 * component space reached from the base, which may be the space itself or a component inside it.
 * The result is a new target chained to the base.
 */
package javax.baja.space;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHandleScheme is the ord scheme for "h:".
 *
 */
public class BHandleScheme
  extends BOrdScheme
{
  /**
   * Singleton instance.
   */   
  public static final BHandleScheme INSTANCE = new BHandleScheme();

  public static final Type TYPE = Sys.loadType(BHandleScheme.class);

  public Type getType() { return TYPE; }
  
  private BHandleScheme() { super("h"); }

  /**
   * Resolve a handle to its object in the component space.
   */
  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    BObject obj = base.get();
    
    BComponentSpace cs = null;
    // The body is passed to the lookup unchanged, with no trimming or validation.
    String handle   = query.getBody();
    
    // If a component's getComponentSpace returns null, the base ends in the same
    // InvalidOrdBaseException as a base of any other type.
    if (obj instanceof BComponentSpace) 
      cs = (BComponentSpace)obj;
    else if (obj instanceof BComponent)
      cs = ((BComponent)obj).getComponentSpace();
    
    if (cs == null) 
      throw new InvalidOrdBaseException("Not based via ComponentSpace");
    
    return new OrdTarget(base, cs.resolveByHandle(handle));
  }

}
