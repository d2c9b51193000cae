package com.tridium.user;

import com.tridium.sys.Nre;

import java.util.logging.Logger;

import javax.baja.security.AuditEvent;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.user.BAutoLogoffSettings;
import javax.baja.user.BUser;
import javax.baja.util.LexiconText;

/**
 * <p>This class transfers auto-logoff settings from the old user web profile, to the new user auto-logoff settings.</p>
 *
 */
public final class AutoLogoffSettingsTransferUtil
{
  /**
   * Private constructor.
   */
  private AutoLogoffSettingsTransferUtil()
  {
    
  } 

  /**
   * <p>This method will transfer auto-logoff from the web profile to the new auto-logoff settings.
   * It will for example set the values for autoLogoffEnabled and autoLogoffPeriod for the new user.</p>
   */
  public static void transferAutoLogoffSettings(BUser user)
  {
    // Any value that is not a component, including a missing slot, leaves the user unchanged.
    BValue profile = user.get("web_WebProfileConfig");

    if (!(profile instanceof BComponent))
    {
      return; // profile is not present, nothing to transfer
    }
    
    BAutoLogoffSettings settings = user.getAutoLogoffSettings();
    // Both steps remove the old slots from the profile, so running this again on the same user
    // transfers nothing.
    transferAutoLogoffEnabled((BComponent) profile, settings); 
    transferAutoLogoffPeriod((BComponent) profile, settings); 
  }

  /**
   * <p>Tranfer auto-logoff enabled, from the old profile to the new auto-logoff settings.
   * @param profile The profile to transfer the auto logoff from
   * @param settings The settings Component to transfer the auto logoff to.
   */
  private static void transferAutoLogoffEnabled(BComponent profile, BAutoLogoffSettings settings)
  {
    BValue value = profile.get(AUTO_LOGOFF_ENABLED);
    if (value != null)
    {
      if (value instanceof BBoolean)
      {
        settings.setAutoLogoffEnabled(((BBoolean) value).getBoolean());
        logAutoLogoffTransfer();
      }
      // The old slot is removed even when it is not a BBoolean, dropping it without a transfer.
      profile.remove(AUTO_LOGOFF_ENABLED);
    }
  }

  /**
   * <p>Transfer the auto logoff period and usedefaultLogoff period. 
   * Fixup the period to a valid value (enforce MIN and MAX)<p>
   * @param profile The profile to transfer the auto logoff from
   * @param settings The settings Component to transfer the auto logoff to.
   */
  private static void transferAutoLogoffPeriod(BComponent profile, BAutoLogoffSettings settings)
  {
    BValue value = profile.get(AUTO_LOGOFF_PERIOD);
    if (value != null)
    {
      if (value instanceof BRelTime)
      {
        BRelTime period = (BRelTime) value;

        BFacets facets = BAutoLogoffSettings.autoLogoffPeriod.getFacets();
        // These are null when the facet is missing or not a BRelTime.
        BRelTime min = getRelTimeFacet(BFacets.MIN, facets);
        BRelTime max = getRelTimeFacet(BFacets.MAX, facets);

        // The period is clamped into [min, max]; every clamp is logged and audited.
        if (period.compareTo(min) < 0) // period less than min, fixup value to min.
        {
          settings.setAutoLogoffPeriod(min);
          logAutoLogoffPeriodValueChange(settings, period, min);
        }
        else if (period.compareTo(max) > 0) // period greater than max, fixup value to max.
        {
          settings.setAutoLogoffPeriod(max);
          logAutoLogoffPeriodValueChange(settings, period, max);
        }
        else // period legal value.
        {
          settings.setAutoLogoffPeriod((BRelTime) value);
        }

        logAutoLogoffTransfer();
        // This compares the original profile value, not the clamped one, with the 15 minute
        // default.
        settings.setUseDefaultAutoLogoffPeriod(value.equivalent(DEFAULT_AUTO_LOGOFF_PERIOD));
      }
      // Like the enabled flag, the old slot is removed whether or not it held a BRelTime.
      profile.remove(AUTO_LOGOFF_PERIOD);
    }
  }

  /**
   * <p>Find the facet that corresponds to the name. Either "max" or "min".<p>
   * @param name The facet to fetch
   * @param facets The facets.
   * @return The return value from the facet that corresponds to the name, if not found or not a BRelTime, return null.
   */
  private static BRelTime getRelTimeFacet(String name, BFacets facets)
  {
    BObject facet = facets.getFacet(name);
    return (facet instanceof BRelTime) ? (BRelTime) facet : null;
  }


  /**
   * <p>Only log the auto-logoff transfer message once.</p>
   */
  private static void logAutoLogoffTransfer()
  {
    // The flag is static and unsynchronized, so the message is logged at most once per process,
    // across all users.
    if (!isTransferLogged)
    {
      isTransferLogged = true;
      LOGGER.info(AUTO_LOGOFF_TRANSFER_MESSAGE.getText(Context.decoding));
    }
  }

  private static void logAutoLogoffPeriodValueChange(BAutoLogoffSettings settings, BRelTime oldPeriodValue, BRelTime newPeriodValue)
  {
    try
    {
      Context context = Context.decoding;
      String userName = "";
      BComponent settingsParent = settings.getParentComponent();

      // Try and get the parent object of the auto-logoff settings.
      if (settingsParent instanceof BUser)
      {
        userName = ((BUser) settingsParent).getUsername();
      }

      LOGGER.info(AUTO_LOGOFF_PERIOD_TRANSFER_MESSAGE.getText(context, new Object[]{oldPeriodValue, newPeriodValue, userName}));

      StringBuilder slotPath = new StringBuilder();
      // Yields a path such as "<parent path>/<settings name>" for the audit record.
      slotPath.append(settingsParent.getSlotPath().getBody())
              .append('/')
              .append(settings.getName());

      String propertyName = BAutoLogoffSettings.autoLogoffPeriod.getName(); // "autoLogoffPeriod"
      AuditEvent event = new AuditEvent("Changed", 
                                        slotPath.toString(), 
                                        propertyName, 
                                        oldPeriodValue.toString(context),
                                        newPeriodValue.toString(context), 
                                        AUDIT_USERNAME);
      // Any failure in building the message or auditing, including a null parent, is swallowed so
      // the transfer itself still completes.
      Nre.auditor.audit(event);
    }
    catch (Exception ignore)
    {
        // There is not much we can do if the audit fails.
    }
  }
  
  
  /**
   *  The old property name on the web profile
   */
  public static final String AUTO_LOGOFF_ENABLED = "autoLogoffEnabled";

  /**
   *  The old property name on the web profile
   */
  public static final String AUTO_LOGOFF_PERIOD = "autoLogoffPeriod";

  /**
   *  The default value for autoLogoffPeriod.
   */
  public static final BRelTime DEFAULT_AUTO_LOGOFF_PERIOD = BRelTime.makeMinutes(15);

  // Audit user name
  public static final String AUDIT_USERNAME = "*** StationStartUp ***";

  /**
   *
   * Lexicon texts for the log messages
   */
  public static final LexiconText AUTO_LOGOFF_TRANSFER_MESSAGE = LexiconText.make("baja", "user.autoLogoffTransferMessage");
  public static final LexiconText AUTO_LOGOFF_PERIOD_TRANSFER_MESSAGE = LexiconText.make("baja", "user.autoLogoffPeriodTransferMessage");


  /**
   *  Used to only log an informative message once about the Autologoff transfer.
   */
  private static boolean isTransferLogged = false;

  /**
   *  Logger for the transfer messages
   */
  private static final Logger LOGGER = Logger.getLogger("sys.service");
}
