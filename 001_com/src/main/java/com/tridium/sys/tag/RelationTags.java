package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.Property;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;

/**
 * Implementation of {@link Tags} for a {@link BRelation}
 */
public class RelationTags implements Tags
{
  /**
   * Stores tags as keys in the relation's facets; each key is the escaped QName of the tag id.
   */
  public RelationTags(BRelation owner)
  {
    Objects.requireNonNull(owner);
    this.owner = owner;
  }

  @Override
  public Optional<BIDataValue> get(Id id)
  {
    Object o = owner.getRelationTags().get(idToFacetKeyName(id));
    if (o instanceof BIDataValue) {
      BIDataValue dataValue = (BIDataValue) o;
      return Optional.of(dataValue);
    }
    return Optional.empty();
  }

  @Override
  public boolean isMulti(Id id)
  {
    // Relation tags hold only single values, so no id is multi-valued.
    return false;
  }

  @Override
  public boolean set(Tag tag)
  {
    Objects.requireNonNull(tag);

    final Id id = tag.getId();
    BIDataValue value = tag.getValue().as(BIDataValue.class);
    String key = idToFacetKeyName(id);

    BFacets currentFacets = this.owner.getRelationTags();
    // A key is written when it is absent or holds another value; an equal value is a no-op.
    if (!value.equals(currentFacets.get(key))) {
      this.owner.setRelationTags(BFacets.make(currentFacets, idToFacetKeyName(id), value));
      return true;
    }

    // The stored value already equals the new one, so the facets are unchanged.
    return false;
  }

  @Override
  public boolean setMulti(Id id, Collection<? extends BIDataValue> values)
  {
    return updateMulti(id, values, true);
  }

  @Override
  public boolean addMulti(Id id, Collection<? extends BIDataValue> values)
  {
    return updateMulti(id, values, false);
  }

  private boolean updateMulti(Id id, Collection<? extends BIDataValue> values, boolean replace)
  {
    // Multi-value updates never change the facets and always report false.
    return false;
  }

  private static void throwExistingPropertyException(String reason, Property p, Id id)
  {
    throw new IllegalArgumentException(
      String.format("%s maps to existing property %s that cannot be updated. %s", id, p, reason)
    );
  }

  @Override
  public boolean remove(Id id, BIDataValue value)
  {
    BFacets currentFacets = this.owner.getRelationTags();
    String key = idToFacetKeyName(id);

    // The key is removed whatever the value argument is; only the key's presence decides the
    // result.
    if (currentFacets.get(key) != null) {
      this.owner.setRelationTags(BFacets.makeRemove(currentFacets, key));
      return true;
    }

    return false;
  }

  @Override
  public Collection<Tag> filter(Predicate<Tag> filter)
  {
    ArrayList<Tag> matches = new ArrayList<>();
    Consumer<Tag> tr = t -> { if (filter.test(t)) matches.add(t); };

    // Facets are read once, so the loop works on a single snapshot even if tags change during
    // filtering.
    BFacets facets = this.owner.getRelationTags();
    String[] keys = facets.list();

    for (int i = 0; i < keys.length; i++) {
      Id id = facetKeyToId(keys[i]);
      BObject value = facets.get(keys[i]);

      tr.accept(new Tag(id, value.as(BIDataValue.class)));
    }

    return matches;
  }

  /**
   * Translates a tag id to the facet key name currently mapped to it.
   * @param id {@link Id}
   */
  private static String idToFacetKeyName(Id id)
  {
    // Uses the same escaping as ComponentTags, so a tag id maps to the same name in both.
    return SlotPath.escape(id.getQName());
  }

  /**
   * Translates a facet key to its mapped tag id.
   * @param key String
   */
  private static Id facetKeyToId(String key)
  {
    return Id.newId(SlotPath.unescape(key));
  }

  private BRelation owner;
}
