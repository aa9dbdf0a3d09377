// Stand-in for Fabric API (WorldRenderEvents): AFTER_ENTITIES runs in each frame after entities
// are drawn.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class WorldRenderEvents {
    public static final Event<AfterEntities> AFTER_ENTITIES = EventFactory.createArrayBacked(AfterEntities.class, listeners -> context -> {
        for (AfterEntities listener : listeners) {
            listener.afterEntities(context);
        }
    });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }
}
