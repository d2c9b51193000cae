/*
 * Exposes the tags a TagDictionaryService implies for an entity through the Tags interface. Each
 * mutator returns false and changes nothing. get remembers each tag it finds in the loaded map,
 * but iteration, getAll and filter ask the service again on every call and ignore that cache.
 * getInDictionary delegates to the named smart dictionary, and getValues is unsupported.
 */
package javax.baja.tag.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.baja.collection.FilteredIterator;
import javax.baja.data.BIDataValue;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.SmartTagDictionary;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.Tags;

/**
 * Tags implementation wrapper for entities that use the smart tags api to load implied tag values.
 * The Tags associated with the given entity are in some sense immutable.  They may change if the
 * relationship between tags within an entity changes.  Tags associated with an entity can only be 
 * changed by modifying the relationship between tags in the entity.
 */
public class ImpliedTags implements Tags
{
  
  public ImpliedTags(TagDictionaryService service, Entity e)
  {
    this.service = service;
    this.entity = e;
  }
  
  @Override
  public boolean isMulti(Id id)
  {
    // Goes through get, so a call here may fill the cache.
    Optional<BIDataValue> v = get(id);
    
    // True only when the implied value itself is a Collection. An absent tag gives false.
    return v.isPresent() && v.get() instanceof Collection; 
  }

  @Override
  public boolean set(Tag tag)
  {
    // Mutators report "no change" by returning false instead of throwing, unlike ImpliedRelations.
    return false;
  }

  @Override
  public boolean set(Id id, BIDataValue v)
  {
    return false;
  }

  @Override
  public boolean setMulti(Id id, Collection<? extends BIDataValue> values)
  {
    return false;
  }

  @Override
  public boolean addMulti(Id id, Collection<? extends BIDataValue> values)
  {
    return false;
  }
  
  @Override
  public boolean addMulti(Tag v)
  {
    return false;
  }

  @Override
  public boolean addMulti(Id id, BIDataValue v)
  {
    return false;
  }

  @Override
  public boolean merge(Collection<Tag> values)
  {
    return false;
  }
  
  @Override
  public boolean remove(Id id, BIDataValue v)
  {
    return false;
  }

  @Override
  public boolean removeAll(Id id)
  {
    return false;
  }

  @Override
  public boolean remove(Tag t)
  {
    return false;
  }

  @Override
  public Collection<Tag> filter(Predicate<Tag> predicate)
  {
    List<Tag> filtered = new ArrayList<>();
    for (Iterator<Tag> iter = new FilteredIterator<>(predicate, this.iterator()); iter.hasNext();)
    {
      filtered.add(iter.next());
    }
    
    return filtered;
  }

  @Override
  public Collection<Tag> getAll()
  {
    List<Tag> tags = new ArrayList<>();
    for(Tag t : this)
    {
      tags.add(t);
    }
    return tags;
  }

  @Override
  public Optional<BIDataValue> get(Id id)
  {
    // Once an id is cached, later calls return the stored tag even if the implied value would now
    // differ.
    Tag result = loaded.get(id);
    
    if (result != null)
    {
      return Optional.of(result.getValue());
    }  
    
    // Only hits are cached: a missing tag is looked up from the service again on every call.
    Optional<Tag> impliedValue = service.getImpliedTag(id, entity);
    if (impliedValue.isPresent())
    {
      loaded.put(id, impliedValue.get());
      return Optional.of(impliedValue.get().getValue());
    }

    return Optional.empty();
  }

  @Override
  public Collection<BIDataValue> getValues(Id id)
  {
    // Callers needing every value must iterate or filter instead.
    throw new UnsupportedOperationException(); 
  }

  @Override
  public Collection<Tag> getInDictionary(String dictionaryName)
  {
    Optional<SmartTagDictionary> result = service.getSmartTagDictionary(dictionaryName);
    
    if(result.isPresent())
    {
      return result.get().getAllImpliedTags(entity);
    }
    
    // An unknown dictionary name yields an immutable empty list.
    return Collections.emptyList();
  }

  @Override
  public Iterator<Tag> iterator()
  {
    // Re-queries the service each time, so successive iterations can see different tags.
    return service.getImpliedTags(entity).iterator();
  }
  
  private TagDictionaryService service;
  private Entity entity;
  /**
   * Filled only by get and never cleared, so it lives as long as this object.
   */
  private Map<Id, Tag> loaded = new HashMap<>();
}
