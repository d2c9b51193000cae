/*
 * Callback handler that gives the SAML login module the authentication info stored in the HTTP
 * session. handleRequest must run first: it reads the session attribute saml.authnInfo, caches it
 * with its username, and returns 0; if the attribute is absent, it redirects to the relying-party
 * path and returns 1. handle later fills each SAMLCallback with the cached info.
 */
package com.tridium.saml.authnScheme;

import com.tridium.saml.rp.servlet.SAMLAuthenticationInfo;

import java.io.IOException;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.authn.BWebCallbackHandler;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 Simple callback handler for providing SAMLAuthenticationInfo to the SAMLLoginModule and making sure
 the user is authenticated.
 */
@NiagaraType(agent = @AgentOn(types = { "saml:SAMLAuthenticationScheme" }))
public class BWebSAMLCallbackHandler extends BWebCallbackHandler {

  @Override
  public Type getType() {
    return TYPE;
  }
  public final static Type TYPE = Sys.loadType(BWebSAMLCallbackHandler.class);

  public int handleRequest(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
  {
    // getSession() creates a session if none exists, so a first request simply finds no attribute.
    SAMLAuthenticationInfo authenticationInfo = (SAMLAuthenticationInfo) req.getSession().getAttribute("saml.authnInfo");
    if (authenticationInfo != null) {
      this.authenticationInfo = authenticationInfo;
      this.username = authenticationInfo.getUsername();

      // authenticated
      return 0;
    }

    // The path is relative, so it resolves against the current request URL.
    resp.sendRedirect("saml/samlrp/");
    // redirected to the SAML relying party
    return 1;
  }

  public String getUsername() {
    return username;
  }

  public void handle(Callback[] callbacks)
    throws IOException, UnsupportedCallbackException
  {
    for (Callback callback : callbacks) {
      // Any other callback type aborts the batch; callbacks earlier in the array have already been
      // filled by then.
      if (!(callback instanceof SAMLCallback)) {
        throw new UnsupportedCallbackException(callback, "Callback " + callback.getClass().getName() + " is not supported.");
      }

      SAMLCallback samlCallback = (SAMLCallback) callback;
      samlCallback.setAuthenticationInfo(authenticationInfo);
    }
  }

  private SAMLAuthenticationInfo authenticationInfo = null;
  private String username = null;
}
