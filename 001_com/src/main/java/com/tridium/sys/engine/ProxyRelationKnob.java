/*
 * Holds a relation knob known by ord, id and tags rather than by a local BRelation, so getRelation
 * and getRelationComponent return null. The endpoint is still a local component. The caller
 * supplies the id. copyFrom refreshes the ord, id and tags from an earlier ProxyRelationKnob and
 * keeps this knob's endpoint.
 */
package com.tridium.sys.engine;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelation;

public final class ProxyRelationKnob
  extends NRelationKnob
{

  /**
   * Construct with assigned id.
   * 
   * @param id The RelationKnob identifier.
   * @param relationId the Relation identifier.
   * @param tags the relation tags
   * @param endpoint the Relation endPoint sihouette
   * @param relationOrd the Relation ord
   */
  public ProxyRelationKnob(int id, String relationId, BFacets tags, BComponent endpoint, BOrd relationOrd)
  {
    super(id);
    this.endpoint       = endpoint;
    this.relationOrd    = relationOrd;
    this.relationId     = relationId;
    this.relationTags   = tags;
  }

  @Override
  public final boolean isLocal() { return false; }

  public final boolean isProxy() { return true; }

  public BRelation getRelation() { return null; }

  public String getRelationId() {  return relationId; }

  public BOrd getRelationOrd() { return relationOrd; }

  public BComponent getRelationComponent() { return null; }

  /**
   * Calls getOrdInSpace on the endpoint, so this needs a non-null endpoint, unlike
   * getEndpointComponent, which just returns the field.
   */
  public BOrd getEndpointOrd() { return endpoint.getOrdInSpace(); }

  public BComponent getEndpointComponent() { return endpoint; }

  public BFacets getRelationTags() { return this.relationTags; }

  public void copyFrom(NRelationKnob old)
  {
    try
    {
      // If old is not a ProxyRelationKnob, the cast fails, the exception is printed, and the ord,
      // id and tags stay as they were.
      ProxyRelationKnob pk = (ProxyRelationKnob)old;
      this.relationOrd = pk.relationOrd;
      this.relationId = pk.getRelationId();
      this.relationTags = pk.getRelationTags();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  BComponent endpoint;
  BFacets relationTags;

  BOrd relationOrd;
  String relationId;
}
