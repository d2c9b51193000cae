package com.tridium.web;

import com.tridium.authn.BAuthenticationService;
import com.tridium.authn.BDigestAuthenticationScheme;
import com.tridium.authn.BSSOConfiguration;
import com.tridium.authn.LoginFailureCause;
import com.tridium.json.JSONObject;
import com.tridium.user.BGlobalPasswordConfiguration;
import com.tridium.web.servlets.WebStartServlet;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.authn.BPasswordAuthenticationScheme;
import javax.baja.authn.BSSOAuthenticationScheme;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BPasswordStrength;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.Lexicon;
import javax.baja.web.BClientEnvironments;
import javax.baja.web.BLoginTemplate;
import javax.baja.web.BWebService;
import javax.baja.web.UserAgent;
import javax.baja.web.authn.BILoginHTMLForm;
import javax.baja.web.mobile.BMobileClientEnvironment;
import javax.baja.xml.XWriter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.owasp.encoder.Encode;

/**
 * This class is the default implementation of the html template for
 * generating the login page.
 *
 */
public final class BDefaultLoginTemplate extends BLoginTemplate
{
  ////////////////////////////////////////////////////////////////
  // Instance
  ////////////////////////////////////////////////////////////////
  
   /**
    * The instance singleton.
    */
   public static final BDefaultLoginTemplate INSTANCE = new BDefaultLoginTemplate();

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  /**
   * The type of the defaultLoginTemplate.
   */
  public static final Type TYPE = Sys.loadType(BDefaultLoginTemplate.class);
  
  /**
   * @return the type.
   */
  @Override
  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // Rendering
  ////////////////////////////////////////////////////////////////

  /**
   * Write the login template HTML to the specified response object using
   * the specified request object.
   */
  @Override
  public void write(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    Lexicon lex = Lexicon.make("web", request.getLocale());
    BWebService service = (BWebService)Sys.getService(BWebService.TYPE);
    // The context carries the request locale as a language tag. Lexicons built later from
    // context.getLanguage() follow the browser's locale.
    Context context = new BasicContext(null, request.getLocale().toLanguageTag());

    // get the requested username
    String username = getRequestedUsername(request);

    // get the form to render 
    String innerForm = getInnerForm(username, context, request);
    
    String extraForms = getExtraForms(username, context, request);

    // The action of the form depends on the current state.  If there is no
    // requested user, then submit the form with pre-login.  Otherwise, if the
    // user has a user name, post the form to the usual authentication dispatcher.
    // This is a standard filter in the Tomcat security model.
    String action = (username == null) ? "prelogin" : "j_security_check";

    // process the template
    Map<String, String> map = new HashMap<String, String>();
    // Add an X-UA-Compatible meta tag at runtime, specifiable through a
    // system property. By default this is `IE=edge`.
    map.put("compatibilityContent", XWriter.safeToString(xuaCompatibleContent, false));
    map.put("title",                getTitle(context));
    map.put("login",                lex.getHtmlSafe("login"));
    // The logo and the login CSS are rendered only when the web service has a "logo" or "loginCss"
    // slot. Otherwise they render as empty strings.
    map.put("logo",                 (service.get("logo") == null ? "" : Template.process(logoTemplate)));
    map.put("loginCss",             (service.get("loginCss") == null ? "" : Template.process(loginCssTemplate)));
    map.put("action",               action);
    map.put("loginForm",            innerForm);
    map.put("extraForms",           extraForms);
    map.put("autoLogoffInformation", lex.getHtmlSafe("login.autoLogoffInformation"));

    // Set up EULA link message, link title and link sub-text
    Map<String, String> eulaMap = new HashMap<>();
    eulaMap.put("loginEulaPretext", lex.getHtmlSafe("login.eula.preText"));
    eulaMap.put("loginEulaLink", lex.getHtmlSafe("login.eula.eulaLinkTitle"));
    eulaMap.put("loginEulaLinkSubText", lex.getHtmlSafe("login.eula.linkSubText"));
    eulaMap.put("loginEulaLinkThirdParty", lex.getHtmlSafe("login.eula.thirdPartyLicensesLinkTitle"));

    map.put("eula", Template.process(eulaMap, eulaTemplate));
    
    // Set up the webstart section if it's enabled
    String webstartDiv = "";
    if (shouldAddWebStartJnlpLink(service, request))
    {
      Map<String, String> webstartTemplateParams = new HashMap<>();

      // _wbLiteLink - A "special" link in the web profile
      webstartTemplateParams.put("wbLiteLink", getWbLiteAnchorText(request, lex));
      webstartTemplateParams.put("webStartJnlpDownloadClass",
        (UserAgent.isNiagara4WebStart(request) ? "webStartJnlpDownloadHidden" : ""));

      // Insert the webstart info into the login template
      webstartDiv = Template.process(webstartTemplateParams, webstartTemplate);
    }

    map.put("webstart", webstartDiv);
    
    String loginFailed = lex.getHtmlSafe("login.failed");
    // A failure cause stored in the session takes precedence over the query parameter. The
    // parameter is read only when the session holds none.
    LoginFailureCause loginFailureCause = (LoginFailureCause)request.getSession().getAttribute("loginFailureCause");
    // get the loginFailureCause code from the request
    if (loginFailureCause == null)
    {
      String queryLoginFailureCause = request.getParameter("loginFailureCause");
      if (queryLoginFailureCause != null)
      {
        try
        {
          // valueOf matches constant names exactly, including case. Any other value, such as
          // "foo", falls back to GENERIC rather than failing the page.
          loginFailureCause = LoginFailureCause.valueOf(queryLoginFailureCause);
        }
        catch (IllegalArgumentException e)
        {
          loginFailureCause = LoginFailureCause.GENERIC;
        }
      }
    }
    
    if (loginFailureCause != null)
    {
      loginFailed = Encode.forHtml(loginFailureCause.getDefaultFailureTitle(request.getLocale()));
      loginFailed = loginFailed + "<br />" + Encode.forHtml(loginFailureCause.getDefaultFailureMessage(request.getLocale()));
      
      // A session timeout replaces both the encoded title and the message with the auto-logoff
      // text. Any loginFailureInfo is still appended afterwards.
      if (loginFailureCause.equals(LoginFailureCause.SESSION_TIMEOUT))
        loginFailed = lex.getHtmlSafe("login.autoLogoffInformation");
      
      String loginFailureInfo = (String)request.getSession().getAttribute("loginFailureInfo");
      if (loginFailureInfo != null)
        loginFailed = loginFailed + ": " + loginFailureInfo;
    }
    map.put("loginFailed", loginFailed);
    
    map.put("resetMessage", makeResetMessage(request));
    map.put("noScript", lex.getHtmlSafe("no.javascript"));
    // Every value placed in the map is already HTML text. The template inserts these values as
    // they stand.
    String html = Template.process(map, loginTemplate);

    // write the html
    response.getWriter().print(html);
  }
  
  private String getTitle(Context ctx)
  {
    String title = Sys.getStation().getStationDisplayName(ctx);
    
    if (title != null)
      return Encode.forHtml(title);
    else
      return "";
  }

  /**
   * Generate the wb lite HTML anchor tag or an appropriate message for users
   * using wb lite.
   */
  private String getWbLiteAnchorText(HttpServletRequest request, Lexicon lex)
  {
    String wbLiteHref = "/webstart/nwl";
    String lexKey = "login.nwl.link";

    boolean webLauncher = UserAgent.isNiagaraWebLauncher(request);
    boolean n4WebStart = UserAgent.isNiagara4WebStart(request);
    boolean axWebStart = UserAgent.isNiagaraAxWebStart(request);

    // If a workbench user is navigating to the login page, generate
    // relative links to the wb lite application
    if (webLauncher || n4WebStart)
    {
      // The Workbench link opens at the URI originally requested, or at "/" when the session
      // recorded none.
      String initialPath = "/";
      String originURI = (String)request.getSession().getAttribute("originURI");
      if (originURI != null)
        initialPath = originURI;
      wbLiteHref = WebStartServlet.makeWbLitePath(initialPath);

      // Only web-launcher and N4 web start clients get these messages. An AX web start client in
      // this branch is told to use the other launcher.
      if (axWebStart)
        lexKey = "login.nwl.other";
      else
        lexKey = "login.nwl.new";
    }

    String wbLiteFileLink = "<a id=\"niagara_wbliteHrefLink\" href=\"" + wbLiteHref + "\">" +
      lex.getHtmlSafe("login.webstart.link") + "</a>";
    // The lexicon text is formatted with an empty argument, and the anchor is appended after it.
    String text = lex.getHtmlSafeText(lexKey, new Object[] { "" }) + wbLiteFileLink;
    // A client reporting both AX web start and the web launcher gets an extra version warning
    // around the link.
    if (axWebStart && webLauncher)
    {
      text = "<div class=\"webstartVersionWarning\">" + lex.getHtmlSafe("login.webLauncher.differentVer") +
         "<br />" + text + "</div>";
    }

    return text;
  }

  ////////////////////////////////////////////////////////////////
  // Resources
  ////////////////////////////////////////////////////////////////

  /**
   * Convert a resource path to an ord.
   */
  @Override
  public BOrd resourceToOrd(String path)
  {
    return BOrd.make("module://web/com/tridium/web/rc" + path);
  }
  
  private boolean isUserLockedOut(String requestedUsername)
  {
    boolean lockedOut = false;
    
    // No requested user means nothing can be locked out.
    if (requestedUsername == null)
      return false;
    
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    BUser requestedUser = userService.getUser(requestedUsername);

    // An unknown user is reported as not locked out.
    if (requestedUser != null)
      lockedOut = requestedUser.getLockOut();
    
    return lockedOut;
  }
  
  /**
   * The current user for which to render the html form.
   */
  private String getRequestedUsername(HttpServletRequest request)
  {
    return (String)request.getSession().getAttribute("username");
  }
  
  private String getInnerForm(String username, Context context, HttpServletRequest request)
    throws IOException
  {
    if (username != null)
    {
      BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
      // The session is created here if needed, because the form builder is cached in it.
      HttpSession session = request.getSession(true);
      // The form builder is cached in the session on the first render. Later renders for that
      // session reuse it even if the user's scheme changes.
      BILoginHTMLForm innerFormBuilder = (BILoginHTMLForm)session.getAttribute("currentForm");
      BAuthenticationScheme authnScheme;

      try
      {
        authnScheme = userService.getAuthenticationSchemeForUser(username);
      }
      catch (Exception e)
      {
        // If the user's scheme cannot be looked up for any reason, the page falls back to digest
        // authentication so a form can still be rendered.
        authnScheme = new BDigestAuthenticationScheme();
      }
      
      if (innerFormBuilder == null)
      {
        innerFormBuilder = (BILoginHTMLForm)authnScheme.getAgentOn(BILoginHTMLForm.class);
        // A scheme with no BILoginHTMLForm agent is also replaced by digest, so a builder is
        // always cached.
        if (innerFormBuilder == null)
        {
          authnScheme = new BDigestAuthenticationScheme();
          innerFormBuilder = (BILoginHTMLForm)authnScheme.getAgentOn(BILoginHTMLForm.class);
        }
        session.setAttribute("currentForm", innerFormBuilder);
      }
      
      // The username is encoded for an HTML attribute before it becomes the initUsername facet,
      // because the form builder may place it inside an attribute value. A wrapping BasicContext
      // keeps the caller's language.
      context = new BasicContext(context, BFacets.make("initUsername", Encode.forHtmlAttribute(username)));

      // If user needs password reset, return the localized form
      Boolean reset = (Boolean)session.getAttribute("forceReset");
      if (reset != null && reset)
      {
        // A forced reset is expected only for password-based schemes. The cast requires
        // authnScheme to be a BPasswordAuthenticationScheme.
        BGlobalPasswordConfiguration config = ((BPasswordAuthenticationScheme)authnScheme).getGlobalPasswordConfiguration();
        BPasswordStrength strength = config.getPasswordStrength();
        Map<String, String> map = new HashMap<String, String>();
        map.put("pwdStrength", getPasswordStrengthJSON(strength));

        String error = (String)session.getAttribute("resetError");
        // The reset error is shown once. It is removed from the session as soon as it has been
        // read.
        session.removeAttribute("resetError");

        if (error != null)
        {
          String alert = "alert('Error resetting password:\n\n" + error + "');";
          // Real newlines become the two characters backslash and n, so the alert stays a
          // single-line JavaScript string. For example, "a" newline "b" becomes "a\nb" in the
          // source.
          alert = alert.replace("\n", "\\n");
          map.put("resetError", alert);
        }
        else
        {
          map.put("resetError", "");
        }

        return Template.process(map, innerFormBuilder.getLoginFormHTML(context, true));
      }

      // If user password is about to expire, return the localized html with popup dialog
      Long expTime = (Long)session.getAttribute("passwordExpires");
      // An expiry warning is shown only when no forced reset is pending, because the reset branch
      // returns first.
      if (expTime != null)
      {
        Lexicon lex = Lexicon.make("fox", context.getLanguage());
        BAbsTime exp = BAbsTime.make(expTime);

        Map<String, String> map = new HashMap<String, String>();
        map.put("passExpTitle", lex.getHtmlSafe("fox.login.password.expirationTitle"));

        Boolean networkUser = (Boolean)session.getAttribute("networkUser");
        // Network users get a dialog with only an OK button. Their password cannot be changed
        // here, so the yes/no choice is offered only to local users.
        if ((networkUser != null) && (networkUser))
        {
          map.put("passExpMessage", lex.getHtmlSafeText("fox.network.user.password.expiring", new Object[] { exp }) );
          map.put("ok", lex.getHtmlSafe("fox.login.passwordResetMessage.dialog.ok"));
          return Template.process(map, networkPasswordExpirationTemplate);
        }
        else
        {
          map.put("passExpMessage", lex.getHtmlSafeText("fox.user.password.expiring", new Object[] { exp }) );
          map.put("no",    lex.getHtmlSafe("fox.login.passwordResetMessage.dialog.No"));
          map.put("yes",   lex.getHtmlSafe("fox.login.passwordResetMessage.dialog.Yes"));
          return Template.process(map, passwordExpirationTemplate);
        }
      }

      // Without a reset or expiry pending, the scheme's normal login form is used, with the reset
      // flag false.
      return innerFormBuilder.getLoginFormHTML(context, false);
    }
    else
    {
      // With no username in the session, the pre-login form asks only for the user name. It posts
      // to "prelogin".
      Lexicon lex = Lexicon.make("web", context.getLanguage());
      Map<String, String> innerMap = new HashMap<String, String>();
      innerMap.put("userName", lex.getHtmlSafe("login.username"));
      innerMap.put("login",    lex.getHtmlSafe("login"));
      return Template.process(innerMap, preLoginTemplate);
    }
  }

  private String getExtraForms(String username, Context context, HttpServletRequest request)
    throws IOException
  {
    BAuthenticationService authnService = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    BSSOConfiguration ssoConfiguration = authnService.getSsoConfiguration();
    Lexicon lex = Lexicon.make("web", context.getLanguage());
    Boolean reset = (Boolean)request.getSession().getAttribute("forceReset");

    // SSO buttons are hidden during a forced reset. Once a user has been chosen, they are also
    // hidden unless the SSO configuration asks to show them on the login page.
    if (((username != null) && (!authnService.getSsoConfiguration().getDisplaySSOSchemesOnLoginPage())) || (reset != null && reset))
    {
      return "";
    }

    StringBuilder ssoButtonsHTML = new StringBuilder();

    authnService.getSupportedSchemes().stream()
      .filter(scheme -> scheme instanceof BSSOAuthenticationScheme)
      .map(scheme -> (BSSOAuthenticationScheme) scheme)
      .forEach(ssoScheme -> {
        try
        {
          Map<String, String> buttonMap = new HashMap<String, String>();
          buttonMap.put("loginButtonText", Encode.forHtmlContent(ssoScheme.getLoginButtonText()));

          Optional<String> helpHTML = ssoScheme.getHelpHTML();
          // The help link is rendered only when the scheme supplies help HTML. Otherwise
          // helpLinkText is empty.
          String helpLinkText = helpHTML.isPresent() ? Encode.forHtmlContent(lex.getHtmlSafe("sso.web.help", "Help")) : "";
          buttonMap.put("helpLinkText", helpLinkText);
          buttonMap.put("helpHTML", ssoScheme.getHelpHTML().orElse(""));
          buttonMap.put("ssoId", Encode.forHtml(ssoScheme.getName()));
          ssoButtonsHTML.append(Template.process(buttonMap, ssoButtonTemplate));
        }
        catch (IOException ioe)
        {
          // a button that fails to render is skipped
        }
      });

    String extraForms = "";

    // The SSO section, with its remember-my-choice text, appears only if at least one button
    // rendered.
    if (ssoButtonsHTML.length() > 0)
    {
      Map<String, String> ssoMap = new HashMap<>();
      String rememberChoice = lex.getHtmlSafe(LEX_WEB_REMEMBER);
      String rememberDomain = ssoConfiguration.getRememberMyChoiceDomain();
      // A null or empty remember domain means the choice applies to this station only. Otherwise
      // the domain is inserted into the localized text.
      rememberDomain = ((rememberDomain == null) || rememberDomain.isEmpty()) ?
        lex.getHtmlSafe(LEX_WEB_REMEMBER_STATION) : lex.getHtmlSafeText(LEX_WEB_REMEMBER_DOMAIN, new Object[] { rememberDomain });
      String rememberText = String.format("%s<br>(%s)",
        Encode.forHtmlContent(rememberChoice),
        Encode.forHtmlContent(rememberDomain));
      ssoMap.put("rememberText", rememberText);
      ssoMap.put("ssoButtons", ssoButtonsHTML.toString());
      ssoMap.put("ssoEulaText", lex.getHtmlSafe(LEX_WEB_EULA));
      extraForms += Template.process(ssoMap, ssoSectionTemplate);
    }

    return extraForms;
  }

  /*
   * Generate reset message if user needs password reset
   */
  private String makeResetMessage(HttpServletRequest request)
    throws IOException
  {
    String username = getRequestedUsername(request);
    BUserService userService = (BUserService)Sys.getService(BUserService.TYPE);
    // The scheme is looked up before checking the reset flag. A non-password scheme yields the
    // reset template with no values.
    BAuthenticationScheme authnScheme = userService.getAuthenticationSchemeForUser(username);
    HttpSession session = request.getSession();
    Boolean reset = (Boolean)session.getAttribute("forceReset");

    if ((reset != null) && (reset))
    {
      Map<String, String> map = new HashMap<String, String>();

      if (authnScheme instanceof BPasswordAuthenticationScheme)
      {
        BGlobalPasswordConfiguration config = ((BPasswordAuthenticationScheme)authnScheme).getGlobalPasswordConfiguration();
        BPasswordStrength strength = config.getPasswordStrength();
        Lexicon lex = Lexicon.make("web", request.getLocale());
        Lexicon bajaLex = Lexicon.make("baja", request.getLocale());

        map.put("resetTitle", lex.getHtmlSafe("login.password.reset"));
        map.put("resetMessage", lex.getHtmlSafe("login.password.reset.details"));
        map.put("strength", bajaLex.getHtmlSafeText("user.password.notStrong"));
        // Each minimum is turned into text for the message. For example, a minimum length of 10
        // becomes "10".
        map.put("length", bajaLex.getHtmlSafeText("user.password.notLongEnough", new String[] { strength.getMinimumLength()+"" }));
        map.put("digits", bajaLex.getHtmlSafeText("user.password.notEnoughDigits", new String[] { strength.getMinimumDigits()+"" }));
        map.put("lower", bajaLex.getHtmlSafeText("user.password.notEnoughLowerCase", new String[] { strength.getMinimumLowerCase()+"" }));
        map.put("upper", bajaLex.getHtmlSafeText("user.password.notEnoughUpperCase", new String[] { strength.getMinimumUpperCase()+"" }));
        map.put("special", bajaLex.getHtmlSafeText("user.password.notEnoughSpecial", new String[] { strength.getMinimumSpecial()+"" }));
      }
      return Template.process(map, resetMessageTemplate);
    }
    else
      return "";
  }

  /*
   * Returns BPasswordStrength as a JSONObject string
   */
  private String getPasswordStrengthJSON(BPasswordStrength pwdStrength)
  {
    // These keys are the ones the reset form's pwdStrength value exposes to the page.
    JSONObject obj = new JSONObject();

    obj.put("minimumDigits", pwdStrength.getMinimumDigits());
    obj.put("minimumLength", pwdStrength.getMinimumLength());
    obj.put("minimumLowerCase", pwdStrength.getMinimumLowerCase());
    obj.put("minimumSpecial", pwdStrength.getMinimumSpecial());
    obj.put("minimumUpperCase", pwdStrength.getMinimumUpperCase());

    return obj.toString();
  }

  /**
   * Test to see if the web start link should appear on the login page.  The link should be
   * visible on the login page if:
   * 1. We are licensed to perform a webstart
   * 2. WebStart is enabled in the webStartConfig
   * @param service the BWebService
   * @param req the HttpServletRequest object provides access to the http header user-agent
   * @return if the webstart download link should be visible on the login page
   */
  private boolean shouldAddWebStartJnlpLink(BWebService service, HttpServletRequest req)
  {
    // The license check comes first, so an unlicensed station never shows the link, whatever the
    // configuration says.
    if (!isLicensedForWebStart(service))
    {
      return false;
    }

    if (!service.getWebStartConfig().getWebStartEnabled())
    {
      return false;
    }

    // On a mobile device, only show the link if explicitly enabled
    String userAgent = req.getHeader("user-agent");
    // A request without a user-agent header is never treated as mobile.
    if (userAgent != null && isMobileEnvironment(userAgent, service))
    {
      // On a mobile device, the system property alone decides whether the link appears.
      return shouldAddJnlpLinkForMobile();
    }

    return true;
  }

  /**
   * Determine if the specified user agent string corresponds to a mobile environment
   * using the BMobileClientEnvironment#userAgentPattern
   * @param ua The user-agent header
   * @param service the BWebService
   * @return true if the specified user-agent corresponds to a mobile device
   */
  private boolean isMobileEnvironment(String ua, BWebService service)
  {
    BClientEnvironments envs = service.getClientEnvironments();
    if (envs != null)
    {
      SlotCursor<Property> cursor = envs.getProperties();
      // Only the first BMobileClientEnvironment property is consulted. Any further mobile
      // environments are not matched against the user agent.
      if (cursor.next(BMobileClientEnvironment.class))
      {
        BMobileClientEnvironment env = (BMobileClientEnvironment) cursor.get();
        if (env.matchesUserAgentPattern(ua))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * @return true if the web service is licensed to perform a web start operation
   */
  private boolean isLicensedForWebStart(BWebService service)
  {
    try
    {
      Feature feature = service.getLicenseFeature();
      // Both the "ui" and the "ui.wb" license attributes must be true. A missing feature or any
      // exception counts as unlicensed.
      return (feature.getb("ui", false) && feature.getb("ui.wb", false));
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * The JNLP link only appears on mobile devices if explicitly enabled
   * through a system property.
   *
   * @return false by default, true if the property is set to "true"
   */
  private boolean shouldAddJnlpLinkForMobile()
  {
    if (MOBILE_DOWNLOAD_LINK != null)
    {
      // The comparison is exact and case-sensitive, so "TRUE" or "yes" leave the link hidden.
      return "true".equals(MOBILE_DOWNLOAD_LINK);
    }

    return false;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private static final String xuaCompatibleContent;

  private static final BOrd loginTemplate = BOrd.make(
    "module://web/com/tridium/web/rc/loginN4.vm");

  private static final BOrd logoTemplate = BOrd.make(
    "module://web/com/tridium/web/rc/logoN4.vm");

  private static final BOrd loginCssTemplate = BOrd.make(
    "module://web/com/tridium/web/rc/loginCssN4.vm");

  private static final BOrd eulaTemplate = BOrd.make(
          "module://web/com/tridium/web/rc/eulaN4.vm");

  private static final BOrd preLoginTemplate = BOrd.make(
    "module://web/com/tridium/web/rc/preLoginFormN4.vm");

  private static final BOrd ssoSectionTemplate = BOrd.make(
  "module://web/com/tridium/web/rc/ssoForm.vm"
  );

  private static final BOrd ssoButtonTemplate = BOrd.make(
    "module://web/com/tridium/web/rc/ssoButton.vm"
  );

  private static final BOrd resetMessageTemplate = BOrd.make(
    "module://web/com/tridium/web/rc/resetMessageN4.vm");

  private static final BOrd passwordExpirationTemplate = BOrd.make(
    "module://web/com/tridium/web/rc/passwordExpirationFormN4.vm");

  private static final BOrd networkPasswordExpirationTemplate = BOrd.make(
    "module://web/com/tridium/web/rc/networkPasswordExpirationFormN4.vm");

  private static final BOrd webstartTemplate = BOrd.make(
    "module://web/com/tridium/web/rc/webstartN4.vm");

  private static final String LEX_WEB_REMEMBER = "sso.web.remember";
  private static final String LEX_WEB_REMEMBER_STATION = "sso.web.remember.stationOnly";
  private static final String LEX_WEB_REMEMBER_DOMAIN = "sso.web.remember.domain";
  private static final String LEX_WEB_EULA = "sso.web.eula.message";

  /**
   * System property that enables the JNLP link on mobile devices.
   */
  private static final String MOBILE_DOWNLOAD_LINK = AccessController.doPrivileged(
    (PrivilegedAction<String>) () -> System.getProperty("niagara.webstart.jnlp.mobileDownloadLink"));

  /**
   * System properties are read once, inside doPrivileged, when the class loads. Later changes to
   * them take no effect until restart.
   */
  static
  {
    // Get the presentationStrategy for IE browsers.
    xuaCompatibleContent = AccessController.doPrivileged(new PrivilegedAction<String>()
    {
      @Override
      public String run()
      {
        // When the property is unset, the X-UA-Compatible content defaults to "IE=edge".
        return System.getProperty("niagara.profile.X-UA-Compatible-content", "IE=edge");
      }
    });
  }

}
