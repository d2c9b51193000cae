package com.tridium.logging;

import java.util.List;
import java.util.Properties;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BILoggingService is the station service which keeps the logging
 * settings and applies them to the loggers.
 */
public interface BILoggingService
  extends BInterface
{
  /**
   * Read the current logging settings.
   */
  Properties readLogSettings();

  /**
   * Apply and keep the given logging settings.
   */
  void reload(Properties raw)
    throws Exception;

  /**
   * The names of the loggers known to the service.
   */
  List<String> getRegisteredLoggers();

  /**
   * The Type of this interface; as an interface field it is implicitly public, static and final.
   */
  Type TYPE = Sys.loadType(BILoggingService.class);
}
