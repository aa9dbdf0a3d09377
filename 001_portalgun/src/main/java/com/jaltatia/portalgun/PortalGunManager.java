/*
 * Keeps at most one blue and one orange portal per owner UUID. Each portal is placed from a
 * player's ray-traced shot onto two neighboring support blocks, linked to its partner once both
 * exist, and removed when its support blocks fail. placePortal traces the shot and builds
 * PlacementData, then placePortalAt replaces the same-color portal and either leaves it pointing
 * at itself or links it through linkPortals. tick walks every owner entry, drops dead or
 * unsupported portals, turns a lone survivor back into a non-teleportable self-pointing portal,
 * and relinks a pair whose destinations drifted. Three static HashMaps keyed by owner UUID hold
 * the portals, their supports and the per-player chunk loaders, so onPlayerLeft and
 * clearChunkLoaders re-queue themselves on the server thread when called from another thread.
 */
package com.jaltatia.portalgun;

import com.jaltatia.portalgun.lunar.LunarShotService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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

public final class PortalGunManager {
    private static final double PORTAL_WIDTH = 1.0D;
    private static final double PORTAL_HEIGHT = 2.0D;
    private static final double PORTAL_FACE_OFFSET = 0.055D;
    /**
     * Compared against method_1025 of two portal centers. Since 0.36 is 0.6 squared, two centers
     * within that measure count as the same spot.
     */
    private static final double PORTAL_OVERLAP_BLOCK_DISTANCE_SQR = 0.36D;
    /**
     * Upper bound on the shot. getEffectiveShotRange lowers it to the range the server keeps
     * loaded, so this value only applies when the player has no server.
     */
    private static final double SHOT_RANGE = 16384.0D;
    /**
     * Radius handed to each ChunkLoader that updateChunkLoaders registers at a portal's
     * destination chunk.
     */
    private static final int DEST_CHUNK_RADIUS = 5;
    /**
     * With radius 8, preloadChunksAround touches a 17 by 17 square, which is 289 chunk
     * coordinates.
     */
    private static final int LINK_PRELOAD_CHUNK_RADIUS = 8;
    /**
     * Portals per owner. tick removes an entry once neither color is left alive.
     */
    private static final Map<UUID, PortalPair> PAIRS = new HashMap<>();
    /**
     * Support blocks per owner, set slot for slot alongside PAIRS. tick discards any portal whose
     * support entry is missing or no longer passes hasValidSupport.
     */
    private static final Map<UUID, PortalSupportPair> SUPPORTS = new HashMap<>();

    /**
     * Loaders registered through PortalAPI per owner. They are kept so they can be removed later,
     * and so unchanged targets are not registered again on every tick.
     */
    private static final Map<UUID, PlayerChunkLoaders> PLAYER_LOADERS = new HashMap<>();

    /**
     * Only static members are used, so no instance is ever created.
     */
    private PortalGunManager() {
    }

    public static boolean placePortal(class_3222 player, PortalColor color) {
        class_3218 level = player.method_51469();
        class_243 eyePos = player.method_33571();
        double shotRange = getEffectiveShotRange(player);
        class_243 maxEnd = eyePos.method_1019(player.method_5720().method_1021(shotRange));
        class_3965 hitResult = rayTraceBlock(player, shotRange);
        class_243 shotEnd = hitResult != null ? hitResult.method_17784() : maxEnd;
        // The shot effect goes out before any check, so a shot that places nothing still shows its
        // path, ending at the hit point or at full range.
        PortalGunNetworking.sendShotFx(level, eyePos, shotEnd, color);

        // A handled lunar shot decides the result on its own and skips all block placement below.
        LunarShotService.MoonShotResult lunarShot = LunarShotService.tryCreateLunarShot(player, color);
        if (lunarShot.handled()) {
            return lunarShot.success();
        }

        if (hitResult == null) {
            return false;
        }

        class_2680 hitState = level.method_8320(hitResult.method_17777());
        // Applies the first two rejections that isValidSupportBlock uses, before any placement
        // work is done.
        if (hitState.method_26215() || hitState.method_27852(class_2246.field_10499)) {
            return false;
        }

        PlacementData placement = createPlacementData(player, hitResult);
        if (placement == null) {
            return false;
        }

        return placePortalAt(player, color, level, placement, false);
    }

    public static boolean placePortalAt(class_3222 owner, PortalColor color, class_3218 targetLevel,
                                        PlacementData placement, boolean fromMoonShot) {
        // Entries are created on demand, so the first shot of a new owner starts from an empty
        // pair.
        UUID ownerId = owner.method_5667();
        PortalPair pair = PAIRS.computeIfAbsent(ownerId, id -> new PortalPair());
        PortalSupportPair supportPair = SUPPORTS.computeIfAbsent(ownerId, id -> new PortalSupportPair());

        Portal other = pair.get(color.opposite());
        PortalSupport otherSupport = color == PortalColor.BLUE ? supportPair.getOrange() : supportPair.getBlue();
        // The blocking check runs before the new portal is built, so a refused shot leaves both
        // existing portals untouched.
        if (isPlacementBlockedByOppositePortal(targetLevel, placement, other, otherSupport)) {
            return false;
        }

        Portal newPortal = createSurfacePortal(targetLevel, placement);
        if (newPortal == null) {
            return false;
        }

        // The old same-color portal and its support are dropped only after a replacement exists.
        // other was read beforehand, so this removal cannot change the partner lookup.
        removePortal(pair.get(color));
        supportPair.set(color, null);

        // A pair counts as complete only when the opposite color is still alive at this moment.
        boolean pairComplete = isPortalActive(other);
        if (pairComplete) {
            if (other.method_37908() instanceof class_3218 otherLevel) {
                // The partner's area uses radius 9 (LINK_PRELOAD_CHUNK_RADIUS + 1), a 19 by 19
                // square of 361 chunks, while the new portal's area below uses 289.
                preloadChunksAround(otherLevel, class_2338.method_49638(other.getOriginPos()), LINK_PRELOAD_CHUNK_RADIUS + 1);
            }
            preloadChunksAround(targetLevel, class_2338.method_49638(placement.center()), LINK_PRELOAD_CHUNK_RADIUS);
        }

        newPortal.portalTag = color.tagFor(ownerId);
        if (pairComplete) {
            newPortal.setDestinationDimension(other.method_37908().method_27983());
            newPortal.setDestination(other.getOriginPos());
            newPortal.setTeleportable(true);
        } else {
            // A lone portal targets its own origin in its own dimension and stays non-teleportable
            // until a partner appears.
            newPortal.setDestinationDimension(newPortal.method_37908().method_27983());
            newPortal.setDestination(newPortal.getOriginPos());
            newPortal.setTeleportable(false);
        }
        newPortal.setTeleportChangesScale(false);
        newPortal.setFuseView(false);
        newPortal.renderingMergable = false;
        newPortal.setCrossPortalCollisionEnabled(true);
        newPortal.disableDefaultAnimation();
        // The portal is added to its level through method_8649, and its support is recorded, so
        // tick can check those blocks from now on.
        newPortal.method_37908().method_8649(newPortal);
        pair.set(color, newPortal);
        supportPair.set(color, placement.support());

        // With no partner there is no destination to keep loaded, so loaders left over from an
        // earlier pair are cleared.
        if (!pairComplete) {
            newPortal.reloadAndSyncToClientNextTick();
            clearChunkLoaders(owner);
            spawnOpeningBlast(targetLevel, newPortal.getOriginPos(), color, owner);
            return true;
        }

        Portal blue = pair.getBlue();
        Portal orange = pair.getOrange();
        // The partner is pointed back at the new portal here. Both sides therefore agree even
        // though linkPortals then rewrites their transformations.
        other.setDestinationDimension(targetLevel.method_27983());
        other.setDestination(newPortal.getOriginPos());
        other.setTeleportable(true);
        other.reloadAndSyncToClientNextTick();
        preloadPortalPair(blue, orange);
        // updateChunkLoaders returns early when the targets match the loaders already registered,
        // so calling it on every placement is cheap.
        updateChunkLoaders(owner, blue, orange);
        linkPortals(blue, orange);

        if (fromMoonShot) {
            newPortal.disableDefaultAnimation();
        }

        spawnOpeningBlast(targetLevel, newPortal.getOriginPos(), color, owner);
        return true;
    }

    /**
     * Removes the owner's chunk loaders, map entries and both portals. A null player, or one
     * without a server, is ignored, and a call from another thread is re-queued so this work runs
     * on the server thread.
     */
    public static void onPlayerLeft(class_3222 player) {
        if (player == null) {
            return;
        }
        if (player.field_13995 == null) {
            return;
        }
        if (!isOnServerThread(player)) {
            player.field_13995.execute(() -> onPlayerLeft(player));
            return;
        }
        UUID ownerId = player.method_5667();
        clearChunkLoaders(player);
        PortalPair pair = PAIRS.remove(ownerId);
        SUPPORTS.remove(ownerId);
        if (pair != null) {
            removePortal(pair.getBlue());
            removePortal(pair.getOrange());
        }
    }

    /**
     * Order matters in each owner's pass. Dead portals are cleared first, then portals with broken
     * support are discarded, and only a fully alive pair reaches the loader and relink steps.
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

            // A portal killed elsewhere is only unslotted here; calling removePortal on it would
            // do nothing, since it is already inactive.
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

            // A missing support entry also fails, because hasValidSupport returns false when the
            // support is null.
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

            // The entry is removed through the iterator because the loop is walking PAIRS' own
            // entry set. SUPPORTS is dropped in step with it.
            if (blue == null && orange == null) {
                clearChunkLoaders(server, ownerId);
                SUPPORTS.remove(ownerId);
                iterator.remove();
                continue;
            }

            // Only one portal left: make it point at itself until its partner comes back.
            if (blue == null ^ orange == null) {
                Portal single = blue != null ? blue : orange;
                // Only a lone portal that is still teleportable is rewritten, so the self-pointing
                // reset and client sync happen once rather than on every tick.
                if (single != null && single.isTeleportable()) {
                    single.setDestinationDimension(single.method_37908().method_27983());
                    single.setDestination(single.getOriginPos());
                    single.setTeleportable(false);
                    single.reloadAndSyncToClientNextTick();
                }
                clearChunkLoaders(server, ownerId);
                continue;
            }

            // The owner may be offline, giving null. The pair stays linked, but loaders are only
            // updated while the owner is online.
            class_3222 owner = server.method_3760().method_14602(ownerId);
            if (owner != null) {
                updateChunkLoaders(owner, blue, orange);
            }

            // Relinking is needed when either side is not teleportable, or when its destination no
            // longer matches the partner's current dimension and origin.
            if (needsRelinkPair(blue, orange)) {
                preloadPortalPair(blue, orange);
                if (owner != null) {
                    updateChunkLoaders(owner, blue, orange);
                }
                linkPortals(blue, orange);
            }
        }
    }

    /**
     * Returns null when the player is not in a class_3218 level or no two-block support fits. On
     * success, the center and both axes describe a 1 by 2 portal facing the shooter.
     */
    public static PlacementData createPlacementData(class_3222 player, class_3965 hitResult) {
        if (!(player.method_37908() instanceof class_3218 level)) {
            return null;
        }

        class_2350 hitDirection = hitResult.method_17780();
        class_243 normal = class_243.method_24954(hitDirection.method_10163());
        class_243 axisH;
        class_243 axisW;
        class_243 center;
        PortalSupport support;

        // Hit faces whose axis passes method_10178 use the player's look direction to choose which
        // way the two-block span runs. All other faces stack the span along hitPos.method_10084().
        if (hitDirection.method_10166().method_10178()) {
            class_243 lookFlat = new class_243(player.method_5720().field_1352, 0.0D, player.method_5720().field_1350);
            // A look that is almost entirely along the zeroed middle component leaves a
            // method_1027 below 1.0E-6, so the player's method_5735 direction is used instead.
            if (lookFlat.method_1027() < 1.0E-6D) {
                lookFlat = class_243.method_24954(player.method_5735().method_10163());
            }
            class_2350 supportDir = class_2350.method_10147((float) lookFlat.field_1352, 0.0F, (float) lookFlat.field_1350);
            // method_10147 can still return a direction whose axis passes method_10178;
            // method_5735 replaces it so the support search only gets directions that fail that
            // test.
            if (supportDir.method_10166().method_10178()) {
                supportDir = player.method_5735();
            }
            support = resolveHorizontalSupport(level, hitResult.method_17777(), supportDir);
            if (support == null) {
                // If the look direction has no two-block support, every horizontal direction is
                // tried in turn. The first that fits supplies the support and the height axis.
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
            // The height axis follows the chosen support direction. axisW is derived from it and
            // the face normal through method_1036, and may be flipped below.
            axisH = class_243.method_24954(supportDir.method_10163()).method_1029();
            axisW = axisH.method_1036(normal).method_1029();
            // The midpoint of the two support blocks is moved 0.555 along the normal, which is 0.5
            // plus PORTAL_FACE_OFFSET (0.055).
            center = centerBetweenBlocks(support.firstBlockPos(), support.secondBlockPos())
                    .method_1019(normal.method_1021(0.5D + PORTAL_FACE_OFFSET));
        } else {
            // Here the height axis is fixed to the middle component, and the support is always the
            // hit block plus the block stored as upper.
            axisH = new class_243(0.0D, 1.0D, 0.0D);
            axisW = axisH.method_1036(normal).method_1029();
            support = resolveVerticalSupport(level, hitResult.method_17777());
            if (support == null) {
                return null;
            }
            center = centerBetweenBlocks(support.firstBlockPos(), support.secondBlockPos())
                    .method_1019(normal.method_1021(0.5D + PORTAL_FACE_OFFSET));
        }

        // Flip the width axis so the portal's front faces the shooter.
        class_243 portalNormal = axisW.method_1036(axisH).method_1029();
        class_243 toPlayer = player.method_33571().method_1020(center);
        if (portalNormal.method_1026(toPlayer) < 0.0D) {
            axisW = axisW.method_1021(-1.0D);
        }

        return new PlacementData(center, axisW, axisH, support);
    }

    /**
     * Builds a Portal entity 1 wide and 2 high along the placement axes. It is not added to any
     * level here; placePortalAt does that.
     */
    public static Portal createSurfacePortal(class_3218 level, PlacementData placement) {
        Portal portal = new Portal(Portal.ENTITY_TYPE, level);
        portal.setOriginPos(placement.center());
        portal.setOrientationAndSize(placement.axisW(), placement.axisH(), PORTAL_WIDTH, PORTAL_HEIGHT);
        return portal;
    }

    /**
     * Both the hit block and the block above it must pass isValidSupportBlock. The hit block is
     * stored first, and method_10062 is applied to each position before storing.
     */
    private static PortalSupport resolveVerticalSupport(class_3218 level, class_2338 hitPos) {
        class_2338 upper = hitPos.method_10084();
        if (!isValidSupportBlock(level, hitPos) || !isValidSupportBlock(level, upper)) {
            return null;
        }
        return new PortalSupport(level.method_27983(), hitPos.method_10062(), upper.method_10062(), true);
    }

    /**
     * Tries the hit block plus its neighbor along supportDir first, then the opposite neighbor
     * plus the hit block. Either way the pair is stored in supportDir order, with the backward
     * block before the hit block.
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
     * Applies method_24953 to each block position and takes half of their method_1019 result, so
     * two neighboring blocks give a point halfway between their converted positions.
     */
    public static class_243 centerBetweenBlocks(class_2338 first, class_2338 second) {
        class_243 a = class_243.method_24953(first);
        class_243 b = class_243.method_24953(second);
        return a.method_1019(b).method_1021(0.5D);
    }

    /**
     * A block is rejected if it passes method_26215 or is field_10499. Otherwise the result of
     * method_51366 decides.
     */
    public static boolean isValidSupportBlock(class_3218 level, class_2338 blockPos) {
        class_2680 state = level.method_8320(blockPos);
        if (state.method_26215() || state.method_27852(class_2246.field_10499)) {
            return false;
        }
        return state.method_51366();
    }

    /**
     * Returns null unless the clip result's type is field_1332, so callers only ever see block
     * hits.
     */
    private static class_3965 rayTraceBlock(class_3222 player, double shotRange) {
        class_243 eyePos = player.method_33571();
        class_243 end = eyePos.method_1019(player.method_5720().method_1021(shotRange));
        class_3959 clipContext = new class_3959(
                eyePos,
                end,
                class_3959.class_3960.field_17559,
                class_3959.class_242.field_1348,
                player
        );
        class_3965 hitResult = player.method_37908().method_17742(clipContext);
        if (hitResult.method_17783() != class_239.class_240.field_1332) {
            return null;
        }
        return hitResult;
    }

    // Keep the shot within the chunks the server has loaded around players.
    private static double getEffectiveShotRange(class_3222 player) {
        MinecraftServer server = player.field_13995;
        if (server == null) {
            return SHOT_RANGE;
        }

        // For example, a view distance of 10 gives (10 + 2) * 16 = 192, which is kept as the
        // range. A view distance of 1 is raised to 2, giving 64, and anything below 64 is lifted
        // to 64.
        int viewDistanceChunks = Math.max(2, server.method_3760().method_14568());
        double loadedRange = (viewDistanceChunks + 2) * 16.0D;
        return Math.min(SHOT_RANGE, Math.max(64.0D, loadedRange));
    }

    /**
     * Does nothing unless both portals are alive. Otherwise each portal gets the other's dimension
     * and origin as its destination, with scale 1.0, then rotations are matched and both are
     * marked teleportable and synced.
     */
    public static void linkPortals(Portal blue, Portal orange) {
        if (!isPortalActive(blue) || !isPortalActive(orange)) {
            return;
        }

        preloadPortalPair(blue, orange);

        PortalAPI.setPortalTransformation(blue, orange.method_37908().method_27983(), orange.getOriginPos(), null, 1.0D);
        PortalAPI.setPortalTransformation(orange, blue.method_37908().method_27983(), blue.getOriginPos(), null, 1.0D);
        PortalManipulation.adjustRotationToConnect(blue, orange);

        blue.setTeleportable(true);
        orange.setTeleportable(true);
        blue.setTeleportChangesScale(false);
        orange.setTeleportChangesScale(false);
        blue.setFuseView(false);
        orange.setFuseView(false);
        blue.renderingMergable = false;
        orange.renderingMergable = false;
        blue.setCrossPortalCollisionEnabled(true);
        orange.setCrossPortalCollisionEnabled(true);
        blue.disableDefaultAnimation();
        orange.disableDefaultAnimation();
        blue.reloadAndSyncToClientNextTick();
        orange.reloadAndSyncToClientNextTick();
    }

    /**
     * Sends the opening effect, plays the open sound at the center, and nudges living entities
     * inside a box grown by 1.25 around the center, with owner passed to method_8333.
     */
    public static void spawnOpeningBlast(class_3218 level, class_243 center, PortalColor color, class_3222 owner) {
        PortalGunNetworking.sendOpeningFx(level, center, color);

        level.method_43128(
                null,
                center.field_1352,
                center.field_1351,
                center.field_1350,
                FreaPortalGunMod.PORTAL_OPEN_SOUND,
                class_3419.field_15245,
                1.0F,
                1.0F
        );

        double radius = 1.25D;
        class_238 box = new class_238(center, center).method_1014(radius);
        List<class_1297> nearby = level.method_8333(owner, box, entity -> entity.method_5805() && entity.method_5810());
        for (class_1297 entity : nearby) {
            class_243 offset = entity.method_19538().method_1020(center);
            // An entity sitting on the center has no offset to push along, so it is skipped.
            if (offset.method_1027() < 1.0E-6D) {
                continue;
            }

            double dist = Math.sqrt(offset.method_1027());
            // Force falls off with distance: at dist 0.5, force is 1 - 0.5 / 1.25 = 0.6, giving
            // factors of 0.18 * 0.6 = 0.108 and 0.03 * 0.6 = 0.018. At dist 1.25 or more, force is
            // 0.
            double force = Math.max(0.0D, 1.0D - (dist / radius));
            class_243 push = offset.method_1029().method_1021(0.18D * force).method_1031(0.0D, 0.03D * force, 0.0D);
            entity.method_18799(entity.method_18798().method_1019(push));
            entity.field_6037 = true;
        }
    }

    /**
     * Safe to call with null or an already removed portal; only a living portal is discarded, with
     * reason field_26998.
     */
    public static void removePortal(Portal portal) {
        if (!isPortalActive(portal)) {
            return;
        }
        portal.method_5650(class_1297.class_5529.field_26998);
    }

    /**
     * Null counts as inactive, so every caller can pass empty slots straight through.
     */
    public static boolean isPortalActive(Portal portal) {
        return portal != null && portal.method_5805() && !portal.method_31481();
    }

    /**
     * Fails for a null support or for a portal that is not in a class_3218 level. It also fails
     * when the portal's dimension differs from the one recorded in the support.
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

        // Supports built by airSupport skip the block check and stay valid as long as the
        // dimension matches.
        if (!support.requiresSolidBlocks()) {
            return true;
        }

        return isValidSupportBlock(level, support.firstBlockPos()) && isValidSupportBlock(level, support.secondBlockPos());
    }

    /**
     * An opposite portal only blocks placement while it is alive and in the same dimension as the
     * target. A portal in another dimension never blocks.
     */
    private static boolean isPlacementBlockedByOppositePortal(class_3218 targetLevel,
                                                              PlacementData placement,
                                                              Portal otherPortal,
                                                              PortalSupport otherSupport) {
        if (!isPortalActive(otherPortal)) {
            return false;
        }

        if (!(otherPortal.method_37908() instanceof class_3218 otherLevel)) {
            return false;
        }
        if (!Objects.equals(otherLevel.method_27983(), targetLevel.method_27983())) {
            return false;
        }

        PortalSupport placementSupport = placement.support();
        // Reusing the exact two support blocks is refused even when the centers differ, for
        // example when shooting the other face of the same blocks.
        if (isSameSupportSurface(placementSupport, otherSupport)) {
            return true;
        }

        // Otherwise the placement is refused only when the two centers fall within the 0.36
        // threshold.
        return otherPortal.getOriginPos().method_1025(placement.center()) <= PORTAL_OVERLAP_BLOCK_DISTANCE_SQR;
    }

    private static boolean isSameSupportSurface(PortalSupport a, PortalSupport b) {
        if (a == null || b == null) {
            return false;
        }
        if (!Objects.equals(a.dimension(), b.dimension())) {
            return false;
        }
        return sameBlockPair(a.firstBlockPos(), a.secondBlockPos(), b.firstBlockPos(), b.secondBlockPos());
    }

    /**
     * The comparison ignores order, so (A, B) matches both (A, B) and (B, A).
     */
    private static boolean sameBlockPair(class_2338 aFirst, class_2338 aSecond, class_2338 bFirst, class_2338 bSecond) {
        return (Objects.equals(aFirst, bFirst) && Objects.equals(aSecond, bSecond))
                || (Objects.equals(aFirst, bSecond) && Objects.equals(aSecond, bFirst));
    }

    /**
     * Does nothing unless both portals are alive. Each portal in a class_3218 level then gets the
     * 289-chunk square around its origin.
     */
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
     * Calls level.method_8497 for each of the (2r + 1) squared chunk coordinates around the
     * center's chunk; a radius of 0 touches only that chunk.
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
     * Each loader is named after the portal that looks through it: blue's loader sits at orange's
     * chunk, and orange's sits at blue's.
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
        // Loaders already registered at the same two targets are kept, since tick calls this on
        // every pass for an online owner.
        if (existing != null && existing.matches(blueTargetPos, orangeTargetPos)) {
            return;
        }

        // Old loaders are removed before new ones are added, so an owner never holds more than the
        // two recorded here.
        clearChunkLoaders(player);

        ChunkLoader blueViewLoader = new ChunkLoader(blueTargetPos, DEST_CHUNK_RADIUS);
        ChunkLoader orangeViewLoader = new ChunkLoader(orangeTargetPos, DEST_CHUNK_RADIUS);
        PortalAPI.addChunkLoaderForPlayer(player, blueViewLoader);
        PortalAPI.addChunkLoaderForPlayer(player, orangeViewLoader);
        PLAYER_LOADERS.put(player.method_5667(), new PlayerChunkLoaders(blueTargetPos, orangeTargetPos, blueViewLoader, orangeViewLoader));
    }

    /**
     * The record is removed from PLAYER_LOADERS before both loaders are dropped through PortalAPI.
     * A player with no record does nothing.
     */
    public static void clearChunkLoaders(class_3222 player) {
        if (player == null) {
            return;
        }
        if (player.field_13995 == null) {
            return;
        }
        if (!isOnServerThread(player)) {
            player.field_13995.execute(() -> clearChunkLoaders(player));
            return;
        }

        PlayerChunkLoaders loaders = PLAYER_LOADERS.remove(player.method_5667());
        if (loaders == null) {
            return;
        }
        PortalAPI.removeChunkLoaderForPlayer(player, loaders.blueViewLoader);
        PortalAPI.removeChunkLoaderForPlayer(player, loaders.orangeViewLoader);
    }

    /**
     * Lets tick clear loaders by UUID alone. An offline owner only loses the map record, because
     * there is no player to call PortalAPI with.
     */
    public static void clearChunkLoaders(MinecraftServer server, UUID ownerId) {
        if (server != null && !server.method_18854()) {
            server.execute(() -> clearChunkLoaders(server, ownerId));
            return;
        }

        class_3222 owner = server.method_3760().method_14602(ownerId);
        if (owner == null) {
            PLAYER_LOADERS.remove(ownerId);
            return;
        }
        clearChunkLoaders(owner);
    }

    private static boolean isOnServerThread(class_3222 player) {
        return player.field_13995 != null && player.field_13995.method_18854();
    }

    /**
     * Registers a portal that already exists, replacing and discarding any living portal of the
     * same color. It returns false and changes nothing when the given portal is not alive.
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

        Portal blue = pair.getBlue();
        Portal orange = pair.getOrange();
        // Unlike placePortalAt, no chunk loaders are set up here; tick adds them on its next pass
        // while the owner is online.
        if (isPortalActive(blue) && isPortalActive(orange)) {
            linkPortals(blue, orange);
        } else if (isPortalActive(portal)) {
            portal.setDestinationDimension(portal.method_37908().method_27983());
            portal.setDestination(portal.getOriginPos());
            portal.setTeleportable(false);
            portal.reloadAndSyncToClientNextTick();
        }
        return true;
    }

    /**
     * Both positions are the anchor, and requiresSolidBlocks is false, so hasValidSupport checks
     * only the dimension.
     */
    public static PortalSupport airSupport(class_5321<class_1937> dimension, class_2338 anchorPos) {
        return new PortalSupport(dimension, anchorPos.method_10062(), anchorPos.method_10062(), false);
    }

    /**
     * Empty entries left behind here are removed by tick on its next pass, which also clears the
     * owner's chunk loaders.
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
     * Never returns null; an unknown owner gets a new empty pair stored in PAIRS.
     */
    public static PortalPair getPortalPair(UUID ownerId) {
        return PAIRS.computeIfAbsent(ownerId, id -> new PortalPair());
    }

    public static PortalSupportPair getSupportPair(UUID ownerId) {
        return SUPPORTS.computeIfAbsent(ownerId, id -> new PortalSupportPair());
    }

    /**
     * Relinking is needed if either side is not teleportable, or if either destination misses its
     * partner.
     */
    private static boolean needsRelinkPair(Portal blue, Portal orange) {
        if (!isPortalActive(blue) || !isPortalActive(orange)) {
            return false;
        }
        if (!blue.isTeleportable() || !orange.isTeleportable()) {
            return true;
        }
        return !matchesDestination(blue, orange) || !matchesDestination(orange, blue);
    }

    /**
     * A source with no destination dimension never matches. The position tolerance of 1.0E-4 on
     * method_1025 is 0.01 squared.
     */
    private static boolean matchesDestination(Portal source, Portal target) {
        if (source.getDestDim() == null) {
            return false;
        }
        if (!Objects.equals(source.getDestDim(), target.method_37908().method_27983())) {
            return false;
        }
        return source.getDestPos().method_1025(target.getOriginPos()) <= 1.0E-4D;
    }

    /**
     * The portal center, its width and height axes, and the blocks it rests on, as produced by
     * createPlacementData.
     */
    public record PlacementData(class_243 center, class_243 axisW, class_243 axisH, PortalSupport support) {
    }

    /**
     * The two blocks a portal rests on and their dimension. When requiresSolidBlocks is false,
     * hasValidSupport ignores the blocks.
     */
    public record PortalSupport(
            class_5321<class_1937> dimension,
            class_2338 firstBlockPos,
            class_2338 secondBlockPos,
            boolean requiresSolidBlocks
    ) {
    }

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
         * Any color other than BLUE is written to the orange slot.
         */
        public void set(PortalColor color, PortalSupport support) {
            if (color == PortalColor.BLUE) {
                blue = support;
            } else {
                orange = support;
            }
        }
    }

    /**
     * One owner's two registered loaders together with the chunk targets they were built for.
     */
    private static final class PlayerChunkLoaders {
        private final DimensionalChunkPos blueTargetPos;
        private final DimensionalChunkPos orangeTargetPos;
        private final ChunkLoader blueViewLoader;
        private final ChunkLoader orangeViewLoader;

        private PlayerChunkLoaders(DimensionalChunkPos blueTargetPos, DimensionalChunkPos orangeTargetPos,
                                   ChunkLoader blueViewLoader, ChunkLoader orangeViewLoader) {
            this.blueTargetPos = blueTargetPos;
            this.orangeTargetPos = orangeTargetPos;
            this.blueViewLoader = blueViewLoader;
            this.orangeViewLoader = orangeViewLoader;
        }

        /**
         * Only the targets are compared; the loader objects themselves play no part in the match.
         */
        private boolean matches(DimensionalChunkPos blueTargetPos, DimensionalChunkPos orangeTargetPos) {
            return Objects.equals(this.blueTargetPos, blueTargetPos)
                    && Objects.equals(this.orangeTargetPos, orangeTargetPos);
        }
    }
}
