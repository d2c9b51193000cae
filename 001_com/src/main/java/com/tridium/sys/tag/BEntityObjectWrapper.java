package com.tridium.sys.tag;

import java.util.Optional;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.BIEntity;
import javax.baja.tag.Entity;
import javax.baja.tag.Relations;
import javax.baja.tag.Tags;

/**
 * BEntityObjectWrapper is a wrapper for an Entity that is not a
 * BObject.  It will make it a BObject so that a BOrd can be assigned
 * to the Entity.  This wrapper will also implement BIEntity so that
 * an ord can be assigned to this object. This will make it possible
 * for any non-BObject to lookup relations via an ord.
 */
@NiagaraType
public final class BEntityObjectWrapper extends BObject implements BIEntity
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
/**
 * Get the <code>Type</code> for the BEntityObjectWrapper
 */
  @Override  
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BEntityObjectWrapper.class);

  /**
   * Make a BEntityObject wrapper around an entity if such a wrapper
   * is needed.  If the entity is already a BIEntity then one is not
   * needed.
   */
  public static BIEntity makeEntityObject(Entity f)
  {
    if(f == null)
      throw new IllegalArgumentException("Entity to wrap is null");
    if(f instanceof BIEntity)
      return (BIEntity)f;
    return new BEntityObjectWrapper(f);
  }
  
  /**
   * Private so wrappers are made only through makeEntityObject, which skips entities that need
   * none.
   */
  private BEntityObjectWrapper(Entity f)
  {
    entity = f;
  }

////////////////////////////////////////////////////////////////
// BIEntity
////////////////////////////////////////////////////////////////

  /**
   * Returns the tags of the wrapped entity.
   */
  @Override
  public Tags tags() {
    return entity.tags();
  }

  /**
   * Returns the relations of the wrapped entity.
   */
  @Override
  public Relations relations() {
    return entity.relations(); 
  }

////////////////////////////////////////////////////////////////
// BIEntity Ord
////////////////////////////////////////////////////////////////
  
  /**
   * Return the wrapped entity's ord.
   */
  @Override
  public Optional<BOrd> getOrdToEntity() {
    return entity.getOrdToEntity(); 
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////// 
   
  private Entity entity;

}
