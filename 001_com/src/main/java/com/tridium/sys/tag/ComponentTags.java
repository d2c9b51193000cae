/*
 * Maps tags onto the properties of one BComponent, turning each tag id's qualified name into a
 * slot name with SlotPath escaping and back again. A single value is stored directly as the
 * property value, and a multi-value tag is stored as one BDataSet property. Writes and removals
 * first pass through idToTaggableProperty, which returns empty for an absent slot and throws
 * IllegalArgumentException for a slot that cannot hold a tag. New tags are added with the METADATA
 * flag, and filter reports only metadata-flagged, non-transient, non-component properties, so tags
 * written here are what filter later sees.
 */
package com.tridium.sys.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.baja.data.BIDataValue;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;
import javax.baja.util.BDataSet;

/**
 * Implementation of {@link Tags} for a {@link BComponent}
 */
public class ComponentTags implements Tags
{
  /**
   * Every read and write goes through this component, so a null owner is rejected at construction.
   */
  public ComponentTags(BComponent owner)
  {
    Objects.requireNonNull(owner);
    this.owner = owner;
  }

  @Override
  public boolean isMulti(Id id)
  {
    // Reads the slot directly, with none of the taggability checks that writes apply.
    return owner.get(idToSlotName(id)) instanceof BDataSet;
  }

  @Override
  public Optional<BIDataValue> get(Id id)
  {
    // Unlike set and remove, this does not validate the slot, so it neither throws for transient
    // or wrongly typed slots nor requires the metadata flag.
    Object o = owner.get(idToSlotName(id));
    if (o instanceof BIDataValue) {
      BIDataValue dataValue = (BIDataValue) o;
      return Optional.of(dataValue);
    }
    return Optional.empty();
  }

  @Override
  public boolean set(Tag tag)
  {
    Objects.requireNonNull(tag);

    final Id id = tag.getId();
    BValue value = tag.getValue().as(BValue.class);

    Optional<Property> exists = idToTaggableProperty(id);

    // An absent slot becomes a new dynamic property holding the value.
    if (!exists.isPresent())
    {
      // New tags are added with the metadata flag.
      owner.add(idToSlotName(id), value, Flags.METADATA);
      return true;
    }

    Property p = exists.get();
    // The property has already been checked to be a BIDataValue or a BDataSet

    if (isDataSet(p))
    {
      // A data-set property must be changed through setMulti, addMulti or remove, so set always
      // refuses it.
      throwExistingPropertyException("Cannot call set on a multi-value tag", p, id);
    }

    BValue existing = (BValue)owner.get(p);

    // An equal value returns false without writing, so the property is not set again.
    if (value.equals(existing))
    {
      return false;
    }

    // The new value's class must be the existing class or a subclass of it; a value of an
    // unrelated class throws instead of replacing the property.
    if (!existing.getClass().isAssignableFrom(value.getClass()))
    {
      throwExistingPropertyException(
        String.format("Incompatible types: Existing tag value has type %s, but new value has type %s", existing.getType(), value.getType()),
        p, id);
    }

    this.owner.set(p, value);
    return true;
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

  /**
   * Shared by setMulti (replace true), which overwrites the stored set, and addMulti (replace
   * false), which merges into it.
   */
  private boolean updateMulti(Id id, Collection<? extends BIDataValue> values, boolean replace)
  {
    Objects.requireNonNull(id);
    Objects.requireNonNull(values);

    if (values.isEmpty())
    {
      // An empty collection clears the tag through removeAll for setMulti, but is a no-op
      // returning false for addMulti.
      if (replace) return removeAll(id);
      return false;
    }

    Optional<Property> exists = idToTaggableProperty(id);

    if (!exists.isPresent())
    {
      owner.add(idToSlotName(id), BDataSet.make(values), Flags.METADATA);
      return true;
    }

    Property p = exists.get();
    if (!isDataSet(p))
    {
      throwExistingPropertyException("Cannot add multiple values to an existing property that is not a BDataSet", p, id);
    }

    BDataSet existing = owner.get(p).as(BDataSet.class);
    BDataSet newValue = BDataSet.make(values);
    // When the stored set already equals the requested values, both modes return false without
    // writing.
    if (existing.equals(newValue))
    {
      return false;
    }

    // In add mode the result of BDataSet.add is written back, so the property holds the merged
    // set.
    this.owner.set(p, replace ? newValue : this.owner.get(p).as(BDataSet.class).add(newValue));
    return true;
  }

  /**
   * Always throws, so code after each call is reached only when its check passes.
   */
  private static void throwExistingPropertyException(String reason, Property p, Id id)
  {
    throw new IllegalArgumentException(
      String.format("%s maps to existing property %s that cannot be updated. %s", id, p, reason)
    );
  }

  @Override
  public boolean remove(Id id, BIDataValue value)
  {
    // idToTaggableProperty can still throw here, so removing through an untaggable slot is an
    // error rather than a false result.
    Optional<Property> exists = idToTaggableProperty(id);
    if (!exists.isPresent()) return false;
    Property p = exists.get();
    BValue existing = owner.get(p).asValue();

    if (isDataSet(p))
    {
      BDataSet existingSet = existing.as(BDataSet.class);
      // A value not in the set leaves the property untouched and returns false.
      if (!existingSet.contains(value))
      {
        return false;
      }
      BDataSet newSet = existingSet.remove(value);
      // Removing the last element deletes a dynamic property entirely; for example, removing a
      // value from a one-element set leaves an empty set, so the property is removed.
      if (!newSet.isEmpty() || p.isFrozen())
      {
        // A frozen dataset property is kept, even when its set becomes empty
        owner.set(p, newSet);
      }
      else
      {
        owner.remove(p);
      }
      return true;
    }
    else if (!p.isFrozen())
    {
      owner.remove(p);
      return true;
    }
    return false;
  }

  @Override
  public Collection<Tag> filter(Predicate<Tag> filter)
  {
    ArrayList<Tag> matches = new ArrayList<>();
    // Each candidate tag is tested once and collected only when the predicate accepts it.
    Consumer<Tag> tr = t -> { if (filter.test(t)) matches.add(t); };

    try (SlotCursor<Property> c = owner.getProperties())
    {
      Id id;
      while (c.next())
      {
        Property p = c.property();

        // Only properties meeting isTaggableSlot are reported, so a frozen property lacking the
        // METADATA flag can be written by set yet never appear here.
        if (!isTaggableSlot(p)) continue;

        // Coerce values that are neither a BIDataValue nor a BDataSet to a data value
        BValue value = (BValue)owner.get(p);
        Type pType = value.getType();
        if (!pType.is(BIDataValue.TYPE) && !pType.is(BDataSet.TYPE))
        {
          value = (BValue)value.toDataValue();
        }

        id = slotToId(p);

        if (isDataSet(p))
        {
          BDataSet dataSet = value.as(BDataSet.class);
          // A copy is needed because id is reassigned on each pass and the lambda needs an
          // effectively final variable.
          Id finalId = id;
          // A data set is expanded into one tag per element, all sharing the same id; a set of
          // three values yields three tags.
          dataSet.asImmutableSet().stream().map(v -> new Tag(finalId, v)).forEach(tr);
        }
        else
        {
          tr.accept(new Tag(id, value.as(BIDataValue.class)));
        }
      }
    }

    return matches;
  }

  private Optional<Slot> idToSlot(Id id)
  {
    String slotName = idToSlotName(id);
    // An empty result means no slot of that name exists.
    return Optional.ofNullable(this.owner.getSlot(slotName));
  }

  /**
   * Validates whether a Tag {@link Id} maps to a slot in the owner that can be tagged, then returns the owner's associated {@link Property}
   * @param id specified {@link Id}
   */
  private Optional<Property> idToTaggableProperty(Id id)
  {
    Optional<Slot> slot = idToSlot(id);
    if (!slot.isPresent()) return Optional.empty();

    Slot s = slot.get();
    if (!s.isProperty())
    {
      throw new IllegalArgumentException(
        String.format("%s maps to untaggable slot type %s. Only property slots can be tagged.", id, s.getClass())
      );
    }
    if (Flags.isTransient(owner, s))
    {
      throw new IllegalArgumentException(
        String.format("Transient properties cannot be tagged. %s", id)
      );
    }
    // Only properties declared as BIDataValue or BDataSet pass this check; any other type throws.
    if (!s.asProperty().getType().is(BIDataValue.TYPE) && !s.asProperty().getType().is(BDataSet.TYPE))
    {
      throw new IllegalArgumentException(
        String.format("Only properties with type BIDataValue or BDataSet can be tagged. %s is a %s", id, s.asProperty().getType())
      );
    }

    return Optional.of(s.asProperty());
  }

  private boolean isTaggableSlot(Slot s)
  {
    return (s != null && s.isProperty() &&
      !Flags.isTransient(owner, s) &&
      !s.asProperty().getType().is(BComponent.TYPE) &&
      Flags.isMetadata(owner, s)) &&
      notEscapedQName(s);
  }

  // Allows at most one escaped colon in the slot name
  private boolean notEscapedQName(Slot s)
  {
    // The search uses the escaped form of ':', because slot names are stored escaped.
    int colonIndex = s.getName().indexOf(ESCAPED_COLON);
    if (colonIndex == -1)
    {
      return true;
    }

    int secondColonIndex = s.getName().indexOf(ESCAPED_COLON, colonIndex + 1);
    return secondColonIndex == -1;
  }

  /**
   * Translates a tag id to the slot name mapped to it by escaping the id's Q-Name.
   * @param id {@link Id}
   */
  private static String idToSlotName(Id id)
  {
    // Paired with slotToId; the two mappings must stay inverse so that set, get and filter agree
    // on a tag's slot.
    return SlotPath.escape(id.getQName());
  }

  /**
   * Translates a slot name to its mapped tag id.
   * @param s slot
   */
  private static Id slotToId(Slot s)
  {
    return Id.newId(SlotPath.unescape(s.getName()));
  }

  private static boolean isDataSet(Property p)
  {
    return p.getType().is(BDataSet.TYPE);
  }

  /**
   * Computed once so that notEscapedQName does not escape the string on every call.
   */
  private static final String ESCAPED_COLON = SlotPath.escape(":");

  private final BComponent owner;
}
