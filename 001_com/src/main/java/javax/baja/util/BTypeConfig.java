package javax.baja.util;

import com.tridium.util.CompUtil;
import com.tridium.util.ObjectUtil;

import java.util.stream.Stream;

import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Flags;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTypeConfig is the base class that wraps configurable objects.  It contains
 * a child BTypeSpec named typeSpec which indicates the type of object being
 * built.  Config values on the built object are set from the properties of
 * this type configuration with matching names.
 *
 */
public abstract class BTypeConfig
  extends BVector
{

////////////////////////////////////////////////////////////////
// Property "typeSpec"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code typeSpec} property.
   * @see #getTypeSpec
   * @see #setTypeSpec
   */
  public static final Property typeSpec = newProperty(0, BTypeSpec.NULL, null);

  /**
   * Get the {@code typeSpec} property.
   * @see #typeSpec
   */
  public BTypeSpec getTypeSpec() { return (BTypeSpec)get(typeSpec); }

  /**
   * Set the {@code typeSpec} property.
   * @see #typeSpec
   */
  public void setTypeSpec(BTypeSpec v) { set(typeSpec, v, null); }

//region Type

  @Override
  public Type getType() { return TYPE; }

  /** TYPE. */
  public static final Type TYPE = Sys.loadType(BTypeConfig.class);

//endregion Type

  /**
   * Get the TypeInfo for the object which this BTypeConfig builds.
   */
  public abstract TypeInfo getTargetType();

  /// Make the target object
  public BObject make()
  {
    // The instance comes fresh from the type spec, then receives this config's matching property
    // values before it is returned.
    BObject obj = getTypeSpec().getInstance();
    syncTo(obj);
    return obj;
  }

  /**
   * sync this comp slots to the object
   */
  public void syncTo(BObject obj)
  {
    // Objects that are not IConfigurable give no list of config names, so subclasses building such
    // objects must supply their own sync.
    if (!(obj instanceof IConfigurable))
      throw new UnsupportedOperationException("Must override syncTo() if not using IConfigurable");

    IConfigurable configurable = (IConfigurable) obj;

    String[] names = configurable.listConfig();
    for (int i = 0; i < names.length; ++i)
    {
      String name = names[i];
      // Names the target lists but this config has no property for are skipped, leaving the
      // target's own value in place.
      Property p = getProperty(SlotPath.escape(name));
      if (p != null)
      {
        configurable.setConfig(name, get(p));
      }
    }
  }

  /**
   * sync the obj  to this comp slots
   */
  public void syncFrom(BObject obj)
  {
    if (!(obj instanceof IConfigurable))
      throw new UnsupportedOperationException("Must override syncFrom() if not using IConfigurable");

    // Every existing slot is cleared first, so after the sync the slots mirror only the object's
    // current config.
    removeAll();
    IConfigurable config = (IConfigurable) obj;
    String[] names = config.listConfig();
    for (int i = 0; i < names.length; ++i)
    {
      String name = names[i];
      BValue value = config.getConfig(name);
      BFacets facets = config.getConfigFacets(name);
      // Config names may hold characters not allowed in slot names, so they are escaped; fwStarted
      // escapes the same way so lookups match.
      add(SlotPath.escape(name), value, Flags.READONLY, facets, null);
    }

    updateModuleDependencies(false);
  }

  @Override
  public final Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // Id 11 is handled as the started callback and id 2 as a property change; the superclass still
    // sees every id.
    switch (id)
    {
      case 11:
        fwStarted();
        break;
      case 2:
        fwChanged((Property) a);
        break;
    }
    return super.fw(id,a,b,c, d);
  }

  /**
   * On start, add slots for any config of the target instance that is missing here.
   */
  private void fwStarted()
  {
    // Failing to build the target instance must not stop startup, so errors are swallowed and only
    // the module dependency refresh runs.
    try
    {
      BObject obj = getTypeSpec().getInstance();
      if (obj instanceof IConfigurable)
      {
        IConfigurable config = (IConfigurable) obj;
        String[] names = config.listConfig();
        for (int i = 0; i < names.length; ++i)
        {
          String requestedName = names[i];
          String escaped = SlotPath.escape(requestedName);
          // Existing slots are kept, so values saved on this config are not overwritten by the
          // target's defaults.
          if (getSlot(escaped) == null)
          {
            add(escaped, config.getConfig(requestedName), Flags.READONLY, config.getConfigFacets(requestedName), null);
          }
        }
      }
    }
    catch (Exception e)
    {
    }

    updateModuleDependencies(false);
  }

  private void fwChanged(Property p)
  {
    // Only a change of typeSpec changes what is built, so other property changes are ignored here.
    if (p.equals(typeSpec))
    {
      configChanged();
      updateModuleDependencies(false); // Update module dependencies after the object has changed
    }
  }

  /**
   * Called when the typeSpec has changed.
   */
  public void configChanged()
  {
  }

  public interface IConfigurable {
    /**
     * Return the list of configuration values that this component manages.
     */
    String[] listConfig();

    /**
     * Get the corresponding config value
     */
    BValue getConfig(String name);

    /**
     * Get the facets for the config.
     */
    BFacets getConfigFacets(String name);

    /**
     * Set the value for the config
     */
    void setConfig(String name, BValue config);

    /**
     * Return the names of the modules that this config object is dependent on.
     */
    default Stream<String> getModuleDependencyNames(BTypeConfig config) {
      // By default a configurable object declares no module dependencies, which results in no
      // dependency facets slot.
      return Stream.empty();
    }
  }

  /**
   * Refresh the moduleDependenciesFacets if:
   * 1) Forced
   * 2) TypeConfig in a component space that is not a proxy space.
   * @param force always update the slot. Use this when the slot needs to be removed.
   */
  public final void updateModuleDependencies(boolean force) {
    // Proxy spaces and unmounted configs are skipped unless forced, so only the owning space
    // writes this slot.
    BComponentSpace space = getComponentSpace();
    if (!force && (space == null || space.isProxyComponentSpace())) {
      return;
    }
    try {
      // The old slot is removed first so that, when the new facets are empty, no stale dependency
      // slot remains.
      remove("moduleDependenciesFacets");
    }
    catch (NoSuchSlotException ignored) {}

    BObject obj = null;
    try {
      obj = getTypeSpec().getInstance();
    }
    catch (Exception e) {}
    // If the instance cannot be made, obj stays null and the type spec's own module name is used
    // as the dependency.
    BFacets facets = BFacets.NULL;
    if (obj instanceof IConfigurable) {
      IConfigurable configurable = (IConfigurable) obj;
      facets = ObjectUtil.appendModuleDependencyFacets(facets, configurable.getModuleDependencyNames(this));
    }
    else {
      facets = ObjectUtil.appendModuleDependencyFacets(facets, Stream.of(getTypeSpec().getModuleName()));
    }

    // The slot is only written when there is at least one dependency to record.
    if (!facets.isNull()) {
      CompUtil.setOrAdd(this, "moduleDependenciesFacets", facets, 5, BFacets.NULL, null);
    }
  }
}
