// Stand-in for Fabric API (DimensionRenderingRegistry): sky, cloud and weather renderers that
// replace the default drawing for one dimension.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

public final class DimensionRenderingRegistry {
    private static final Map<class_5321<class_1937>, SkyRenderer> SKY = new HashMap<>();
    private static final Map<class_5321<class_1937>, CloudRenderer> CLOUDS = new HashMap<>();
    private static final Map<class_5321<class_1937>, WeatherRenderer> WEATHER = new HashMap<>();

    private DimensionRenderingRegistry() {
    }

    public static void registerSkyRenderer(class_5321<class_1937> key, SkyRenderer renderer) {
        register(SKY, key, renderer);
    }

    public static void registerCloudRenderer(class_5321<class_1937> key, CloudRenderer renderer) {
        register(CLOUDS, key, renderer);
    }

    public static void registerWeatherRenderer(class_5321<class_1937> key, WeatherRenderer renderer) {
        register(WEATHER, key, renderer);
    }

    private static <T> void register(Map<class_5321<class_1937>, T> map, class_5321<class_1937> key, T renderer) {
        // A second renderer for the same dimension silently replaces the first here, whereas
        // Fabric API throws an IllegalStateException when a dimension already has one.
        map.put(key, renderer);
    }

    public static SkyRenderer getSkyRenderer(class_5321<class_1937> key) {
        return SKY.get(key);
    }

    public static CloudRenderer getCloudRenderer(class_5321<class_1937> key) {
        return CLOUDS.get(key);
    }

    public static WeatherRenderer getWeatherRenderer(class_5321<class_1937> key) {
        return WEATHER.get(key);
    }

    @FunctionalInterface
    public interface SkyRenderer {
        void render(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface CloudRenderer {
        void render(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface WeatherRenderer {
        void render(WorldRenderContext context);
    }
}
