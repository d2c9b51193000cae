package com.tridium.web;

import javax.baja.web.IWebEnv;
import javax.baja.web.WebOp;

/**
 * This implementation can be used to provide custom WebEnv s to BWebServlet
 */
public interface IWebEnvProvider
{
  /**
   * Supplies the IWebEnv used for the given operation, or fails with WebProcessException.
   */
  IWebEnv getWebEnv(WebOp op) throws WebProcessException;

}
