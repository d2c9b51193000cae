package javax.baja.tag;

import javax.baja.naming.BOrd;

/**
 * Edge representation for graph-like navigation/traversal to another Entity.
 * An edge is defined by a <em>global id</em> and an <em>endpoint</em>.
 * <p>
 * The <em>global</em> id is the primary key of an entry in a <em>relation dictionary</em>.
 * It represents global information across all endpoints.
 * <p>
 * <em>Directionality</em> determines whether the relation is inbound to or outbound from an entity.
 * <p>
 * The <em>endpoint</em> is either an Entity or an Ord.
 * An Entity is used to represent a local endpoint.
 * An Ord is used to represent a container endpoint (site, component, history, etc.)
 */
public interface Relation
{
////////////////////////////////////////////////////////////////
// Common Directionality Constants
////////////////////////////////////////////////////////////////

  /**
   * Directionality constant. Mask or include flag.
   */
  public static final boolean INBOUND = true;

  /**
   * Directionality constant. Mask or include flag.
   */
  public static final boolean OUTBOUND = false;

////////////////////////////////////////////////////////////////
// Relation
////////////////////////////////////////////////////////////////

  /**
   * Immutable global id. All endpoints of the same Relation id refer
   * to the {@code same} information.
   *
   * @return the global id for {@code this} relation
   */
  Id getId();

  /**
   * Get the directionality of the relation.
   *
   * @return {@code true} if the relation is inbound to an entity.
   */
  boolean isInbound();

  /**
   * The inverse of the directionality of the relation.
   *
   * @return {@code true} if the relation is outbound from an entity.
   * @see #isInbound()
   */
  boolean isOutbound();

  /**
   * The endpoint of the relation.
   * This endpoint may be null if the {@link #getEndpointOrd} is not null.
   *
   * @return the endpoint {@code Entity}.
   */
  Entity getEndpoint();

  /**
   * The endpoint of the relation.
   * This endpoint may be null if the {@link #getEndpoint} is not null.
   *
   * @return the {@code Ord} of the endpoint.
   */
  BOrd getEndpointOrd();

  /**
   * Associated tags and values.
   *
   * @return the tags.
   */
  Tags tags();

  /**
   * {@code True} if otherRelation has the same id and same endpoint as {@code this} relation.
   * Endpoint equality is determined by {@code o.getEndpoint.equals(this.getEndpoint())}
   * or {@code o.getEndpointOrd.equals(this.getEndpointOrd())}.
   *
   * @see #getEndpoint()
   * @see #getEndpointOrd()
   */
  @Override
  boolean equals(Object o);

  /**
   * Implementations must keep hashCode consistent with the endpoint-based equality above, since
   * relations are collected in hash sets.
   */
  @Override
  int hashCode();
}
