import java.util.HashMap;
import java.util.Map;

/**
 * An applet that a page declares: its id, size and parameters.
 */
class AppletInstance
{
  /** The applet of the given id, width, height and parameters. */
  AppletInstance(String id, String width, String height, HashMap<String, String> params)
  {
    this.id = id;
    this.width = width;
    this.height = height;
    this.params = params;
  }

  /** The id. */
  String getId() { return id; }

  /** The width, as the page gave it. */
  String getWidth() { return width; }

  /** The height, as the page gave it. */
  String getHeight() { return height; }

  /** The parameters. */
  Map<String, String> getParams() { return params; }

  private final String id;
  private final String width;
  private final String height;
  private final Map<String, String> params;
}
