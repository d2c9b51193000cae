package javax.baja.history;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryId names a history by the device (station) it comes from and its
 * name on that device; its text form is "/device/history".
 */
public final class BHistoryId
  extends BSimple
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make the id of the history of the given name on the given device.
   */
  public static BHistoryId make(String deviceName, String historyName)
  {
    return new BHistoryId(deviceName, historyName);
  }

  /**
   * Make an id from its text form "/device/history".
   */
  public static BHistoryId make(String id)
  {
    // The search starts at index 1 so the leading slash is not taken as the separator. E.g.
    // "/dev1/hist": slash is 5, device "dev1", history "hist".
    int slash = id.indexOf('/', 1);
    // Text without a leading slash, or with only one slash such as "/", is rejected. Later slashes
    // stay in the history name: "/d/a/b" gives device "d", history "a/b"; "/d/" gives an empty
    // history name.
    if (!id.startsWith("/") || slash < 0) throw new IllegalArgumentException("Invalid history id: " + id);
    return new BHistoryId(id.substring(1, slash), id.substring(slash + 1));
  }

  /**
   * Private; ids are made through make.
   */
  private BHistoryId(String deviceName, String historyName)
  {
    this.deviceName = deviceName;
    this.historyName = historyName;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The name of the device (station) the history comes from.
   */
  public String getDeviceName() { return deviceName; }

  /**
   * The name of the history on its device.
   */
  public String getHistoryName() { return historyName; }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  /** Whether this is the null id, of empty names. */
  public boolean isNull() { return deviceName.isEmpty() && historyName.isEmpty(); }

  /** The text form of the id. */
  public String toString(Context cx) { return encodeToString(); }

  /**
   * Write the text form of the id.
   */
  public void encode(DataOutput out)
    throws IOException
  {
    // The id is written as its text form, so decode goes through the same parsing as text.
    out.writeUTF(encodeToString());
  }

  /**
   * Read an id written by encode.
   */
  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  /**
   * The text form "/device/history", empty for the null id.
   */
  public String encodeToString()
  {
    // The null id encodes as empty so decodeFromString gives back the NULL constant.
    if (isNull()) return "";
    return "/" + deviceName + "/" + historyName;
  }

  /**
   * The id of the given text form; the null id for empty text.
   */
  public BObject decodeFromString(String s)
    throws IOException
  {
    // Empty text answers the shared NULL constant; any other text must parse.
    if (s.isEmpty()) return NULL;
    try
    {
      return make(s);
    }
    catch (IllegalArgumentException e)
    {
      // Parse failures become IOException with the same message, matching decode's contract; the
      // cause is not attached.
      throw new IOException(e.getMessage());
    }
  }

  /** The id's type. */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final String deviceName;
  private final String historyName;

  /** The null id, of empty device and history names. */
  public static final BHistoryId NULL = new BHistoryId("", "");
  /** The default id: the null id. */
  public static final BHistoryId DEFAULT = NULL;
  /** The type of BHistoryId. */
  public static final Type TYPE = Sys.loadType(BHistoryId.class);
}
