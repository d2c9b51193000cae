/*
 * Describes one lexicon resource: the module it translates, its language, the brand pattern it
 * applies to, its resource path, and the module and runtime profile that contain it. One
 * constructor fills the fields from a lexicon XML element. The no-argument constructor leaves them
 * empty for read to fill from a binary stream. write and read exchange the string fields, the
 * default flag and the profile name in one fixed order, while lastModified is not part of that
 * stream and is set only through its setters. key builds the lookup string from module, language,
 * container module and profile.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.registry.LexiconInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.xml.XElem;

/**
 * NLexiconInfo manages lexicon information.
 */
public class NLexiconInfo implements LexiconInfo
{
  ///////////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////////

  public NLexiconInfo()
  {
  }

  public NLexiconInfo(XElem lexicon, String brandPattern, String containerModuleName, RuntimeProfile runtimeProfile)
  {
    this.moduleName = lexicon.get("module");
    this.brandPattern = brandPattern;
    this.resourcePath = lexicon.get("resource");
    // Language falls back to an empty string rather than null when the attribute is absent. That
    // lets write store it and makes keyFor leave it out.
    this.language = lexicon.get("language", "");
    this.containerModuleName = containerModuleName;
    this.containerRuntimeProfile = runtimeProfile;
    this.defaultLexicon = lexicon.getb("default", false);
    // Stays NULL until a caller records the file's time through setLastModified.
    this.lastModified = BAbsTime.NULL;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Info
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Brand pattern
   */
  @Override
  public String getBrandPattern()
  {
    return brandPattern;
  }

  /**
   * Module name
   */
  @Override
  public String getModuleName()
  {
    return moduleName;
  }

  /**
   * Resource path
   */
  @Override
  public String getResourcePath()
  {
    return resourcePath;
  }

  /**
   * Language
   */
  @Override
  public String getLanguage()
  {
    return language;
  }

  /**
   * Name of the module that contains this lexicon
   */
  @Override
  public String getContainerModuleName()
  {
    return containerModuleName;
  }

  /**
   * RuntimeProfile that resolved this LexiconInfo.
   */
  @Override
  public RuntimeProfile getContainerRuntimeProfile()
  {
    return containerRuntimeProfile;
  }

  /**
   * Last modified time of the lexicon file.
   */
  @Override
  public BAbsTime getLastModified()
  {
    return lastModified;
  }

  /**
   * Return true if this is the default lexicon.
   */
  @Override
  public boolean isDefault()
  {
    return defaultLexicon;
  }

  @Override
  public void setLastModified(long time)
  {
    this.lastModified = BAbsTime.make(time);
  }

  @Override
  public void setLastModified(BAbsTime lastModified)
  {
    this.lastModified = lastModified;
  }


  ///////////////////////////////////////////////////////////////////////////
  // Persistence
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Fast registry db persistence
   */
  public void read(DataInputStream in) throws Exception
  {
    // The field order here must mirror write exactly. The profile is stored by its enum name and
    // must be one that valueOf recognizes.
    moduleName                         = in.readUTF();
    brandPattern                       = in.readUTF();
    resourcePath                       = in.readUTF();
    language                           = in.readUTF();
    containerModuleName                = in.readUTF();
    defaultLexicon                     = in.readBoolean();
    containerRuntimeProfile     = RuntimeProfile.valueOf(in.readUTF());
  }

  /**
   * Fast registry db persistence
   */
  public void write(DataOutputStream out) throws Exception
  {
    // writeUTF cannot write null, so every string field and the profile must be set before
    // persisting.
    out.writeUTF(moduleName);
    out.writeUTF(brandPattern);
    out.writeUTF(resourcePath);
    out.writeUTF(language);
    out.writeUTF(containerModuleName);
    out.writeBoolean(defaultLexicon);
    out.writeUTF(containerRuntimeProfile.name());
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(moduleName);
    // An empty language still adds a separator: module "m" with language "" and brand pattern "b"
    // starts "m--b", whereas keyFor drops the empty language.
    if (language != null) sb.append('-').append(language);

    if (brandPattern != null) sb.append('-').append(brandPattern);
    if (containerModuleName != null) sb.append('-').append(containerModuleName);
    if (resourcePath != null) sb.append('-').append(resourcePath);

    if (defaultLexicon) sb.append('-').append("true");
    else sb.append('-').append("false");

    sb.append('-').append(containerRuntimeProfile.name());

    return sb.toString();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  private String brandPattern;
  private String moduleName;
  private String resourcePath;
  private String language;

  private String containerModuleName;
  private RuntimeProfile containerRuntimeProfile;

  private BAbsTime lastModified;
  private boolean defaultLexicon = false;

  public String key()
  {
    // Requires a non-null profile, because its name is part of the key.
    return keyFor(moduleName, language, containerModuleName, containerRuntimeProfile.name());
  }

  public static String keyFor(String moduleName, String language, String containerModuleName, String profileName)
  {
    StringBuilder sb = new StringBuilder(moduleName);
    // Example: keyFor("m", "fr", "c", "doc") gives "m-fr-c-doc", and an empty or null language
    // gives "m-c-doc".
    if(language != null && !language.isEmpty())
      sb.append('-').append(language);

    sb.append('-').append(containerModuleName);

    sb.append('-').append(profileName);

    return sb.toString();
  }
}
