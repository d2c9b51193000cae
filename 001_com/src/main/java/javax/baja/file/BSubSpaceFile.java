package javax.baja.file;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.space.BSpace;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSubSpaceFile is used to spec a file that helps implement a BSubSpace.  Nav children
 * on this file are gotten through the BSpace returned by open().
 * 
 */
public abstract class BSubSpaceFile extends BDataFile
{
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BSubSpaceFile(BIFileStore fileStore)
  {
    super(fileStore);
  }
  
  /** For serialization. */
  public BSubSpaceFile()
  {
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  /**
   * Is this file currently opened in a BSpace?
   */
  public boolean isOpen()
  {
    // Reads the map without locking it.
    return (cache.get(getAbsoluteOrd()) != null);
  }

  /**
   * Has this file been modified?
   */
  public abstract boolean isModified();

  /**
   * Get the BSpace that is delegating calls to this file.
   */
  public BSpace getSubSpace()
  {
    // Null when the file is not open.
    CacheItem item = cache.get(getAbsoluteOrd());
    return item != null ? item.space : null;
  }

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////

  /** 
   * Generate a list of open subspace files.
   */
  public static BSubSpaceFile[] listOpen()
  {
    synchronized(cache)
    {
      BSubSpaceFile[] list;
      // Copied under the lock so the loop works on a fixed snapshot.
      CacheItem[] items = cache.values().toArray( new CacheItem[cache.size()] );
      list = new BSubSpaceFile[items.length];
      for(int i=0; i<list.length; i++)
      {
        log.fine("ListIsOpen["+i+"]: " + items[i].file.getAbsoluteOrd());
        list[i] = items[i].file;
      }
      return list;
    }
  }

  /**
   * Open this file in a BSpace
   */
  public BSpace open()
  {
    synchronized(cache)
    {
      BOrd ord = getAbsoluteOrd();
      CacheItem item = cache.get(ord);
      if (item != null)
      {
        // The cached space is reused only while the file's last-modified millis still match those
        // recorded at open or at the last save.
        if (item.openTimestamp == item.file.getLastModified().getMillis())
          return item.space;
        else
        {
          log.warning("File has been modified: " + item.file);
          // Re-enters the cache lock, which Java permits. It drops the stale entry and fires a
          // replace event without the close facet before reopening below.
          close(false);
        }
      }

      log.fine("Open: " + ord);
      item = new CacheItem();
      // doOpen() runs while the lock is held, so concurrent opens of any file wait for it.
      item.space = doOpen();
      item.file = this;
      item.openTimestamp = getLastModified().getMillis(); 
      cache.put(ord, item);
      return item.space;
    }    
  }
                              
  /**
   * Implement to spec how to open this file in a BSpace
   */
  protected abstract BSpace doOpen();

  /**
   * Save this file.
   */
  public void save()
    throws Exception
  {
    CacheItem item;
    synchronized(cache)
    {
      BOrd ord = getAbsoluteOrd();
      log.fine("Save: " + ord);
      item = cache.get(ord);
    }
    // Saving a file that is not open does nothing.
    if (item == null) return;

    // Saves the cached instance, which may be another object sharing this ord.
    item.file.doSave();
    // Refreshing the stamp stops open() from treating this save as an outside change and
    // reopening.
    item.openTimestamp = item.file.getLastModified().getMillis();
  }

  /**
   * Implement to spec how to save this file.
   */
  protected abstract void doSave()
    throws Exception;

  /**
   * Reload this file.
   */
  public void reload()
    throws Exception
  {
    // Closes without the close facet, so listeners see a replace rather than a close.
    close(false);
    open();
  }

  /**
   * Close this file.
   */
  public void close()
  {
    close(true);
  }
  
  /**
   * @param firePathRefresh should a close event be fired on this file's navOrd
   */
  void close(boolean firePathRefresh)
  {
    CacheItem item;
    synchronized(cache)
    {
      BOrd ord = getAbsoluteOrd();
      log.fine("Close: " + ord);

      item = cache.get(ord);
      if (item != null)
      {
        log.fine("isModified: " + item.file.isModified());
        item.file.doClose();
        // Zeroed so any holder of this item no longer matches a real timestamp.
        item.openTimestamp = 0;
        cache.remove(ord);
      }
    }
    
    // The nav event is fired after the lock is released.
    if (item != null)
    {
      BINavNode parent = item.file.getNavParent();
      if (parent != null)
      {
        BOrd parentOrd = parent.getNavOrd();
        String name = item.file.getFileName();
        
        // Only an explicit close() sets close=true. Reload and reopen-after-change send an empty
        // facet set.
        BFacets facets = firePathRefresh ? BFacets.make("close", BBoolean.TRUE) : BFacets.NULL;        
        BNavRoot.INSTANCE.fireNavEvent( NavEvent.makeReplaced(parentOrd, name, facets) );
      }
    }
  }
  
  /**
   * Implement to spec how to close this file.
   */
  protected abstract void doClose();

////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////
  
  /** BSubSpaceFiles always have nav children. */
  public boolean hasNavChildren() { return true; }
  
  /**
   * Delegate to the subspace
   */
  public BINavNode getNavChild(String name)
  {
    // Browsing children opens the file and caches its space as a side effect.
    return open().getNavChild(name);
  }

  /**
   * Delegate to the subspace
   */
  public BINavNode[] getNavChildren()
  {
    return open().getNavChildren();
  }
  
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /** Reflective slot access meta data type. */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSubSpaceFile.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////  

  public static final Logger log = Logger.getLogger("subSpaceFile");
  
  /**
   * Shared by every instance and keyed by absolute ord, so two file objects with the same ord
   * share one open space. Guarded by synchronizing on the map itself.
   */
  private static final Map<BOrd, CacheItem> cache = new HashMap<BOrd, CacheItem>();
    
  /**
   * Records an open file, its space, and the last-modified millis at open or save.
   */
  static class CacheItem
  {
    public long openTimestamp;
    public BSubSpaceFile file;
    public BSpace space;
  }
}
