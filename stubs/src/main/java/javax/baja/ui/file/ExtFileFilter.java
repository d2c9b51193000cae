/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the file
 * filter of the file chooser of its widget toolkit. It accepts the file names of its extensions.
 */
package javax.baja.ui.file;

import java.util.Arrays;
import java.util.List;

/**
 * ExtFileFilter picks files by their extensions.
 */
public class ExtFileFilter
{
  /**
   * A filter of the description for the comma separated extensions ("pem,crt").
   */
  public ExtFileFilter(String description, String extensions)
  {
    this.description = description;
    this.extensions = Arrays.asList(extensions.split(","));
  }

  /**
   * Whether the file name has one of the extensions.
   */
  public boolean accept(String fileName)
  {
    int dot = fileName.lastIndexOf('.');
    return dot >= 0 && extensions.contains(fileName.substring(dot + 1).toLowerCase());
  }

  /**
   * The description.
   */
  public String toString()
  {
    return description + " " + extensions;
  }

  private final String description;
  private final List<String> extensions;
}
