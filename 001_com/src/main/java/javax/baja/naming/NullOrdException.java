package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * NullOrdException is thrown when trying to resolve an
 * ord against a root which contains a null ord segment.
 */
public class NullOrdException 
  extends BajaRuntimeException
{
  public NullOrdException(String msg, Throwable cause) 
  { 
    // This keeps the cause, so the underlying failure stays visible when an ord with a null
    // segment is resolved.
    super(msg, cause); 
  }
  
  public NullOrdException(String msg) 
  { 
    super(msg); 
  }
  
  public NullOrdException() 
  { 
  }
  
  static final private long serialVersionUID = -8807537607263963369L;
}
