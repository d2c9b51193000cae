package javax.baja.naming;

import javax.baja.sys.BajaRuntimeException;

/**
 * UnresolvedException is thrown when an ord target is
 * requested that has not been resolved yet or failed
 * to resolve.
 *
 */
public class UnresolvedException 
  extends BajaRuntimeException
{
  public UnresolvedException(String msg, Throwable cause) 
  { 
    // BatchResolve.getTarget uses this constructor to wrap non-runtime resolution failures, with
    // the ord text as the message.
    super(msg, cause); 
  }
  
  public UnresolvedException(String msg) 
  { 
    super(msg); 
  }
  
  public UnresolvedException() 
  { 
  }
  
  static final private long serialVersionUID = -6495692441366501943L;
}
