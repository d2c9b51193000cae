package com.tridium.web;

import javax.baja.sys.BajaException;

/**
 * WebProcessException is thrown when a web operation cannot be processed.
 */
public class WebProcessException
  extends BajaException
{
  /**
   * Constructor with a message.
   */
  public WebProcessException(String msg)
  {
    super(msg);
  }

  /**
   * Constructor with a message and the cause.
   */
  public WebProcessException(String msg, Throwable cause)
  {
    // The cause is kept for the stack trace.
    super(msg, cause);
  }
}
