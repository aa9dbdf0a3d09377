// The launcher's "render" line: one client frame through a plain render pass. Minecraft's renderer
// is not rebuilt; the pass calls what the mod registered, in the order the game does, and prints how
// many vertices each render layer received, how many the tessellator drew for the sky, and how many
// the block renderer drew for each block.
package net.fabricmc.loader.impl.launch;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5321;
import net.minecraft.class_5617;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_756;
import net.minecraft.class_776;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_9779;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

final class Render {
    /** Frames are drawn right after a tick. */
    private static final float TICK_DELTA = 0.0F;
    /** Entities farther than this from the eye are not drawn. */
    private static final double ENTITY_VIEW_DISTANCE = 64.0D;
    private static final int FULL_BRIGHT = 15728880;

    private Render() {
    }

    private record Context(class_4587 matrixStack, class_4184 camera, class_4597 consumers, class_9779 tickCounter,
                           class_638 world) implements WorldRenderContext {
    }

    /** render [third]: a frame seen from the player's eye, the held item in first or third person. */
    static void render(class_310 client, String[] words) {
        class_746 player = client.field_1724;
        class_638 world = client.field_1687;
        if (player == null || world == null) {
            throw new IllegalStateException("no player has joined");
        }
        boolean thirdPerson = words.length > 1 && words[1].equals("third");
        Map<class_1921, class_287> buffers = new TreeMap<>(Comparator.comparing(class_1921::toString));
        class_4597 consumers = layer -> buffers.computeIfAbsent(layer, key -> new class_287());
        class_243 eye = player.method_33571();
        Context context = new Context(new class_4587(), new class_4184(eye), consumers, new class_9779(TICK_DELTA), world);
        class_5321<class_1937> dimension = world.method_27983();
        class_776 blockRenderer = new class_776();

        class_286.takeDrawnVertices();
        DimensionRenderingRegistry.SkyRenderer sky = DimensionRenderingRegistry.getSkyRenderer(dimension);
        if (sky != null) {
            sky.render(context);
        }
        int skyVertices = class_286.takeDrawnVertices();
        renderEntities(world, eye, player.method_5720(), context, blockRenderer);
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(context);
        // The tessellator draws only sky; what the listeners drew through it counts for the sky too.
        skyVertices += class_286.takeDrawnVertices();
        DimensionRenderingRegistry.CloudRenderer clouds = DimensionRenderingRegistry.getCloudRenderer(dimension);
        String cloudVertices = clouds == null ? "default" : drawn(buffers, () -> clouds.render(context));
        DimensionRenderingRegistry.WeatherRenderer weather = DimensionRenderingRegistry.getWeatherRenderer(dimension);
        String weatherVertices = weather == null ? "default" : drawn(buffers, () -> weather.render(context));
        renderHeldItem(player.method_6047(), thirdPerson ? class_811.field_4320 : class_811.field_4322, consumers);

        System.out.println("frame " + dimension.method_29177() + " from " + Inspect.vec(eye) + (thirdPerson ? " third person" : " first person"));
        System.out.println("  sky " + skyVertices);
        System.out.println("  clouds " + cloudVertices);
        System.out.println("  weather " + weatherVertices);
        buffers.forEach((layer, buffer) -> {
            int vertices = buffer.method_60800().vertexCount();
            if (vertices > 0) {
                System.out.println("  layer " + layer + " " + vertices);
            }
        });
        for (Map.Entry<class_2960, Integer> block : blockRenderer.getDrawnVertices().entrySet()) {
            System.out.println("  block " + block.getKey() + " " + block.getValue());
        }
    }

    /** Vertices a registered cloud or weather renderer drew, through the tessellator or the consumers. */
    private static String drawn(Map<class_1921, class_287> buffers, Runnable renderer) {
        int before = total(buffers);
        class_286.takeDrawnVertices();
        renderer.run();
        return String.valueOf(class_286.takeDrawnVertices() + total(buffers) - before);
    }

    private static int total(Map<class_1921, class_287> buffers) {
        int total = 0;
        for (class_287 buffer : buffers.values()) {
            total += buffer.method_60800().vertexCount();
        }
        return total;
    }

    /**
     * What the entity render dispatcher does for each entity in view: the stack moved to the
     * entity's place relative to the camera, then its type's renderer.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void renderEntities(class_638 world, class_243 eye, class_243 look, Context context, class_776 blockRenderer) {
        Map<class_1299<?>, class_897> renderers = new HashMap<>();
        class_5617.class_5618 rendererContext = new class_5617.class_5618(blockRenderer);
        for (class_1297 entity : world.method_18112()) {
            class_5617 factory = EntityRendererRegistry.get((class_1299) entity.method_5864());
            if (factory == null || !inView(entity.method_5829(), eye, look)) {
                continue;
            }
            class_897 renderer = renderers.computeIfAbsent(entity.method_5864(), type -> factory.create(rendererContext));
            class_243 pos = entity.method_30950(TICK_DELTA).method_1020(eye);
            class_4587 matrices = context.matrixStack();
            matrices.method_22903();
            matrices.method_22904(pos.field_1352, pos.field_1351, pos.field_1350);
            renderer.method_3936(entity, entity.method_36454(), TICK_DELTA, matrices, context.consumers(), FULL_BRIGHT);
            matrices.method_22909();
        }
    }

    /** Within the view distance, and not wholly behind the eye. */
    private static boolean inView(class_238 box, class_243 eye, class_243 look) {
        class_243 offset = box.method_1005().method_1020(eye);
        double radius = new class_243(box.field_1320 - box.field_1323, box.field_1325 - box.field_1322, box.field_1324 - box.field_1321).method_1033() / 2.0D;
        return offset.method_1033() <= ENTITY_VIEW_DISTANCE + radius && offset.method_1026(look) >= -radius;
    }

    /** An item drawn by code goes to its builtin renderer; baked item models are not rebuilt. */
    private static void renderHeldItem(class_1799 stack, class_811 mode, class_4597 consumers) {
        if (stack.method_7960()) {
            return;
        }
        class_756 renderer = GeoRenderProvider.of(stack.method_7909()).getGeoItemRenderer();
        if (renderer != null) {
            renderer.method_3166(stack, mode, new class_4587(), consumers, FULL_BRIGHT, class_4608.field_21444);
        }
    }
}
