package javax.baja.sys;

import javax.baja.naming.BOrd;

/**
 * RelationKnob is the endpoint end of a relation: another component
 * holds a relation that points at this one. A local knob has the
 * relation itself; a proxy knob stands for a remote one.
 */
public interface RelationKnob
{

////////////////////////////////////////////////////////////////
// Relation
////////////////////////////////////////////////////////////////

  /**
   * Get the relation, or null if its component is not local.
   */
  BRelation getRelation();

  /**
   * Return true if the relation is held locally.
   */
  boolean isLocal();

  /**
   * Get the relation id.
   */
  default String getRelationId() { return getRelation().getRelationId(); }

  /**
   * Get the component that holds the relation, or null if it is not local.
   */
  BComponent getRelationComponent();

  /**
   * Get the ord of the component that holds the relation.
   */
  default BOrd getRelationOrd() { return getRelationComponent().getOrdInSpace(); }

////////////////////////////////////////////////////////////////
// Endpoint
////////////////////////////////////////////////////////////////

  /**
   * Get the endpoint component.
   */
  BComponent getEndpointComponent();
}
