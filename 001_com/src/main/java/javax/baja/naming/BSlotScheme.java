/*
 * Resolves a slot path in three steps. It picks a starting container from the kind of base object,
 * walks up any backup levels through component parents, and then looks up each path name as a
 * slot. For each lookup, the component space's load callbacks get the first chance to supply the
 * slot; otherwise the slots are loaded and read directly. The result targets the last container
 * reached, a final non-property slot, or a property path below that container.
 */
package javax.baja.naming;

import javax.baja.file.BITemplate;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.virtual.BVirtualGateway;
import javax.baja.virtual.VirtualPath;

/**
 * Scheme for using a slot path
 */
public class BSlotScheme
  extends BOrdScheme
{
  public static final BSlotScheme INSTANCE = new BSlotScheme();

  private BSlotScheme()
  {
    this("slot");
  }

  protected BSlotScheme(String id)
  {
    super(id);
  }

  public OrdQuery parse(String s)
  {
    return new SlotPath(getId(), s);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery request)
    throws SyntaxException, UnresolvedException
  {
    BObject baseObject = base.get();

    BIPropertyContainer propertyContainer = null;
    SlotPath slotPath = (SlotPath) request;

    boolean isVirtual = slotPath instanceof VirtualPath;
    BComponentSpace space = null;

    // A virtual path against a virtual gateway starts at the root of the gateway's virtual space,
    // not at the gateway itself.
    if (baseObject instanceof BVirtualGateway && isVirtual)
    {
      space = ((BVirtualGateway)baseObject).getVirtualSpace();
      propertyContainer = space.getRootComponent();
    }
    else if (baseObject instanceof BComponentSpace)
    {
      space = (BComponentSpace)baseObject;
      propertyContainer = space.getRootComponent();
    }
    else if (baseObject instanceof BComponent)
    {
      BComponent comp = baseObject.asComponent();
      space = comp.getComponentSpace();
      // An absolute path on a component restarts at the root of the component's space.
      if (slotPath.isAbsolute()) comp = space.getRootComponent();
      propertyContainer = comp;
    }
    else if (baseObject instanceof BIPropertyContainer)
    {
      propertyContainer = (BIPropertyContainer)baseObject;
    }
    else if (baseObject instanceof BITemplate)
    {
      propertyContainer = ((BITemplate)baseObject).getBaseComponent();
    }

    // An empty virtual body targets the space itself without walking any names.
    if (isVirtual && slotPath.getBody().equals(""))
    {
      //request is absolute and body is empty
      //ex. virtual:/  where "/" is body

      return new OrdTarget(base, space);
    }

    BObject curBase = (BObject)propertyContainer;
    // When no container was found, the base itself is walked only if it is a BValue.
    if (curBase == null)
    {
      if (!(baseObject instanceof BValue))
        throw new InvalidOrdBaseException(baseObject + "");

      curBase = baseObject;
    }

    BIPropertyContainer next = propertyContainer;
    Slot nextSlot = null;
    int nlen = slotPath.depth();
    Property props[] = null;
    int pi = 0;

    //Walk back the appropriate number of levels before true resolution
    int backupDepth = slotPath.getBackupDepth();
    for (int i=0; i<backupDepth; i++)
    {
      // Only components have parents to climb to, so any other container ends the walk with an
      // UnresolvedException.
      next = next instanceof BComponent
             ? (BComponent)((BComponent)next).getParent()
             : null;
      curBase = (BObject)next;
      if (curBase == null)
        throw new UnresolvedException("Cannot walk backup depth" + baseObject);
    }

    for (int i=0; i<nlen; i++)
    {
      String slotName = slotPath.nameAt(i);
      if (isVirtual) slotName = SlotPath.escape(slotName);

      boolean slotLoadCallback = true;

      if (space != null && curBase.isComponent())
      {
        BComponent comp = curBase.asComponent();
        nextSlot = space.getLoadCallbacks().loadSlot(comp, slotName);
        // A null from the callbacks, or having no space at all, falls back to loading and reading
        // the slots directly.
        slotLoadCallback = (nextSlot == null);
      }

      boolean loadSlotsCurBase = (curBase instanceof BIPropertyContainer);

      if (slotLoadCallback)
      {
        if (loadSlotsCurBase)
        {
          ((BIPropertyContainer)curBase).loadSlots();
          nextSlot = ((BIPropertyContainer)curBase).getSlot(slotName);
        }
        else
        {
          curBase.asComplex().loadSlots();
          nextSlot = curBase.asComplex().getSlot(slotName);
        }
      }

      if (nextSlot == null)
        throw new UnresolvedException(slotPath.getBody());

      if (!(nextSlot instanceof Property))
      {
        // A slot that is not a property ends the path, so it is accepted only as the last name.
        if (i != nlen-1)
          throw new UnresolvedException(slotPath.getBody());

        return new OrdTarget(base, next, null, nextSlot, null);
      }

      Property p = (Property)nextSlot;

      curBase = loadSlotsCurBase
                ? (BObject)((BIPropertyContainer)curBase).get(p)
                : curBase.asComplex().get(p);

      // Properties whose values are containers move next forward only until the first value that
      // is not a container. From then on, each property, container or not, is recorded in props.
      if (pi == 0 && curBase instanceof BIPropertyContainer)
      {
        next = (BIPropertyContainer)curBase;
      }
      else
      {
        if (props == null)
          props = new Property[32];

        props[pi++] = p;
      }
    }

    // For a path a/b/c where a and b hold containers and c does not, next is b's value and props
    // is [c], so the target gets that container, c's value, c and the one-element path.
    if (pi == 0)
      return new OrdTarget(base, (BObject)next);
    else
    {
      Property p = props[0];
      Property[] dest = new Property[pi];
      System.arraycopy(props, 0, dest, 0, pi);
      return new OrdTarget(base, next, curBase, p, dest);
    }
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSlotScheme.class);
}
