package com.tridium.sys.tag;

import com.tridium.sys.engine.NRelationKnob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.RelationKnob;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.tag.BasicRelation;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Relations;
import javax.baja.util.BDataSet;

/**
 * Relations implementation.  This class provides for mapping Relation
 * Ids to the component's properties.
 */
public class ComponentRelations implements Relations
{
  public ComponentRelations(BComponent comp)
  {
    Objects.requireNonNull(comp);
    owner = comp;
  }

////////////////////////////////////////////////////////////////
 // Relation Access
 ////////////////////////////////////////////////////////////////

  @Override
  public Optional<Relation> get(Id id)
  {
    for (SlotCursor<Property> c = owner.getProperties(); c.next(); )
    {
      if (!isRelationSlot(c.property())) continue;
      BRelation rel = (BRelation) owner.get(c.property());
      if (rel.getId().equals(id))
        return Optional.of(rel);
    }
    RelationKnob knob = owner.getRelationKnob(id);
    if (knob != null)
    {
      BRelation r = knob.getRelation();
      if (r != null)
        return Optional.of(new BasicRelation(r.getId(), r.getRelationComponent(), r.tags(), !r.isInbound()));
    }
    return Optional.empty();
  }

  private static void throwExistingPropertyException(String propertyString, Property p, Id id)
  {
    throw new IllegalArgumentException(String.format("%s maps to existing property %s that cannot be updated. %s", id, p, propertyString));
  }

////////////////////////////////////////////////////////////////
 // Add Remove
 ////////////////////////////////////////////////////////////////

  @Override
  public Collection<Relation> set(Id relationId, Collection<? extends Entity> set)
  {
    return null;
  }

  /**
   * Not supported; always returns null.
   */
  @Override
  public Collection<Relation> set(Id relationId, Collection<? extends Entity> set, boolean outbound)
  {
    return null;
  }

  /**
   * Adds a Relation with the specified relationId and endPoint to this Relations if inbound is false,
   * otherwise the relation is added from the endpoint to this component.
   *
   * @param relId        the Id supplied for the
   *                     relation being added, used as key.
   * @param endpoint     the endpoint this Relations component
   *                     is from or to if inbound is true.
   * @param inbound      to indicated if the relationship to the endpoint is inbound,
   *                     if inbound is false the relationship is outbound
   * @return a Relation with this Relation id, or null if the relation can not be added
   */
  @Override
  public Relation add(Id relId, Entity endpoint, boolean inbound)
  {
    return add(new BRelation(relId, (BComponent) endpoint, !inbound));
  }

  /**
   * Add an existing Relation to this Relations component.
   *
   * @param relation the BRelation to add
   * @return the added Relation, or null if it could not be added
   */
  @Override
  public Relation add(Relation relation)
  {
    // Only BRelation can be stored as a property, so other types are rejected.
    if (!(relation instanceof BRelation))
      throw new IllegalArgumentException(String.format("%s is not a BRelation type, cannot be added.", relation));

    BRelation rel = (BRelation) relation;
    if (relation.isOutbound())
    {
      // "r?" lets the component pick a unique slot name; a null property means the add was
      // refused.
      Property nnp = owner.add("r?", rel);
      if(nnp == null) return null;
      return (Relation) owner.get(nnp);
    }

    // Inbound relations are stored on the endpoint and point back at the owner, so the owner gets
    // no new slot.
    Entity endpoint = relation.getEndpoint();
    if (endpoint instanceof BComponent)
    {
      BComponent comp = (BComponent) endpoint;

      Property nnp = comp.add("r?", new BRelation(rel.getId(), owner));
      return (Relation) comp.get(nnp);
    }
    return null;
  }

  @Override
  public boolean remove(Id id, Entity other)
  {
    return remove(new BRelation(id, (BComponent) other));
  }

  /**
   * Removes a relation from this Relations.
   *
   * @return true if the relation was removed, false if the relation was not found or is frozen
   */
  public boolean remove(Relation relation)
  {
    // Matches on relation id and endpoint, so the relation to that endpoint is the one removed.
    Optional<Property> pOpt = relationToProperty(relation);
    if (!pOpt.isPresent()) return false;
    Property p = pOpt.get();
    owner.get(p).asValue();
    // Frozen properties belong to the type and cannot be removed.
    if (p.isFrozen())
      return false;
    owner.remove(p);
    return true;
  }

////////////////////////////////////////////////////////////////
 //  Filtering
 ////////////////////////////////////////////////////////////////

  /**
   * Filter the relations according to a predicate.
   *
   * @param predicate    a test for filtering
   * @param direction    flags indicating which directions of relations are selected
   *                     (IN, OUT or BOTH)
   */
  public Collection<Relation> filter(Predicate<Relation> predicate, int direction)
  {
    ArrayList<Relation> relations = new ArrayList<>();
    Consumer<Relation> add = rel -> {
      if (!predicate.test(rel)) return;
      boolean okay = direction == BOTH
        || (direction == IN && rel.isInbound())
        || (direction == OUT && rel.isOutbound());
      if (okay) relations.add(rel);
    };


    //First get all of the direct relations
    try (SlotCursor<Property> c = owner.getProperties())
    {
      while (c.next())
      {
        if (!isRelationSlot(c.property())) continue;

        Id relId = ((BRelation) owner.get(c.property())).getId();

        BRelation relation = (BRelation) owner.get(c.property());
        //Skip relations that are neither direct nor have an endpoint ord
        if (relation.isDirect() || !relation.getEndpointOrd().equals(BOrd.NULL))
          add.accept(new BasicRelation(relId, relation.getEndpoint(), relation.tags(), false));
      }
    }

    //Now get the relations from the relation knobs
    RelationKnob[] kk = owner.getRelationKnobs();
    for (int i = 0; i < kk.length; i++)
    {
      BRelation relation = null;
      // A proxy knob holds only an ord and id; the relation is found by resolving the ord and
      // matching the id's qualified name.
      if (((NRelationKnob) kk[i]).isProxy())
      {
        //Get the relation using the ord in the proxied relationKnob.
        BComponent c = (BComponent) kk[i].getRelationOrd().resolve(owner.getComponentSpace()).get();
        for (BRelation r : c.getComponentRelations())
        {
          //Test to see that we have the correct relation
          if (r.getId().getQName().equals(kk[i].getRelationId()))
          {
            relation = r;
            break;
          }
        }
        //If we cant find the relation within the relation component, skip this iteration
        if (relation == null) continue;
      }
      else
      {
        relation = kk[i].getRelation();
      }

      // Knob relations are always reported as inbound to the owner.
      boolean isInbound = true;
      if (relation == null || relation.getEndpoint() == null) continue;
      add.accept(new BasicRelation(
        relation.getId(),
        relation.getRelationComponent(),
        relation.tags(),
        isInbound));
    }
    return relations;
  }


  private Optional<Property> relationToProperty(Relation relation)
  {
    // Only BRelation carries a relation id to match, so other types are rejected.
    if (!(relation instanceof BRelation))
      throw new IllegalArgumentException(String.format("%s isn't a BReleation type, cannot be mapped to property.", relation));
    for (SlotCursor<Property> c = owner.getProperties(); c.next(); )
    {
      BValue v = c.get();
      if (v instanceof BRelation)
      {
        BRelation r = (BRelation) v;
        if (r.getRelationId().equals(((BRelation) relation).getRelationId())
          && sameEndpoint(r, (BRelation) relation))
          return Optional.of(c.property());
      }
    }
    return Optional.empty();
  }

  /**
   * Two relations made from components name the same component; otherwise they hold the same
   * endpoint ord. A relation made before its endpoint had a handle holds a null ord.
   */
  private static boolean sameEndpoint(BRelation a, BRelation b)
  {
    if (a.isDirect() && b.isDirect())
      return a.getEndpointComponent() == b.getEndpointComponent();
    return a.getEndpointOrd().equals(b.getEndpointOrd());
  }

////////////////////////////////////////////////////////////////
 // Utilities
 ////////////////////////////////////////////////////////////////

  private boolean isRelationSlot(Slot slot)
  {
    return slot != null && slot.isProperty()
      && !Flags.isTransient(owner, slot)
      && slot.asProperty().getType().is(BRelation.TYPE)
      && !slot.asProperty().getType().is(BLink.TYPE);
  }


  private static String idToSlotName(Id id)
  {
    return SlotPath.escape(id.getQName());
  }

  private static Id slotToId(Slot prop)
  {
    return Id.newId(SlotPath.unescape(prop.getName()));
  }

  private static boolean isDataSet(Property property)
  {
    return property.getType().is(BDataSet.TYPE);
  }

  private final BComponent owner;

  private static final String ESCAPED_COLON = SlotPath.escape(":");
}
