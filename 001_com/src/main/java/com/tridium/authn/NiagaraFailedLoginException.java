/*
 * A FailedLoginException that carries the username of the failed attempt. BAuthenticationService
 * reads that name to record the failure against the user and to detect lockout.
 */
package com.tridium.authn;

import javax.security.auth.login.FailedLoginException;

public class NiagaraFailedLoginException extends FailedLoginException
{
  public NiagaraFailedLoginException(String username)
  {
    this.username = username; 
  }
  
  
  public NiagaraFailedLoginException(String username, String msg)
  {
    super(msg);
    this.username = username;
  }
  
  
  public String getUsername()
  {
    return username;
  }
  private String username;
  
  private static final long serialVersionUID = -2003526275036559459L;
}
