import java.util.HashMap;

/**
 * An applet that a page declares: its id and height.
 */
class AppletInstance
{
  /** The applet of the given id, width, height and parameters. */
  AppletInstance(String id, String width, String height, HashMap<String, String> params)
  {
    this.id = id;
    // The height stays a string as the page gave it; the view parses it as whole pixels.
    this.height = height;
  }

  /** The id. */
  String getId() { return id; }

  /** The height, as the page gave it. */
  String getHeight() { return height; }

  private final String id;
  private final String height;
}
