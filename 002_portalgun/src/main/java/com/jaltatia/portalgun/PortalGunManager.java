/*
 * Manages each player's pair of blue and orange surface portals, keyed by the player's UUID.
 * placePortal ray-casts from the player's eyes and gives the lunar controller first claim on the
 * shot. It then computes a placement from two adjacent support blocks, spawns a portal of the
 * chosen colour and links it once the opposite colour is also active. PAIRS, SUPPORTS and
 * PLAYER_LOADERS are shared static maps, all keyed by owner UUID. tick removes portals that are
 * dead or have lost their support blocks, and keeps the owner's destination chunk loaders in step
 * with the surviving pair.
 */
package com.jaltatia.portalgun;

import com.jaltatia.portalgun.lunar.LunarAnchorManager;
import com.jaltatia.portalgun.lunar.LunarPortalController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.chunk_loading.DimensionalChunkPos;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;

/**
 * Has only static members and a private constructor. Its state lives in the three static maps
 * below and persists across calls for each owner UUID until tick or onPlayerLeft removes the
 * entry.
 */
public final class PortalGunManager {
    private static final double PORTAL_WIDTH = 1.0;
    private static final double PORTAL_HEIGHT = 2.0;
    /**
     * Upper cap on the shot distance. getEffectiveShotRange usually returns a smaller value
     * derived from the server view distance.
     */
    private static final double SHOT_RANGE = 16384.0;
    /**
     * Chunk radius of each destination chunk loader registered for the owner in
     * updateChunkLoaders.
     */
    private static final int DEST_CHUNK_RADIUS = 3;
    /**
     * Chunk radius preloaded around each portal before linking. A radius of 4 covers a 9 by 9
     * square, which is 81 chunks per portal.
     */
    private static final int LINK_PRELOAD_CHUNK_RADIUS = 4;
    private static final Map<UUID, PortalPair> PAIRS = new HashMap<>();
    private static final Map<UUID, PortalSupportPair> SUPPORTS = new HashMap<>();
    /**
     * Records the two chunk loaders registered per owner, so that they can be compared and removed
     * later.
     */
    private static final Map<UUID, PlayerChunkLoaders> PLAYER_LOADERS = new HashMap<>();

    private PortalGunManager() {
    }

    /**
     * The shot effect is sent before any validation, so even failed shots show a beam to the hit
     * point or to the maximum range.
     */
    public static boolean placePortal(class_3222 player, PortalColor color) {
        class_3218 level = player.method_51469();
        class_243 eyePos = player.method_33571();
        double shotRange = getEffectiveShotRange(player);
        class_243 maxEnd = eyePos.method_1019(player.method_5720().method_1021(shotRange));
        class_3965 hitResult = rayTraceBlock(player, shotRange);
        class_243 shotEnd = hitResult != null ? hitResult.method_17784() : maxEnd;
        PortalGunNetworking.sendShotFx(level, eyePos, shotEnd, color);

        // The lunar controller sees every shot first, including misses. When it reports the shot
        // as handled, its success value is returned and regular placement is skipped.
        LunarPortalController.LunarShotResult lunarShot = LunarPortalController.tryCreateLunarPortal(player, color, hitResult, shotEnd);
        if (lunarShot.handled()) {
            return lunarShot.success();
        }
        if (hitResult == null) {
            return false;
        }

        class_2680 hitState = level.method_8320(hitResult.method_17777());
        // Rejects the hit when the block fails either of the first two checks that
        // isValidSupportBlock also applies.
        if (hitState.method_26215() || hitState.method_27852(class_2246.field_10499)) {
            return false;
        }

        PlacementData placement = createPlacementData(player, hitResult);
        if (placement == null) {
            return false;
        }

        Portal newPortal = createSurfacePortal(level, placement);
        if (newPortal == null) {
            return false;
        }

        UUID ownerId = player.method_5667();
        PortalPair pair = PAIRS.computeIfAbsent(ownerId, id -> new PortalPair());
        PortalSupportPair supportPair = SUPPORTS.computeIfAbsent(ownerId, id -> new PortalSupportPair());
        // The old portal of the same colour and its recorded support are cleared before the new
        // one is spawned, so each owner has at most one tracked portal per colour.
        removePortal(pair.get(color));
        supportPair.set(color, null);
        LunarAnchorManager.onRegularPortalPlaced(player, color);

        newPortal.portalTag = color.tagFor(ownerId);
        // Until a partner exists, the portal points to its own dimension and origin and is not
        // teleportable. linkPortals later replaces these settings.
        newPortal.setDestinationDimension(newPortal.method_37908().method_27983());
        newPortal.setDestination(newPortal.getOriginPos());
        newPortal.setTeleportable(false);
        newPortal.setTeleportChangesScale(false);
        newPortal.setFuseView(false);
        newPortal.renderingMergable = false;
        newPortal.setCrossPortalCollisionEnabled(true);
        newPortal.disableDefaultAnimation();
        newPortal.method_37908().method_8649(newPortal);
        pair.set(color, newPortal);
        supportPair.set(color, placement.support());

        Portal other = pair.get(color.opposite());
        // With no active partner, the new portal is only synced, and any leftover chunk loaders
        // for the owner are dropped.
        if (!isPortalActive(other)) {
            newPortal.reloadAndSyncToClientNextTick();
            spawnOpeningBlast(level, newPortal.getOriginPos(), color, player);
            clearChunkLoaders(player);
            return true;
        }

        Portal blue = pair.getBlue();
        Portal orange = pair.getOrange();
        // Both ends are preloaded and given loaders before linkPortals, so each destination is
        // loaded when teleporting is switched on.
        preloadPortalPair(blue, orange);
        updateChunkLoaders(player, blue, orange);
        linkPortals(blue, orange);
        spawnOpeningBlast(level, newPortal.getOriginPos(), color, player);
        return true;
    }

    /**
     * When the owner still has a lunar anchor, the portals and supports stay tracked, and only the
     * chunk loaders are cleared.
     */
    public static void onPlayerLeft(class_3222 player) {
        UUID ownerId = player.method_5667();
        clearChunkLoaders(player);
        if (LunarAnchorManager.hasAnchor(ownerId)) {
            return;
        }
        PortalPair pair = PAIRS.remove(ownerId);
        SUPPORTS.remove(ownerId);
        if (pair == null) {
            return;
        }
        removePortal(pair.getBlue());
        removePortal(pair.getOrange());
    }

    /**
     * Runs over every tracked owner on each call. The first two checks drop references to portals
     * that are no longer active. The next two remove live portals whose support is missing, in
     * another dimension or no longer made of valid blocks. Owners left with no portals are removed
     * from all three maps through the iterator.
     */
    public static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, PortalPair>> iterator = PAIRS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PortalPair> entry = iterator.next();
            UUID ownerId = entry.getKey();
            PortalPair pair = entry.getValue();
            PortalSupportPair supportPair = SUPPORTS.get(ownerId);
            Portal blue = pair.getBlue();
            Portal orange = pair.getOrange();

            if (!isPortalActive(blue)) {
                pair.set(PortalColor.BLUE, null);
                if (supportPair != null) {
                    supportPair.set(PortalColor.BLUE, null);
                }
                blue = null;
            }
            if (!isPortalActive(orange)) {
                pair.set(PortalColor.ORANGE, null);
                if (supportPair != null) {
                    supportPair.set(PortalColor.ORANGE, null);
                }
                orange = null;
            }

            // A null support counts as invalid here. A portal stored without a support record is
            // therefore removed on the first tick.
            if (blue != null && !hasValidSupport(blue, supportPair != null ? supportPair.getBlue() : null)) {
                removePortal(blue);
                pair.set(PortalColor.BLUE, null);
                if (supportPair != null) {
                    supportPair.set(PortalColor.BLUE, null);
                }
                blue = null;
            }
            if (orange != null && !hasValidSupport(orange, supportPair != null ? supportPair.getOrange() : null)) {
                removePortal(orange);
                pair.set(PortalColor.ORANGE, null);
                if (supportPair != null) {
                    supportPair.set(PortalColor.ORANGE, null);
                }
                orange = null;
            }

            if (blue == null && orange == null) {
                clearChunkLoaders(server, ownerId);
                SUPPORTS.remove(ownerId);
                iterator.remove();
                continue;
            }
            // Exactly one survivor: the portal is made non-teleportable again and synced, and the
            // owner's loaders are released.
            if (blue == null ^ orange == null) {
                Portal single = blue != null ? blue : orange;
                if (single != null && single.isTeleportable()) {
                    single.setTeleportable(false);
                    single.reloadAndSyncToClientNextTick();
                }
                clearChunkLoaders(server, ownerId);
                continue;
            }
            // Both portals are alive. updateChunkLoaders returns early when the targets have not
            // changed, so calling it on every tick does not re-register loaders.
            class_3222 owner = server.method_3760().method_14602(ownerId);
            if (owner != null) {
                updateChunkLoaders(owner, blue, orange);
            }
        }
    }

    /**
     * Returns null when the player's level is not the expected server level type, or when no pair
     * of valid support blocks is found. The result describes a portal 1 block wide and 2 blocks
     * tall, spanning two stacked or side-by-side blocks.
     */
    public static PlacementData createPlacementData(class_3222 player, class_3965 hitResult) {
        if (!(player.method_37908() instanceof class_3218 level)) {
            return null;
        }
        class_2350 hitDirection = hitResult.method_17780();
        class_243 normal = class_243.method_24954(hitDirection.method_10163());
        PortalSupport support;
        class_243 axisH;
        class_243 axisW;
        class_243 center;
        // Taken for hit faces whose normal lies on the vertical axis. The portal's long side then
        // follows the player's look direction, flattened onto the horizontal plane.
        if (hitDirection.method_10166().method_10178()) {
            class_243 lookFlat = new class_243(player.method_5720().field_1352, 0.0, player.method_5720().field_1350);
            // Looking almost straight up or down makes the flattened vector nearly zero. In that
            // case the player's facing direction is used instead.
            if (lookFlat.method_1027() < 1.0E-6) {
                lookFlat = class_243.method_24954(player.method_5735().method_10163());
            }
            class_2350 supportDir = class_2350.method_10147((float) lookFlat.field_1352, 0.0F, (float) lookFlat.field_1350);
            if (supportDir.method_10166().method_10178()) {
                supportDir = player.method_5735();
            }
            support = resolveHorizontalSupport(level, hitResult.method_17777(), supportDir);
            if (support == null) {
                // When the block in the look direction cannot support the portal, each direction
                // in this set is tried in order, and the first that gives a support pair also sets
                // the portal's long axis.
                for (class_2350 fallback : class_2350.class_2353.field_11062) {
                    support = resolveHorizontalSupport(level, hitResult.method_17777(), fallback);
                    if (support != null) {
                        supportDir = fallback;
                        break;
                    }
                }
            }
            if (support == null) {
                return null;
            }
            axisH = class_243.method_24954(supportDir.method_10163()).method_1029();
            axisW = axisH.method_1036(normal).method_1029();
            // Each block centre is 0.5 from the hit face, so offsetting the midpoint by 0.51 along
            // the normal places the portal 0.01 outside the surface.
            center = centerBetweenBlocks(support.firstBlockPos(), support.secondBlockPos()).method_1019(normal.method_1021(0.51));
        } else {
            // For hit faces with a horizontal normal, the height axis is world up and the support
            // is the hit block plus the block above it.
            axisH = new class_243(0.0, 1.0, 0.0);
            axisW = axisH.method_1036(normal).method_1029();
            support = resolveVerticalSupport(level, hitResult.method_17777());
            if (support == null) {
                return null;
            }
            center = centerBetweenBlocks(support.firstBlockPos(), support.secondBlockPos()).method_1019(normal.method_1021(0.51));
        }

        class_243 portalNormal = axisW.method_1036(axisH).method_1029();
        class_243 toPlayer = player.method_33571().method_1020(center);
        // Flips the width axis when the portal's facing normal points away from the shooter's
        // eyes, so the portal always faces the player who placed it.
        if (portalNormal.method_1026(toPlayer) < 0.0) {
            axisW = axisW.method_1021(-1.0);
        }
        return new PlacementData(center, axisW, axisH, support);
    }

    /**
     * Creates the portal entity but does not add it to the world. placePortal spawns it after
     * setting its tag and flags.
     */
    public static Portal createSurfacePortal(class_3218 level, PlacementData placement) {
        Portal portal = new Portal(Portal.ENTITY_TYPE, level);
        portal.setOriginPos(placement.center());
        portal.setOrientationAndSize(placement.axisW(), placement.axisH(), PORTAL_WIDTH, PORTAL_HEIGHT);
        return portal;
    }

    private static PortalSupport resolveVerticalSupport(class_3218 level, class_2338 hitPos) {
        class_2338 upper = hitPos.method_10084();
        if (!isValidSupportBlock(level, hitPos) || !isValidSupportBlock(level, upper)) {
            return null;
        }
        return new PortalSupport(level.method_27983(), hitPos.method_10062(), upper.method_10062(), true);
    }

    /**
     * First pairs the hit block with its neighbour in supportDir. Failing that, it uses the
     * opposite neighbour, stored first, so the pair stays ordered along supportDir. The hit
     * block's validity is checked in both attempts.
     */
    private static PortalSupport resolveHorizontalSupport(class_3218 level, class_2338 hitPos, class_2350 supportDir) {
        class_2338 forward = hitPos.method_10093(supportDir);
        if (isValidSupportBlock(level, hitPos) && isValidSupportBlock(level, forward)) {
            return new PortalSupport(level.method_27983(), hitPos.method_10062(), forward.method_10062(), true);
        }
        class_2338 backward = hitPos.method_10093(supportDir.method_10153());
        if (isValidSupportBlock(level, hitPos) && isValidSupportBlock(level, backward)) {
            return new PortalSupport(level.method_27983(), backward.method_10062(), hitPos.method_10062(), true);
        }
        return null;
    }

    /**
     * Averages the two block centres. For example, blocks at y 64 and y 65 give a centre at y
     * 65.0.
     */
    public static class_243 centerBetweenBlocks(class_2338 first, class_2338 second) {
        class_243 firstCenter = class_243.method_24953(first);
        class_243 secondCenter = class_243.method_24953(second);
        return firstCenter.method_1019(secondCenter).method_1021(0.5);
    }

    public static boolean isValidSupportBlock(class_3218 level, class_2338 blockPos) {
        class_2680 state = level.method_8320(blockPos);
        return !state.method_26215() && !state.method_27852(class_2246.field_10499) && state.method_51366();
    }

    /**
     * Clips against blocks only, from the eyes to the given range. Any result whose type is not
     * the one checked below becomes null, which callers treat as a miss.
     */
    private static class_3965 rayTraceBlock(class_3222 player, double shotRange) {
        class_243 eyePos = player.method_33571();
        class_243 end = eyePos.method_1019(player.method_5720().method_1021(shotRange));
        class_3959 clipContext = new class_3959(eyePos, end, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player);
        class_3965 hitResult = player.method_37908().method_17742(clipContext);
        if (hitResult.method_17783() != class_239.class_240.field_1332) {
            return null;
        }
        return hitResult;
    }

    /**
     * Example: with a view distance of 10 chunks the range is (10 + 2) * 16 = 192. A view distance
     * below 2 is raised to 2, giving 64, which is also the floor. 16384 is the ceiling.
     */
    private static double getEffectiveShotRange(class_3222 player) {
        MinecraftServer server = player.field_13995;
        if (server == null) {
            return SHOT_RANGE;
        }
        int viewDistanceChunks = Math.max(2, server.method_3760().method_14568());
        double loadedRange = (viewDistanceChunks + 2) * 16.0;
        return Math.min(SHOT_RANGE, Math.max(64.0, loadedRange));
    }

    /**
     * Does nothing unless both portals are active. Each portal's destination is set to the other's
     * dimension and origin at scale 1.0, and then the rotation is adjusted so the two faces
     * connect. Teleporting is enabled only after that.
     */
    public static void linkPortals(Portal blue, Portal orange) {
        if (!isPortalActive(blue) || !isPortalActive(orange)) {
            return;
        }
        preloadPortalPair(blue, orange);
        // A null rotation is passed here. adjustRotationToConnect on the next line then sets the
        // rotation between the two portals.
        PortalAPI.setPortalTransformation(blue, orange.method_37908().method_27983(), orange.getOriginPos(), null, 1.0);
        PortalAPI.setPortalTransformation(orange, blue.method_37908().method_27983(), blue.getOriginPos(), null, 1.0);
        PortalManipulation.adjustRotationToConnect(blue, orange);
        blue.setTeleportable(true);
        orange.setTeleportable(true);
        blue.setTeleportChangesScale(false);
        orange.setTeleportChangesScale(false);
        blue.setFuseView(false);
        orange.setFuseView(false);
        blue.renderingMergable = false;
        orange.renderingMergable = false;
        blue.disableDefaultAnimation();
        orange.disableDefaultAnimation();
        blue.reloadAndSyncToClientNextTick();
        orange.reloadAndSyncToClientNextTick();
    }

    public static void spawnOpeningBlast(class_3218 level, class_243 center, PortalColor color, class_3222 owner) {
        PortalGunNetworking.sendOpeningFx(level, center, color);
        level.method_43128(null, center.field_1352, center.field_1351, center.field_1350, FreaPortalGunMod.PORTAL_OPEN_SOUND, class_3419.field_15245, 1.0F, 1.0F);

        // Entities within a box extended by 1.25 around the centre are pushed outwards. The owner
        // and entities failing the filter are excluded.
        class_238 box = new class_238(center, center).method_1014(1.25);
        for (class_1297 entity : level.method_8333(owner, box, e -> e.method_5805() && e.method_5810())) {
            class_243 offset = entity.method_19538().method_1020(center);
            // An entity exactly at the centre has no direction to normalize, so it is skipped.
            if (offset.method_1027() < 1.0E-6) {
                continue;
            }
            double dist = Math.sqrt(offset.method_1027());
            // Force falls linearly from 1 at the centre to 0 at 1.25. Example: at distance 0.5 the
            // force is 0.6, giving an outward push of 0.108 and a lift of 0.018. Corners of the
            // box lie beyond 1.25 and get zero force.
            double force = Math.max(0.0, 1.0 - (dist / 1.25));
            class_243 push = offset.method_1029().method_1021(0.18 * force).method_1031(0.0, 0.03 * force, 0.0);
            entity.method_18799(entity.method_18798().method_1019(push));
            // Marks the entity so its changed velocity is sent to clients.
            entity.field_6037 = true;
        }
    }

    /**
     * Inactive or null portals are ignored, so calling this on an empty colour slot is harmless.
     */
    public static void removePortal(Portal portal) {
        if (!isPortalActive(portal)) {
            return;
        }
        portal.method_5650(class_1297.class_5529.field_26998);
    }

    public static boolean isPortalActive(Portal portal) {
        return portal != null && portal.method_5805() && !portal.method_31481();
    }

    /**
     * Airborne supports created by airSupport skip the block check and only need the portal to
     * stay in the recorded dimension.
     */
    private static boolean hasValidSupport(Portal portal, PortalSupport support) {
        if (!isPortalActive(portal) || support == null) {
            return false;
        }
        if (!(portal.method_37908() instanceof class_3218 level)) {
            return false;
        }
        if (!Objects.equals(level.method_27983(), support.dimension())) {
            return false;
        }
        if (!support.requiresSolidBlocks()) {
            return true;
        }
        return isValidSupportBlock(level, support.firstBlockPos()) && isValidSupportBlock(level, support.secondBlockPos());
    }

    public static void preloadPortalPair(Portal first, Portal second) {
        if (!isPortalActive(first) || !isPortalActive(second)) {
            return;
        }
        if (first.method_37908() instanceof class_3218 firstLevel) {
            preloadChunksAround(firstLevel, class_2338.method_49638(first.getOriginPos()), LINK_PRELOAD_CHUNK_RADIUS);
        }
        if (second.method_37908() instanceof class_3218 secondLevel) {
            preloadChunksAround(secondLevel, class_2338.method_49638(second.getOriginPos()), LINK_PRELOAD_CHUNK_RADIUS);
        }
    }

    /**
     * Loads every chunk in the square around the centre chunk. For example, radius 4 loads chunk x
     * and z offsets from -4 to 4.
     */
    private static void preloadChunksAround(class_3218 level, class_2338 centerPos, int chunkRadius) {
        class_1923 centerChunk = new class_1923(centerPos);
        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                level.method_8497(centerChunk.field_9181 + dx, centerChunk.field_9180 + dz);
            }
        }
    }

    /**
     * Each loader targets the opposite portal's chunk, so the blue loader covers the orange
     * portal's surroundings and the orange loader covers the blue portal's. Loaders are rebuilt
     * only when either target chunk changes.
     */
    public static void updateChunkLoaders(class_3222 player, Portal blue, Portal orange) {
        if (!isPortalActive(blue) || !isPortalActive(orange)) {
            clearChunkLoaders(player);
            return;
        }
        DimensionalChunkPos blueTargetPos = new DimensionalChunkPos(
            orange.method_37908().method_27983(),
            new class_1923(class_2338.method_49638(orange.getOriginPos()))
        );
        DimensionalChunkPos orangeTargetPos = new DimensionalChunkPos(
            blue.method_37908().method_27983(),
            new class_1923(class_2338.method_49638(blue.getOriginPos()))
        );
        PlayerChunkLoaders existing = PLAYER_LOADERS.get(player.method_5667());
        if (existing != null && existing.matches(blueTargetPos, orangeTargetPos)) {
            return;
        }

        // The previous loaders are removed from the player before the new ones are added, so at
        // most two loaders per owner are registered through this map.
        clearChunkLoaders(player);
        ChunkLoader blueViewLoader = new ChunkLoader(blueTargetPos, DEST_CHUNK_RADIUS);
        ChunkLoader orangeViewLoader = new ChunkLoader(orangeTargetPos, DEST_CHUNK_RADIUS);
        PortalAPI.addChunkLoaderForPlayer(player, blueViewLoader);
        PortalAPI.addChunkLoaderForPlayer(player, orangeViewLoader);
        PLAYER_LOADERS.put(player.method_5667(), new PlayerChunkLoaders(blueTargetPos, orangeTargetPos, blueViewLoader, orangeViewLoader));
    }

    public static void clearChunkLoaders(class_3222 player) {
        PlayerChunkLoaders loaders = PLAYER_LOADERS.remove(player.method_5667());
        if (loaders == null) {
            return;
        }
        PortalAPI.removeChunkLoaderForPlayer(player, loaders.blueViewLoader);
        PortalAPI.removeChunkLoaderForPlayer(player, loaders.orangeViewLoader);
    }

    /**
     * When the owner is offline, the stored record is dropped without calling
     * removeChunkLoaderForPlayer, because no player object is available.
     */
    public static void clearChunkLoaders(MinecraftServer server, UUID ownerId) {
        class_3222 owner = server.method_3760().method_14602(ownerId);
        if (owner == null) {
            PLAYER_LOADERS.remove(ownerId);
            return;
        }
        clearChunkLoaders(owner);
    }

    /**
     * Stores an externally created portal under the owner without spawning, linking or syncing it.
     * The caller must pass a support, or the next tick removes the portal.
     */
    public static boolean registerPortal(UUID ownerId, PortalColor color, Portal portal, PortalSupport support) {
        if (!isPortalActive(portal)) {
            return false;
        }
        PortalPair pair = PAIRS.computeIfAbsent(ownerId, id -> new PortalPair());
        PortalSupportPair supportPair = SUPPORTS.computeIfAbsent(ownerId, id -> new PortalSupportPair());
        removePortal(pair.get(color));
        pair.set(color, portal);
        supportPair.set(color, support);
        return true;
    }

    /**
     * Both positions are the anchor, and requiresSolidBlocks is false. A portal with this support
     * stays valid for as long as it remains in this dimension.
     */
    public static PortalSupport airSupport(class_5321<class_1937> dimension, class_2338 anchorPos) {
        return new PortalSupport(dimension, anchorPos.method_10062(), anchorPos.method_10062(), false);
    }

    /**
     * Creates empty entries for unknown owners. tick removes such entries on its next pass,
     * because neither slot holds a portal.
     */
    public static void resetOwnerPortals(UUID ownerId) {
        PortalPair pair = PAIRS.computeIfAbsent(ownerId, id -> new PortalPair());
        PortalSupportPair supports = SUPPORTS.computeIfAbsent(ownerId, id -> new PortalSupportPair());
        removePortal(pair.getBlue());
        removePortal(pair.getOrange());
        pair.set(PortalColor.BLUE, null);
        pair.set(PortalColor.ORANGE, null);
        supports.set(PortalColor.BLUE, null);
        supports.set(PortalColor.ORANGE, null);
    }

    /**
     * Always returns a pair, creating and storing an empty one if the owner has none.
     */
    public static PortalPair getPortalPair(UUID ownerId) {
        return PAIRS.computeIfAbsent(ownerId, id -> new PortalPair());
    }

    public static PortalSupportPair getSupportPair(UUID ownerId) {
        return SUPPORTS.computeIfAbsent(ownerId, id -> new PortalSupportPair());
    }

    /**
     * Centre and width and height axes ready for setOrientationAndSize, together with the support
     * blocks the placement was derived from.
     */
    public record PlacementData(class_243 center, class_243 axisW, class_243 axisH, PortalSupport support) {
    }

    /**
     * Two block positions that must stay valid for the portal to survive tick, in the dimension
     * where they were checked. When requiresSolidBlocks is false, only the dimension is checked.
     */
    public record PortalSupport(
        class_5321<class_1937> dimension,
        class_2338 firstBlockPos,
        class_2338 secondBlockPos,
        boolean requiresSolidBlocks
    ) {
    }

    /**
     * Keeps the target chunk positions together with the loaders, so that updateChunkLoaders can
     * tell whether a rebuild is needed and clearChunkLoaders can remove the exact instances that
     * were added.
     */
    private static final class PlayerChunkLoaders {
        private final DimensionalChunkPos blueTargetPos;
        private final DimensionalChunkPos orangeTargetPos;
        private final ChunkLoader blueViewLoader;
        private final ChunkLoader orangeViewLoader;

        private PlayerChunkLoaders(
            DimensionalChunkPos blueTargetPos,
            DimensionalChunkPos orangeTargetPos,
            ChunkLoader blueViewLoader,
            ChunkLoader orangeViewLoader
        ) {
            this.blueTargetPos = blueTargetPos;
            this.orangeTargetPos = orangeTargetPos;
            this.blueViewLoader = blueViewLoader;
            this.orangeViewLoader = orangeViewLoader;
        }

        private boolean matches(DimensionalChunkPos blueTargetPos, DimensionalChunkPos orangeTargetPos) {
            return Objects.equals(this.blueTargetPos, blueTargetPos) && Objects.equals(this.orangeTargetPos, orangeTargetPos);
        }
    }

    /**
     * Holds the support for each colour slot, in parallel with the portal pair. Callers such as
     * tick may find either slot null.
     */
    public static final class PortalSupportPair {
        private PortalSupport blue;
        private PortalSupport orange;

        public PortalSupport getBlue() {
            return blue;
        }

        public PortalSupport getOrange() {
            return orange;
        }

        /**
         * Every colour other than BLUE is written to the orange slot.
         */
        public void set(PortalColor color, PortalSupport support) {
            if (color == PortalColor.BLUE) {
                this.blue = support;
            } else {
                this.orange = support;
            }
        }
    }
}
