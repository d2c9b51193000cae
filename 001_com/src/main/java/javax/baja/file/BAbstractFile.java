/*
 * Base file object that holds one file store and forwards most file questions to it, such as name,
 * size, times, streams, reads and writes. Paths come from the store, while deletion and ords go
 * through the store's file space by path, and category masks are fetched from the category service
 * by nav ord. Equality and hashing also defer to the store. The store must be set, by constructor
 * or setStore, before nearly any method is called, since most of them dereference it.
 */
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XWriter;

/**
 * BAbstractFile is the abstract base class implementation
 * of the BIFile interface: the abstract representation of
 * an underlying concrete file object.
 *
 */
public abstract class BAbstractFile
   extends BObject
    implements BIFile
{
  //region Type

  @Override
 public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractFile.class);

  /**
   * Constructs a file with the passed in store
   */
  public BAbstractFile(BIFileStore store)
  {
    // Going through setStore means a null store is rejected with NullPointerException at
    // construction.
    setStore(store);
  }

  /**
   * No-arg constructor. 
   */
  public BAbstractFile() { }

  /**
   * Concrete implementation of the file API, see interface for
   * doc comments.
   */
  @Override
  public BIFileStore getStore()
  {
    // Is null for an object built with the no-arg constructor until setStore is called, and the
    // forwarding methods then throw NullPointerException.
    return store;
  }

  @Override
  public void setStore(BIFileStore store)
  {
    // Since null is rejected, once a store has been set it can never become null again.
    if (store == null) throw new NullPointerException("null store");
    this.store = store;
  }

  @Override
  public BFileSpace getFileSpace()
  {
    return getStore().getFileSpace();
  }

  @Override
  public FilePath getFilePath()
  {
    return getStore().getFilePath();
  }
  
  @Override
  public String getFileName()
  {
    return getStore().getFileName();
  }
  
  @Override
  public String getExtension()
  {
    return getStore().getExtension();
  }
  
  @Override
  public boolean isDirectory()
  {
    return getStore().isDirectory();
  }

  @Override
  public long getSize()
  {
    return getStore().getSize();
  }

  @Override
  public BAbsTime getLastModified()
  {
    return getStore().getLastModified();
  }
  
    public boolean setLastModified(BAbsTime lastModified)
      throws IOException
    {
      // Only an abstract file store can change the time; any other store gets
      // UnsupportedOperationException rather than a false return.
      if (getStore() instanceof BAbstractFileStore) 
        return ((BAbstractFileStore)getStore()).setLastModified(lastModified);
      else
        throw new UnsupportedOperationException(); 
    }

  @Override
  public boolean isReadonly()
  {
    return getStore().isReadonly();
  }
  
  @Override
  public InputStream getInputStream()
    throws IOException
  {
    return getStore().getInputStream(); 
  }

  @Override
  public byte[] read()
    throws IOException
  {
    return getStore().read(); 
  }

  @Override
  public void delete()
     throws IOException
  {
    // Deletion goes through the file space by path rather than through the store.
    getFileSpace().delete(getFilePath());
  }

  @Override
  public OutputStream getOutputStream()
    throws IOException
  {
    return getStore().getOutputStream();
  }

  @Override
  public void write(byte[] newData)
    throws IOException
  {
    getStore().write(newData);
  }

  @Override
  public String getMimeType()
  {
    return "application/octet-stream";
  }
  
  public long getCrc()
    throws IOException
  {
    // As with setLastModified, a CRC is available only from an abstract file store.
    if (getStore() instanceof BAbstractFileStore) 
      return ((BAbstractFileStore)getStore()).getCrc(); 
    else
      throw new UnsupportedOperationException(); 
  }
  
  @Override
  public BSpace getSpace()
  {
    return getFileSpace();
  }

  @Override
  public BOrd getAbsoluteOrd()
  {
    BFileSpace space = getFileSpace();
    // A file with no file space has no ord, so each of the three ord getters returns null then.
    return space == null ? null : space.getAbsoluteOrd(getFilePath());
  }

  @Override
  public BOrd getOrdInHost()
  {
    BFileSpace space = getFileSpace();
    return space == null ? null : space.getOrdInHost(getFilePath());
  }

  @Override
  public BOrd getOrdInSession()
  {
    BFileSpace space = getFileSpace();
    return space == null ? null : space.getOrdInSession(getFilePath());
  }

  @Override
  public BOrd getOrdInSpace()
  {
    // The ord within the space is the same as the ord within the session.
    return getOrdInSession();
  }
  
  @Override
  public boolean isPendingMove()
  {
    return pendingMove;
  }
  
  @Override
  public void setPendingMove(boolean pendingMove)
  {
    this.pendingMove = pendingMove;
  }

  @Override
  public String getNavName()
  {
    return getFileName();
  }
  
  @Override
  public String getNavDisplayName(Context cx)
  {
    return getNavName();
  }

  @Override
  public BINavNode getNavParent()
  {
    // A file at the top of its space has no parent path, so the file space itself is its nav
    // parent; otherwise the parent is found by path in the space.
    FilePath parent = getFilePath().getParent();
    if(parent != null)
      return getFileSpace().findFile(parent);
    else
      return getFileSpace();
  }
  
  @Override
  public BINavNode resolveNavChild(String name)
  {
    BINavNode result = getNavChild(name);
    // Unlike getNavChild, which may return null, a missing child here throws UnresolvedException
    // naming the child.
    if (result == null) throw new UnresolvedException(name);
    return result;
  }

  @Override
  public BOrd getNavOrd()
  {
    return getAbsoluteOrd();
  }

  @Override
  public BIcon getNavIcon()
  {
    return getIcon();
  }
  
  @Override
  public BCategoryMask getCategoryMask()
  {
    // Masks are keyed by the absolute ord, so a file with no space passes a null ord.
    return BCategoryService.getService().getCategoryMask(getNavOrd());
  }

  @Override
  public BCategoryMask getAppliedCategoryMask()
  {
    return BCategoryService.getService().getAppliedCategoryMask(getNavOrd());
  }  
  
  @Override
  public BPermissions getPermissions(Context cx)
  {
    return getStore().getPermissions(this, cx);
  }

  @Override
  public boolean canRead(OrdTarget target)
  {
    // read permission bit
    return target.getPermissionsForTarget().has(BPermissions.OPERATOR_READ);
  }

  @Override
  public boolean canWrite(OrdTarget target)
  {
    // write permission bit
    return target.getPermissionsForTarget().has(BPermissions.OPERATOR_WRITE);
  }

  @Override
  public boolean canInvoke(OrdTarget target)
  {
    // invoke permission bit
    return target.getPermissionsForTarget().has(BPermissions.OPERATOR_INVOKE);
  }

  /**
   * Return the path string of this file starting with
   * scheme protocol and then host name and then file
   * space path.
   */
  public String toPathString()
  {
    // Falls back to the type wrapped in question marks when there is no session ord.
    BOrd ord = getOrdInSession();
    if (ord != null) return ord.toString();
    return "?" + getType() + "?";
  }
  
  @Override
  public int compareTo(Object obj)
  {
    // A non-file argument throws ClassCastException. Directories sort before files, and names
    // compare case-insensitively within each group, so a directory "b" comes before a file
    // "A.txt", and "a.txt" comes before "B.txt".
    BIFile rhs = (BIFile)obj;

    if (this.isDirectory())
    {
      if (!rhs.isDirectory()) return -1;
      return this.getFileName().compareToIgnoreCase(rhs.getFileName());
    }
    else
    {
      if (rhs.isDirectory()) return 1;
      return this.getFileName().compareToIgnoreCase(rhs.getFileName());
    }
  }

  @Override
  public String toString(Context cx)
  {
    // Only this method guards against a null store; the rest dereference it directly.
    if (getStore() == null) return super.toString(cx);
    
    return getStore().toString(cx);
  }
  
  @Override
  public int hashCode()
  {
    // hashCode and equals both defer to the store, which keeps them consistent: two file objects
    // over equal stores are equal even if their own classes differ.
    return getStore().hashCode();
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (other instanceof BIFile)
    {
        BIFile file = (BIFile)other; 
        return getStore().equals(file.getStore()); 
    }
    
    return false;
  }
  
  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("file.png");
  
  @Override
  public void spy(SpyWriter out)
    throws Exception
  {
    try
    {
      // The file system's thread-local context is set to the spy writer's context for the whole
      // dump, and the finally block clears it even if a getter throws.
      BFileSystem.threadLocalContext.set(out.getContext());
      super.spy(out);
      out.startProps();
      out.trTitle("File", 2);
      out.prop("fileName", getFileName());
      out.prop("store.type", getStore().getType());
      out.prop("store.toString", getStore().toString());
      out.prop("isDirectory", isDirectory());
      out.prop("readonly", isReadonly());
  
      out.prop("size", "" + getSize());
      out.prop("lastModified", getLastModified());
  
     
      out.trTitle("SpaceNode", 2);
      out.prop("isMounted", isMounted());
      out.prop("host", getHost());
      out.prop("session", getSession());
      out.prop("space", getSpace());
      out.prop("absoluteOrd", getAbsoluteOrd());
      out.prop("ordInHost", getOrdInHost());
      out.prop("ordInSession", getOrdInSession());
      out.prop("ordInSpace", getOrdInSpace());
      out.prop("navOrd", getNavOrd());
      out.prop("permissions", getPermissions(null));
      // The CRC row is written only when the store can supply one, which avoids the
      // UnsupportedOperationException from getCrc.
      if (getStore() instanceof BAbstractFileStore) 
        out.prop("crc", String.valueOf(getCrc()));
      out.endProps();
  
      BINavNode[] children = this.getNavChildren();
      if ((children != null)&&(children.length > 0))
      {
        out.startTable(false);
        out.trTitle("Children", 1);
        for(int i=0; i < children.length; ++i)
        {
          BINavNode child = children[i];
          // Child text is escaped through XWriter before it is placed inside the HTML link.
          out.tr("<a href='" + out.href(child.getNavName()) + "'>" + XWriter.safeToString(child.toString(), false) + "</a>");
        }
        out.endTable();
      }
    }
    finally
    {
      BFileSystem.threadLocalContext.set(null);
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  private BIFileStore store;
  /**
   * Only stored and returned through its getter and setter; nothing else in this class reads it.
   */
  private boolean pendingMove;
}
