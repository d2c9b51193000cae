/*
 * Caches a decoded px widget tree, held in its own component space, for each combination of
 * session, target ord, view type and dynamic view id, so repeated requests reuse the tree. A
 * request enters through get, which builds a key object and hands it to the single Monitor. The
 * Monitor either returns the matching cached entry, reloading its bindings when needed, or stops a
 * stale entry and decodes a fresh tree from a px file or generated XML, then starts it with its
 * binder and adds it to the shared list. A daemon thread in the same Monitor loops over a copy of
 * that list, checking the bindings of recently used entries and stopping and dropping entries left
 * unused past the cache timeout. The list is read and changed under the Monitor's lock.
 */
package com.tridium.hx.px;

import com.tridium.agent.BILoadablePxView;
import com.tridium.ui.Binder;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.BAbstractPxView;
import javax.baja.agent.BDynamicPxView;
import javax.baja.agent.BPxView;
import javax.baja.file.BDataFile;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.nre.util.Array;
import javax.baja.security.PermissionException;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BBinding;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.BPxInclude;
import javax.baja.ui.px.PxDecoder;
import javax.baja.virtual.VirtualPath;

/**
 * HxPxCache keeps the decoded widget hierarchy of a px view per session
 * and target, so the px source does not need to be re-parsed on each request.
 * A monitor thread keeps the bindings of cached entries up to date and
 * removes entries that have not been requested within the cache timeout.
 */
public class HxPxCache
{

  /**
   * Builds a lookup key. The target is reduced to its minimal form for storage, and the facets
   * read here become the baseline that hasFacetsBeenModified compares later requests against.
   */
  private HxPxCache(OrdTarget target, BAbstractPxView view, String id)
  {
    this.target = HxUtil.getMinimalOrdTarget(target);
    this.view = view;
    this.id = id;

    if (view instanceof BDynamicPxView)
    {
      // The unique id is taken from the full target passed in, not from the reduced one stored
      // above.
      uid = ((BDynamicPxView) view).getUniqueId(target);
    }
    facets = target.getFacets();
  }

  /**
   * A new key is made on every call. When an equal entry is cached, this key is discarded and the
   * cached entry's space is returned. The session id ties each entry to one session, so two
   * sessions viewing the same ord get separate trees.
   */
  public static BComponentSpace get(OrdTarget target, BAbstractPxView view, HxOp op)
    throws Exception
  {
    return monitor.get(new HxPxCache(target, view, op.getRequest().getSession().getId()), op).space;
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    if (uid != null)
    {
      buf.append(uid);
    }
    else if (view != null)
    {
      buf.append(view.getName());
    }
    else
    {
      buf.append("unknown");
    }

    buf.append(" [");
    buf.append(target);
    buf.append("]");

    return buf.toString();
  }

  /**
   * Keys match when they share the session id and the target ord, both or neither have a view, the
   * view types pass the is check, and, for dynamic views, the unique ids agree. A null uid matches
   * only a null uid.
   */
  public boolean equals(Object obj)
  {
    if (!(obj instanceof HxPxCache)) return false;
    HxPxCache other = (HxPxCache) obj;
    if (!other.id.equals(id)) return false;
    if (!target.getOrd().equals(other.target.getOrd())) return false;
    if (view == null && other.view != null) return false;
    if (view != null && other.view == null) return false;

    if (view != null && other.view != null)
    {
      if (!view.getType().is(other.view.getType())) return false;
      if (view instanceof BDynamicPxView)
      {
        if (uid != null && !uid.equals(other.uid)) return false;
        if (uid == null && other.uid != null) return false;
      }
    }
    return true;
  }

  /**
   * Returns the hash code.
   */
  public int hashCode()
  {
    // Only the target ord feeds the hash. equals requires that ord to match, so equal keys always
    // hash alike.
    return target.getOrd().hashCode();
  }


////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  private void syncImages(BComplex object)
  {
    // Walks every component child recursively and calls syncDimensions on each non-null image
    // property of widget children, so images report their real size once the tree is built.
    SlotCursor<Property> cursor = object.getProperties();
    while (cursor.nextComponent())
    {
      BComplex kid = (BComplex) cursor.get();
      if (kid instanceof BWidget)
      {
        BWidget widget = (BWidget) kid;
        Property[] properties = widget.getPropertiesArray();
        for (int i = 0; i < properties.length; i++)
        {
          if (properties[i].getType().is(BImage.TYPE))
          {
            BImage image = (BImage) widget.get(properties[i]);
            if (image == null || image.isNull()) continue;
            ((BImage) widget.get(properties[i])).syncDimensions();
          }
        }
      }
      syncImages(kid);
    }

    // An include's root widget is walked as well, so images in included content are synced too.
    if (object instanceof BPxInclude)
    {
      BWidget root = ((BPxInclude) object).getRootWidget();
      if (root != null)
      {
        syncImages(root);
      }
    }
  }


  /**
   * Binder for cached trees. bind skips ords that fail to resolve or cannot be read, unbind is
   * ignored so bindings persist, and checks run when checkItems is called by get or by the monitor
   * thread.
   */
  private static class HxPxBinder extends Binder
  {

    public HxPxBinder(BWidget owner, OrdTarget ot)
    {
      super(owner);
      target = ot;
    }
    public void checkItems()
    {
      super.checkItems();
    }

    /**
     * Left empty; in this cache, checks are driven by explicit checkItems calls.
     */
    protected synchronized void checkWorker()
    {
    }

    public void unresolve()
    {
      // A stopped binder is left as it is.
      if (!isAlive()) return;
      super.unresolve();
      // Items are checked right after unresolving, within the calling request.
      checkItems();
    }

    public synchronized void bind(BBinding binding)
    {
      BOrd ord = binding.getOrd();

      if (log.isLoggable(Level.FINE))
        log.fine("Binding " + ord);

      try
      {
        // The ord is resolved against the binder's target object. A readable result falls through
        // to super.bind. An unreadable one is turned into a PermissionException so the first
        // handler catches it. In both failure cases the binding is skipped, and null ords are not
        // logged.
        OrdTarget ot = ord.resolve(target.get(), target);
        if (!ot.canRead()) throw new PermissionException();
      }
      catch (PermissionException ex)
      {
        if (ord != null && !ord.isNull())
          log.warning("no read permission: " + ord);
        return;
      }
      catch (Exception ex)
      {
        if (ord != null && !ord.isNull())
          log.warning("unresolved: " + ord);
        return;
      }

      super.bind(binding);
    }

    public synchronized void unbind(BBinding binding)
    {
      // do nothing, we handle bindings at a high level
    }

    /**
     * Exposes the inherited alive flag. requiresReload and run use it to detect a stopped binder.
     */
    public boolean isAlive()
    {
      return super.isAlive;
    }

    OrdTarget target;
  }


  /**
   * Only one instance exists, created by the static monitor field. Its daemon thread is started in
   * the constructor, so it runs from class load onward without keeping the JVM alive.
   */
  private static class Monitor implements Runnable
  {
    public Monitor()
    {
      //noinspection ThreadStartInConstructor
      thread.setDaemon(true);
      thread.start();
    }

    /**
     * Under the lock, looks up an equal entry, refreshes its lastInterest and decides whether to
     * drop it or to reuse it with a binding reload. A dropped entry is stopped outside the lock,
     * and a new entry is then built from the key passed in.
     */
    public HxPxCache get(HxPxCache temp, HxOp op)
      throws Exception
    {
      // Keeps the fresh key, because temp is replaced by the cached entry. After a drop, the new
      // entry is built on this key.
      HxPxCache fallback = temp;
      boolean oldRef = false;
      boolean reloadBindings = false;
      boolean found = false;

      synchronized (this)
      {
        int i = cache.indexOf(temp);
        if (i >= 0)
        {
          temp = (HxPxCache) cache.get(i);
          found = true;

          // BINDING_TIMEOUT defaults to six poll periods. With a poll frequency of 5000 ms that is
          // 30 s, so an entry last requested 45 s ago gets its bindings reloaded.
          if (temp.lastInterest.isBefore(Clock.time().subtract(BINDING_TIMEOUT)))
          {
            if (log.isLoggable(Level.FINER))
            {
              BRelTime dT = temp.lastInterest.delta(Clock.time());
              log.finer("Last interest is too old for " + getViewName(temp) + " : " + dT.toString() + " > " + BINDING_TIMEOUT);
            }
            // cache is stale, refresh bindings
            reloadBindings = true;
          }
          else if (temp != null)
          {
            if (log.isLoggable(Level.FINER))
            {
              BRelTime dT = temp.lastInterest.delta(Clock.time());
              log.finer("Last interest is close enough " + getViewName(temp) + " : " + dT.toString() + " < " + BINDING_TIMEOUT);
            }
          }

          // The interest time is refreshed before the reload checks, so an entry that is found
          // counts as freshly used.
          temp.lastInterest = BAbsTime.now();

          // Besides testing, this call replaces the stored facets when they differ.
          if (temp.requiresReload(op))
          {
            oldRef = true;
            cache.remove(temp);

            if (log.isLoggable(Level.FINE))
              log.fine("HxPxCache requires reload for " + getViewName(temp));

          }

          if (!oldRef)
          {
            if (op.getRequest().getMethod().equals("GET"))
            {
              if ("no-cache".equals(op.getRequest().getHeader("Pragma")) ||
                "no-cache".equals(op.getRequest().getHeader("Cache-Control")))
              {
                oldRef = true;
                cache.remove(temp);

                if (log.isLoggable(Level.FINE))
                  log.fine("Forced reload for " + temp.toString());
              }
              else
              {
                reloadBindings = true;
              }
            }
          }
        }
      }

      // A dropped entry is already out of the list, so its root component and binder are stopped
      // here, outside the lock, before a new entry is built.
      if (oldRef)
      {
        try
        {
          if (log.isLoggable(Level.FINE))
            log.fine("Bindings for " + temp.toString() + " have been removed.");

          temp.space.getRootComponent().stop();
          temp.binder.stop();
          temp = fallback;
          temp.lastInterest = BAbsTime.now();
        }
        catch (Exception e)
        {
          log.log(Level.SEVERE, "Unable to stop px view " + temp.toString(), e);
        }
      }
      else if (found)
      {
        if (reloadBindings)
        {
          if (log.isLoggable(Level.FINE))
            log.fine("Reloading bindings for " + temp.toString());

          temp.binder.unresolve();
        }
        // Reuse path. The build code below runs only when no entry was found or the found one was
        // dropped.
        return temp;
      }

      // Chooses the px source. A data file target uses its own ord, a BPxView uses its px file,
      // and a dynamic view keeps pxFileOrd NULL and records its unique id. Any other case throws.
      BObject target = temp.target.get();

      if (target instanceof BDataFile)
      {
        // if the px view is //someFile.px then we support this..
        temp.pxFileOrd = temp.target.getOrd();
      }
      else if (temp.view == null)
      {
        throw new IllegalArgumentException("pxView cannot be null when using " + target.getType());
      }
      else if (temp.view instanceof BPxView)
      {
        temp.pxFileOrd = ((BPxView)temp.view).getPxFile();
      }
      else if (temp.view instanceof BDynamicPxView)
      {
        temp.uid = ((BDynamicPxView) temp.view).getUniqueId(temp.target);
      }
      else
      {
        throw new IllegalArgumentException("Don't know how to handle " + temp.view.getType());
      }

      Context cx = new BasicContext(op.getUser(), op.getLanguage());
      BWidget widgetHierarchy;
      // Dynamic views leave pxFileOrd NULL, so they take the generated XML branch.
      if (!temp.pxFileOrd.isNull())
      {
        // The file is resolved relative to the target, and its modification time is stored for
        // hasFileBeenModified.
        temp.pxFile = (BIFile)temp.pxFileOrd.get(target);
        widgetHierarchy = new PxDecoder(temp.pxFile, cx).decodeDocument();
        temp.pxFileLastModified = temp.pxFile.getLastModified();
      }
      else
      {
        String xml = ((BDynamicPxView)temp.view).generateXml(temp.target.get(), temp.target);
        // getBytes without a charset encodes the XML with the platform default charset.
        widgetHierarchy = new PxDecoder(temp.target.getOrd(), new ByteArrayInputStream(xml.getBytes()), cx).decodeDocument();
        // Generated trees are stamped with the build time, which is what the BILoadablePxView
        // check in requiresReload compares against.
        temp.pxFileLastModified = BAbsTime.now();
      }
      // Virtuals may need to be resolved as ords
      final List<BOrd> virtualOrds = new ArrayList<>();

      // Walks the whole tree, syncing each include and collecting binding ords whose parsed
      // queries contain a VirtualPath. Ords that fail to parse are logged at FINEST and skipped.
      visitWidgets(widgetHierarchy,
        (w) ->
        {
          if (w instanceof BPxInclude)
          {
            ((BPxInclude) w).sync();
          }

          for (BBinding binding : w.getBindings())
          {
            BOrd o = binding.getOrd();

            if (!o.isNull())
            {
              try
              {
                boolean isVirtual = false;
                OrdQuery[] queries = o.parse();
                // Scans the queries from last to first and stops at the first VirtualPath found.
                for (int j = queries.length - 1; j >= 0; j--)
                {
                  if (queries[j] instanceof VirtualPath)
                  {
                    isVirtual = true;
                    break;
                  }
                }
                if (isVirtual)
                  virtualOrds.add(o);
              }
              catch (Exception e)
              {
                if (log.isLoggable(Level.FINEST))
                {
                  log.log(Level.FINEST, "Cannot parse ORD: " + o, e);
                }
              }
            }
          }
        });

      if (!virtualOrds.isEmpty())
      {
        try
        {
          // Resolves all virtual ords together in one batch against the target. The results are
          // not kept, and a failure is only logged.
          new BatchResolve(virtualOrds.toArray(new BOrd[virtualOrds.size()])).resolve(temp.target.get(), temp.target);
        }
        catch (Exception cause)
        {
          if (log.isLoggable(Level.FINEST))
          {
            log.log(Level.FINEST, "Cannot batch resolve virtual ORDs", cause);
          }
        }
      }

      // The shell is given its manager and initialized with the tree before a binder is attached.
      BHxWidgetShell div = new BHxWidgetShell();
      div.widgetSupport(new HxShellManager(div));
      div.init(widgetHierarchy, temp.target);

      // The binder is owned by the root widget and started against the target. The tree then
      // becomes the space's root, is started and gets its first binding check in this thread, and
      // finally has its images synced.
      temp.binder = new HxPxBinder(widgetHierarchy, temp.target);
      temp.binder.start(temp.target, temp.target);
      div.setBinder(temp.binder);

      temp.space = new BComponentSpace("hxpx", null, BOrd.make("hxpx:"));
      temp.space.setRootComponent(widgetHierarchy);
      try
      {
        widgetHierarchy.start();
      }
      catch (Exception e)
      {
        // A failed start is logged, and the entry is still cached and returned.
        log.log(Level.SEVERE, "Unable to start px view " + temp.toString(), e);
      }
      temp.binder.checkItems();

      temp.syncImages(widgetHierarchy);

      if (log.isLoggable(Level.FINE))
        log.fine("Caching " + temp.toString());

      temp.lastInterest = BAbsTime.now();
      // notify wakes the monitor thread if it is waiting on an empty list.
      synchronized (this)
      {
        // The list is added to under the same lock that get and run read and change it under.
        cache.add(temp);
        this.notify();
      }

      return temp;
    }

    /**
     * Depth-first, pre-order: each widget is visited before its component children, and a null
     * component ends that branch.
     */
    private static void visitWidgets(BComplex c, Consumer<BWidget> f)
    {
      if (c == null)
      {
        return;
      }
      if (c instanceof BWidget)
      {
        f.accept((BWidget)c);
      }
      SlotCursor<Property> childProps = c.getProperties();
      while (childProps.nextComponent())
      {
        visitWidgets((BComplex)childProps.get(), f);
      }
    }

    private static String getViewName(HxPxCache temp)
    {
      return temp != null && temp.view != null ? temp.view.getName() : "unknown";
    }

    /**
     * Each pass copies the list under the lock, then expires entries, stops dead ones and checks
     * the bindings of recent ones, and finally sleeps or waits.
     */
    public void run()
    {
      while (true)
      {
        try
        {
          HxPxCache[] items = null;
          synchronized (this)
          {
            // Works on a trimmed copy, so binder work and stopping happen without holding the
            // lock.
            items = (HxPxCache[]) cache.copy().trim();
          }

          int len = items != null ? items.length : 0;
          BAbsTime now = BAbsTime.now();

          BAbsTime cacheCutoff = now.subtract(CACHE_TIMEOUT);
          BAbsTime bindingCutoff = now.subtract(BINDING_TIMEOUT);
          for (int i = 0; i < len; ++i)
          {
            HxPxCache item = items[i];
            try
            {
              boolean removed = false;
              synchronized (this)
              {
                // A lastInterest later than now is clamped to now, so an entry stamped ahead of
                // the current clock still ages out.
                if (item.lastInterest.isAfter(now))
                  item.lastInterest = now;

                // CACHE_TIMEOUT defaults to 120000 ms, so an entry not requested for more than two
                // minutes is removed.
                if (item.lastInterest.isBefore(cacheCutoff))
                {
                  if (log.isLoggable(Level.FINE))
                    log.fine("Removing " + item.toString());

                  cache.remove(item);
                  removed = true;
                }
              }

              // An entry with a dead binder is stopped but stays in the list. The next get sees
              // the dead binder through requiresReload and rebuilds it.
              if (removed || !item.binder.isAlive())
              {
                try
                {
                  if (log.isLoggable(Level.FINER))
                  {
                    BRelTime dT = item.lastInterest.delta(now);
                    log.fine("Bindings for " + item.toString() + " have been stopped: " + dT + " >= " + BINDING_TIMEOUT);
                  }
                  item.binder.stop();
                  item.space.getRootComponent().stop();
                }
                catch (Exception e)
                {
                  log.log(Level.SEVERE, "Unable to stop px view " + item.toString(), e);
                }
              }
              else if (item.lastInterest.isAfter(bindingCutoff))
              {
                // Only entries requested within the binding timeout are checked. Older ones sit
                // idle until a get unresolves their bindings or the cache timeout removes them.
                if (log.isLoggable(Level.FINER))
                {
                  BRelTime dT = item.lastInterest.delta(now);
                  log.finer("Checking bindings for " + item.toString() + ": " + dT + " < " + BINDING_TIMEOUT);
                }
                item.binder.checkItems();
              }
            }
            catch (Exception e)
            {
              log.log(Level.SEVERE, "Unable to update bindings for " + item.toString(), e);
            }
          }

          if (len > 0)
          {
            try
            {
              // Aims for half a poll period per pass. With a 5000 ms poll and a 300 ms pass the
              // sleep is 2200 ms, and it is never shorter than 100 ms.
              int sleepTime = (int)(HxUtil.getPollFreq() / 2 - BAbsTime.now().delta(now).abs().getMillis());
              Thread.sleep(Math.max(sleepTime, 100));
            }
            catch (InterruptedException ie)
            {
              if (log.isLoggable(Level.FINE))
                log.log(Level.FINE, "Monitoring interrupted", ie);
            }
          }
          else
          {
            if (log.isLoggable(Level.FINE))
              log.fine("Monitoring paused");

            synchronized (this)
            {
              // The loop re-checks emptiness after each wake, and each wait lasts at least 1000
              // ms.
              while (cache.isEmpty())
              {
                wait(Math.max(HxUtil.getPollFreq(), 1000L));
              }
            }

            if (log.isLoggable(Level.FINE))
              log.fine("Monitoring resumed");
          }
        }
        catch (Throwable t)
        {
          // Catching Throwable keeps the monitor loop running after any error.
          log.log(Level.SEVERE, "Error in HxPxCacheMonitor", t);
        }
      }
    }

    private final Thread thread = new Thread(this, "HxPxCache");

    /**
     * Static list shared by get and run, read and changed only under the Monitor's lock.
     */
    private static Array<HxPxCache> cache = new Array<>(HxPxCache.class);
  }

  /**
   * Returns true when fw called with 308 yields BBoolean.TRUE for the widget, any child widget or
   * an include's root. The search is depth first and stops at the first hit.
   */
  private static boolean requiresReload(BWidget widget)
  {
    if (widget != null)
    {
      if ( BBoolean.TRUE.equals(widget.fw(308, null, null, null, null)) )
      {
        return true;
      }
      else
      {
        for (BWidget kid : widget.getChildWidgets())
        {
          if (requiresReload(kid))
          {
            return true;
          }
        }

        if (widget instanceof BPxInclude)
        {
          BWidget root = ((BPxInclude)widget).getRootWidget();
          if (root != null)
          {
            if (requiresReload(root))
            {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  // Detects a change of the request facets and remembers the new ones
  private boolean hasFacetsBeenModified(HxOp op)
  {
    // A null op or null facets on either side counts as unchanged. When the facets differ, they
    // are stored, so a repeat request with the same facets returns false.
    BFacets currentFacets = op == null ? null : op.getFacets();
    if (facets != null && currentFacets != null)
    {
      if (!facets.equals(currentFacets))
      {
        if (log.isLoggable(Level.FINE))
          log.fine("Facets have been modified: " + currentFacets);

        facets = currentFacets;
        return true;
      }
    }
    return false;
  }

  // Breaks cache when px file modified, forcing widget hierarchy & bindings update
  private boolean hasFileBeenModified()
  {
    // Entries without a px file, such as dynamic views, never report a file change here.
    if (pxFile == null)
    {
      return false;
    }

    if (view instanceof BPxView)
    {
      // Reports the view being pointed at a different px file than the one decoded.
      if (!((BPxView)view).getPxFile().equals(pxFileOrd))
      {
        if (log.isLoggable(Level.FINE))
          log.fine("File have been changed: " + ((BPxView)view).getPxFile() + "!=" + pxFileOrd);

        return true;
      }
    }

    // Resolves the file again through its nav ord to read its current time. Any difference from
    // the stored time, earlier or later, counts as modified.
    BIFile f = (BIFile)pxFile.getNavOrd().get();
    return !f.getLastModified().equals(pxFileLastModified);
  }

  private boolean requiresReload(HxOp op)
  {
    // Checks short-circuit in order, so the facet check, which also stores new facets, runs only
    // when the file is unchanged. The null check keeps the tree walk from running without a space.
    return hasFileBeenModified() ||
           hasFacetsBeenModified(op) ||
           !binder.isAlive() ||
           space != null && requiresReload((BWidget)space.getRootComponent()) ||
           (view instanceof BILoadablePxView && pxFileLastModified != null && ((BILoadablePxView)view).isPxViewModified(pxFileLastModified));
  }

  /**
   * Milliseconds, taken from a system property and read inside doPrivileged. The default is six
   * poll periods.
   */
  private static final BRelTime BINDING_TIMEOUT = BRelTime.make(AccessController.doPrivileged((PrivilegedAction<Integer>) () ->
  {
    return Integer.getInteger("niagara.ui.pxCache.binding.timeout", HxUtil.getPollFreq() * 6);
  }));

  private static final BRelTime CACHE_TIMEOUT = BRelTime.make(AccessController.doPrivileged((PrivilegedAction<Integer>) () ->
  {
    return Integer.getInteger("niagara.ui.pxCache.timeout", 120000);
  }));

  private final OrdTarget target;
  private final BAbstractPxView view;           // px view to render
  private BComponentSpace space;                   // component space holding the widget hierarchy
  private HxPxBinder binder;                           // simple binder for widget realm
  /**
   * Time of the most recent request. run compares it against both timeouts.
   */
  private BAbsTime lastInterest = BAbsTime.now();
  private final String id;                         // session id of the requestor
  private BOrd pxFileOrd = BOrd.NULL;     // ord of the px file, if any
  private BIFile pxFile;
  /**
   * File time at decode, or build time for generated XML. It is compared by hasFileBeenModified
   * and by the loadable view check.
   */
  private BAbsTime pxFileLastModified;
  private BFacets facets;                         // for detecting changed context
  /**
   * Set only for dynamic views and compared in equals.
   */
  private String uid = null;

  /**
   * Creating this instance at class load starts the monitor thread.
   */
  private static Monitor monitor =  new Monitor();

  private static final Logger log = Logger.getLogger("hx.px.cache");
}
