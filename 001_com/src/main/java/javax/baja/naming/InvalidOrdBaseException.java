package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * InvalidOrdBase is thrown when trying to resolve an ord against
 * an invalid base.
 *
 */
public class InvalidOrdBaseException 
  extends BajaRuntimeException
{
  public InvalidOrdBaseException(String msg, Throwable cause) 
  { 
    // This keeps the cause, so the underlying failure stays visible when an ord is resolved
    // against an invalid base.
    super(msg, cause); 
  }
  
  public InvalidOrdBaseException(String msg) 
  { 
    super(msg); 
  }
  
  public InvalidOrdBaseException() 
  { 
  }
  
  static final private long serialVersionUID = -1339618716879508384L;
}
