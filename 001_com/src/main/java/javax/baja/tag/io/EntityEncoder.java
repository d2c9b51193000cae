/*
 * Writes entities to a closeable sink; the one-argument encode passes a null variant.
 */
package javax.baja.tag.io;

import java.io.IOException;

import javax.baja.tag.Entity;

public interface EntityEncoder extends AutoCloseable
{

  default void encode(Entity ent) throws IOException
  {
    encode(ent, null);
  }

  void encode(Entity ent, String variant) throws IOException;

}
