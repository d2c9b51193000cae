/*
 * Provides a relation knob backed by a local BRelation, reading each getter through the relation.
 * Ids come from this class's own counter, which is separate from LocalKnob's counter.
 */
package com.tridium.sys.engine;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelation;

/**
 * LocalRelationKnob represents an active BRelation handle
 */
public final class LocalRelationKnob
  extends NRelationKnob
{

  public LocalRelationKnob(BRelation relation)
  {
    super(idCounter++);
    this.relation = relation;
  }

  public final boolean isLocal() { return true; }

  public final boolean isProxy() { return false; }

  public void copyFrom(NRelationKnob old) { Thread.dumpStack(); }

  public BRelation getRelation() { return relation; }

  public String getRelationId() { return relation.getRelationId(); }

  public BOrd getRelationOrd() { return relation.getRelationComponent().getOrdInSpace(); }

  public BComponent getRelationComponent() { return relation.getRelationComponent(); }

  public BOrd getEndpointOrd() { return relation.getEndpointOrd(); }

  /**
   * Casts the endpoint to BComponent, so an endpoint of any other type throws ClassCastException
   * here.
   */
  public BComponent getEndpointComponent() { return (BComponent)relation.getEndpoint(); }

  public BFacets getRelationTags() { return relation.getRelationTags(); }

  public final BRelation relation;
  private static int idCounter;

}
