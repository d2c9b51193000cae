package com.tridium.hx.util;

/**
 * Static helpers only; the private constructor prevents instances. The returned script loads
 * SyncedSessionStorage through require and only logs initialization failures to the console.
 */
public class HxUtils
{
  /**
   * private constructor
   */
  private HxUtils()
  {

  }

  /**
   * This method returns a script to attempt to initialize SyncedSessionStorage when a view is first loaded.
   * 
   * @return a String containing a script to initialize SyncedSessionStorage
   */
  public static String getInitSyncedSessionStorageScript()
  {
  
    // Failures to initialize are logged to the browser console
    return
      "<script type=\'text/javascript\'>\n" +
      "require([\'nmodule/webEditors/rc/util/SyncedSessionStorage\'], function (SyncedSessionStorage) {\n" +
      "  SyncedSessionStorage.getInstance()\n" +
      "    .catch(function (err) {\n" +
      "      console.error(err);\n" +
      "    });\n" +
      "});\n" +
      "</script>";
  }
}
