package javax.baja.tag;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Interface representing the edges between nodes.
 */
public interface Relations extends Iterable<Relation>
{
////////////////////////////////////////////////////////////////
// Abstract Methods
////////////////////////////////////////////////////////////////

  /**
   * Set edges of the same global id to Entities referenced in the input collection.
   * Edges referencing Entities not existing in the input collection are removed.
   *
   * @see #set(Id id, Entity)
   */
  Collection<Relation> set(Id id, Collection<? extends Entity> nodes);

  /**
   * Set edges of the same global id to Entities referenced in the input collection.
   * Edges referencing Entities not existing in the input collection are removed.
   *
   * @see #set(Id, Collection, boolean)
   * @see #set(Id id, Entity)
   */
  Collection<Relation> set(Id id, Collection<? extends Entity> nodes, boolean inbound);

  /**
   * Set the edge of the given global id to the given inbound Entity.
   *
   * @see #set(Id, Collection, boolean)
   */
  public default Relation set(Id id, Entity node)
  {
    // The set is always inbound, and next() assumes the returned collection holds at least one
    // relation for the single node.
    return set(id, Collections.singletonList(node), true).iterator().next();
  }

  /**
   * Add the given relation.
   *
   * @param relation An instance of the relation in play.
   */
  Relation add(Relation relation);

  /**
   * Add the given relation, marked outbound.
   *
   * @param id   The unqualified id of the relation.
   * @param node Represents the endpoint of the relation.
   */
  public default Relation add(Id id, Entity node)
  {
    // The two-argument add marks the relation outbound (false), unlike set(Id, Entity), which
    // marks it inbound.
    return add(id, node, false);
  }

  /**
   * Add or update the given relation.
   *
   * @param id   The unqualified id of the relation.
   * @param node Represents the endpoint of the relation.
   */
  public default Relation add(Id id, Entity node, boolean inbound)
  {
    // BasicRelation rejects a null id here, but a null node is accepted and then compared through
    // BOrd.NULL.
    return add(new BasicRelation(id, node, inbound));
  }

  /**
   * Add or update relations, marked outbound.
   *
   * @param id       The unqualified id of the relation.
   * @param contexts Represent the endpoints of the relation.
   * @return The relation added or updated in the collections
   */
  public default Collection<Relation> add(Id id, Collection<? extends Entity> contexts)
  {
    // LinkedHashSet keeps input order and folds relations that are equal by id and endpoint into
    // one.
    Set<Relation> newRels = new LinkedHashSet<>();
    for (Entity e : contexts)
    {
      newRels.add(add(id, e, false));
    }
    return newRels;
  }

  /**
   * Add or update relations.
   *
   * @param id       The unqualified id of the relation.
   * @param contexts Represent the endpoints of the relation.
   * @return The relation added or updated in the collections
   */
  public default Collection<Relation> add(Id id, Collection<? extends Entity> contexts, boolean inbound)
  {
    Set<Relation> newRels = new LinkedHashSet<>();
    for (Entity e : contexts)
    {
      newRels.add(add(id, e, inbound));
    }
    return newRels;
  }

  /**
   * Remove edges using the given Relation.
   */
  boolean remove(Relation relation);


  /**
   * Remove edges using the given Relation.
   */
  public default boolean remove(Id id, Entity node)
  {
    // A BasicRelation is built only as an equality key; it defaults to inbound, which equals
    // ignores, so either direction is removed.
    return remove(new BasicRelation(id, node));
  }

  /**
   * Remove all edges that contain the given id.
   */
  public default boolean removeAll(Id id)
  {
    boolean changed = false;
    // Removal is by id and Entity endpoint only, so ord-based relations match through a null
    // Entity and BOrd.NULL, not by their own ord.
    for (Relation r : getAll(id))
    {
      // |= keeps looping after the first success, so every matching edge is attempted and the
      // result reports whether any changed.
      changed |= remove(r.getId(), r.getEndpoint());
    }
    return changed;
  }


  /**
   * The mask takes IN, OUT or BOTH and restricts by direction before the predicate is applied.
   */
  Collection<Relation> filter(Predicate<Relation> predicate, int mask);

  ////////////////////////////////////////////////////////////////
  // Default Methods
  ////////////////////////////////////////////////////////////////

  /**
   * Get all of the raw relations for this Entity.
   */
  public default Collection<Relation> getAll()
  {
    return getAll(BOTH);
  }

  /**
   * Get all of the raw relations for this Entity.
   *
   * @see javax.baja.tag.Entity#relations()
   */
  public default Collection<Relation> getAll(int mask)
  {
    // Objects::nonNull accepts every relation, so only the mask filters.
    return filter(Objects::nonNull, mask);
  }

  /**
   * Retrieve first match.
   */
  public default Optional<Relation> get(Id id)
  {
    return filter(r -> r.getId().equals(id), BOTH).stream().findFirst();
  }

  /**
   * Retrieve first match. Mask applied.
   */
  public default Optional<Relation> get(Id id, int mask)
  {
    return filter(r -> r.getId().equals(id), mask).stream().findFirst();
  }

  /**
   * Return all occurrences of the relation id.
   */
  public default Collection<Relation> getAll(Id id)
  {
    return filter(r -> r.getId().equals(id), BOTH);
  }

  /**
   * Return all occurrences of the relation id.
   */
  public default Collection<Relation> getAll(Id id, int mask)
  {
    return filter(r -> r.getId().equals(id), mask);
  }

  /**
   * Retrieve first match.
   */
  public default Optional<Relation> get(Id id, Entity entity)
  {
    // This calls equals on each endpoint, so an ord-only relation with a null Entity throws
    // NullPointerException here.
    return getAll(id).stream().filter(r -> r.getEndpoint().equals(entity)).findFirst();
  }

  /**
   * Retrieve first match. Mask applied.
   */
  public default Optional<Relation> get(Id id, Entity entity, int mask)
  {
    return getAll(id, mask).stream().filter(r -> r.getEndpoint().equals(entity)).findFirst();
  }

  @Override
  public default Iterator<Relation> iterator()
  {
    return getAll().iterator();
  }

  /**
   * Returns true when this collection contains no elements.
   */
  public default boolean isEmpty()
  {
    // This builds the full relation collection just to test for a first element.
    return !iterator().hasNext();
  }



////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Mask for inbound relations.
   *
   * @see Relation#isInbound()
   * @see Relation#isOutbound()
   */
  public static final int IN = 1;

  /**
   * Mask for outbound relations.
   *
   * @see Relation#isInbound()
   * @see Relation#isOutbound()
   */
  public static final int OUT = 2;

  /**
   * All relations.
   *
   * @see #getAll()
   */
  public static final int BOTH = IN | OUT;


}
