/*
 * Registers the mod's blocks, items, block entity types, cube entity type, sound and creative tab
 * as static fields when the class loads, then connects gameplay to Fabric events in onInitialize.
 * Block attack, block use, entity use and item use share one priority: first drop a cube the
 * player carries, then fire an orange portal from the portal gun under a cooldown, then pick up or
 * release an aperture cube. Server ticks drive the portal, moon environment, laser, signal and
 * cube physics services, and server start and stop open and close the signal and diagnostics
 * sessions. The two configs are initialized last; the handlers here read them only when an event
 * fires.
 */
package com.jaltatia.portalgun;

import com.jaltatia.portalgun.aperture.button.ApertureButtonBlock;
import com.jaltatia.portalgun.aperture.button.ApertureButtonBlockEntity;
import com.jaltatia.portalgun.aperture.chamber.ApertureChamberFeatureRegistry;
import com.jaltatia.portalgun.aperture.cube.ApertureCubeEntity;
import com.jaltatia.portalgun.aperture.cube.CubePlacerItem;
import com.jaltatia.portalgun.aperture.cube.CubeType;
import com.jaltatia.portalgun.aperture.door.ApertureDoorBlock;
import com.jaltatia.portalgun.aperture.door.ApertureDoorBlockEntity;
import com.jaltatia.portalgun.aperture.laser.LaserBeamRuntime;
import com.jaltatia.portalgun.aperture.laser.LaserCatcherBlock;
import com.jaltatia.portalgun.aperture.laser.LaserCatcherBlockEntity;
import com.jaltatia.portalgun.aperture.laser.LaserEmitterBlock;
import com.jaltatia.portalgun.aperture.laser.LaserEmitterBlockEntity;
import com.jaltatia.portalgun.aperture.logic.ApertureCableBlock;
import com.jaltatia.portalgun.aperture.logic.ApertureCableBlockEntity;
import com.jaltatia.portalgun.aperture.logic.SignalPropagationService;
import com.jaltatia.portalgun.lunar.LunarPortalConfig;
import com.jaltatia.portalgun.moon.MoonEnvironmentController;
import com.jaltatia.portalgun.moon.MoonFeatureRegistry;
import com.jaltatia.portalgun.physics.bridge.CubePhysicsBridge;
import com.jaltatia.portalgun.physics.config.PhysicsEngineConfig;
import com.jaltatia.portalgun.physics.debug.PhysicsDebugCommands;
import com.jaltatia.portalgun.physics.diagnostics.PhysicsDiagnosticsService;
import com.jaltatia.portalgun.portal.PortalPlacementService;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricEntityTypeBuilder;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1747;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3620;
import net.minecraft.class_4048;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreaPortalGunMod implements ModInitializer {
    /**
     * Namespace for every identifier built by id() and the logger name; changing it changes the
     * ids of all registered content.
     */
    public static final String MOD_ID = "litewers_portal_gun";
    /**
     * A separate namespace from MOD_ID, so the moon dimension id cannot be built with id() and
     * must keep this spelling to match the dimension it names.
     */
    public static final String MOON_NAMESPACE = "litewers_portalgun";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    public static final class_2960 MOON_DIMENSION_ID = class_2960.method_60655(MOON_NAMESPACE, "moon_dimension");
    /**
     * Registry key for the moon level, built from MOON_DIMENSION_ID in the class_7924.field_41223
     * registry; other classes can compare a level's key against it.
     */
    public static final class_5321<class_1937> MOON_LEVEL = class_5321.method_29179(class_7924.field_41223, MOON_DIMENSION_ID);

    /**
     * Static fields register in declaration order during class loading, so every block must be
     * declared above the block item and block entity type that reference it; moving a block below
     * its users would pass null into those constructors.
     */
    public static final class_1792 PORTAL_GUN = class_2378.method_10230(
            class_7923.field_41178,
            id("portal_gun"),
            new PortalGunItem(new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8903))
    );

    public static final class_1792 QUANTUM_CORE = class_2378.method_10230(
            class_7923.field_41178,
            id("quantum_core"),
            new class_1792(new class_1792.class_1793().method_7894(class_1814.field_8907))
    );

    public static final class_2248 MOON_REGOLITH = class_2378.method_10230(
            class_7923.field_41175,
            id("moon_regolith"),
            new class_2248(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_15993)
                    .method_9629(1.1f, 3.4f)
                    .method_9626(class_2498.field_11529))
    );

    public static final class_2248 COMPACT_REGOLITH = class_2378.method_10230(
            class_7923.field_41175,
            id("compact_regolith"),
            new class_2248(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_15993)
                    .method_9629(1.8f, 5.2f)
                    .method_9626(class_2498.field_27202))
    );

    public static final class_2248 MOON_BASALT = class_2378.method_10230(
            class_7923.field_41175,
            id("moon_basalt"),
            new class_2248(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16009)
                    .method_9629(2.1f, 7.5f)
                    .method_9626(class_2498.field_22143))
    );

    public static final class_2248 CRACKED_BASALT = class_2378.method_10230(
            class_7923.field_41175,
            id("cracked_basalt"),
            new class_2248(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16009)
                    .method_9629(2.0f, 7.0f)
                    .method_9626(class_2498.field_22143))
    );

    public static final class_2248 IMPACT_GLASS = class_2378.method_10230(
            class_7923.field_41175,
            id("impact_glass"),
            new class_2248(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16024)
                    .method_9629(0.55f, 1.2f)
                    .method_9626(class_2498.field_11537)
                    .method_22488())
    );

    public static final class_2248 WEIGHTED_CUBE_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            id("weighted_cube_block"),
            new class_2248(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16005)
                    .method_9629(3.0f, 6.0f)
                    .method_9626(class_2498.field_11533))
    );

    public static final class_2248 COMPANION_CUBE_BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            id("companion_cube_block"),
            new class_2248(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16025)
                    .method_9629(2.8f, 6.0f)
                    .method_9626(class_2498.field_11533))
    );

    public static final class_2248 APERTURE_BUTTON = class_2378.method_10230(
            class_7923.field_41175,
            id("aperture_button"),
            new ApertureButtonBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16005)
                    .method_9629(1.5f, 6.0f)
                    .method_9626(class_2498.field_11544)
                    .method_22488())
    );

    public static final class_2248 APERTURE_DOOR = class_2378.method_10230(
            class_7923.field_41175,
            id("aperture_door"),
            new ApertureDoorBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16025)
                    .method_9629(4.0f, 12.0f)
                    .method_9626(class_2498.field_22150)
                    .method_22488())
    );

    public static final class_2248 APERTURE_CABLE = class_2378.method_10230(
            class_7923.field_41175,
            id("aperture_cable"),
            new ApertureCableBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16005)
                    .method_9629(0.9f, 4.0f)
                    .method_9626(class_2498.field_24119)
                    .method_22488())
    );

    public static final class_2248 LASER_EMITTER = class_2378.method_10230(
            class_7923.field_41175,
            id("laser_emitter"),
            new LaserEmitterBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_16020)
                    .method_9629(3.0f, 8.0f)
                    .method_9626(class_2498.field_11533))
    );

    public static final class_2248 LASER_CATCHER = class_2378.method_10230(
            class_7923.field_41175,
            id("laser_catcher"),
            new LaserCatcherBlock(class_4970.class_2251.method_9637()
                    .method_31710(class_3620.field_15987)
                    .method_9629(3.0f, 8.0f)
                    .method_9626(class_2498.field_11533))
    );

    /**
     * Block items reuse their block's path, which is allowed because the block and item registries
     * keep separate id spaces.
     */
    public static final class_1792 MOON_REGOLITH_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("moon_regolith"),
            new class_1747(MOON_REGOLITH, new class_1792.class_1793())
    );

    public static final class_1792 COMPACT_REGOLITH_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("compact_regolith"),
            new class_1747(COMPACT_REGOLITH, new class_1792.class_1793())
    );

    public static final class_1792 MOON_BASALT_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("moon_basalt"),
            new class_1747(MOON_BASALT, new class_1792.class_1793())
    );

    public static final class_1792 CRACKED_BASALT_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("cracked_basalt"),
            new class_1747(CRACKED_BASALT, new class_1792.class_1793())
    );

    public static final class_1792 IMPACT_GLASS_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("impact_glass"),
            new class_1747(IMPACT_GLASS, new class_1792.class_1793())
    );

    public static final class_1792 APERTURE_BUTTON_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("aperture_button"),
            new class_1747(APERTURE_BUTTON, new class_1792.class_1793())
    );

    public static final class_1792 APERTURE_DOOR_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("aperture_door"),
            new class_1747(APERTURE_DOOR, new class_1792.class_1793())
    );

    public static final class_1792 APERTURE_CABLE_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("aperture_cable"),
            new class_1747(APERTURE_CABLE, new class_1792.class_1793())
    );

    public static final class_1792 LASER_EMITTER_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("laser_emitter"),
            new class_1747(LASER_EMITTER, new class_1792.class_1793())
    );

    public static final class_1792 LASER_CATCHER_ITEM = class_2378.method_10230(
            class_7923.field_41178,
            id("laser_catcher"),
            new class_1747(LASER_CATCHER, new class_1792.class_1793())
    );

    /**
     * Cube placers carry a CubeType, so both cube items share one item class and differ only in
     * the type and the settings chained on them.
     */
    public static final class_1792 WEIGHTED_CUBE = class_2378.method_10230(
            class_7923.field_41178,
            id("weighted_cube"),
            new CubePlacerItem(new class_1792.class_1793().method_7889(16), CubeType.WEIGHTED)
    );

    public static final class_1792 COMPANION_CUBE = class_2378.method_10230(
            class_7923.field_41178,
            id("companion_cube"),
            new CubePlacerItem(new class_1792.class_1793().method_7889(16).method_7894(class_1814.field_8907), CubeType.COMPANION)
    );

    /**
     * One entity type serves both cube kinds. The Fabric builder gives it a 0.98 by 0.98 box,
     * tracks it within 64 blocks and sends tracked updates every tick, which keeps moving physics
     * cubes close to the server's position on clients.
     */
    public static final class_1299<ApertureCubeEntity> APERTURE_CUBE_ENTITY = class_2378.method_10230(
            class_7923.field_41177,
            id("aperture_cube"),
            FabricEntityTypeBuilder.<ApertureCubeEntity>create(class_1311.field_17715, ApertureCubeEntity::new)
                    .dimensions(class_4048.method_18385(0.98f, 0.98f))
                    .trackRangeBlocks(64)
                    .trackedUpdateRate(1)
                    .build()
    );

    /**
     * Each block entity type is bound to the single block registered above it under the same path;
     * the door, cable, emitter and catcher types follow the same pattern.
     */
    public static final class_2591<ApertureButtonBlockEntity> APERTURE_BUTTON_BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            id("aperture_button"),
            class_2591.class_2592.method_20528(ApertureButtonBlockEntity::new, APERTURE_BUTTON).method_11034(null)
    );

    public static final class_2591<ApertureDoorBlockEntity> APERTURE_DOOR_BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            id("aperture_door"),
            class_2591.class_2592.method_20528(ApertureDoorBlockEntity::new, APERTURE_DOOR).method_11034(null)
    );

    public static final class_2591<ApertureCableBlockEntity> APERTURE_CABLE_BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            id("aperture_cable"),
            class_2591.class_2592.method_20528(ApertureCableBlockEntity::new, APERTURE_CABLE).method_11034(null)
    );

    public static final class_2591<LaserEmitterBlockEntity> LASER_EMITTER_BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            id("laser_emitter"),
            class_2591.class_2592.method_20528(LaserEmitterBlockEntity::new, LASER_EMITTER).method_11034(null)
    );

    public static final class_2591<LaserCatcherBlockEntity> LASER_CATCHER_BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181,
            id("laser_catcher"),
            class_2591.class_2592.method_20528(LaserCatcherBlockEntity::new, LASER_CATCHER).method_11034(null)
    );

    /**
     * Aliases that point at the regolith block and item objects rather than registering anything
     * new, so old references resolve to the same content.
     */
    @Deprecated
    public static final class_2248 MOON_SOIL = MOON_REGOLITH;
    @Deprecated
    public static final class_1792 MOON_SOIL_ITEM = MOON_REGOLITH_ITEM;

    /**
     * The sound event is created and registered under the same portal_open id.
     */
    public static final class_3414 PORTAL_OPEN_SOUND = class_2378.method_10230(
            class_7923.field_41172,
            id("portal_open"),
            class_3414.method_47908(id("portal_open"))
    );

    /**
     * The creative tab uses a portal gun stack as its icon; the entries lambda runs later, when
     * the tab is built, so it can read the item fields regardless of their position in the class.
     */
    public static final class_1761 APERTURE_TAB = class_2378.method_10230(
            class_7923.field_44687,
            id("aperture"),
            FabricItemGroup.builder()
                    .method_47321(class_2561.method_43471("itemGroup.litewers_portal_gun.aperture"))
                    .method_47320(() -> new class_1799(PORTAL_GUN))
                    .method_47317((parameters, output) -> {
                        // Entries appear in the tab in this order; the deprecated aliases are left
                        // out because they are the same objects as the regolith entries.
                        output.method_45421(PORTAL_GUN);
                        output.method_45421(QUANTUM_CORE);
                        output.method_45421(WEIGHTED_CUBE);
                        output.method_45421(COMPANION_CUBE);
                        output.method_45421(APERTURE_BUTTON_ITEM);
                        output.method_45421(APERTURE_DOOR_ITEM);
                        output.method_45421(APERTURE_CABLE_ITEM);
                        output.method_45421(LASER_EMITTER_ITEM);
                        output.method_45421(LASER_CATCHER_ITEM);
                        output.method_45421(MOON_REGOLITH_ITEM);
                        output.method_45421(COMPACT_REGOLITH_ITEM);
                        output.method_45421(MOON_BASALT_ITEM);
                        output.method_45421(CRACKED_BASALT_ITEM);
                        output.method_45421(IMPACT_GLASS_ITEM);
                    })
                    .method_47324()
    );

    @Override
    public void onInitialize() {
        // World feature registries and networking are set up first; payload types are registered
        // before the server receivers from the same class.
        MoonFeatureRegistry.register();
        ApertureChamberFeatureRegistry.register();
        PortalGunNetworking.registerPayloadTypes();
        PortalGunNetworking.registerServer();
        PhysicsDebugCommands.register();
        // Attacking a block with the portal gun in hand returns field_5814 on both sides, while
        // any other item returns field_5811, so the portal gun gets its own result and all other
        // attacks get the alternative.
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> player.method_5998(hand).method_31574(PORTAL_GUN) ? class_1269.field_5814 : class_1269.field_5811);
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // On the server, a player who carries a cube drops it on any entity use, before the
            // cube check below. Clicking a second cube while carrying one therefore only drops the
            // first and does not pick up the second in the same click.
            if (!world.field_9236 && player instanceof class_3222 serverPlayer && dropHeldCube(serverPlayer)) {
                return class_1269.field_21466;
            }
            if (entity instanceof ApertureCubeEntity cube) {
                // In the field_9236 branch no hold is toggled; only the other branch changes cube
                // state, and it returns field_21466 or field_5814 based on whether toggleHold
                // reports success.
                if (world.field_9236) {
                    return class_1269.field_5812;
                }
                return cube.toggleHold(player) ? class_1269.field_21466 : class_1269.field_5814;
            }
            return class_1269.field_5811;
        });
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // In the field_9236 branch the callback only reports a result from the held item and
            // never places a portal or drops a cube.
            if (world.field_9236) {
                return player.method_5998(hand).method_31574(PORTAL_GUN) ? class_1269.field_5814 : class_1269.field_5811;
            }
            if (player instanceof class_3222 serverPlayer) {
                // Dropping a carried cube wins over everything else, so the same click never both
                // releases a cube and fires a portal.
                if (dropHeldCube(serverPlayer)) {
                    return class_1269.field_5812;
                }
                if (!player.method_5998(hand).method_31574(PORTAL_GUN)) {
                    return class_1269.field_5811;
                }
                // While the gun is on cooldown the click still returns field_5812 without placing,
                // which keeps the result the same as a normal gun use.
                if (serverPlayer.method_7357().method_7904(PORTAL_GUN)) {
                    return class_1269.field_5812;
                }
                // The cooldown is set only when placePortal reports success, so a failed placement
                // can be retried on the very next use, while a success blocks the block and item
                // paths until cooldownTicks have passed.
                if (PortalPlacementService.placePortal(serverPlayer, PortalColor.ORANGE)) {
                    serverPlayer.method_7357().method_7906(PORTAL_GUN, LunarPortalConfig.get().cooldownTicks);
                }
                return class_1269.field_5812;
            }
            return class_1269.field_5811;
        });
        // Same order as the block-use handler (drop cube, ignore other items, respect cooldown,
        // place orange portal), returning results that wrap the held stack.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            class_1799 stack = player.method_5998(hand);
            if (world.field_9236) {
                // In the field_9236 branch, the portal gun stack gets method_22431 and any other
                // stack gets method_22430, with no server-side action.
                return stack.method_31574(PORTAL_GUN) ? class_1271.method_22431(stack) : class_1271.method_22430(stack);
            }
            if (player instanceof class_3222 serverPlayer) {
                if (dropHeldCube(serverPlayer)) {
                    return class_1271.method_22427(stack);
                }
                if (!stack.method_31574(PORTAL_GUN)) {
                    return class_1271.method_22430(stack);
                }
                if (serverPlayer.method_7357().method_7904(PORTAL_GUN)) {
                    return class_1271.method_22427(stack);
                }
                // Fires the same orange portal as the block path; the shared cooldown check above
                // means a success in one path makes the other return early until it expires.
                if (PortalPlacementService.placePortal(serverPlayer, PortalColor.ORANGE)) {
                    serverPlayer.method_7357().method_7906(PORTAL_GUN, LunarPortalConfig.get().cooldownTicks);
                }
                return class_1271.method_22427(stack);
            }
            return class_1271.method_22430(stack);
        });
        // End-of-tick listeners are registered in this order, and Fabric calls listeners of one
        // phase in registration order, so portal state is updated before moon effects, lasers,
        // signals and cube physics each tick.
        ServerTickEvents.END_SERVER_TICK.register(PortalGunManager::tick);
        ServerTickEvents.END_SERVER_TICK.register(FreaPortalGunMod::tickMoonEnvironment);
        ServerTickEvents.END_SERVER_TICK.register(LaserBeamRuntime::finishServerTick);
        ServerTickEvents.END_SERVER_TICK.register(SignalPropagationService::tick);
        ServerTickEvents.END_SERVER_TICK.register(CubePhysicsBridge::finishServerTick);
        // The leaving player is handed to PortalGunManager through server.execute, so onPlayerLeft
        // runs as a task on the server thread rather than inside the disconnect callback.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> server.execute(() -> PortalGunManager.onPlayerLeft(handler.field_14140)));
        // Signal propagation and the diagnostics session start together and are closed in the
        // stopping hook below, so each server run gets one paired session.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            SignalPropagationService.onServerStarted(server);
            PhysicsDiagnosticsService.startSession(server);
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Shutdown order is signals, then cube physics, then diagnostics, so the diagnostics
            // session is finished last.
            SignalPropagationService.onServerStopping();
            CubePhysicsBridge.onServerStopping();
            PhysicsDiagnosticsService.finishSession();
        });
        // Configs load after all listeners are registered; this is safe here because every handler
        // in this method reads them only when an event fires.
        LunarPortalConfig.initialize();
        PhysicsEngineConfig.initialize();
        LOGGER.info("Litewer's Portal Gun initialized");
    }

    /**
     * Builds an identifier in MOD_ID's namespace, for example id("portal_gun") gives
     * litewers_portal_gun:portal_gun.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    /**
     * Runs once per server tick and hands each player from the server's player list to
     * MoonEnvironmentController, which decides per player what to do.
     */
    private static void tickMoonEnvironment(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            MoonEnvironmentController.tickPlayer(player);
        }
    }

    // Drops the first nearby cube held by this player and briefly puts the portal gun on cooldown.
    private static boolean dropHeldCube(class_3222 player) {
        // The search reaches at least 24 blocks and grows with the carry range: carryMaxRange 10
        // gives max(24, 18) = 24, while 30 gives max(24, 38) = 38. This keeps a cube carried at
        // full range inside the search area.
        double searchRadius = Math.max(24.0D, PhysicsEngineConfig.get().carryMaxRange + 8.0D);
        // Only cubes whose holder UUID equals this player's UUID match; a cube with no holder
        // yields an empty Optional and is mapped to false.
        for (ApertureCubeEntity cube : player.method_51469().method_8390(
                ApertureCubeEntity.class,
                player.method_5829().method_1014(searchRadius),
                candidate -> candidate.getHolderUuid().map(id -> id.equals(player.method_5667())).orElse(false)
        )) {
            // The loop returns on its first match, so at most one cube is dropped per call even if
            // several are held by the same player.
            cube.dropFromHolder(class_243.field_1353);
            // The 2-tick cooldown, in the same unit as cooldownTicks, makes the use handlers
            // return early for a short while after a drop, so the drop click does not also fire a
            // portal.
            player.method_7357().method_7906(PORTAL_GUN, 2);
            return true;
        }
        return false;
    }
}
