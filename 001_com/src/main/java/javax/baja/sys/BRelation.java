package javax.baja.sys;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.tag.RelationTags;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Tags;

/**
 * BRelation is a relation from the component which holds it (the
 * relation component) to an endpoint component named by sourceOrd.
 * While active, a relation knob for it is installed on the endpoint.
 * A relation made from a component keeps a direct reference to it
 * until it is resolved through the ord.
 */
public class BRelation
  extends BStruct
  implements Relation
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * The ord of the endpoint component, usually a handle ord.
   */
  public static final Property sourceOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getSourceOrd() { return (BOrd)get(sourceOrd); }
  public void setSourceOrd(BOrd v) { set(sourceOrd, v, null); }

  /**
   * The relation id in its qualified name form "dict:name".
   */
  public static final Property relationId = newProperty(0, "", null);
  public String getRelationId() { return getString(relationId); }
  public void setRelationId(String v) { setString(relationId, v, null); }

  /**
   * The tags of the relation, one facet per tag.
   */
  public static final Property relationTags = newProperty(0, BFacets.NULL, null);
  public BFacets getRelationTags() { return (BFacets)get(relationTags); }
  public void setRelationTags(BFacets v) { set(relationTags, v, null); }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make an empty relation.
   */
  public BRelation()
  {
  }

  /**
   * Make a relation with the id to the endpoint of the ord.
   */
  public BRelation(Id id, BOrd endpoint)
  {
    // The id is stored as its qualified-name string, and getId parses it back.
    setRelationId(id.getQName());
    // A null endpoint leaves sourceOrd at BOrd.NULL.
    if (endpoint != null) setSourceOrd(endpoint);
  }

  /**
   * Make an outbound relation with the id to the endpoint component.
   */
  public BRelation(Id id, BComponent endpoint)
  {
    this(id, endpoint, true);
  }

  /**
   * Make a relation with the id to the endpoint component, outbound
   * from the component it is added to, or inbound to it.
   */
  public BRelation(Id id, BComponent endpoint, boolean outbound)
  {
    setRelationId(id.getQName());
    BOrd handle = endpoint.getHandleOrd();
    // Without a handle ord, sourceOrd keeps its default and only the direct reference reaches the
    // endpoint.
    if (handle != null) setSourceOrd(handle);
    // While set, getEndpointComponent returns this and never resolves the ord.
    this.direct = endpoint;
    this.outbound = outbound;
  }

////////////////////////////////////////////////////////////////
// Relation
////////////////////////////////////////////////////////////////

  @Override
  public Id getId()
  {
    return Id.newId(getRelationId());
  }

  @Override
  public boolean isInbound()
  {
    return !outbound;
  }

  @Override
  public boolean isOutbound()
  {
    return outbound;
  }

  @Override
  public Entity getEndpoint()
  {
    return getEndpointComponent();
  }

  @Override
  public BOrd getEndpointOrd()
  {
    return getSourceOrd();
  }

  @Override
  public Tags tags()
  {
    // Returns a new RelationTags on each call.
    return new RelationTags(this);
  }

////////////////////////////////////////////////////////////////
// Components
////////////////////////////////////////////////////////////////

  /**
   * The component which holds this relation, or null if the relation
   * is not a property of a component.
   */
  public BComponent getRelationComponent()
  {
    BComplex parent = getParent();
    // A relation held by a struct or by nothing has no relation component.
    return (parent instanceof BComponent) ? (BComponent)parent : null;
  }

  /**
   * The endpoint component: the direct reference if there is one,
   * else the source ord resolved from the relation component.
   */
  public BComponent getEndpointComponent()
  {
    if (direct != null) return direct;
    BOrd ord = getSourceOrd();
    // A null or null-ord endpoint gives null, which activateRelation reports as unresolved.
    if (ord == null || ord.isNull()) return null;
    // The ord is resolved relative to the holding component.
    return (BComponent)ord.get(getRelationComponent());
  }

  /**
   * Was this made with a direct reference to its endpoint.
   */
  public boolean isDirect()
  {
    return direct != null;
  }

  /**
   * Is the endpoint only known by its ord.
   */
  public boolean isIndirect()
  {
    return direct == null;
  }

////////////////////////////////////////////////////////////////
// Activation
////////////////////////////////////////////////////////////////

  /**
   * Install this relation's knob on the endpoint component.
   *
   * @throws UnresolvedException if the endpoint cannot be found.
   */
  public void activateRelation()
  {
    // Calling activateRelation again while the knob is installed does nothing.
    if (knob != null) return;
    BComponent endpoint = getEndpointComponent();
    if (endpoint == null) throw new UnresolvedException(String.valueOf(getSourceOrd()));
    knob = ((ComponentSlotMap)endpoint.fw(1)).installRelationKnob(this);
    // Set only after the install returns, so a failed install leaves the relation inactive.
    knobOwner = endpoint;
  }

  /**
   * Remove this relation's knob from the endpoint component.
   */
  public void deactivateRelation()
  {
    // Calling deactivateRelation on an inactive relation does nothing.
    if (knob == null) return;
    ((ComponentSlotMap)knobOwner.fw(1)).uninstallRelationKnob(this);
    knob = null;
    knobOwner = null;
  }

  /**
   * The knob installed on the endpoint while active, else null.
   */
  public RelationKnob getRelationKnob()
  {
    return knob;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelation.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  BComponent direct;
  /**
   * Relations made without an explicit direction are outbound.
   */
  private boolean outbound = true;
  private RelationKnob knob;
  /**
   * The endpoint the knob went on, so deactivation uninstalls there even if the ord now resolves
   * elsewhere.
   */
  private BComponent knobOwner;
}
