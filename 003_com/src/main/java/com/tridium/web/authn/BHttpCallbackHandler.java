package com.tridium.web.authn;

import com.tridium.authn.BCallbackHandler;

import java.io.IOException;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * BHttpCallbackHandler answers the callbacks of an authentication scheme's
 * login module from an HTTP request. It is an agent on the scheme: the web
 * service takes the scheme's handler, lets it read the login request, and
 * then logs in through the scheme with it.
 */
@NiagaraType
public abstract class BHttpCallbackHandler
  extends BCallbackHandler
{
  @Override
  public Type getType() { return TYPE; }
  /**
   * A scheme's handler is looked up by this class among its agents, so a subclass is found only if
   * it is registered as an agent on the scheme.
   */
  public static final Type TYPE = Sys.loadType(BHttpCallbackHandler.class);

  /**
   * Read what the login needs from the request.
   *
   * @return {@link #AUTHENTICATE} when the login can go on with this handler,
   *   or {@link #RESPONDED} when the handler has answered the request itself
   *   (a redirect, for example) and the login waits for another request
   */
  public abstract int handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException;

  /**
   * The name of the user who logs in, read by handleRequest.
   */
  public abstract String getUsername();

  /** The login goes on. */
  public static final int AUTHENTICATE = 0;

  /** The handler has answered the request. */
  public static final int RESPONDED = 1;
}
