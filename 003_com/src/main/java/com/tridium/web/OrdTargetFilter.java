package com.tridium.web;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.user.BUser;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * OrdTargetFilter resolves the ord of a request, "/ord?ord" or "/ord/ord",
 * for the logged-in user, and hands the target on to the filters and the
 * servlet after it in the request attribute {@code niagara.target} (with
 * the context in {@code niagara.context}). An ord that does not resolve is
 * not found; a target that the user may not read is forbidden.
 */
public class OrdTargetFilter
  implements Filter
{
  @Override
  public void init(FilterConfig config) {}

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest request = (HttpServletRequest)req;
    HttpServletResponse response = (HttpServletResponse)res;
    // A path info longer than "/" wins: "/ord/station:|slot:/a" gives "station:|slot:/a".
    // Otherwise the whole query is the ord, decoded as UTF-8, where "+" becomes a space.
    String body = request.getPathInfo() != null && request.getPathInfo().length() > 1 ?
      request.getPathInfo().substring(1) :
      request.getQueryString() == null ? null : URLDecoder.decode(request.getQueryString(), StandardCharsets.UTF_8);
    // With no ord the request goes on without the target attributes.
    if (body == null)
    {
      chain.doFilter(request, response);
      return;
    }

    // The language comes from the request's locale as a language tag, for example "en-US".
    Context cx = new BasicContext(BUser.getCurrentAuthenticatedUser(), request.getLocale().toLanguageTag());
    OrdTarget target;
    try
    {
      target = BOrd.make(body).resolve(BLocalHost.INSTANCE, cx);
    }
    catch (Exception e)
    {
      // Any failure to make or resolve the ord is answered as not found.
      WebUtil.sendSafeErrorToUser(response, HttpServletResponse.SC_NOT_FOUND, e, cx);
      return;
    }
    // Checked after resolving, so an ord that resolves but cannot be read is forbidden, not not
    // found.
    if (!target.canRead())
    {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
      return;
    }
    request.setAttribute(TARGET_ATTR, target);
    request.setAttribute(CONTEXT_ATTR, cx);
    chain.doFilter(request, response);
  }

  @Override
  public void destroy() {}

  /** The request attribute of the resolved target. */
  public static final String TARGET_ATTR = "niagara.target";

  /** The request attribute of the context the target was resolved in. */
  public static final String CONTEXT_ATTR = "niagara.context";
}
