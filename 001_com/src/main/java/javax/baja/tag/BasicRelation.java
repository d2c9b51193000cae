package javax.baja.tag;

import java.util.Objects;

import javax.baja.naming.BOrd;
import javax.baja.tag.util.TagSet;

/**
 * Default immutable implementation of the Relation interface.  This class is identity-sensitive
 * with respect to the Entity endpoint.
 * <p>
 * An endpoint is specified via an Entity or BOrd.
 *
 * @see javax.baja.tag.Entity#equals(Object)
 */
public final class BasicRelation
  implements Relation, Taggable
{
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Entity endpoint constructor.
   */
  public BasicRelation(Id id, Entity endpoint)
  {
    // Without tags or direction the relation gets an empty TagSet and is marked INBOUND, which
    // Relation defines as true.
    this(id, endpoint, new TagSet(), INBOUND);
  }

  /**
   * Entity endpoint constructor.
   */
  public BasicRelation(Id id, Entity endpoint, boolean directionality)
  {
    this(id, endpoint, new TagSet(), directionality);
  }

  /**
   * Entity endpoint constructor.
   */
  public BasicRelation(Id id, Entity endpoint, Tags tags, boolean directionality)
  {
    // Only id and tags are checked for null; a null Entity endpoint is accepted here, and equals
    // and hashCode then fall back to the ord.
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(tags, "tags");
    this.id = id;
    this.endpoint = endpoint;
    // The ord is always BOrd.NULL on the Entity path, so only one endpoint carries the value for
    // this instance.
    this.endpointOrd = BOrd.NULL;
    this.tags = tags;
    this.inbound = directionality;
  }

  /**
   * Ord endpoint constructor.
   */
  public BasicRelation(Id id, BOrd endpointOrd)
  {
    this(id, endpointOrd, new TagSet());
  }

  /**
   * Ord endpoint constructor.
   */
  public BasicRelation(Id id, BOrd endpointOrd, Tags tags)
  {
    // Ord endpoints default to INBOUND, the same as the Entity constructors.
    this(id, endpointOrd, tags, INBOUND);
  }

  public BasicRelation(Id id, BOrd endpointOrd, Tags tags, boolean directionality)
  {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(tags, "tags");
    this.id = id;
    this.endpointOrd = endpointOrd;
    // Ord-based relations always have a null Entity, so equals compares them through the ord
    // branch.
    this.endpoint = null;
    this.tags = tags;
    this.inbound = directionality;
  }

////////////////////////////////////////////////////////////////
// Relation
////////////////////////////////////////////////////////////////

  /**
   * Get the id for this BasicRelation instance.
   */
  @Override
  public Id getId()
  {
    return id;
  }

  /**
   * Get the directionality of {@code this} relation.
   *
   * @return {@code true} if the relation is inbound to this entity.
   */
  @Override
  public boolean isInbound()
  {
    return inbound;
  }

  /**
   * The inverse of the directionality of {@code this} relation.
   *
   * @return {@code true} if the relation is outbound from this entity.
   */
  @Override
  public boolean isOutbound()
  {
    return !inbound;
  }

  /**
   * Get the endpoint of {@code this} instance.
   */
  @Override
  public Entity getEndpoint()
  {
    return endpoint;
  }

  /**
   * @see #getEndpoint()
   */
  @Override
  public BOrd getEndpointOrd()
  {
    return endpointOrd;
  }

  /**
   * Get the tags for this instance.
   */
  @Override
  public Tags tags()
  {
    return tags;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // The class is final, so the getClass test behaves the same as instanceof apart from null.
    if ((o == null) || (getClass() != o.getClass()))
    {
      return false;
    }

    BasicRelation that = (BasicRelation)o;

    // id
    if (!id.equals(that.id)) return false;

    // endpoint (Entity)
    if (endpoint == null)
    {
      // A null endpoint selects the ord comparison, so two Entity-less relations match when id and
      // ord match; direction and tags are not compared.
      return endpintOrdEquals(that);
    }
    else
    {
      // Entity comparison uses the endpoint's own equals, which makes this class
      // identity-sensitive toward the Entity as the class comment says.
      return endpointEquals(that);
    }
  }

  /**
   * Perform the Ord-based equality check.
   */
  private boolean endpintOrdEquals(BasicRelation that)
  {
    return endpointOrd.equals(that.endpointOrd);
  }

  /**
   * Perform the Entity-based equality check; any failure counts as not equal.
   */
  private boolean endpointEquals(BasicRelation that)
  {
    try
    {
      // Any exception from the Entity's equals makes the relations unequal, never a propagated
      // failure.
      return endpoint.equals(that.endpoint);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    // The hash mixes the same fields that equals compares (id plus whichever endpoint is set), so
    // direction and tags never affect it.
    int result = id.hashCode();
    if (endpoint != null)
    {
      result = 31 * result + (endpoint.hashCode());
    }
    else if (endpointOrd != null)
    {
      result = 31 * result + (endpointOrd.hashCode());
    }
    return result;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private final Id id;
  private final Entity endpoint;
  private final BOrd endpointOrd;
  private final Tags tags;
  private final boolean inbound;
}
