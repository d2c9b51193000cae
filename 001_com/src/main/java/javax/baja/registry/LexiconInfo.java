package javax.baja.registry;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BAbsTime;

/**
 * LexiconInfo describes a registered lexicon: the module it translates,
 * its language, and the module part whose resource holds it.
 */
public interface LexiconInfo
{
  /**
   * Get the name of the module translated.
   */
  String getModuleName();

  /**
   * Get the language.
   */
  String getLanguage();

  /**
   * Get the path of the lexicon resource in its container module.
   */
  String getResourcePath();

  /**
   * Get the name of the module that holds the resource.
   */
  String getContainerModuleName();

  /**
   * Get the runtime profile of the module part that holds the resource.
   */
  RuntimeProfile getContainerRuntimeProfile();

  /**
   * Get the brand pattern the lexicon applies to, or null.
   */
  String getBrandPattern();

  /**
   * Get the last modified time of the lexicon resource.
   */
  BAbsTime getLastModified();

  /**
   * Set the last modified time in milliseconds.
   */
  void setLastModified(long time);

  /**
   * Set the last modified time.
   */
  void setLastModified(BAbsTime lastModified);

  /**
   * Return true if this is the default lexicon of its module.
   */
  boolean isDefault();
}
