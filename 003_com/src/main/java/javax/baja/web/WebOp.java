package javax.baja.web;

import java.io.IOException;
import java.io.PrintWriter;

import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WebOp is one web operation: a request for an ord target, with the
 * response it is answered by, for the user of the request.
 */
public class WebOp
  implements Context
{
  /**
   * Make an operation on a resolved target.
   */
  public WebOp(HttpServletRequest request, HttpServletResponse response, OrdTarget target)
  {
    // Every Context method reads the target, so it must not be null.
    this.request = request;
    this.response = response;
    this.target = target;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The request. */
  public HttpServletRequest getRequest() { return request; }

  /** The response. */
  public HttpServletResponse getResponse() { return response; }

  /** The resolved target. */
  public OrdTarget getTarget() { return target; }

  /** The ord of the target. */
  public BOrd getOrd() { return target.getOrd(); }

////////////////////////////////////////////////////////////////
// Context
////////////////////////////////////////////////////////////////

  /** The target's context, under which the target was resolved. */
  @Override
  public Context getBase() { return target; }

  /** A facet of the target. */
  @Override
  public BObject getFacet(String name) { return target.getFacet(name); }

  /** The facets of the target. */
  @Override
  public BFacets getFacets() { return target.getFacets(); }

  /** The user of the request. */
  @Override
  public BUser getUser() { return target.getUser(); }

  /** The language of the request. */
  @Override
  public String getLanguage() { return request.getLocale().toLanguageTag(); }

////////////////////////////////////////////////////////////////
// Web
////////////////////////////////////////////////////////////////

  /** The user agent of the request. */
  public UserAgent getUserAgent() { return UserAgent.make(request); }

  /** The station's web service. */
  public BWebService getService() { return (BWebService)Sys.getService(BWebService.TYPE); }

  /**
   * The web profile of the user: its {@code webProfile} property, or a
   * default profile when it has none.
   */
  public BWebProfileConfig getProfileConfig()
  {
    // The user comes from the target, not from the request's session.
    BUser user = getUser();
    // With no user, the profile is the default one.
    BValue profile = user == null ? null : user.get(BWebProfileConfig.USER_PROPERTY);
    // A missing property, or one of another type, also gets a new default. That default is not
    // attached to the user, so changes to it are not kept.
    return profile instanceof BWebProfileConfig ? (BWebProfileConfig)profile : new BWebProfileConfig();
  }

////////////////////////////////////////////////////////////////
// Output
////////////////////////////////////////////////////////////////

  /** Set the content type of the response. */
  public void setContentType(String contentType) { response.setContentType(contentType); }

  /** The writer of the response. */
  public PrintWriter getWriter()
    throws IOException
  {
    // Under the servlet API, a charset given to setContentType applies only when it is set before
    // the first call here.
    return response.getWriter();
  }

  /** An HTML writer over the writer of the response. */
  public HtmlWriter getHtmlWriter()
    throws IOException
  {
    // Each call wraps the same response writer in a new HtmlWriter, so output from both goes into
    // one stream.
    return new HtmlWriter(getWriter());
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final OrdTarget target;
}
