package com.tridium.fox.sys.data;

import java.util.stream.Stream;

import javax.baja.sys.Context;
import javax.baja.tag.Entity;

/**
 * EntityExportConsumer consumes remotely exported entities.
 *
 */
public interface EntityExportConsumer
{
    /**
     * Identify whether this consumer can consume a stream of entities from a remote export
     */
    boolean canAcceptEntitiesFromRemoteExport(Context cx);

    /**
     * Consume a stream of entities from a remote export
     */
    void consumeEntitiesFromRemoteExport(Stream<Entity> entities, Context cx);
}
