/*
 * Reads entities from a closeable source; merge decodes one entity and folds its tags and
 * relations into an existing one.
 */
package javax.baja.tag.io;

import java.io.IOException;

import javax.baja.tag.Entity;
import javax.baja.tag.Relation;

public interface EntityDecoder extends AutoCloseable
{

  Entity decode() throws IOException;

  default void merge(Entity ent) throws IOException
  {
    Entity other = decode();
    ent.tags().merge(other.tags().getAll());
    for (Relation r : other.relations())
    {
      ent.relations().add(r);
    }
  }
}
