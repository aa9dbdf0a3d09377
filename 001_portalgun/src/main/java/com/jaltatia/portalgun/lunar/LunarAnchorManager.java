/*
 * Keeps one lunar anchor per owner: a pair of linked portals, one in the player's current level
 * and one in FreaPortalGunMod.MOON_LEVEL, recorded both in LunarAnchorSavedData and in the
 * in-memory RUNTIME_ANCHORS map. createOrUpdateLunarAnchor reuses or places the local end, then
 * picks a moon spot by scaling the player's x/z and searching outward in rings. It spawns both
 * ends through MoonPortalEntity, registers them with PortalGunManager, links them with
 * TeleportHandler, then saves and broadcasts the record. At server start, anchors are rebuilt
 * oldest first, and every 80 ticks tick respawns a pair that has gone or moves the moon end when
 * its floor check fails. Choosing a moon spot writes blocks: it lays a regolith floor and clears
 * the blocks where the portal will stand. Record changes go through PortalGunNetworking to the
 * owner and to players standing in the moon level.
 */
package com.jaltatia.portalgun.lunar;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.PortalColor;
import com.jaltatia.portalgun.PortalGunManager;
import com.jaltatia.portalgun.PortalGunNetworking;
import com.jaltatia.portalgun.PortalPair;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import qouteall.imm_ptl.core.portal.Portal;

public final class LunarAnchorManager {

    /**
     * In-memory copy of the live anchors, keyed by owner UUID, so each owner has at most one. It
     * is emptied on server start and stop, filled by putAnchor and restoreAnchor, and read by
     * tick, hasAnchor and the bulk sync.
     */
    private static final Map<UUID, LunarAnchorSavedData.AnchorData> RUNTIME_ANCHORS = new HashMap<>();
    /**
     * Spacing in blocks both between the rings and between the columns sampled on each ring in
     * resolveMoonSurfaceCenter.
     */
    private static final int HEIGHT_SEARCH_STEP = 2;

    private LunarAnchorManager() {
    }

    /**
     * Returns true only when both ends are active, registered, linked, saved and synced. On
     * failure it removes a source portal it spawned itself, but a reused source portal is left in
     * place. The old moon-colour portal is removed before the new moon end spawns, so a failed
     * moon spawn leaves that colour empty.
     */
    public static boolean createOrUpdateLunarAnchor(class_3222 player, PortalColor sourceColor, class_243 shotEnd) {
        MinecraftServer server = player.field_13995;
        if (server == null) {
            return false;
        }

        class_3218 sourceLevel = player.method_51469();
        class_3218 moonLevel = server.method_3847(FreaPortalGunMod.MOON_LEVEL);
        if (moonLevel == null) {
            return false;
        }

        UUID ownerId = player.method_5667();
        PortalPair pair = PortalGunManager.getPortalPair(ownerId);
        PortalGunManager.PortalSupportPair supportPair = PortalGunManager.getSupportPair(ownerId);

        // The colour that was fired stays in this level and the opposite colour goes to the moon.
        // Firing BLUE, for example, keeps blue here and puts the opposite colour on the moon.
        PortalColor localColor = sourceColor;
        PortalColor moonColor = sourceColor.opposite();

        Portal sourcePortal = pair.get(localColor);
        boolean createdSourcePortal = false;
        class_243 sourceCenter;
        class_243 sourceAxisW;
        class_243 sourceAxisH;

        // The existing portal is reused only if it is active and in the player's current level. A
        // same-colour portal in another level is removed and replaced.
        if (PortalGunManager.isPortalActive(sourcePortal) && sourcePortal.method_37908().method_27983().equals(sourceLevel.method_27983())) {
            sourceCenter = sourcePortal.getOriginPos();
            sourceAxisW = sourcePortal.getAxisW();
            sourceAxisH = sourcePortal.getAxisH();
        } else {
            // The slot and its support entry are cleared before the new spawn, so a failed
            // placement leaves no stale portal behind.
            PortalGunManager.removePortal(sourcePortal);
            pair.set(localColor, null);
            supportPair.set(localColor, null);

            // Looks for a local spot with the portal facing back toward the player: ground ahead,
            // then ground around the feet, then open air near the eyes.
            PlacementPair placementPair = resolvePlacements(player, sourceLevel, moonLevel);
            if (placementPair == null) {
                return false;
            }

            sourceCenter = placementPair.sourceCenter();
            sourceAxisW = placementPair.sourceAxisW();
            sourceAxisH = placementPair.sourceAxisH();

            sourcePortal = MoonPortalEntity.spawn(sourceLevel, ownerId, localColor, sourceCenter, sourceAxisW, sourceAxisH);
            if (!PortalGunManager.isPortalActive(sourcePortal)) {
                PortalGunManager.removePortal(sourcePortal);
                return false;
            }
            createdSourcePortal = true;
            // The support entry is registered at the block that holds the portal center.
            PortalGunManager.registerPortal(ownerId, localColor, sourcePortal, PortalGunManager.airSupport(sourceLevel.method_27983(), class_2338.method_49638(sourceCenter)));
        }

        // The moon end always stands upright. It is turned from the source portal's facing, or
        // from the look vector when that facing has no horizontal part.
        PortalAxes moonAxes = buildMoonAxes(sourceAxisW, sourceAxisH, player.method_5720());
        class_243 moonAxisW = moonAxes.axisW();
        class_243 moonAxisH = moonAxes.axisH();
        class_243 moonCenter = findMoonCenter(player, moonLevel, moonAxisW);

        // The rollback touches only a portal spawned in this call; a reused source portal is kept.
        if (moonCenter == null) {
            if (createdSourcePortal) {
                PortalGunManager.removePortal(sourcePortal);
                pair.set(localColor, null);
                supportPair.set(localColor, null);
            }
            return false;
        }

        Portal oldMoonPortal = pair.get(moonColor);
        PortalGunManager.removePortal(oldMoonPortal);
        pair.set(moonColor, null);
        supportPair.set(moonColor, null);

        Portal moonPortal = MoonPortalEntity.spawn(moonLevel, ownerId, moonColor, moonCenter, moonAxisW, moonAxisH);
        if (!PortalGunManager.isPortalActive(moonPortal)) {
            PortalGunManager.removePortal(moonPortal);
            if (createdSourcePortal) {
                PortalGunManager.removePortal(sourcePortal);
                pair.set(localColor, null);
                supportPair.set(localColor, null);
            }
            return false;
        }
        PortalGunManager.registerPortal(ownerId, moonColor, moonPortal, PortalGunManager.airSupport(moonLevel.method_27983(), class_2338.method_49638(moonCenter)));

        // Runs only after both colours are registered, so the chunk loaders see the final blue and
        // orange portals.
        PortalGunManager.updateChunkLoaders(player, pair.getBlue(), pair.getOrange());
        TeleportHandler.connectBidirectional(sourcePortal, moonPortal);
        spawnSkyShotParticles(sourceLevel, player.method_33571(), shotEnd, sourceColor);
        spawnMoonAnchorParticles(moonLevel, moonCenter, moonColor);

        // The last argument is stored as createdAt, which onServerStarted uses to order
        // restoration.
        LunarAnchorSavedData.AnchorData anchorData = new LunarAnchorSavedData.AnchorData(
            ownerId,
            localColor,
            sourcePortal.method_37908().method_27983(),
            sourceCenter,
            sourceAxisW,
            sourceAxisH,
            moonLevel.method_27983(),
            moonCenter,
            moonAxisW,
            moonAxisH,
            sourceLevel.method_8510()
        );

        // The record is saved and put in RUNTIME_ANCHORS before any client is told about it.
        putAnchor(server, anchorData);
        syncAnchorUpsert(server, anchorData);
        return true;
    }

    /**
     * Drops the owner's anchor record when they place an ordinary portal of either anchor colour.
     * Only the record and the clients' copies are cleared; the portal entities themselves are not
     * touched here.
     */
    public static void onRegularPortalPlaced(class_3222 player, PortalColor color) {
        MinecraftServer server = player.field_13995;
        if (server == null) {
            return;
        }

        // The check reads the in-memory map first and falls back to saved data, so an anchor that
        // failed to restore still counts.
        Optional<LunarAnchorSavedData.AnchorData> existing = getAnchor(server, player.method_5667());
        if (existing.isEmpty()) {
            return;
        }

        LunarAnchorSavedData.AnchorData anchor = existing.get();
        if (anchor.sourceColor() != color && anchor.sourceColor().opposite() != color) {
            return;
        }

        removeAnchor(server, player.method_5667());
    }

    /**
     * Clears the in-memory map and rebuilds every saved anchor in createdAt order, oldest first.
     * Each restore removes all of that owner's tagged portals before spawning new ones.
     */
    public static void onServerStarted(MinecraftServer server) {
        RUNTIME_ANCHORS.clear();
        LunarAnchorSavedData savedData = LunarAnchorSavedData.get(server);
        List<LunarAnchorSavedData.AnchorData> sorted = new ArrayList<>(savedData.getAll());
        sorted.sort(Comparator.comparingLong(LunarAnchorSavedData.AnchorData::createdAt));
        for (LunarAnchorSavedData.AnchorData anchor : sorted) {
            restoreAnchor(server, anchor);
        }
    }

    public static void onServerStopping() {
        RUNTIME_ANCHORS.clear();
    }

    public static boolean hasAnchor(UUID ownerId) {
        return RUNTIME_ANCHORS.containsKey(ownerId);
    }

    public static void tick(MinecraftServer server) {
        // Anchors are only checked every 80 ticks
        if (server.method_3780() % 80 != 0) {
            return;
        }

        // Iterates a snapshot, because restoreAnchor and repositionMoonAnchor write into
        // RUNTIME_ANCHORS during the loop.
        for (LunarAnchorSavedData.AnchorData anchor : new ArrayList<>(RUNTIME_ANCHORS.values())) {
            PortalPair pair = PortalGunManager.getPortalPair(anchor.ownerId());
            Portal source = pair.get(anchor.sourceColor());
            Portal moon = pair.get(anchor.sourceColor().opposite());

            // If either end is missing or inactive, the whole pair is rebuilt from the record.
            if (!PortalGunManager.isPortalActive(source) || !PortalGunManager.isPortalActive(moon)) {
                restoreAnchor(server, anchor);
                continue;
            }

            // The floor test reads the stored moonPos, so a moon end that was moved is judged at
            // its recorded spot.
            if (!isMoonAnchorSafe(server, anchor)) {
                repositionMoonAnchor(server, anchor);
            }
        }
    }

    /**
     * Only players now in the moon level get the full anchor list; players elsewhere receive
     * single updates through syncAnchorUpsert when they own the anchor.
     */
    public static void onPlayerJoinOrDimensionChange(class_3222 player) {
        if (!player.method_37908().method_27983().equals(FreaPortalGunMod.MOON_LEVEL)) {
            return;
        }
        PortalGunNetworking.sendLunarAnchorBulk(player, RUNTIME_ANCHORS.values());
    }

    /**
     * Rebuilds both ends from a record. It returns without touching RUNTIME_ANCHORS if either
     * level is missing, no moon spot is found, or either spawn fails.
     */
    private static void restoreAnchor(MinecraftServer server, LunarAnchorSavedData.AnchorData anchor) {
        class_3218 sourceLevel = server.method_3847(anchor.sourceDimension());
        class_3218 moonLevel = server.method_3847(anchor.moonDimension());
        if (sourceLevel == null || moonLevel == null) {
            return;
        }

        // Every portal tagged for this owner is removed, in any level and of both colours,
        // together with the owner's PortalGunManager state. This includes ordinary portals not
        // tied to the anchor.
        removeTaggedPortals(server, anchor.ownerId());
        PortalGunManager.resetOwnerPortals(anchor.ownerId());

        // The stored moon spot is searched again because the terrain may have changed. The wider
        // spawn-area search is the fallback.
        class_243 normalizedMoonPos = normalizeMoonCenter(moonLevel, anchor.moonPos(), anchor.moonAxisW());
        if (normalizedMoonPos == null) {
            normalizedMoonPos = forceMoonFallbackCenter(moonLevel, anchor.moonAxisW());
        }
        if (normalizedMoonPos == null) {
            return;
        }

        // The source end is spawned at the stored position and axes with no ground search.
        Portal sourcePortal = MoonPortalEntity.spawn(
            sourceLevel,
            anchor.ownerId(),
            anchor.sourceColor(),
            anchor.sourcePos(),
            anchor.sourceAxisW(),
            anchor.sourceAxisH()
        );

        Portal moonPortal = MoonPortalEntity.spawn(
            moonLevel,
            anchor.ownerId(),
            anchor.sourceColor().opposite(),
            normalizedMoonPos,
            anchor.moonAxisW(),
            anchor.moonAxisH()
        );

        // If either end is inactive, both are removed so that no half pair is left behind.
        if (!PortalGunManager.isPortalActive(sourcePortal) || !PortalGunManager.isPortalActive(moonPortal)) {
            PortalGunManager.removePortal(sourcePortal);
            PortalGunManager.removePortal(moonPortal);
            return;
        }

        TeleportHandler.connectBidirectional(sourcePortal, moonPortal);
        PortalGunManager.registerPortal(anchor.ownerId(), anchor.sourceColor(), sourcePortal,
            PortalGunManager.airSupport(sourceLevel.method_27983(), class_2338.method_49638(anchor.sourcePos())));
        PortalGunManager.registerPortal(anchor.ownerId(), anchor.sourceColor().opposite(), moonPortal,
            PortalGunManager.airSupport(moonLevel.method_27983(), class_2338.method_49638(normalizedMoonPos)));

        // Saved data is rewritten only when the moon end had to move; the in-memory map is always
        // updated.
        LunarAnchorSavedData.AnchorData liveAnchor = anchor;
        if (!normalizedMoonPos.equals(anchor.moonPos())) {
            liveAnchor = new LunarAnchorSavedData.AnchorData(
                anchor.ownerId(),
                anchor.sourceColor(),
                anchor.sourceDimension(),
                anchor.sourcePos(),
                anchor.sourceAxisW(),
                anchor.sourceAxisH(),
                anchor.moonDimension(),
                normalizedMoonPos,
                anchor.moonAxisW(),
                anchor.moonAxisH(),
                anchor.createdAt()
            );
            putAnchor(server, liveAnchor);
        }

        RUNTIME_ANCHORS.put(liveAnchor.ownerId(), liveAnchor);

        // Chunk loaders and client sync run only while the owner is online, so moon-level players
        // hear of a restore only in that case.
        class_3222 owner = server.method_3760().method_14602(liveAnchor.ownerId());
        if (owner != null) {
            PortalPair pair = PortalGunManager.getPortalPair(liveAnchor.ownerId());
            PortalGunManager.updateChunkLoaders(owner, pair.getBlue(), pair.getOrange());
            syncAnchorUpsert(server, liveAnchor);
        }
    }

    /**
     * The test uses the recorded moon position and width axis. A missing moon level counts as a
     * failure, which leads to repositionMoonAnchor.
     */
    private static boolean isMoonAnchorSafe(MinecraftServer server, LunarAnchorSavedData.AnchorData anchor) {
        class_3218 moonLevel = server.method_3847(anchor.moonDimension());
        if (moonLevel == null) {
            return false;
        }
        return hasStableFloor(moonLevel, anchor.moonPos(), anchor.moonAxisW());
    }

    /**
     * Moves only the moon end and keeps the live source portal. If the source is gone, this falls
     * back to a full restoreAnchor.
     */
    private static void repositionMoonAnchor(MinecraftServer server, LunarAnchorSavedData.AnchorData anchor) {
        class_3218 moonLevel = server.method_3847(anchor.moonDimension());
        if (moonLevel == null) {
            return;
        }

        PortalPair pair = PortalGunManager.getPortalPair(anchor.ownerId());
        Portal sourcePortal = pair.get(anchor.sourceColor());
        if (!PortalGunManager.isPortalActive(sourcePortal)) {
            restoreAnchor(server, anchor);
            return;
        }

        PortalGunManager.PortalSupportPair supportPair = PortalGunManager.getSupportPair(anchor.ownerId());
        // The search starts at the old moon spot, so the new end lands nearby when it can.
        class_243 newMoonCenter = normalizeMoonCenter(moonLevel, anchor.moonPos(), anchor.moonAxisW());
        if (newMoonCenter == null) {
            newMoonCenter = forceMoonFallbackCenter(moonLevel, anchor.moonAxisW());
        }
        if (newMoonCenter == null) {
            return;
        }
        // The old moon portal is removed only after a new spot is found, so a failed search leaves
        // it in place.
        Portal oldMoonPortal = pair.get(anchor.sourceColor().opposite());
        PortalGunManager.removePortal(oldMoonPortal);
        pair.set(anchor.sourceColor().opposite(), null);
        supportPair.set(anchor.sourceColor().opposite(), null);

        Portal moonPortal = MoonPortalEntity.spawn(
            moonLevel,
            anchor.ownerId(),
            anchor.sourceColor().opposite(),
            newMoonCenter,
            anchor.moonAxisW(),
            anchor.moonAxisH()
        );
        if (!PortalGunManager.isPortalActive(moonPortal)) {
            PortalGunManager.removePortal(moonPortal);
            return;
        }

        TeleportHandler.connectBidirectional(sourcePortal, moonPortal);
        PortalGunManager.registerPortal(anchor.ownerId(), anchor.sourceColor().opposite(), moonPortal,
            PortalGunManager.airSupport(moonLevel.method_27983(), class_2338.method_49638(newMoonCenter)));

        // The source fields come from the live portal rather than the old record, so any drift of
        // that portal is captured.
        LunarAnchorSavedData.AnchorData updated = new LunarAnchorSavedData.AnchorData(
            anchor.ownerId(),
            anchor.sourceColor(),
            sourcePortal.method_37908().method_27983(),
            sourcePortal.getOriginPos(),
            sourcePortal.getAxisW(),
            sourcePortal.getAxisH(),
            anchor.moonDimension(),
            newMoonCenter,
            anchor.moonAxisW(),
            anchor.moonAxisH(),
            anchor.createdAt()
        );

        putAnchor(server, updated);
        syncAnchorUpsert(server, updated);
        class_3222 owner = server.method_3760().method_14602(anchor.ownerId());
        if (owner != null) {
            PortalGunManager.updateChunkLoaders(owner, pair.getBlue(), pair.getOrange());
        }
    }

    /**
     * Writes the record to saved data and the in-memory map under the owner's UUID. An existing
     * record for that owner is replaced.
     */
    private static void putAnchor(MinecraftServer server, LunarAnchorSavedData.AnchorData anchorData) {
        LunarAnchorSavedData savedData = LunarAnchorSavedData.get(server);
        savedData.put(anchorData);
        RUNTIME_ANCHORS.put(anchorData.ownerId(), anchorData);
    }

    /**
     * Prefers the in-memory record and reads saved data only when the owner has no runtime entry.
     */
    private static Optional<LunarAnchorSavedData.AnchorData> getAnchor(MinecraftServer server, UUID ownerId) {
        LunarAnchorSavedData.AnchorData runtime = RUNTIME_ANCHORS.get(ownerId);
        if (runtime != null) {
            return Optional.of(runtime);
        }
        return LunarAnchorSavedData.get(server).get(ownerId);
    }

    /**
     * Removes the record from saved data and from memory, then tells the same audience as
     * syncAnchorUpsert.
     */
    private static void removeAnchor(MinecraftServer server, UUID ownerId) {
        LunarAnchorSavedData savedData = LunarAnchorSavedData.get(server);
        savedData.remove(ownerId);
        RUNTIME_ANCHORS.remove(ownerId);
        syncAnchorRemove(server, ownerId);
    }

    /**
     * Sends the record to its owner wherever they are and to every player in the moon level. Other
     * players get nothing.
     */
    private static void syncAnchorUpsert(MinecraftServer server, LunarAnchorSavedData.AnchorData anchor) {
        for (class_3222 target : server.method_3760().method_14571()) {
            if (target.method_5667().equals(anchor.ownerId()) || target.method_37908().method_27983().equals(FreaPortalGunMod.MOON_LEVEL)) {
                PortalGunNetworking.sendLunarAnchorUpsert(target, anchor);
            }
        }
    }

    private static void syncAnchorRemove(MinecraftServer server, UUID ownerId) {
        for (class_3222 target : server.method_3760().method_14571()) {
            if (target.method_5667().equals(ownerId) || target.method_37908().method_27983().equals(FreaPortalGunMod.MOON_LEVEL)) {
                PortalGunNetworking.sendLunarAnchorRemove(target, ownerId);
            }
        }
    }

    /**
     * Builds a vertical frame that faces back toward the player and returns null if no local spot
     * is found.
     */
    private static PlacementPair resolvePlacements(class_3222 player, class_3218 sourceLevel, class_3218 moonLevel) {
        class_243 look = player.method_5720();
        class_243 lookFlat = new class_243(look.field_1352, 0.0, look.field_1350);
        // A look vector that is almost straight up or down has a horizontal part shorter than 0.01
        // (squared below 0.0001), so the facing direction is used instead.
        if (lookFlat.method_1027() < 0.0001) {
            class_2350 direction = player.method_5735();
            lookFlat = class_243.method_24954(direction.method_10163());
        }
        lookFlat = lookFlat.method_1029();

        // The normal is the flat look reversed, and the width axis is derived from the up axis and
        // that normal. A near-zero result falls back to +X.
        class_243 normal = lookFlat.method_1021(-1.0);
        class_243 axisH = new class_243(0.0, 1.0, 0.0);
        class_243 axisW = axisH.method_1036(normal).method_1029();
        if (axisW.method_1027() < 1.0e-6) {
            axisW = new class_243(1.0, 0.0, 0.0);
        }

        // The local searches run from strictest to loosest: smooth ground ahead with a floor and
        // clear space, then any ground within 6 blocks, then open space near the eyes with no
        // floor.
        class_243 sourceCenter = findLocalGroundCenter(sourceLevel, player, axisW);
        if (sourceCenter == null) {
            sourceCenter = forceSourceFallbackCenter(sourceLevel, player, axisW);
        }
        if (sourceCenter == null) {
            sourceCenter = resolveAirSourceCenter(sourceLevel, player, axisW);
        }
        if (sourceCenter == null) {
            return null;
        }

        class_243 moonCenter = findMoonCenter(player, moonLevel, axisW);
        if (moonCenter == null) {
            moonCenter = forceMoonFallbackCenter(moonLevel, axisW);
        }
        if (moonCenter == null) {
            return null;
        }
        // The width axis of the moon frame is the negated source width axis, with the same up
        // axis.
        class_243 moonAxisW = axisW.method_1021(-1.0);
        class_243 moonAxisH = axisH;
        return new PlacementPair(sourceCenter, axisW, axisH, moonCenter, moonAxisW, moonAxisH);
    }

    /**
     * Walks 9 points ahead along the flat look and returns the first that has smooth ground, clear
     * portal space and a stable floor.
     */
    private static class_243 findLocalGroundCenter(class_3218 level, class_3222 player, class_243 axisW) {
        class_243 look = player.method_5720();
        class_243 lookFlat = new class_243(look.field_1352, 0.0, look.field_1350);
        if (lookFlat.method_1027() < 1.0e-4) {
            lookFlat = class_243.method_24954(player.method_5735().method_10163());
        }
        lookFlat = lookFlat.method_1029();

        for (int i = 0; i < 9; i++) {
            // The sample distances are 2.0, 3.1, 4.2 and so on up to 2.0 + 8 × 1.1 = 10.8 blocks.
            double distance = 2.0 + i * 1.1;
            int x = (int) Math.floor(player.method_23317() + lookFlat.field_1352 * distance);
            int z = (int) Math.floor(player.method_23321() + lookFlat.field_1350 * distance);

            class_2338 feet = validateGroundFeet(level, x, z, true);
            if (feet == null) {
                continue;
            }

            class_243 center = centerFromFeet(feet);
            if (isPortalPlacementSafe(level, center, axisW)) {
                return center;
            }
        }
        return null;
    }

    /**
     * Maps the player's x/z to the moon by moonCoordinateScale and searches within
     * safeSearchRadius. It then tries around moon spawn if enabled, and last the forced spawn
     * fallback.
     */
    private static class_243 findMoonCenter(class_3222 player, class_3218 moonLevel, class_243 axisW) {
        LunarPortalConfig config = LunarPortalConfig.get();
        // With a scale of 0.125, for example, player x 1000.4 becomes round(125.05) = 125.
        int baseX = Math.round((float) player.method_23317() * config.moonCoordinateScale);
        int baseZ = Math.round((float) player.method_23321() * config.moonCoordinateScale);

        class_243 center = resolveMoonSurfaceCenter(moonLevel, baseX, baseZ, axisW, config.safeSearchRadius);
        if (center != null) {
            return center;
        }

        if (config.fallbackToMoonSpawn) {
            class_2338 spawn = moonLevel.method_43126();
            // The spawn search radius is at least 64, or twice safeSearchRadius when that is
            // larger.
            center = resolveMoonSurfaceCenter(moonLevel, spawn.method_10263(), spawn.method_10260(), axisW, Math.max(64, config.safeSearchRadius * 2));
            if (center != null) {
                return center;
            }
        }

        return forceMoonFallbackCenter(moonLevel, axisW);
    }

    /**
     * Ground-only search for the source end with no smoothness check. It tries the player's
     * column, then square rings of radius 1 to 6, and finally the column 2.2 blocks ahead.
     */
    private static class_243 forceSourceFallbackCenter(class_3218 level, class_3222 player, class_243 axisW) {
        int baseX = (int) Math.floor(player.method_23317());
        int baseZ = (int) Math.floor(player.method_23321());

        class_2338 feet = validateGroundFeet(level, baseX, baseZ, false);
        if (feet == null) {
            // Each ring checks its top and bottom rows across the full width, then the left and
            // right columns without the corners. Radius 1, for example, covers 6 + 2 = 8 columns.
            for (int radius = 1; radius <= 6 && feet == null; radius++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    feet = validateGroundFeet(level, baseX + dx, baseZ - radius, false);
                    if (feet != null) {
                        break;
                    }
                    feet = validateGroundFeet(level, baseX + dx, baseZ + radius, false);
                    if (feet != null) {
                        break;
                    }
                }
                // The loop condition stops the side scan once the last assignment finds feet.
                for (int dz = -radius + 1; dz <= radius - 1 && feet == null; dz++) {
                    feet = validateGroundFeet(level, baseX - radius, baseZ + dz, false);
                    if (feet != null) {
                        break;
                    }
                    feet = validateGroundFeet(level, baseX + radius, baseZ + dz, false);
                }
            }
        }

        // The last resort skips the empty-space check and takes whatever feet the column scan
        // returns.
        if (feet == null) {
            class_243 look = player.method_5720();
            class_243 lookFlat = new class_243(look.field_1352, 0.0, look.field_1350);
            if (lookFlat.method_1027() < 1.0e-6) {
                lookFlat = class_243.method_24954(player.method_5735().method_10163());
            }
            lookFlat = lookFlat.method_1029();

            int fallbackX = (int) Math.floor(player.method_23317() + lookFlat.field_1352 * 2.2);
            int fallbackZ = (int) Math.floor(player.method_23321() + lookFlat.field_1350 * 2.2);
            class_2338 fallbackFeet = resolveFeetFromColumn(level, fallbackX, fallbackZ);
            if (fallbackFeet == null) {
                return null;
            }
            return centerFromFeet(fallbackFeet);
        }
        return centerFromFeet(feet);
    }

    /**
     * Returns a spot in the air near eye level ahead of the player. Only clear portal space is
     * required, with no floor under it.
     */
    private static class_243 resolveAirSourceCenter(class_3218 level, class_3222 player, class_243 axisW) {
        class_243 eye = player.method_33571();
        class_243 look = player.method_5720().method_1029();
        class_243 lookFlat = new class_243(look.field_1352, 0.0, look.field_1350);
        if (lookFlat.method_1027() < 1.0e-6) {
            lookFlat = class_243.method_24954(player.method_5735().method_10163());
        }
        lookFlat = lookFlat.method_1029();

        // If the feet are at y 64.0 and the eyes at 65.62, this gives max(64.1, floor(65.02)) =
        // 65.
        double baseY = Math.max(player.method_23318() + 0.1, Math.floor(eye.field_1351 - 0.6) + 0.0);

        for (int i = 0; i < 8; i++) {
            // The distances run from 1.4 to 1.4 + 7 × 0.55 = 5.25 blocks.
            double distance = 1.4 + i * 0.55;
            class_243 center = new class_243(
                eye.field_1352 + lookFlat.field_1352 * distance,
                baseY + (i % 3) * 0.22,
                eye.field_1350 + lookFlat.field_1350 * distance
            );

            // The point is snapped to the block center in x/z and to the block floor in y,
            // matching the shape centerFromFeet produces.
            center = new class_243(Math.floor(center.field_1352) + 0.5, Math.floor(center.field_1351), Math.floor(center.field_1350) + 0.5);
            if (isPortalSpaceClear(level, center, axisW)) {
                return center;
            }
        }

        // The last try is the player's own block.
        class_243 emergency = new class_243(Math.floor(player.method_23317()) + 0.5, Math.floor(player.method_23318()), Math.floor(player.method_23321()) + 0.5);
        if (isPortalSpaceClear(level, emergency, axisW)) {
            return emergency;
        }
        return null;
    }

    /**
     * The widest moon search runs around moon spawn with radius max(192, 4 × safeSearchRadius). If
     * that fails, a pad is built straight on the spawn column.
     */
    private static class_243 forceMoonFallbackCenter(class_3218 moonLevel, class_243 axisW) {
        class_2338 spawn = moonLevel.method_43126();
        class_243 center = resolveMoonSurfaceCenter(moonLevel, spawn.method_10263(), spawn.method_10260(), axisW, Math.max(192, LunarPortalConfig.get().safeSearchRadius * 4));
        if (center != null) {
            return center;
        }

        class_2338 emergencyFeet = resolveFeetFromColumn(moonLevel, spawn.method_10263(), spawn.method_10260());
        if (emergencyFeet == null) {
            return null;
        }
        class_243 emergencyCenter = centerFromFeet(emergencyFeet);
        // The result can still be null if the pad check fails after the blocks are written.
        return ensureMoonPortalPad(moonLevel, emergencyCenter, axisW);
    }

    /**
     * Finds the feet position in a column and requires its feet and head blocks to be empty. With
     * requireSmooth, each of the four neighbouring columns must lie within 2 blocks of the ground
     * height.
     */
    private static class_2338 validateGroundFeet(class_3218 level, int x, int z, boolean requireSmooth) {
        class_2338 feet = resolveFeetFromColumn(level, x, z);
        if (feet == null) {
            return null;
        }

        if (!level.method_8320(feet).method_26215() || !level.method_8320(feet.method_10084()).method_26215()) {
            return null;
        }

        if (requireSmooth) {
            // Each neighbour height is reduced by one so that it can be compared with the ground
            // block at feet.y - 1.
            int yX1 = level.method_8624(class_2902.class_2903.field_13203, x + 1, z) - 1;
            int yX2 = level.method_8624(class_2902.class_2903.field_13203, x - 1, z) - 1;
            int yZ1 = level.method_8624(class_2902.class_2903.field_13203, x, z + 1) - 1;
            int yZ2 = level.method_8624(class_2902.class_2903.field_13203, x, z - 1) - 1;
            int currentY = feet.method_10264() - 1;
            // With feet at y 65, currentY is 64. A neighbour reading 67 gives 66, a difference of
            // 2, which passes; a reading of 68 gives a difference of 3, which rejects the column.
            if (Math.abs(yX1 - currentY) > 2 || Math.abs(yX2 - currentY) > 2 || Math.abs(yZ1 - currentY) > 2 || Math.abs(yZ2 - currentY) > 2) {
                return null;
            }
        }
        return feet;
    }

    /**
     * Feet (10, 64, -3) become (10.5, 64, -2.5): the block center in x/z, with y at the bottom of
     * the feet block.
     */
    private static class_243 centerFromFeet(class_2338 feet) {
        return new class_243(feet.method_10263() + 0.5, feet.method_10264(), feet.method_10260() + 0.5);
    }

    /**
     * Keeps only the horizontal part of the source normal, so the moon portal is always upright.
     * The fallbacks are the look vector and then +Z.
     */
    private static PortalAxes buildMoonAxes(class_243 sourceAxisW, class_243 sourceAxisH, class_243 fallbackLook) {
        class_243 moonAxisH = new class_243(0.0, 1.0, 0.0);
        class_243 sourceNormal = sourceAxisW.method_1036(sourceAxisH);
        class_243 horizontalNormal = new class_243(sourceNormal.field_1352, 0.0, sourceNormal.field_1350);
        if (horizontalNormal.method_1027() < 1.0e-6) {
            horizontalNormal = new class_243(fallbackLook.field_1352, 0.0, fallbackLook.field_1350);
        }
        if (horizontalNormal.method_1027() < 1.0e-6) {
            horizontalNormal = new class_243(0.0, 0.0, 1.0);
        }
        horizontalNormal = horizontalNormal.method_1029();

        class_243 moonAxisW = moonAxisH.method_1036(horizontalNormal).method_1029();
        if (moonAxisW.method_1027() < 1.0e-6) {
            moonAxisW = new class_243(1.0, 0.0, 0.0);
        }
        return new PortalAxes(moonAxisW, moonAxisH);
    }

    private static class_2338 searchSafeMoonFeet(class_3218 level, int baseX, int baseZ, int radius) {
        class_2338 first = validateMoonFeet(level, baseX, baseZ);
        if (first != null) {
            return first;
        }

        for (int r = HEIGHT_SEARCH_STEP; r <= radius; r += HEIGHT_SEARCH_STEP) {
            for (int dx = -r; dx <= r; dx += HEIGHT_SEARCH_STEP) {
                class_2338 a = validateMoonFeet(level, baseX + dx, baseZ - r);
                if (a != null) {
                    return a;
                }
                class_2338 b = validateMoonFeet(level, baseX + dx, baseZ + r);
                if (b != null) {
                    return b;
                }
            }
            for (int dz = -r + HEIGHT_SEARCH_STEP; dz <= r - HEIGHT_SEARCH_STEP; dz += HEIGHT_SEARCH_STEP) {
                class_2338 a = validateMoonFeet(level, baseX - r, baseZ + dz);
                if (a != null) {
                    return a;
                }
                class_2338 b = validateMoonFeet(level, baseX + r, baseZ + dz);
                if (b != null) {
                    return b;
                }
            }
        }

        return null;
    }

    /**
     * Tries the base column first, then square rings at r = step, 2·step and so on up to radius.
     * Each ring is sampled every step blocks, and the first column whose pad passes is returned.
     */
    private static class_243 resolveMoonSurfaceCenter(class_3218 level, int baseX, int baseZ, class_243 axisW, int radius) {
        class_243 direct = tryMoonCenterAtColumn(level, baseX, baseZ, axisW);
        if (direct != null) {
            return direct;
        }

        // Rings around the base column, sampled every HEIGHT_SEARCH_STEP blocks
        int step = Math.max(1, HEIGHT_SEARCH_STEP);
        // With step 2 the ring at r 2 checks dx -2, 0 and 2 on both rows, plus dz 0 on both sides,
        // for 8 columns in all.
        for (int r = step; r <= radius; r += step) {
            for (int dx = -r; dx <= r; dx += step) {
                class_243 a = tryMoonCenterAtColumn(level, baseX + dx, baseZ - r, axisW);
                if (a != null) {
                    return a;
                }
                class_243 b = tryMoonCenterAtColumn(level, baseX + dx, baseZ + r, axisW);
                if (b != null) {
                    return b;
                }
            }
            for (int dz = -r + step; dz <= r - step; dz += step) {
                class_243 a = tryMoonCenterAtColumn(level, baseX - r, baseZ + dz, axisW);
                if (a != null) {
                    return a;
                }
                class_243 b = tryMoonCenterAtColumn(level, baseX + r, baseZ + dz, axisW);
                if (b != null) {
                    return b;
                }
            }
        }

        return null;
    }

    /**
     * Each column tried builds a pad, so even a rejected column has already had floor blocks
     * placed and blocks cleared.
     */
    private static class_243 tryMoonCenterAtColumn(class_3218 level, int x, int z, class_243 axisW) {
        class_2338 feet = validateMoonFeet(level, x, z);
        if (feet == null) {
            return null;
        }
        return ensureMoonPortalPad(level, centerFromFeet(feet), axisW);
    }

    private static class_2338 validateMoonFeet(class_3218 level, int x, int z) {
        class_2338 feet = resolveFeetFromColumn(level, x, z);
        if (feet == null) {
            return null;
        }

        return feet;
    }

    /**
     * Gets the chunk that holds block (blockX, blockZ) by its chunk coordinates before any block
     * reads in that column.
     */
    private static void forceLoadChunk(class_3218 level, int blockX, int blockZ) {
        class_1923 chunkPos = new class_1923(class_2338.method_49637(blockX, 0.0, blockZ));
        level.method_8497(chunkPos.field_9181, chunkPos.field_9180);
    }

    /**
     * Re-runs the ring search around the floored x/z of a stored center, with a radius of at least
     * 8.
     */
    private static class_243 normalizeMoonCenter(class_3218 moonLevel, class_243 desiredCenter, class_243 axisW) {
        int baseX = (int) Math.floor(desiredCenter.field_1352);
        int baseZ = (int) Math.floor(desiredCenter.field_1350);

        int radius = Math.max(8, LunarPortalConfig.get().safeSearchRadius);
        return resolveMoonSurfaceCenter(moonLevel, baseX, baseZ, axisW, radius);
    }

    private static class_2338 findLooseMoonFeet(class_3218 level, int baseX, int baseZ, int radius) {
        class_2338 baseFeet = looseFeetAt(level, baseX, baseZ);
        if (baseFeet != null) {
            return baseFeet;
        }

        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                class_2338 a = looseFeetAt(level, baseX + dx, baseZ - r);
                if (a != null) {
                    return a;
                }
                class_2338 b = looseFeetAt(level, baseX + dx, baseZ + r);
                if (b != null) {
                    return b;
                }
            }
            for (int dz = -r + 1; dz <= r - 1; dz++) {
                class_2338 a = looseFeetAt(level, baseX - r, baseZ + dz);
                if (a != null) {
                    return a;
                }
                class_2338 b = looseFeetAt(level, baseX + r, baseZ + dz);
                if (b != null) {
                    return b;
                }
            }
        }

        return null;
    }

    private static class_2338 looseFeetAt(class_3218 level, int x, int z) {
        forceLoadChunk(level, x, z);
        class_2338 top = level.method_8598(class_2902.class_2903.field_13203, new class_2338(x, level.method_31607(), z));
        class_2338 ground = top.method_10074();
        if (ground.method_10264() <= level.method_31607() + 2) {
            return null;
        }

        class_2680 groundState = level.method_8320(ground);
        if (!groundState.method_26215() && groundState.method_51366()) {
            return ground.method_10084();
        }
        return null;
    }

    /**
     * Lays floor blocks under the portal footprint and clears the two layers above it, then
     * returns the adjusted center only if hasStableFloor and isPortalSpaceClear both pass.
     */
    private static class_243 ensureMoonPortalPad(class_3218 level, class_243 center, class_243 axisW) {
        class_243 side = axisW.method_1029().method_1021(0.52);
        // targetY never goes below the level bottom plus 2, so the floor layer at targetY - 1
        // stays above the bottom.
        int targetY = Math.max(level.method_31607() + 2, (int) Math.floor(center.field_1351));
        class_243 adjustedCenter = new class_243(Math.floor(center.field_1352) + 0.5, targetY, Math.floor(center.field_1350) + 0.5);

        // For axisW (1,0,0) at x 10.5 the footprint spans x 9.64 to 11.36 and z 10.16 to 10.84, so
        // blocks x 9 to 11 at z 10 are written.
        double minX = Math.min(adjustedCenter.field_1352 - side.field_1352, adjustedCenter.field_1352 + side.field_1352) - 0.34;
        double maxX = Math.max(adjustedCenter.field_1352 - side.field_1352, adjustedCenter.field_1352 + side.field_1352) + 0.34;
        double minZ = Math.min(adjustedCenter.field_1350 - side.field_1350, adjustedCenter.field_1350 + side.field_1350) - 0.34;
        double maxZ = Math.max(adjustedCenter.field_1350 - side.field_1350, adjustedCenter.field_1350 + side.field_1350) + 0.34;

        int iMinX = (int) Math.floor(minX);
        int iMaxX = (int) Math.floor(maxX);
        int iMinZ = (int) Math.floor(minZ);
        int iMaxZ = (int) Math.floor(maxZ);

        // Lay a regolith floor under the portal and clear the two blocks above it
        for (int x = iMinX; x <= iMaxX; x++) {
            for (int z = iMinZ; z <= iMaxZ; z++) {
                class_2338 floor = new class_2338(x, targetY - 1, z);
                class_2680 floorState = level.method_8320(floor);
                // Only empty floor blocks, or those failing method_51366, become MOON_REGOLITH;
                // other blocks stay.
                if (floorState.method_26215() || !floorState.method_51366()) {
                    level.method_8652(floor, FreaPortalGunMod.MOON_REGOLITH.method_9564(), 2);
                }

                clearForPortal(level, new class_2338(x, targetY, z));
                clearForPortal(level, new class_2338(x, targetY + 1, z));
            }
        }

        if (hasStableFloor(level, adjustedCenter, axisW) && isPortalSpaceClear(level, adjustedCenter, axisW)) {
            return adjustedCenter;
        }
        return null;
    }

    /**
     * Scans down from the height lookup to one above the level bottom and returns the block above
     * the first non-empty block that passes method_51366. It returns null when no such block
     * exists or when it lies too close to the bottom.
     */
    private static class_2338 resolveFeetFromColumn(class_3218 level, int x, int z) {
        forceLoadChunk(level, x, z);

        int minY = level.method_31607() + 1;
        // The scan starts at least one block above the bottom, so the position read is always
        // inside the level.
        int startY = Math.max(minY, level.method_8624(class_2902.class_2903.field_13203, x, z));

        class_2338.class_2339 cursor = new class_2338.class_2339(x, startY, z);
        for (int y = startY; y >= minY; y--) {
            cursor.method_33098(y);
            class_2680 state = level.method_8320(cursor);
            if (!state.method_26215() && state.method_51366()) {
                // With a bottom of -64, a hit at y -62 is rejected, while a hit at -61 gives feet
                // at -60.
                if (y <= level.method_31607() + 2) {
                    return null;
                }
                return new class_2338(x, y + 1, z);
            }
        }

        return null;
    }

    /**
     * Empty blocks are skipped. Any other block is replaced with class_2246.field_10124's default
     * state, except field_9987 and field_10499, which are left; if those remain, the later space
     * check can fail.
     */
    private static void clearForPortal(class_3218 level, class_2338 pos) {
        class_2680 state = level.method_8320(pos);
        if (state.method_26215()) {
            return;
        }

        if (!state.method_27852(class_2246.field_9987) && !state.method_27852(class_2246.field_10499)) {
            level.method_8652(pos, class_2246.field_10124.method_9564(), 2);
        }
    }

    /**
     * For axisW (1,0,0) at x 10.5 the box spans x 9.63 to 11.37, so blocks 9..11 are checked, and
     * for a center at feet height y 64 it spans 64.02 to 65.98, the feet and head blocks.
     */
    private static boolean isPortalSpaceClear(class_3218 level, class_243 center, class_243 axisW) {
        class_243 side = axisW.method_1029().method_1021(0.55);
        class_243 p1 = center.method_1019(side);
        class_243 p2 = center.method_1020(side);

        class_238 box = new class_238(
            Math.min(p1.field_1352, p2.field_1352) - 0.32,
            center.field_1351 + 0.02,
            Math.min(p1.field_1350, p2.field_1350) - 0.32,
            Math.max(p1.field_1352, p2.field_1352) + 0.32,
            center.field_1351 + 1.98,
            Math.max(p1.field_1350, p2.field_1350) + 0.32
        );

        class_2338 min = class_2338.method_49637(box.field_1323, box.field_1322, box.field_1321);
        class_2338 max = class_2338.method_49637(box.field_1320, box.field_1325, box.field_1324);

        // Every block in the box that passes method_51366 fails the test. hasStableFloor instead
        // requires feet and head to be empty, so a spot can pass here and still fail there.
        for (int x = min.method_10263(); x <= max.method_10263(); x++) {
            for (int y = min.method_10264(); y <= max.method_10264(); y++) {
                for (int z = min.method_10260(); z <= max.method_10260(); z++) {
                    class_2680 state = level.method_8320(new class_2338(x, y, z));
                    if (state.method_51366()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Requires clear portal space first, then a stable floor.
     */
    private static boolean isPortalPlacementSafe(class_3218 level, class_243 center, class_243 axisW) {
        if (!isPortalSpaceClear(level, center, axisW)) {
            return false;
        }
        return hasStableFloor(level, center, axisW);
    }

    /**
     * Checks the center and the points 0.48 blocks either way along the width axis. Each needs a
     * non-empty floor that passes method_51366, and empty feet and head blocks.
     */
    private static boolean hasStableFloor(class_3218 level, class_243 center, class_243 axisW) {
        class_243 side = axisW.method_1029().method_1021(0.48);
        // For axisW (1,0,0) at x 10.5 the samples are x 10.02, 10.5 and 10.98, which all fall in
        // block column 10.
        class_243[] samples = new class_243[]{center, center.method_1019(side), center.method_1020(side)};
        for (class_243 sample : samples) {
            class_2338 floor = class_2338.method_49637(sample.field_1352, center.field_1351 - 1.0, sample.field_1350);
            class_2680 floorState = level.method_8320(floor);
            if (floorState.method_26215() || !floorState.method_51366()) {
                return false;
            }
            class_2338 feet = class_2338.method_49637(sample.field_1352, center.field_1351, sample.field_1350);
            class_2338 head = feet.method_10084();
            if (!level.method_8320(feet).method_26215() || !level.method_8320(head).method_26215()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes every portal in every level whose tag starts with this owner's blue or orange tag.
     * Matches are collected first so that no entity is removed while the level's entities are
     * being iterated.
     */
    private static void removeTaggedPortals(MinecraftServer server, UUID ownerId) {
        String blueTag = PortalColor.BLUE.tagFor(ownerId);
        String orangeTag = PortalColor.ORANGE.tagFor(ownerId);

        for (class_3218 level : server.method_3738()) {
            List<Portal> toRemove = new ArrayList<>();
            for (class_1297 entity : level.method_27909()) {
                if (entity instanceof Portal portal) {
                    if (portal.portalTag != null && (portal.portalTag.startsWith(blueTag) || portal.portalTag.startsWith(orangeTag))) {
                        toRemove.add(portal);
                    }
                }
            }
            for (Portal portal : toRemove) {
                PortalGunManager.removePortal(portal);
            }
        }
    }

    /**
     * Draws a line of particles from the eye to the shot end at 17 points, t = 0, 1/16 and so on
     * up to 1, with two particle kinds at each point.
     */
    private static void spawnSkyShotParticles(class_3218 level, class_243 start, class_243 end, PortalColor color) {
        class_243 direction = end.method_1020(start);
        int samples = 16;
        for (int i = 0; i <= samples; i++) {
            double t = (double) i / samples;
            class_243 pos = start.method_1019(direction.method_1021(t));
            level.method_14199(
                class_2398.field_11207,
                pos.field_1352,
                pos.field_1351,
                pos.field_1350,
                1,
                0.02,
                0.02,
                0.02,
                0.0
            );
            // The colour picks which delta carries 0.06: the first for BLUE, the third for ORANGE.
            level.method_14199(
                class_2398.field_11214,
                pos.field_1352,
                pos.field_1351,
                pos.field_1350,
                1,
                color == PortalColor.BLUE ? 0.06 : 0.0,
                0.01,
                color == PortalColor.ORANGE ? 0.06 : 0.0,
                0.02
            );
        }
    }

    /**
     * Three bursts at the moon end: 32 particles one block below the center, then 18 and 22
     * particles at the center, the last tinted by colour in the same way as the shot line.
     */
    private static void spawnMoonAnchorParticles(class_3218 level, class_243 center, PortalColor color) {
        level.method_14199(class_2398.field_22247, center.field_1352, center.field_1351 - 1.0, center.field_1350, 32, 0.55, 0.08, 0.55, 0.01);
        level.method_14199(class_2398.field_11207, center.field_1352, center.field_1351, center.field_1350, 18, 0.38, 0.78, 0.38, 0.0);
        level.method_14199(
            class_2398.field_11214,
            center.field_1352,
            center.field_1351,
            center.field_1350,
            22,
            color == PortalColor.BLUE ? 0.16 : 0.02,
            0.38,
            color == PortalColor.ORANGE ? 0.16 : 0.02,
            0.03
        );
    }

    /**
     * Width and height axes for one portal end.
     */
    private record PortalAxes(class_243 axisW, class_243 axisH) {
    }

    /**
     * Centers and axes for both ends, as resolvePlacements returns them.
     */
    private record PlacementPair(class_243 sourceCenter, class_243 sourceAxisW, class_243 sourceAxisH,
                                 class_243 moonCenter, class_243 moonAxisW, class_243 moonAxisH) {
    }
}
