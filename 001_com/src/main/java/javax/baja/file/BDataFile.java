package javax.baja.file;

import javax.baja.agent.AgentList;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataFile is the base class for
 * data files (documents, images, etc) which
 * have no navigation children.
 *
 */
public class BDataFile extends BAbstractFile
  implements BIDataFile
{
  //region Type

  @Override
 public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataFile.class);

  /**
   * Constructs a file with the passed in store
   */
  public BDataFile(BIFileStore store)
  {
    super(store);
  }

  /**
   * No-arg constructor. 
   */
  public BDataFile() { }

  /**
   * Overridden to return "size, date".
   */
  @Override
  public String getNavDescription(Context cx)
  {
    // Size is shown in whole kilobytes, rounded down; for example 2047 bytes gives "1kb".
    return "" + (getSize()/1024) + "kb " + getLastModified();
  }

  /**
   * Overridden to return false.
   */
  @Override
  public boolean hasNavChildren() { return false; }

  /**
   * Overridden to return null.
   */
  @Override
  public BINavNode getNavChild(String name) { return null; }

  /**
   * Overridden to return empty array.
   */
  @Override
  public BINavNode[] getNavChildren() { return NO_NAV_NODES; }
  /**
   * A single shared empty array; callers must not rely on getting a fresh one.
   */
  static final BINavNode[] NO_NAV_NODES = new BINavNode[0];
  
  /**
   * Default agent is the web FileDownloadView.
   */
  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList array = super.getAgents(cx);
    // Moves the download view to the top so it becomes the default agent.
    array.toTop("web:FileDownloadView");
    return array;
  }

  /**
   * Default icon is a page.
   */
  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("file.png");


}
