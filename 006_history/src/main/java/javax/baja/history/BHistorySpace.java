package javax.baja.history;

import com.tridium.history.BHistoryFolder;

import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BHistorySpace is a space of histories, grouped by the device they come
 * from; its histories and records are reached through a connection.
 */
public abstract class BHistorySpace
  extends BSpace
{
  protected BHistorySpace(String name, LexiconText lexText)
  {
    super(name, lexText);
  }

  /**
   * Open a connection to the space; the caller closes it.
   */
  public abstract HistorySpaceConnection getConnection(Context cx);

  /**
   * The nav folder of the histories of the given device.
   */
  public BINavNode getDevice(String deviceName)
  {
    // A new node is made on each call. The device name is the path's one element.
    return new BHistoryFolder(this, new String[] { deviceName }, this);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistorySpace.class);
}
