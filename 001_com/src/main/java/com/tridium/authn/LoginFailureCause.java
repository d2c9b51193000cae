/*
 * Lists the reasons a login can fail. Each reason is bound to a message key and a title key in the
 * baja lexicon, and the getters look these keys up in the given locale or the default one.
 * BAuthenticationService attaches USER_LOCKOUT to its AuthenticationException when a user who can
 * no longer log in fails.
 */
package com.tridium.authn;

import java.util.Locale;

import javax.baja.util.Lexicon;

public enum LoginFailureCause
{

  GENERIC("login.failure.generic"),
  ILLEGAL_NETWORK_USER_RESET("login.failure.passwordReset.illegalNetworkUser"),
  INSECURE_PASSWORD_RESET("login.failure.passwordReset.secureRequired"),
  SECURE_CONNECTION_REQUIRED("login.failure.secureConnectionRequired"),
  USER_LOCKOUT("login.failure.userLockedOut"),
  LOGIN_INTERFACE_NOT_SUPPORTED("login.failure.interfaceNotSupported"),
  CONCURRENT_SESSION("login.failure.concurrentSession", "login.failed.sessionDisconnected"),
  INVALID_SSO_SCHEME("login.failure.invalidSSOScheme"),
  SSO_FAILURE("login.failure.ssoFailed"),
  SESSION_TIMEOUT("login.failure.sessionTimeout", "login.failed.sessionDisconnected");

  /**
   * The title key defaults to login.failed. Only CONCURRENT_SESSION and SESSION_TIMEOUT pass
   * login.failed.sessionDisconnected instead.
   */
  LoginFailureCause(String lexiconKey)
  {
    this(lexiconKey, "login.failed");
  }

  LoginFailureCause(String lexiconKey, String titleLexiconKey)
  {

    this.bajaLexiconKey = lexiconKey;
    this.bajaTitleLexiconKey = titleLexiconKey;
  }

  public String getDefaultFailureMessage(Locale l)
  {
    return Lexicon.make("baja", l).get(bajaLexiconKey);
  }
  
  /**
   * Without a locale, the default baja lexicon is used.
   */
  public String getDefaultFailureMessage()
  {
    return Lexicon.make("baja").get(bajaLexiconKey);
  }

  public String getDefaultFailureTitle(Locale l)
  {
    return Lexicon.make("baja", l).get(bajaTitleLexiconKey);
  }

  public String getDefaultFailureTitle()
  {
    return Lexicon.make("baja").get(bajaTitleLexiconKey);
  }
  
  private String bajaLexiconKey;
  private String bajaTitleLexiconKey;
}
