package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * SyntaxException thrown when a syntax error is encountered
 * parsing an ord.
 *
 */
public class SyntaxException 
  extends BajaRuntimeException
{
  public SyntaxException(String msg, Throwable cause) 
  { 
    // This keeps the cause, so the underlying parse failure stays visible when ord syntax is
    // invalid.
    super(msg, cause); 
  }
  
  public SyntaxException(String msg) 
  { 
    super(msg); 
  }
  
  public SyntaxException(Throwable cause) 
  { 
    super(cause); 
  }
  
  static final private long serialVersionUID = -6882165991962588960L;
}
