package com.tridium.history;

import java.util.ArrayList;
import java.util.List;

import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryFolder is a nav folder of a history space: the folder of a device
 * holds the histories of that device.
 */
public class BHistoryFolder
  extends BObject
  implements BINavNode
{
  /**
   * The folder of the given path in the space, under the given nav parent.
   */
  public BHistoryFolder(BHistorySpace space, String[] folderPath, BINavNode navParent)
  {
    this.space = space;
    this.folderPath = folderPath;
    this.navParent = navParent;
  }

  /**
   * The ord of the folder in its session: {@code history:/<path>}.
   */
  public BOrd getOrdInSession()
  {
    // Path names are joined with "/", e.g. the path {"dev1", "sub"} gives history:/dev1/sub.
    return BOrd.make("history:/" + String.join("/", folderPath));
  }

////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  /** The last name of the folder's path. */
  public String getNavName() { return folderPath[folderPath.length - 1]; }
  /** The nav name. */
  public String getNavDisplayName(Context cx) { return getNavName(); }
  /** The folder's ord in its session, as text. */
  public String getNavDescription(Context cx) { return getOrdInSession().toString(); }
  /** The nav node the folder was made under. */
  public BINavNode getNavParent() { return navParent; }
  /** Whether the folder's device has any history. */
  public boolean hasNavChildren() { return getNavChildren().length > 0; }

  /**
   * The history of the given nav name in the folder, null when there is none.
   */
  public BINavNode getNavChild(String navName)
  {
    // Each lookup rebuilds the full child list through a new connection, then matches by exact,
    // case-sensitive name.
    for (BINavNode child : getNavChildren())
      if (child.getNavName().equals(navName)) return child;
    return null;
  }

  /**
   * The history of the given nav name in the folder.
   *
   * @throws UnresolvedException if there is none
   */
  public BINavNode resolveNavChild(String navName)
  {
    BINavNode child = getNavChild(navName);
    // Unlike getNavChild, this never answers null.
    if (child == null) throw new UnresolvedException(navName);
    return child;
  }

  /**
   * The histories of the folder's device.
   */
  public BINavNode[] getNavChildren()
  {
    List<BINavNode> children = new ArrayList<>();
    // try-with-resources closes the connection even when listing the histories throws.
    try (HistorySpaceConnection conn = space.getConnection(null))
    {
      // Only the first path name is matched, against the history id's device name, so deeper path
      // names never narrow the children.
      for (BIHistory history : conn.getHistories())
        if (history.getId().getDeviceName().equals(folderPath[0])) children.add(history);
    }
    return children.toArray(new BINavNode[children.size()]);
  }

  /** The folder's ord under its space's nav ord. */
  public BOrd getNavOrd() { return BOrd.make(space.getNavOrd(), getOrdInSession().toString()); }
  /** The folder's icon. */
  public BIcon getNavIcon() { return getIcon(); }
  /** The folder icon. */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("folder.png");

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** The folder's type. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryFolder.class);

  /** The space of the folder. */
  protected final BHistorySpace space;
  /**
   * Must hold at least one name: getNavName and getNavChildren index it and throw on an empty
   * array. The array is kept as given, not copied.
   */
  private final String[] folderPath;
  private final BINavNode navParent;
}
