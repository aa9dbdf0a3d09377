// Stand-in for Minecraft 1.21.1 (client.render.RenderLayer): a named way of drawing; layers with
// the same name and texture are the same layer.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only a name; unlike the game's layers, it carries no vertex format, shader or render
 * state.
 */
public final class class_1921 {
    private static final Map<String, class_1921> LAYERS = new ConcurrentHashMap<>();

    private final String name;

    private class_1921(String name) {
        this.name = name;
    }

    private static class_1921 of(String name) {
        return LAYERS.computeIfAbsent(name, class_1921::new);
    }

    public static class_1921 method_23583() {
        return of("translucent");
    }

    public static class_1921 method_23577() {
        return of("solid");
    }

    public static class_1921 method_23580(class_2960 texture) {
        return of("entity_translucent[" + texture + "]");
    }

    public static class_1921 method_23689(class_2960 texture) {
        return of("entity_translucent_cull[" + texture + "]");
    }

    public static class_1921 getEntityCutoutNoCull(class_2960 texture) {
        return of("entity_cutout_no_cull[" + texture + "]");
    }

    @Override
    public String toString() {
        return name;
    }
}
