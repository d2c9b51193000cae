/*
 * Holds one session's name, connect time, user and host, and turns them into localized text and
 * icons for display. Each message method looks up a key in the "baja" lexicon and, where the text
 * takes a parameter, fills it with one value. Each icon method reads an icon path from the lexicon
 * the same way. Only the four-argument constructor sets the fields, and only username and hostname
 * have getters.
 */
package com.tridium.util;

import java.net.Socket;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Contains information about a Baja session.
 */
public class BSessionInfo
  extends BComponent
{

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionInfo.class);

  //endregion Type

  public static BSessionInfo make(String name, BAbsTime connected, Socket socket, String username, String hostname)
  {
    // The socket argument is neither stored nor used.
    return new BSessionInfo(name, connected, username, hostname);
  }

  /**
   * Fields keep their defaults: connected is BAbsTime.NULL and the strings are null.
   */
  public BSessionInfo()
  {
  }

  public BSessionInfo(String name, BAbsTime connected, String username, String hostname)
  {
    this.name = name;
    this.connected = connected;
    this.username = username;
    this.hostname = hostname;
  }

  public String getHostname()
  {
    return this.hostname;
  }

  public String getUsername()
  {
    return this.username;
  }

  /**
   * Formats the name passed in, not the stored username.
   */
  public String getConnectedAsMessage(String username)
  {
    return lex.getText("session.info.connectedAs", new Object[] { username });
  }

  public BIcon getLastConnectedIcon()
  {
    return BIcon.make(lex.getText("session.info.lastConnected.icon"));
  }

  public String getLastConnectedMessage()
  {
    // Throws NullPointerException if a null connect time was passed to the constructor.
    return lex.getText("session.info.lastConnected", new Object[] { connected.toString() });
  }

  public BIcon getIdentityVerifiedIcon()
  {
    return BIcon.make(lex.getText("session.info.identityVerified.icon"));
  }

  public String getIdentityVerifiedMessage()
  {
    return lex.getText("session.info.identityVerified");
  }

  public BIcon getHostnameIcon()
  {
    return BIcon.make(lex.getText("session.info.hostname.icon"));
  }

  public String getHostnameMessage()
  {
    return lex.getText("session.info.hostname", new Object[] { hostname });
  }

  public BIcon getSessionEncryptedIcon()
  {
    return BIcon.make(lex.getText("session.info.sessionEncrypted.icon"));
  }

  public String getSessionEncryptedMessage()
  {
    // The parameter is filled with the session name, not the host or the user.
    return lex.getText("session.info.sessionEncrypted", new Object[] { this.name });
  }


  protected BAbsTime connected = BAbsTime.NULL;
  protected String   name = null;
  protected String   username = null;
  protected String   hostname = null;

  /**
   * One lexicon is shared by every instance.
   */
  private static Lexicon  lex = Lexicon.make("baja");
}
