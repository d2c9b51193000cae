package javax.baja.tag;

import java.util.Optional;

import javax.baja.naming.BOrd;

/**
 * A tagged node of the data graph: it has tags, relations to other entities and, where it can be
 * addressed, an ord.
 */
public interface Entity
  extends Taggable
{
////////////////////////////////////////////////////////////////
// Entity
////////////////////////////////////////////////////////////////

  /**
   * The relations of this entity to other entities.
   */
  Relations relations();

  /**
   * The ord that resolves to this entity, when it has one.
   */
  Optional<BOrd> getOrdToEntity();
}
