package javax.baja.file;

import javax.baja.agent.AgentList;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.util.LexiconText;

/**
 * BDirectory is the base class implementation of the
 * BIDirectory interface.
 *
 */
public class BDirectory extends BAbstractFile
  implements BIDirectory
{
  //region Type

  @Override
 public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectory.class);

  /**
   * Constructs a file with the passed in store
   */
  public BDirectory(BIFileStore store)
  {
    super(store);
  }

  /**
   * Constructor.
   *
   * @param store a store needed by the directory
   * @param label directory label
   */
  public BDirectory( BIFileStore store, LexiconText label )
  {
    super(store) ;
    lexText = label ;
  }

  /**
   * No-arg constructor.
   */
  public BDirectory() { }

  /**
   * Concrete implementation of the Directory API, see interface for
   * doc comments.
   */
  @Override
  public BIFile[] listFiles()
  {
    return getFileSpace().getChildren(this);
  }



  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////

  /**
   * Get the mime type string.
   */
  @Override
  public String getMimeType()
  {
    return "application/x-baja-directory";
  }

  /**
   * Get the lexicon text.
   */
  public LexiconText getLexiconText()
  {
    return lexText ;
  }

  /**
   * Set the lexicon text.
   * @param label directory label.
   */
  public void setLexiconText( LexiconText label )
  {
    lexText = label ;
  }

  /**
   * Use lexicon text to come up with display name.
   */
  @Override
  public String getNavDisplayName(Context cx)
  {
    // A set lexicon label takes priority over the file name.
    if( lexText != null )
      return lexText.getText(cx);

    return getNavName();
  }

  /**
   * Optional nav description.
   */
  @Override
  public String getNavDescription(Context cx)
  {
    if( lexText != null )
    {
      Lexicon lexicon = Lexicon.make(lexText.module, cx);
      // The description is looked up under the label key with ".description" added, and the result
      // is null when that entry is absent.
      return lexicon.get(lexText.key + ".description", null);
    }
    return null;
  }

  /**
   * Use navParent if set or call super.
   */
  @Override
  public BINavNode getNavParent()
  {
    // An explicitly set nav parent overrides the one derived from the file path.
    if( navParent != null )
      return navParent;
    return super.getNavParent();
  }

  /**
   * Directories always have nav children.
   */
  @Override
  public boolean hasNavChildren() 
  { 
    // True even for an empty directory; the children themselves are fetched from the file space.
    return true; 
  }

  /**
   * Forward to FileSpace.
   */
  @Override
  public BINavNode getNavChild(String name)
  {
    return getFileSpace().getChild(this, name);
  }

  /**
   * Forward to FileSpace.
   */
  @Override
  public BINavNode[] getNavChildren()
  {
    return getFileSpace().getChildren(this);
  }

  /**
   * Default Directory icon is "folder.png".
   */
  @Override
  public BIcon getIcon()
  {
    // A set icon takes priority; otherwise the shared folder icon is used.
    if( icon != null )
      return icon;

    return defaultIcon;
  }

  /**
   * Set the icon.
   */
  public void setIcon( BIcon icon )
  {
    this.icon = icon ;
  }

  /**
   * Directory list views first, file upload view last.
   */
  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList array = super.getAgents(cx);
    // Each toTop moves its agent above the ones already there, so HxDirectoryView ends up first
    // and DirectoryList second.
    array.toTop("workbench:DirectoryList");
    array.toTop("hx:HxDirectoryView");
    array.toBottom("web:FileUploadView");
    return array;
  }

  private LexiconText lexText;
  BIcon icon;
  BINavNode navParent;
  // Default icon
  private static final BIcon defaultIcon = BIcon.std( "folder.png" );

}
