// Stand-in for Fabric API's WorldRenderEvents: fired by the game at stages of drawing the world.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Fabric API fires more stages between START and LAST, such as BEFORE_ENTITIES; this stub has only
 * these three.
 */
public final class WorldRenderEvents {
    public static final Event<Start> START = new Event<>(listeners -> context -> {
        for (Start listener : listeners) listener.onStart(context);
    });
    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>(listeners -> context -> {
        for (AfterEntities listener : listeners) listener.afterEntities(context);
    });
    public static final Event<Last> LAST = new Event<>(listeners -> context -> {
        for (Last listener : listeners) listener.onLast(context);
    });

    private WorldRenderEvents() {
    }

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface Last {
        void onLast(WorldRenderContext context);
    }
}
