package javax.baja.category;

import com.tridium.sys.schema.ComponentSlotMap;

import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BComponentEventMask;
import javax.baja.sys.BIService;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeSubscriber;

/**
 * The category service holds the categories of the station, as {@link BCategory} children
 * looked up by index, and the category masks of objects that do not keep a mask of their own
 * (files, spy pages, histories, virtual components), keyed by their ord.
 * <p>
 * The ord masks persist in the {@code ordMasks} property, one entry a line: the mask as hex, a
 * space, then the ord.
 * <p>
 * While it runs, the service keeps the deep OR category mask of every component of its space
 * (the categories of all its descendants, which {@code BUser.getPermissionsFor} reads), updated
 * when a component is added, removed or recategorized.
 */
@NiagaraType
@NiagaraProperty(name = "ordMasks", type = "String", defaultValue = "")
public class BCategoryService
  extends BComponent
  implements BIService
{
////////////////////////////////////////////////////////////////
// Property "ordMasks"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code ordMasks} property.
   */
  public static final Property ordMasks = newProperty(0, "", null);

  /**
   * Get the {@code ordMasks} property.
   */
  public String getOrdMasks() { return getString(ordMasks); }

  /**
   * Set the {@code ordMasks} property.
   */
  public void setOrdMasks(String v) { setString(ordMasks, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCategoryService.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the category service of the station.
   *
   * @throws javax.baja.sys.ServiceNotFoundException if the station has none.
   */
  public static BCategoryService getService()
  {
    return (BCategoryService)Sys.getService(TYPE);
  }

  /**
   * Get the category with the given index, or null if there is none.
   */
  public BCategory getCategory(int index)
  {
    // Read the volatile field once, so the bounds check and the lookup use the same array even if
    // another thread rebuilds it meanwhile. Null means the lookup was never built or the service
    // stopped, so it is built on demand.
    BCategory[] lookup = byIndex;
    if (lookup == null)
    {
      rebuildLookup();
      lookup = byIndex;
    }
    // Negative indexes and indexes past the highest category index answer null instead of
    // throwing.
    if (index < 0 || index >= lookup.length) return null;
    return lookup[index];
  }

  /**
   * Rebuild the index lookup of the categories, after a category was added or removed or
   * changed its index.
   */
  public void rebuildLookup()
  {
    BCategory[] kids = getChildren(BCategory.class);
    // max starts at 0, so the lookup has at least one slot even with no categories. Example:
    // indexes 1 and 4 give an array of length 5, with slots 0, 2 and 3 null.
    int max = 0;
    for (BCategory kid : kids)
    {
      max = Math.max(max, kid.getIndex());
    }
    BCategory[] lookup = new BCategory[max + 1];
    for (BCategory kid : kids)
    {
      int index = kid.getIndex();
      // The first category found keeps an index that two categories claim.
      if (index >= 0 && lookup[index] == null)
      {
        lookup[index] = kid;
      }
    }
    // The array is published only once it is filled, so readers never see a half-built lookup.
    byIndex = lookup;
  }

  /**
   * The category mask kept for the object at the ord, or {@link BCategoryMask#NULL}.
   */
  public BCategoryMask getCategoryMask(BOrd ord)
  {
    // The map is keyed by ord text, so the ord is first put in its session-relative form. Stored
    // lines match only in that same form.
    BCategoryMask mask = getOrdMap().getCategoryMask(ord.relativizeToSession());
    return mask == null ? BCategoryMask.NULL : mask;
  }

  /**
   * The category mask that applies to the object at the ord: its own, or the nearest one kept
   * for an ord above it; {@link BCategoryMask#NULL} if none.
   */
  public BCategoryMask getAppliedCategoryMask(BOrd ord)
  {
    BCategoryMask mask = getOrdMap().getAppliedCategoryMask(ord.relativizeToSession());
    return mask == null ? BCategoryMask.NULL : mask;
  }

  /**
   * The masks kept by ord.
   */
  public OrdCategoryMap getOrdMap()
  {
    // The text is parsed on first use and again after changed() drops the map. Two threads racing
    // here may both parse; either map is built from the same text.
    OrdCategoryMap map = ordCategoryMap;
    if (map == null)
    {
      map = new OrdCategoryMap(getOrdMasks());
      ordCategoryMap = map;
    }
    return map;
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  @Override
  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    // The next lookup reparses the new text.
    if (p == ordMasks) ordCategoryMap = null;
  }

  @Override
  public void childParented(Property p, BValue kid, Context cx)
  {
    super.childParented(p, kid, cx);
    // A category changing its index does not arrive here; rebuildLookup must be called for that.
    if (kid instanceof BCategory) rebuildLookup();
  }

  @Override
  public void childUnparented(Property p, BValue kid, Context cx)
  {
    super.childUnparented(p, kid, cx);
    if (kid instanceof BCategory) rebuildLookup();
  }

////////////////////////////////////////////////////////////////
// BIService
////////////////////////////////////////////////////////////////

  @Override
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  @Override
  public void serviceStarted()
    throws Exception
  {
    // The lookup is rebuilt here because serviceStopped drops it.
    rebuildLookup();
    BComponentSpace space = getComponentSpace();
    // Without a component space there is nothing to subscribe to, so deep OR masks are not kept.
    if (space == null) return;
    deepOrUpdater = new TypeSubscriber(space)
    {
      @Override
      public void event(BComponentEvent e)
      {
        // Every matching event recomputes the whole tree from the root, not just the changed
        // branch.
        updateDeepOr();
      }
    };
    // propertyAdded, propertyRemoved, recategorized
    deepOrUpdater.setMask(BComponentEventMask.make(new int[] { 1, 2, 10 }));
    // Subscribing to BComponent.TYPE takes events from every component of the space.
    deepOrUpdater.subscribe(BComponent.TYPE, null);
    // The subscriber reacts only to later changes, so the masks are computed once now.
    updateDeepOr();
  }

  @Override
  public void serviceStopped()
    throws Exception
  {
    byIndex = null;
    // The null check is needed because serviceStarted returns early when there is no space.
    if (deepOrUpdater != null) deepOrUpdater.unsubscribeAll();
    deepOrUpdater = null;
  }

  /**
   * Update the deep OR category mask of every component of the space, from its root down.
   */
  private synchronized void updateDeepOr()
  {
    BComponentSpace space = getComponentSpace();
    if (space == null) return;
    BComponent root = space.getRootComponent();
    // One slot for each level, root included, plus one spare. Example: a root with children and
    // grandchildren has depth 2 and gets an array of 4. Synchronized so that events never run
    // overlapping passes.
    BCategoryMask[] deepOr = new BCategoryMask[depth(root) + 2];
    deepOr[0] = BCategoryMask.NULL;
    ((ComponentSlotMap)root.fw(1)).updateDeepOr(deepOr, 0);
  }

  /**
   * The number of levels of components below the component.
   */
  private static int depth(BComponent component)
  {
    int max = 0;
    for (BComponent kid : component.getChildComponents())
    {
      // The recursion goes as deep as the component tree.
      max = Math.max(max, depth(kid) + 1);
    }
    return max;
  }

////////////////////////////////////////////////////////////////
// OrdCategoryMap
////////////////////////////////////////////////////////////////

  /**
   * Category masks by ord, read from the text of the {@code ordMasks} property. Lines that do
   * not hold a valid mask are skipped.
   */
  public static final class OrdCategoryMap
  {
    OrdCategoryMap(String text)
    {
      // Splitting on "\n" with a trim also drops a trailing "\r". Empty text gives one empty line,
      // which is then skipped.
      for (String line : text.split("\n"))
      {
        line = line.trim();
        int sp = line.indexOf(' ');
        // After the trim no line starts with a space, so this skips only lines with no space,
        // empty ones included.
        if (sp <= 0) continue;
        try
        {
          // The mask is the text before the first space and the ord is the trimmed rest. A later
          // line for the same ord replaces an earlier one.
          masks.put(line.substring(sp + 1).trim(), BCategoryMask.make(line.substring(0, sp)));
        }
        catch (IllegalArgumentException e)
        {
          // not a mask: the line is skipped
        }
      }
    }

    /**
     * The mask kept for exactly this ord, or null.
     */
    public BCategoryMask getCategoryMask(BOrd ord)
    {
      return masks.get(ord.toString());
    }

    /**
     * The mask kept for this ord or, failing that, for the nearest ord above it in its path;
     * null if none.
     */
    public BCategoryMask getAppliedCategoryMask(BOrd ord)
    {
      String key = ord.toString();
      while (true)
      {
        BCategoryMask mask = masks.get(key);
        // A stored NULL mask does not stop the walk. Example: for "slot:/a/b" the keys tried are
        // "slot:/a/b", "slot:/a", then "slot:", after which null is answered.
        if (mask != null && !mask.isNull()) return mask;
        int slash = key.lastIndexOf('/');
        if (slash < 0) return null;
        key = key.substring(0, slash);
      }
    }

    /**
     * Filled only in the constructor and read afterwards.
     */
    private final Map<String, BCategoryMask> masks = new HashMap<>();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private volatile BCategory[] byIndex;
  private volatile OrdCategoryMap ordCategoryMap;
  private TypeSubscriber deepOrUpdater;
}
