/*
 * Builds a sorted enum range of theme display names once, when the class loads. It scans the nss
 * directory of every module that the registry lists under the "themeName" def and takes one name
 * per .nss file. Tag lookups resolve against that range and fall back to a default theme when the
 * tag is unknown. setStationTheme hands a chosen entry to a new instance of every concrete
 * BIStationTheme type.
 */
package com.tridium.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.ModuleNotFoundException;
import javax.baja.sys.Sys;

/**
 * Handles access to the themes provided by the installed theme modules.
 */
public class CustomThemeModuleManager
{
  /**
   * Built by a static initializer and never rebuilt by this class. It is declared before
   * DEFAULT_THEMES, which is harmless because the initializer does not read that array.
   */
  private static BEnumRange themeModules = initializeThemeModules();

  private static final String[] DEFAULT_THEMES = {"Zebra", "Lucid"};

  private static BEnumRange initializeThemeModules()
  {
    String[] themes = Sys.getRegistry().getDefs("themeName");

    List<String> retList = new ArrayList<String>();

    for (int i = 0; i < themes.length; i++)
    {
      String currentTheme = themes[i];
      // A null result means the module is missing or its nss ord does not resolve to a non-null
      // directory; that theme is skipped.
      BDirectory nssDirectory = getNSSDirectory(currentTheme);
      if (nssDirectory != null)
      {
        BIFile[] files = nssDirectory.listFiles();
        for (int j = 0; j < files.length; j++)
        {
          String themeName = getDisplayNSSPath(currentTheme, files[j]);
          if (themeName != null)
          {
            retList.add(themeName);
          }
        }
      }
    }

    // Sorting makes the range order alphabetical by escaped display name.
    Collections.sort(retList);

    return BEnumRange.make(retList.toArray(new String[retList.size()]));
  }

  private static BDirectory getNSSDirectory(String currentTheme)
  {
    BOrd order = BOrd.make("module://" + currentTheme + "/nss");
    try
    {
      BObject dir = order.get();
      if((dir instanceof BDirectory) && !dir.isNull())
      {
        return (BDirectory) dir;
      }
    }
    catch (ModuleNotFoundException e)
    {
      e.printStackTrace();
    }

    return null;
  }

  private static String getDisplayNSSPath(String currentTheme, BIFile file)
  {
    String fileName = file.getFileName();

    if(!fileName.endsWith(".nss"))
    {
      return null;
    }
    // For example, module "themeZebra" with "theme.nss" gives "themeZebra", which becomes "Zebra"
    // below, while "dark.nss" gives "themeZebra/dark", which becomes "Zebra/dark" before escaping.
    String plainNSSName = fileName.substring(0, fileName.indexOf(".nss"));

    String displayName;
    if(plainNSSName.equals("theme"))
    {
      displayName = currentTheme;
    }
    else
    {
      displayName = currentTheme + "/" + plainNSSName;
    }

    // The prefix check runs on the combined name, so only a leading "theme" in the module part is
    // removed.
    if(displayName.startsWith("theme"))
    {
      displayName = displayName.substring(5);
    }

    //Escape the name
    displayName = SlotPath.escape(displayName);

    return displayName;
  }

  public static BDynamicEnum getModuleEnumForTag(String tagValue)
  {
    try
    {
      // tagValue must equal an escaped display name; any other value falls through to the default.
      return BDynamicEnum.make(themeModules.get(tagValue));
    }
    catch (InvalidEnumException e)
    {
      //Just return the default theme
      return getDefaultThemeEnum();
    }
  }

  /**
   * Get the enum to use for the default theme for custom theming.
   */
  public static BDynamicEnum getDefaultThemeEnum()
  {
    BEnum defaultEnum = null;
    // Each candidate is escaped the same way as the range tags, and the first one present wins.
    for(int i = 0; i < DEFAULT_THEMES.length; i++)
    {
      String defaultTheme = DEFAULT_THEMES[i];
      try
      {
        defaultEnum = themeModules.get(SlotPath.escape(defaultTheme));
        return BDynamicEnum.make(defaultEnum);
      }
      catch (InvalidEnumException e)
      {
        //Retry with next default theme.
      }
    }

    //None of the defaults exist. Pick the first enum.
    if(defaultEnum == null)
    {
      // Reached only when no default name exists; an empty range ends at BDynamicEnum.DEFAULT.
      int[] ordinals = themeModules.getOrdinals();
      if(ordinals.length > 0)
      {
        defaultEnum = themeModules.get(ordinals[0]);
        return BDynamicEnum.make(defaultEnum);
      }
    }

    return BDynamicEnum.DEFAULT;
  }

  public static void setStationTheme(BDynamicEnum newModule)
  {
    TypeInfo[]typeInfo = Sys.getRegistry().getConcreteTypes(BIStationTheme.TYPE.getTypeInfo());

    for(TypeInfo type : typeInfo)
    {
      // Each concrete type is instantiated through the registry before the enum is passed to it.
      BIStationTheme theTheme = (BIStationTheme)type.getInstance();
      theTheme.setStationTheme(newModule);
    }
  }
}
