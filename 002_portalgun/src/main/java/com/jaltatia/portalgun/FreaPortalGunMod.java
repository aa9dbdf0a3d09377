/*
 * Registers the portal gun, a quantum core item, five moon blocks with their block items, a portal
 * sound and a creative tab as static fields, so all of that registration happens when the class is
 * first loaded. onInitialize then wires game events. Right-clicking a block or the air with the
 * gun asks PortalGunManager to place an orange portal, and the item cooldown starts only on
 * success; left-clicking a block with it is swallowed. Each server tick runs the portal manager,
 * the lunar anchor manager and a per-player moon environment pass, while connection, world-change
 * and lifecycle events feed the anchor and portal managers.
 */
package com.jaltatia.portalgun;

import com.jaltatia.portalgun.lunar.LunarAnchorManager;
import com.jaltatia.portalgun.lunar.LunarPortalConfig;
import com.jaltatia.portalgun.moon.MoonEnvironmentController;
import com.jaltatia.portalgun.moon.MoonFeatureRegistry;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreaPortalGunMod implements ModInitializer {
    public static final String MOD_ID = "acme_portal_gun";
    /**
     * The moon dimension key uses this namespace, not MOD_ID, so it is built directly instead of
     * through id(); MOON_DIMENSION_ID comes out as acme_portalgun:moon_dimension.
     */
    public static final String MOON_NAMESPACE = "acme_portalgun";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    public static final class_2960 MOON_DIMENSION_ID = class_2960.method_60655(MOON_NAMESPACE, "moon_dimension");
    public static final class_5321<class_1937> MOON_LEVEL = class_5321.method_29179(class_7924.field_41223, MOON_DIMENSION_ID);

    /**
     * The gun is limited to a stack size of one.
     */
    public static final class_1792 PORTAL_GUN = class_2378.method_10230(class_7923.field_41178, id("portal_gun"),
            new PortalGunItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8903)));
    public static final class_1792 QUANTUM_CORE = class_2378.method_10230(class_7923.field_41178, id("quantum_core"),
            new class_1792(new class_1792.class_1793().method_7894(class_1814.field_8907)));

    /**
     * The five blocks differ only in map colour, hardness and blast-resistance pair, and sound
     * group. For example, regolith takes 1.1 hardness and 3.4 resistance while moon basalt takes
     * 2.1 and 7.5; impact glass is also made non-opaque by method_22488.
     */
    public static final class_2248 MOON_REGOLITH = class_2378.method_10230(class_7923.field_41175, id("moon_regolith"),
            new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_15993).method_9629(1.1F, 3.4F).method_9626(class_2498.field_11529)));
    public static final class_2248 COMPACT_REGOLITH = class_2378.method_10230(class_7923.field_41175, id("compact_regolith"),
            new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_15993).method_9629(1.8F, 5.2F).method_9626(class_2498.field_27202)));
    public static final class_2248 MOON_BASALT = class_2378.method_10230(class_7923.field_41175, id("moon_basalt"),
            new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16009).method_9629(2.1F, 7.5F).method_9626(class_2498.field_22143)));
    public static final class_2248 CRACKED_BASALT = class_2378.method_10230(class_7923.field_41175, id("cracked_basalt"),
            new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16009).method_9629(2.0F, 7.0F).method_9626(class_2498.field_22143)));
    public static final class_2248 IMPACT_GLASS = class_2378.method_10230(class_7923.field_41175, id("impact_glass"),
            new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16024).method_9629(0.55F, 1.2F)
                    .method_9626(class_2498.field_11537).method_22488()));

    /**
     * Static fields initialize in declaration order, so each block item must stay below the block
     * it wraps, or the item constructor would receive null. A block and its item share the same
     * path, such as moon_regolith, in their separate registries.
     */
    public static final class_1792 MOON_REGOLITH_ITEM = class_2378.method_10230(class_7923.field_41178, id("moon_regolith"),
            new class_1747(MOON_REGOLITH, new class_1792.class_1793()));
    public static final class_1792 COMPACT_REGOLITH_ITEM = class_2378.method_10230(class_7923.field_41178, id("compact_regolith"),
            new class_1747(COMPACT_REGOLITH, new class_1792.class_1793()));
    public static final class_1792 MOON_BASALT_ITEM = class_2378.method_10230(class_7923.field_41178, id("moon_basalt"),
            new class_1747(MOON_BASALT, new class_1792.class_1793()));
    public static final class_1792 CRACKED_BASALT_ITEM = class_2378.method_10230(class_7923.field_41178, id("cracked_basalt"),
            new class_1747(CRACKED_BASALT, new class_1792.class_1793()));
    public static final class_1792 IMPACT_GLASS_ITEM = class_2378.method_10230(class_7923.field_41178, id("impact_glass"),
            new class_1747(IMPACT_GLASS, new class_1792.class_1793()));
    /**
     * These aliases point at the already registered regolith instances and register nothing new.
     */
    @Deprecated
    public static final class_2248 MOON_SOIL = MOON_REGOLITH;
    @Deprecated
    public static final class_1792 MOON_SOIL_ITEM = MOON_REGOLITH_ITEM;
    public static final class_3414 PORTAL_OPEN_SOUND = class_2378.method_10230(class_7923.field_41172, id("portal_open"),
            class_3414.method_47908(id("portal_open")));
    /**
     * The tab icon is a fresh portal gun stack, and entries appear in the order listed, with
     * blocks first and the gun last.
     */
    public static final class_1761 APERTURE_TAB = class_2378.method_10230(class_7923.field_44687,
            id("aperture"),
            FabricItemGroup.builder()
                    .method_47321(class_2561.method_43471("itemGroup.acme_portal_gun.aperture"))
                    .method_47320(() -> new class_1799(PORTAL_GUN))
                    .method_47317((parameters, output) -> {
                        output.method_45421(MOON_REGOLITH_ITEM);
                        output.method_45421(COMPACT_REGOLITH_ITEM);
                        output.method_45421(MOON_BASALT_ITEM);
                        output.method_45421(CRACKED_BASALT_ITEM);
                        output.method_45421(IMPACT_GLASS_ITEM);
                        output.method_45421(QUANTUM_CORE);
                        output.method_45421(PORTAL_GUN);
                    })
                    .method_47324());

    @Override
    public void onInitialize() {
        MoonFeatureRegistry.register();
        PortalGunNetworking.registerPayloadTypes();
        PortalGunNetworking.registerServer();
        // Left-clicking a block while holding the portal gun does not attack or break it.
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            // Any other held item gets the pass result, so other handlers and normal behaviour go
            // on; only the gun's left-click is stopped.
            if (!player.method_5998(hand).method_31574(PORTAL_GUN)) {
                return class_1269.field_5811;
            }
            return class_1269.field_5814;
        });
        // A non-pass result is returned on both sides for the gun, so the right-click never falls
        // through to the block's own use action. The client returns early, and only the server
        // places the portal.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (!player.method_5998(hand).method_31574(PORTAL_GUN)) {
                return class_1269.field_5811;
            }
            if (world.field_9236) {
                return class_1269.field_5814;
            }
            if (player instanceof class_3222 serverPlayer) {
                // While the gun is cooling down, the click is still consumed, so repeated clicks
                // neither fire nor reach the block.
                if (serverPlayer.method_7357().method_7904(PORTAL_GUN)) {
                    return class_1269.field_5812;
                }
                // The cooldown starts only when placePortal reports success, so a failed placement
                // leaves the gun ready at once. The length is read from LunarPortalConfig on each
                // use, so a changed value applies to the next shot.
                if (PortalGunManager.placePortal(serverPlayer, PortalColor.ORANGE)) {
                    serverPlayer.method_7357().method_7906(PORTAL_GUN, LunarPortalConfig.get().cooldownTicks);
                }
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });
        // This is the same flow as the block handler but for clicks in the air, returning the held
        // stack inside the matching typed result.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            class_1799 stack = player.method_5998(hand);
            if (!stack.method_31574(PORTAL_GUN)) {
                return class_1271.method_22430(stack);
            }
            if (world.field_9236) {
                return class_1271.method_22431(stack);
            }
            if (player instanceof class_3222 serverPlayer) {
                if (serverPlayer.method_7357().method_7904(PORTAL_GUN)) {
                    return class_1271.method_22427(stack);
                }
                if (PortalGunManager.placePortal(serverPlayer, PortalColor.ORANGE)) {
                    serverPlayer.method_7357().method_7906(PORTAL_GUN, LunarPortalConfig.get().cooldownTicks);
                }
                return class_1271.method_22427(stack);
            }
            return class_1271.method_22430(stack);
        });
        // Fabric runs END_SERVER_TICK listeners in registration order, so each tick portals update
        // first, then anchors, then the moon environment.
        ServerTickEvents.END_SERVER_TICK.register(PortalGunManager::tick);
        ServerTickEvents.END_SERVER_TICK.register(LunarAnchorManager::tick);
        ServerTickEvents.END_SERVER_TICK.register(FreaPortalGunMod::tickMoonEnvironment);
        // onPlayerLeft is not called inline; it is queued through execute as a server task, so the
        // cleanup runs on the server thread.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> PortalGunManager.onPlayerLeft(handler.field_14140)));
        // Anchors are refreshed both when a player joins and after every dimension change, through
        // the same method.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> LunarAnchorManager.onPlayerJoinOrDimensionChange(handler.field_14140));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) ->
                LunarAnchorManager.onPlayerJoinOrDimensionChange(player));
        ServerLifecycleEvents.SERVER_STARTED.register(LunarAnchorManager::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> LunarAnchorManager.onServerStopping());
        // Config is loaded after all listeners are registered; the use callbacks read it only when
        // a click happens, not when they are registered.
        LunarPortalConfig.initialize();
        LOGGER.info("Acme Portal Gun initialized");
    }

    /**
     * Builds an identifier in the MOD_ID namespace; id("portal_gun") gives
     * acme_portal_gun:portal_gun.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    /**
     * Visits every online player each tick, whatever their dimension;
     * MoonEnvironmentController.tickPlayer decides what to do for each one.
     */
    private static void tickMoonEnvironment(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            MoonEnvironmentController.tickPlayer(player);
        }
    }
}
