/*
 * Keeps the latest physics diagnostics Snapshot for each level, and runs the drop, voxel, sanity
 * and release test commands that judge those snapshots. The physics tick calls record, which
 * replaces the level's Snapshot and, when diagnostics are enabled, passes every Nth one to
 * PhysicsDiagnosticsService as a small JSON payload. startDropTest places or reuses a cube, stores
 * a DropTestState in DROP_TESTS and, in the voxel-family modes, fills the FORCED_VOXEL_* maps that
 * the three getters expose. tickDropTests then advances the test once per level tick from the
 * stored Snapshot, fails early on safety bounds and gives a verdict at dropTestDurationTicks,
 * clearing the forced entries on every exit that ends the test. All state lives in static maps
 * keyed by level, and at most one test can be active across all levels.
 */
package com.jaltatia.portalgun.physics.debug;

import com.jaltatia.portalgun.aperture.cube.ApertureCubeEntity;
import com.jaltatia.portalgun.aperture.cube.CubeType;
import com.jaltatia.portalgun.physics.config.PhysicsEngineConfig;
import com.jaltatia.portalgun.physics.diagnostics.PhysicsDiagnosticsService;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

/**
 * Per-level diagnostics snapshots for the custom physics tick, plus the drop test commands.
 *
 * <p>One line = one level/dimension snapshot.</p>
 */
public final class PhysicsDebugService {
    /**
     * Holds one Snapshot per level key. record replaces it wholesale, so it always reflects the
     * most recent call; sendDebug, startDropTest (for counter baselines) and tickDropTests read
     * it.
     */
    private static final Map<class_5321<class_1937>, Snapshot> SNAPSHOTS = new HashMap<>();
    /**
     * Holds the entity id of the cube under a voxel-family test, per level. getForcedVoxelCubeId
     * reports -1 for levels without an entry; entries are removed whenever a test ends or a PLANE
     * test starts.
     */
    private static final Map<class_5321<class_1937>, Integer> FORCED_VOXEL_TEST_CUBE_IDS = new HashMap<>();
    /**
     * Holds the levels whose current test runs in VOXEL mode. SANITY_RUNTIME and RELEASE tests
     * remove the level, so isForcedVoxelFlatMode is true only during a VOXEL-mode test.
     */
    private static final Set<class_5321<class_1937>> FORCED_VOXEL_FLAT_TEST_LEVELS = new HashSet<>();
    /**
     * Holds the ground Y computed at test start for voxel-family tests; getForcedVoxelGroundY
     * reports NaN when the level has no entry.
     */
    private static final Map<class_5321<class_1937>, Double> FORCED_VOXEL_GROUND_Y = new HashMap<>();
    /**
     * Holds the registry id string of the block below groundY, per level. It is put at
     * voxel-family test start and removed together with the other forced entries.
     */
    private static final Map<class_5321<class_1937>, String> FORCED_VOXEL_SURFACE_BLOCK_ID = new HashMap<>();
    /**
     * Counts record calls per level while diagnostics are enabled. The counter is never reset
     * here, so the sampling phase continues across interval changes and diagnostics toggles.
     */
    private static final Map<class_5321<class_1937>, Integer> SNAPSHOT_SAMPLE_COUNTER = new HashMap<>();
    /**
     * Set to true once a PLANE drop test passes and never cleared by the code here. handleSetMode
     * requires it before it allows a switch to VOXEL.
     */
    private static boolean planeDropTestPassed = false;

    /**
     * Clearance added above the resting height when a voxel-family cube centre is computed.
     * Example: groundY 64 and cube height 1 give half 0.5, so centeredY = 64 + 0.5 + 0.002 =
     * 64.502.
     */
    private static final double SPAWN_SKIN_EPS = 0.002;

    /**
     * Not instantiable; every member is static.
     */
    private PhysicsDebugService() {
    }

    /**
     * Called once per level per physics tick with that tick's metrics. It packs all of them into a
     * new Snapshot for levelKey, then may emit a sampled diagnostics payload. Nothing is validated
     * here: NaN, Integer.MIN_VALUE sentinels and null strings are stored as given, and sendDebug
     * handles some of them when formatting.
     */
    public static void record(class_5321<class_1937> levelKey,
                              int bodies,
                              int substepsUsed,
                              int catchupClampCount,
                              int degradeFrames,
                              double broadphaseMs,
                              double narrowphaseMs,
                              double solverMs,
                              double maxPenetration,
                              int ccdHits,
                              String collisionMode,
                              double linearVy,
                              double linearVxz,
                              double restingJitterMm,
                              double groundYUsed,
                              boolean gravityUsed,
                              int contacts,
                              int numCandidateBlocks,
                              int numCandidateFaces,
                              double vnMin,
                              double restitutionUsed,
                              double correctionApplied,
                              double contactsPerStep,
                              double cubeAabbMinX,
                              double cubeAabbMinY,
                              double cubeAabbMinZ,
                              double cubeAabbMaxX,
                              double cubeAabbMaxY,
                              double cubeAabbMaxZ,
                              int blockRangeMinX,
                              int blockRangeMinY,
                              int blockRangeMinZ,
                              int blockRangeMaxX,
                              int blockRangeMaxY,
                              int blockRangeMaxZ,
                              int numScannedBlocks,
                              int numNonAirScanned,
                              int numNonEmptyCollisionShape,
                              int firstNonAirBlockYFound,
                              String zeroCandidateScanSample,
                              double penetrationMaxPerStep,
                              double avgPenetration,
                              double deepestNormalX,
                              double deepestNormalY,
                              double deepestNormalZ,
                              double deepestContactX,
                              double deepestContactY,
                              double deepestContactZ,
                              double angularDampingUsed,
                              double frictionCoeffUsed,
                              double angularSpeedMagnitude,
                              double tiltAngleDegrees,
                              double entityX,
                              double entityY,
                              double entityZ,
                              double bodyCenterX,
                              double bodyCenterY,
                              double bodyCenterZ,
                              double bboxMinX,
                              double bboxMinY,
                              double bboxMinZ,
                              double bboxMaxX,
                              double bboxMaxY,
                              double bboxMaxZ,
                              int legacySuppressedCount,
                              double planeDeepestVnBefore,
                              double planeDeepestVnAfter,
                              double planeDeepestNormalImpulse,
                              String planeDeepestContactState,
                              int runtimeFallbackSubstepsCount,
                              boolean runtimeFallbackActiveThisTick,
                              int contactsGeneratedThisTick,
                              int voxelContactsKept,
                                int voxelMaxContactsCapHitCount,
                                long bedrockGuardHits,
                                int justSpawnedGraceTicksRemaining,
                                long spawnAttachCount,
                                long spawnGroundSnapCount,
                                long spawnInitFailures,
                                boolean bodyAabbValid,
                                long releaseHandoffCount,
                                long releaseHandoffFailures,
                                long postReleaseBedrockGuardHits,
                                String ownershipState,
                                String ownershipTransition,
                                boolean voxelFlatModeEnabled,
                                int facesGeneratedYPlus,
                                int facesGeneratedOther,
                                int underCubeBlockX,
                                int underCubeBlockY,
                                int underCubeBlockZ,
                                String underCubeBlockId,
                                String flatModeNoContactSample,
                                String flatModeFaceEmissionSample,
                                double deepestPenetration,
                                double deepestVnBefore,
                                double deepestVnAfter,
                                double deepestNormalImpulse,
                                double depenetrationAppliedAmount,
                                int normalImpulseClampHitCount,
                                int linearSpeedClampHitCount,
                                int angularSpeedClampHitCount,
                                String contactSourceThisTick,
                                int voxelSubsteps,
                                int fallbackSubsteps,
                                int crossingSnapAppliedCount,
                                int supportPointCount,
                                double supportArea,
                                boolean comInsideSupport) {
        // Snapshot is a record with positional components, so this argument order must match its
        // declaration exactly. A swap between two fields of the same type would compile and
        // silently mislabel data. Some names change on the way in: contacts becomes contactsCount,
        // maxPenetration becomes maxPenetrationDepth, and cubeAabb* becomes aabb*.
        SNAPSHOTS.put(levelKey, new Snapshot(bodies, substepsUsed, catchupClampCount, degradeFrames,
            broadphaseMs, narrowphaseMs, solverMs, maxPenetration, ccdHits, collisionMode,
            linearVy, linearVxz, restingJitterMm, groundYUsed, gravityUsed, contacts,
            numCandidateBlocks, numCandidateFaces, vnMin, restitutionUsed, correctionApplied,
            contactsPerStep, cubeAabbMinX, cubeAabbMinY, cubeAabbMinZ, cubeAabbMaxX, cubeAabbMaxY, cubeAabbMaxZ,
            blockRangeMinX, blockRangeMinY, blockRangeMinZ, blockRangeMaxX, blockRangeMaxY, blockRangeMaxZ,
            numScannedBlocks, numNonAirScanned, numNonEmptyCollisionShape, firstNonAirBlockYFound,
                zeroCandidateScanSample, penetrationMaxPerStep, avgPenetration,
                deepestNormalX, deepestNormalY, deepestNormalZ,
                deepestContactX, deepestContactY, deepestContactZ,
                angularDampingUsed, frictionCoeffUsed, angularSpeedMagnitude, tiltAngleDegrees,
                entityX, entityY, entityZ, bodyCenterX, bodyCenterY, bodyCenterZ,
                bboxMinX, bboxMinY, bboxMinZ, bboxMaxX, bboxMaxY, bboxMaxZ,
                legacySuppressedCount,
                planeDeepestVnBefore, planeDeepestVnAfter, planeDeepestNormalImpulse, planeDeepestContactState,
                runtimeFallbackSubstepsCount, runtimeFallbackActiveThisTick, contactsGeneratedThisTick,
                voxelContactsKept, voxelMaxContactsCapHitCount, bedrockGuardHits,
                justSpawnedGraceTicksRemaining, spawnAttachCount, spawnGroundSnapCount, spawnInitFailures, bodyAabbValid,
                releaseHandoffCount, releaseHandoffFailures, postReleaseBedrockGuardHits,
                ownershipState, ownershipTransition,
                voxelFlatModeEnabled, facesGeneratedYPlus, facesGeneratedOther,
                underCubeBlockX, underCubeBlockY, underCubeBlockZ, underCubeBlockId,
                flatModeNoContactSample, flatModeFaceEmissionSample,
                    deepestPenetration, deepestVnBefore, deepestVnAfter, deepestNormalImpulse,
                    depenetrationAppliedAmount, normalImpulseClampHitCount, linearSpeedClampHitCount,
                    angularSpeedClampHitCount, contactSourceThisTick, voxelSubsteps, fallbackSubsteps,
                    crossingSnapAppliedCount, supportPointCount, supportArea, comInsideSupport));

        // The config is read on each call, so changes to diagnosticsEnabled or the interval take
        // effect on the next tick.
        PhysicsEngineConfig cfg = PhysicsEngineConfig.get();
        if (cfg.diagnosticsEnabled) {
            // Samples every Nth call per level. With an interval of 20, payloads go out on counts
            // 20, 40, 60 and so on; an interval of 0 or a negative one is lifted to 1 by Math.max,
            // so every call is sent and the modulo never divides by zero.
            int sampleCounter = SNAPSHOT_SAMPLE_COUNTER.getOrDefault(levelKey, 0) + 1;
            SNAPSHOT_SAMPLE_COUNTER.put(levelKey, sampleCounter);
            int every = Math.max(1, cfg.diagnosticsSnapshotIntervalTicks);
            if (sampleCounter % every == 0) {
                // Only a subset of the Snapshot goes into the payload, and some keys are renamed:
                // maxPenetration is written as "maxPenetrationDepth", linearVy as "vy" and
                // linearVxz as "vXZ".
                JsonObject payload = new JsonObject();
                payload.addProperty("bodies", bodies);
                payload.addProperty("substepsUsed", substepsUsed);
                payload.addProperty("collisionMode", collisionMode);
                payload.addProperty("solverMs", solverMs);
                payload.addProperty("broadphaseMs", broadphaseMs);
                payload.addProperty("narrowphaseMs", narrowphaseMs);
                payload.addProperty("contacts", contacts);
                payload.addProperty("contactsPerStep", contactsPerStep);
                payload.addProperty("numCandidateBlocks", numCandidateBlocks);
                payload.addProperty("numCandidateFaces", numCandidateFaces);
                payload.addProperty("maxPenetrationDepth", maxPenetration);
                payload.addProperty("groundYUsed", groundYUsed);
                payload.addProperty("gravityUsed", gravityUsed);
                payload.addProperty("runtimeFallbackActiveThisTick", runtimeFallbackActiveThisTick);
                payload.addProperty("runtimeFallbackSubstepsCount", runtimeFallbackSubstepsCount);
                payload.addProperty("contactsGeneratedThisTick", contactsGeneratedThisTick);
                payload.addProperty("voxelContactsKept", voxelContactsKept);
                payload.addProperty("contactSourceThisTick", contactSourceThisTick);
                payload.addProperty("voxelSubsteps", voxelSubsteps);
                payload.addProperty("fallbackSubsteps", fallbackSubsteps);
                payload.addProperty("crossingSnapAppliedCount", crossingSnapAppliedCount);
                payload.addProperty("supportPointCount", supportPointCount);
                payload.addProperty("supportArea", supportArea);
                payload.addProperty("comInsideSupport", comInsideSupport);
                payload.addProperty("bedrockGuardHits", bedrockGuardHits);
                payload.addProperty("releaseHandoffCount", releaseHandoffCount);
                payload.addProperty("releaseHandoffFailures", releaseHandoffFailures);
                payload.addProperty("ownershipState", ownershipState);
                payload.addProperty("ownershipTransition", ownershipTransition);
                payload.addProperty("entityY", entityY);
                payload.addProperty("bodyCenterY", bodyCenterY);
                payload.addProperty("vy", linearVy);
                payload.addProperty("vXZ", linearVxz);
                PhysicsDiagnosticsService.recordSnapshot(levelKey, payload);
            }
        }
    }

    /**
     * Writes one long feedback line per level that has a Snapshot, then up to three optional
     * sample lines for that level. The order of levels follows HashMap iteration and is not
     * stable.
     */
    public static void sendDebug(class_2168 source) {
        if (SNAPSHOTS.isEmpty()) {
            // Before the first record call there is nothing to show, so a single notice is sent
            // and the method returns.
            source.method_9226(() -> class_2561.method_43470("[physics] no snapshots yet"), false);
            return;
        }
        for (Map.Entry<class_5321<class_1937>, Snapshot> entry : SNAPSHOTS.entrySet()) {
            Snapshot s = entry.getValue();
            // Most doubles go through fmt with 3 decimals. maxPenetrationDepth uses 6 decimals so
            // that sub-millimetre depths stay visible. A non-finite groundYUsed prints "none", and
            // firstNonAirBlockYFound equal to Integer.MIN_VALUE (the no-block sentinel) also
            // prints "none". cubeCenterY near the end prints bodyCenterY a second time.
            String snapshotText = "bodies=" + s.bodies
                    + " substepsUsed=" + s.substepsUsed
                    + " catchupClampCount=" + s.catchupClampCount
                    + " degradeFrames=" + s.degradeFrames
                    + " broadphaseMs=" + fmt(s.broadphaseMs)
                    + " narrowphaseMs=" + fmt(s.narrowphaseMs)
                    + " solverMs=" + fmt(s.solverMs)
                    + " maxPenetrationDepth=" + String.format("%.6f", s.maxPenetrationDepth)
                    + " ccdHits=" + s.ccdHits
                    + " collisionMode=" + s.collisionMode
                    + " vy=" + fmt(s.linearVy)
                    + " vXZ=" + fmt(s.linearVxz)
                    + " restingJitterMm=" + String.format("%.3f", s.restingJitterMm)
                    + " groundYUsed=" + (Double.isFinite(s.groundYUsed) ? String.format("%.3f", s.groundYUsed) : "none")
                    + " gravityUsed=" + s.gravityUsed
                    + " contacts=" + s.contactsCount
                    + " contactsPerStep=" + fmt(s.contactsPerStep)
                    + " numCandidateBlocks=" + s.numCandidateBlocks
                    + " numCandidateFaces=" + s.numCandidateFaces
                    + " vnMin=" + fmt(s.vnMin)
                    + " restitutionUsed=" + fmt(s.restitutionUsed)
                    + " correctionApplied=" + fmt(s.correctionApplied)
                    + " cubeAabbMin=(" + fmt(s.aabbMinX) + "," + fmt(s.aabbMinY) + "," + fmt(s.aabbMinZ) + ")"
                    + " cubeAabbMax=(" + fmt(s.aabbMaxX) + "," + fmt(s.aabbMaxY) + "," + fmt(s.aabbMaxZ) + ")"
                    + " blockRangeMin=(" + s.blockRangeMinX + "," + s.blockRangeMinY + "," + s.blockRangeMinZ + ")"
                    + " blockRangeMax=(" + s.blockRangeMaxX + "," + s.blockRangeMaxY + "," + s.blockRangeMaxZ + ")"
                    + " scanRangeX=(" + s.blockRangeMinX + ".." + s.blockRangeMaxX + ")"
                    + " scanRangeY=(" + s.blockRangeMinY + ".." + s.blockRangeMaxY + ")"
                    + " scanRangeZ=(" + s.blockRangeMinZ + ".." + s.blockRangeMaxZ + ")"
                    + " underCubeBlockPos=(" + s.underCubeBlockX + "," + s.underCubeBlockY + "," + s.underCubeBlockZ + ")"
                    + " underCubeBlockId=" + s.underCubeBlockId
                    + " deepestPenetration=" + fmt(s.deepestPenetration)
                    + " vnBefore=" + fmt(s.deepestVnBefore)
                    + " vnAfter=" + fmt(s.deepestVnAfter)
                    + " normalImpulseApplied=" + fmt(s.deepestNormalImpulse)
                    + " depenetrationAppliedAmount=" + fmt(s.depenetrationAppliedAmount)
                    + " clampHitCounts=(n=" + s.normalImpulseClampHitCount + ",lin=" + s.linearSpeedClampHitCount + ",ang=" + s.angularSpeedClampHitCount + ")"
                    + " numScannedBlocks=" + s.numScannedBlocks
                    + " numNonAirScanned=" + s.numNonAirScanned
                    + " numNonEmptyCollisionShape=" + s.numNonEmptyCollisionShape
                    + " firstNonAirBlockYFound=" + (s.firstNonAirBlockYFound == Integer.MIN_VALUE ? "none" : Integer.toString(s.firstNonAirBlockYFound))
                    + " penetrationMaxPerStep=" + fmt(s.penetrationMaxPerStep)
                    + " avgPenetration=" + fmt(s.avgPenetration)
                    + " deepestNormal=(" + fmt(s.deepestNormalX) + "," + fmt(s.deepestNormalY) + "," + fmt(s.deepestNormalZ) + ")"
                    + " deepestContact=(" + fmt(s.deepestContactX) + "," + fmt(s.deepestContactY) + "," + fmt(s.deepestContactZ) + ")"
                    + " angularDampingUsed=" + fmt(s.angularDampingUsed)
                    + " frictionCoeffUsed=" + fmt(s.frictionCoeffUsed)
                    + " angVelMag=" + fmt(s.angularSpeedMagnitude)
                    + " tiltDeg=" + fmt(s.tiltAngleDegrees)
                    + " entityPos=(" + fmt(s.entityX) + "," + fmt(s.entityY) + "," + fmt(s.entityZ) + ")"
                    + " bodyCenterPos=(" + fmt(s.bodyCenterX) + "," + fmt(s.bodyCenterY) + "," + fmt(s.bodyCenterZ) + ")"
                    + " bboxMin=(" + fmt(s.bboxMinX) + "," + fmt(s.bboxMinY) + "," + fmt(s.bboxMinZ) + ")"
                    + " bboxMax=(" + fmt(s.bboxMaxX) + "," + fmt(s.bboxMaxY) + "," + fmt(s.bboxMaxZ) + ")"
                    + " planeVnBefore=" + fmt(s.planeDeepestVnBefore)
                    + " planeVnAfter=" + fmt(s.planeDeepestVnAfter)
                    + " planeNormalImpulse=" + fmt(s.planeDeepestNormalImpulse)
                    + " planeContactState=" + s.planeDeepestContactState
                    + " runtimeFallbackSubstepsCount=" + s.runtimeFallbackSubstepsCount
                    + " runtimeFallbackActiveThisTick=" + s.runtimeFallbackActiveThisTick
                    + " contactSourceThisTick=" + s.contactSourceThisTick
                    + " voxelSubsteps=" + s.voxelSubsteps
                    + " fallbackSubsteps=" + s.fallbackSubsteps
                    + " crossingSnapAppliedCount=" + s.crossingSnapAppliedCount
                    + " supportPointCount=" + s.supportPointCount
                    + " supportArea=" + fmt(s.supportArea)
                    + " comInsideSupport=" + s.comInsideSupport
                    + " contactsGeneratedThisTick=" + s.contactsGeneratedThisTick
                    + " voxelContactsKept=" + s.voxelContactsKept
                    + " voxelMaxContactsCapHitCount=" + s.voxelMaxContactsCapHitCount
                    + " flatModeEnabled=" + s.voxelFlatModeEnabled
                    + " facesGeneratedYPlus=" + s.facesGeneratedYPlus
                    + " facesGeneratedOther=" + s.facesGeneratedOther
                    + " bedrockGuardHits=" + s.bedrockGuardHits
                    + " justSpawnedGraceTicksRemaining=" + s.justSpawnedGraceTicksRemaining
                    + " spawnAttachCount=" + s.spawnAttachCount
                    + " spawnGroundSnapCount=" + s.spawnGroundSnapCount
                    + " spawnInitFailures=" + s.spawnInitFailures
                    + " bodyAabbValid=" + s.bodyAabbValid
                    + " releaseHandoffCount=" + s.releaseHandoffCount
                    + " releaseHandoffFailures=" + s.releaseHandoffFailures
                    + " postReleaseBedrockGuardHits=" + s.postReleaseBedrockGuardHits
                    + " ownershipState=" + s.ownershipState
                    + " ownershipTransition=" + s.ownershipTransition
                    + " cubeCenterY=" + fmt(s.bodyCenterY)
                    + " entityY=" + fmt(s.entityY)
                    + " legacySuppressedCount=" + s.legacySuppressedCount;
            // Adds the path reported by PhysicsDiagnosticsService.latestBundlePath to the line, so
            // the chat output can be matched to a bundle on disk.
            source.method_9226(() -> class_2561.method_43470("[physics] dim=" + entry.getKey().method_29177() + " " + snapshotText
                    + " lastBundle=" + PhysicsDiagnosticsService.latestBundlePath()), false);
            // The scan sample is shown only when the tick found zero candidate blocks and the
            // sample is non-null and non-empty; otherwise it would only add noise.
            if (s.numCandidateBlocks == 0 && s.zeroCandidateScanSample != null && !s.zeroCandidateScanSample.isEmpty()) {
                source.method_9226(() -> class_2561.method_43470("[physics] zeroCandidateSamples=" + s.zeroCandidateScanSample), false);
            }
            // The two flat-mode samples are checked separately from the zero-candidate sample and
            // from each other, so a level can produce up to four lines in total.
            if (s.flatModeNoContactSample != null && !s.flatModeNoContactSample.isEmpty()) {
                source.method_9226(() -> class_2561.method_43470("[physics] flatModeNoContactSample=" + s.flatModeNoContactSample), false);
            }
            if (s.flatModeFaceEmissionSample != null && !s.flatModeFaceEmissionSample.isEmpty()) {
                source.method_9226(() -> class_2561.method_43470("[physics] flatModeFaceEmissionSample=" + s.flatModeFaceEmissionSample), false);
            }
        }
    }

    /**
     * Formats a double with three decimals. String.format without a Locale uses the default format
     * locale, so the decimal separator can be a comma on some systems.
     */
    private static String fmt(double v) {
        return String.format("%.3f", v);
    }

    /**
     * The four handle* entry points differ only in the DropTestMode they pass to startDropTest,
     * which returns the reply text for the command source.
     */
    public static String handleDropTest(class_2168 source) {
        return startDropTest(source, DropTestMode.PLANE);
    }

    public static String handleDropTestVoxel(class_2168 source) {
        return startDropTest(source, DropTestMode.VOXEL);
    }

    public static String handleSanityRuntime(class_2168 source) {
        return startDropTest(source, DropTestMode.SANITY_RUNTIME);
    }

    public static String handleReleaseTest(class_2168 source) {
        return startDropTest(source, DropTestMode.RELEASE);
    }

    /**
     * Both diag handlers delegate to PhysicsDiagnosticsService and do not use the source.
     */
    public static String handleDiagLast(class_2168 source) {
        return PhysicsDiagnosticsService.handleDiagLast();
    }

    public static String handleDiagNow(class_2168 source) {
        return PhysicsDiagnosticsService.handleDiagNow("manual_command");
    }

    /**
     * Returns -1 when no voxel-family test is registered for the level.
     */
    public static int getForcedVoxelCubeId(class_5321<class_1937> levelKey) {
        return FORCED_VOXEL_TEST_CUBE_IDS.getOrDefault(levelKey, -1);
    }

    /**
     * True only while a VOXEL-mode test is registered for this level.
     */
    public static boolean isForcedVoxelFlatMode(class_5321<class_1937> levelKey) {
        return FORCED_VOXEL_FLAT_TEST_LEVELS.contains(levelKey);
    }

    /**
     * Returns NaN when no voxel-family test is registered; otherwise returns the groundY stored at
     * test start.
     */
    public static double getForcedVoxelGroundY(class_5321<class_1937> levelKey) {
        return FORCED_VOXEL_GROUND_Y.getOrDefault(levelKey, Double.NaN);
    }

    /**
     * Starts one test. It picks a start point, reuses or spawns a cube and resets its motion,
     * builds a fresh DropTestState with counter baselines, sets or clears the forced voxel
     * entries, and returns a one-line summary. It returns early, changing nothing, if any test is
     * already active.
     */
    private static String startDropTest(class_2168 source, DropTestMode mode) {
        class_3218 level = source.method_9225();
        class_5321<class_1937> levelKey = level.method_27983();
        // Tests from every level are checked, so an active test in another dimension also blocks
        // this one. Finished tests stay in DROP_TESTS with active false and do not block.
        for (DropTestState state : DROP_TESTS.values()) {
            if (state.active) {
                return "[physics] drop_test already running";
            }
        }

        // starter is null when the source is not a player; result lines are then broadcast to the
        // level's players, and a RELEASE test fails on its first tick.
        class_3222 starter = source.method_44023();
        // For PLANE mode the cube starts 10 blocks above the source position and groundY stays
        // NaN.
        double sx = source.method_9222().field_1352;
        double sy = source.method_9222().field_1351 + 10.0;
        double sz = source.method_9222().field_1350;
        double groundY = Double.NaN;
        String surfaceBlockId = "none";

        // In voxel-family modes the start point snaps to the centre of the source's block column,
        // and the Y of the position returned by method_8598 becomes groundY. Example: source at x
        // 12.7, z -3.2 gives bx 12 and bz -4 (floor), so sx is 12.5 and sz is -3.5. With groundY
        // 64, RELEASE starts at 65.02 and the other modes at 74.
        if (mode == DropTestMode.VOXEL || mode == DropTestMode.SANITY_RUNTIME || mode == DropTestMode.RELEASE) {
            int bx = class_3532.method_15357(sx);
            int bz = class_3532.method_15357(sz);
            class_2338 topColumn = level.method_8598(class_2902.class_2903.field_13203, new class_2338(bx, 0, bz));
            groundY = topColumn.method_10264();
            double spawnYOffset = mode == DropTestMode.RELEASE ? 1.02 : 10.0;
            sy = groundY + spawnYOffset;
            sx = bx + 0.5;
            sz = bz + 0.5;
            // The block one below groundY is treated as the support, and its registry id is
            // recorded for the test output.
            net.minecraft.class_2338 surfacePos = new net.minecraft.class_2338(bx, class_3532.method_15357(groundY) - 1, bz);
            net.minecraft.class_2680 supportState = level.method_8320(surfacePos);
            surfaceBlockId = class_7923.field_41175.method_10221(supportState.method_26204()).toString();
        }

        // The nearest live cube within a 128-block box is reused and teleported, even when it is
        // far away. A new WEIGHTED cube is spawned only when none is found.
        ApertureCubeEntity cube = findNearestCube(level, sx, sy, sz, 128.0);
        if (cube == null) {
            cube = ApertureCubeEntity.create(level, CubeType.WEIGHTED, new class_243(sx, sy, sz));
            level.method_8649(cube);
        }

        // half is half of the value from method_17682, with a floor of 0.01 so that a zero or
        // negative value cannot place the centre on or under the surface.
        double half = Math.max(0.01, cube.method_17682() * 0.5);
        // centeredY is the resting centre plus SPAWN_SKIN_EPS when groundY is known, and the raw
        // start Y otherwise.
        double centeredY = Double.isFinite(groundY) ? groundY + half + SPAWN_SKIN_EPS : sy;
        double preScanY = (mode == DropTestMode.VOXEL || mode == DropTestMode.SANITY_RUNTIME || mode == DropTestMode.RELEASE) ? centeredY : sy;
        // In voxel-family modes preScanY equals groundY + half + 0.002, so initialPenetration
        // always works out to -0.002 (a gap, not an overlap). In PLANE mode groundY is NaN, so
        // this is NaN and is printed as "n/a".
        double initialPenetration = Double.isFinite(groundY) ? ((groundY + half) - preScanY) : Double.NaN;

        // The cube is first placed at preScanY and, for voxel-family modes, moved again to sy, so
        // its final position is always (sx, sy, sz). In PLANE mode preScanY equals sy and the
        // second call is skipped.
        cube.method_5814(sx, preScanY, sz);
        if (mode == DropTestMode.VOXEL || mode == DropTestMode.SANITY_RUNTIME || mode == DropTestMode.RELEASE) {
            cube.method_5814(sx, sy, sz);
        }
        // Linear velocity, angular velocity, rotation and render state are cleared so that a
        // reused cube starts the drop from rest in a neutral orientation.
        cube.method_18799(class_243.field_1353);
        cube.setAngularVelocity(0.0, 0.0, 0.0);
        cube.setCubeRotation(0.0F, 0.0F, 0.0F);
        cube.setRenderCurrent(sx, sy, sz, 0.0F, 0.0F, 0.0F);
        cube.shiftRenderSampleForServerTick();

        // elapsedTicks starts at 0, which makes tickDropTests send the "progress 0" line on the
        // first tick it handles.
        DropTestState state = new DropTestState();
        state.active = true;
        state.finished = false;
        state.failed = false;
        state.reason = "";
        state.elapsedTicks = 0;
        state.levelKey = levelKey;
        state.cubeId = cube.method_5628();
        state.mode = mode;
        state.startY = sy;
        state.groundY = groundY;
        state.surfaceBlockId = surfaceBlockId;
        // The surface column is looked up again from the snapped sx and sz. Their floor gives back
        // bx and bz, so this is the same column as above. In PLANE mode surfaceX, surfaceY and
        // surfaceZ stay 0 and print as (0,0,0).
        if (mode == DropTestMode.VOXEL || mode == DropTestMode.SANITY_RUNTIME || mode == DropTestMode.RELEASE) {
            int sx0 = class_3532.method_15357(sx);
            int sz0 = class_3532.method_15357(sz);
            class_2338 topSurface = level.method_8598(class_2902.class_2903.field_13203, new class_2338(sx0, 0, sz0));
            state.surfaceX = topSurface.method_10263();
            state.surfaceY = topSurface.method_10264();
            state.surfaceZ = topSurface.method_10260();
        }
        // The UUID is kept rather than the player object, so each later tick resolves the player
        // again and can detect that they went offline.
        state.starterUuid = starter != null ? starter.method_5667() : null;
        state.tailVy.clear();
        state.tailVxz.clear();
        state.tailPen.clear();
        state.tailY.clear();
        state.microBounceEvents = 0;
        state.voxelFallbackStepsTotal = 0;
        state.voxelContactsGeneratedTotal = 0;
        // Replaces any earlier, finished state for this level.
        DROP_TESTS.put(levelKey, state);

        // Baselines come from the level's current Snapshot, so later deltas count only handoffs
        // and guard hits that happen during this test. Without a Snapshot both baselines are 0.
        Snapshot snapshotAtStart = SNAPSHOTS.get(levelKey);
        state.releaseTransitionsStart = snapshotAtStart == null ? 0L : snapshotAtStart.releaseHandoffCount;
        state.postReleaseGuardStart = snapshotAtStart == null ? 0L : snapshotAtStart.postReleaseBedrockGuardHits;
        state.releaseTransitionsSeen = 0L;

        // Voxel-family tests switch the active collision mode to VOXEL (passing false, where
        // handleSetMode passes true) and register the forced entries. A PLANE test removes any
        // leftover entries for this level instead.
        if (mode == DropTestMode.VOXEL || mode == DropTestMode.SANITY_RUNTIME || mode == DropTestMode.RELEASE) {
            PhysicsEngineConfig.setActiveCollisionMode(PhysicsEngineConfig.CollisionMode.VOXEL, false);
            FORCED_VOXEL_TEST_CUBE_IDS.put(levelKey, cube.method_5628());
            if (mode == DropTestMode.VOXEL) {
                FORCED_VOXEL_FLAT_TEST_LEVELS.add(levelKey);
            } else {
                FORCED_VOXEL_FLAT_TEST_LEVELS.remove(levelKey);
            }
            FORCED_VOXEL_GROUND_Y.put(levelKey, groundY);
            FORCED_VOXEL_SURFACE_BLOCK_ID.put(levelKey, surfaceBlockId);
        } else {
            FORCED_VOXEL_TEST_CUBE_IDS.remove(levelKey);
            FORCED_VOXEL_FLAT_TEST_LEVELS.remove(levelKey);
            FORCED_VOXEL_GROUND_Y.remove(levelKey);
            FORCED_VOXEL_SURFACE_BLOCK_ID.remove(levelKey);
        }
        PhysicsDiagnosticsService.recordEvent(levelKey, "test_start", state.commandName() + " cubeId=" + cube.method_5628()
            + " mode=" + mode.name() + " startY=" + fmt(sy));

        // Uses the same mode-to-name mapping as DropTestState.commandName; the two must be kept in
        // step.
        String commandName = mode == DropTestMode.VOXEL ? "drop_test_voxel"
            : (mode == DropTestMode.SANITY_RUNTIME ? "sanity_runtime"
            : (mode == DropTestMode.RELEASE ? "release_test" : "drop_test"));
        // The "(fallbackSteps=0)" suffix is fixed text appended for voxel-family modes; no count
        // is measured here.
        return "[physics] " + commandName + " started: cubeId=" + cube.method_5628()
            + " groundY=" + (Double.isFinite(groundY) ? fmt(groundY) : "n/a")
            + " halfExtentY=" + fmt(half)
            + " centerY=" + fmt(preScanY)
            + " initialPenetration=" + (Double.isFinite(initialPenetration) ? fmt(initialPenetration) : "n/a")
            + " startY=" + fmt(sy)
            + " surfacePos=(" + state.surfaceX + "," + state.surfaceY + "," + state.surfaceZ + ")"
            + " surfaceBlockId=" + surfaceBlockId
            + " mode=" + mode.name()
            + (mode == DropTestMode.VOXEL || mode == DropTestMode.SANITY_RUNTIME || mode == DropTestMode.RELEASE ? " (fallbackSteps=0)" : "");
    }

    /**
     * Holds the current or last DropTestState per level. Entries are only replaced by
     * startDropTest and are never removed.
     */
    private static final Map<class_5321<class_1937>, DropTestState> DROP_TESTS = new HashMap<>();

    /**
     * Call once per level tick. It advances that level's active test using whatever Snapshot
     * record last stored, so nothing happens on ticks before the level's first record call or when
     * no active, unfinished test exists.
     */
    public static void tickDropTests(class_3218 level) {
        class_5321<class_1937> levelKey = level.method_27983();
        Snapshot snapshot = SNAPSHOTS.get(levelKey);
        if (snapshot == null) {
            return;
        }

        DropTestState state = DROP_TESTS.get(levelKey);
        if (state == null || !state.active || state.finished) {
            return;
        }

        PhysicsEngineConfig cfg = PhysicsEngineConfig.get();
        // The cube is looked up by its stored id. If the entity is missing, is not an
        // ApertureCubeEntity, or either status check rejects it, the test ends as FAIL and the
        // forced entries are cleared.
        ApertureCubeEntity cube = level.method_8469(state.cubeId) instanceof ApertureCubeEntity testCube ? testCube : null;
        if (cube == null || !cube.method_5805() || cube.method_31481()) {
            state.active = false;
            state.finished = true;
            state.failed = true;
            state.reason = "cube missing/unloaded";
            FORCED_VOXEL_TEST_CUBE_IDS.remove(levelKey);
            FORCED_VOXEL_FLAT_TEST_LEVELS.remove(levelKey);
            FORCED_VOXEL_GROUND_Y.remove(levelKey);
            FORCED_VOXEL_SURFACE_BLOCK_ID.remove(levelKey);
            sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: FAIL reason=" + state.reason);
            return;
        }

        // The 0/N progress line is sent once, before the first increment. elapsedTicks then counts
        // from 1 on that same tick.
        if (state.elapsedTicks == 0) {
            sendDropTestLine(level, state, "[physics] " + state.commandName() + " progress 0/" + cfg.dropTestDurationTicks);
        }

        state.elapsedTicks++;

        // RELEASE needs the starting player online and in this level on every tick, because that
        // player is the holder in the pick-up and drop cycle below.
        if (state.mode == DropTestMode.RELEASE) {
            class_3222 starter = state.starterUuid == null ? null : level.method_8503().method_3760().method_14602(state.starterUuid);
            if (starter == null || !starter.method_5805() || starter.method_37908() != level) {
                state.active = false;
                state.finished = true;
                state.failed = true;
                state.reason = "release_test requires online starter player";
                FORCED_VOXEL_TEST_CUBE_IDS.remove(levelKey);
                FORCED_VOXEL_FLAT_TEST_LEVELS.remove(levelKey);
                FORCED_VOXEL_GROUND_Y.remove(levelKey);
                FORCED_VOXEL_SURFACE_BLOCK_ID.remove(levelKey);
                sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: FAIL reason=" + state.reason);
                return;
            }

            // Every 20 ticks: pick the cube up on tick 1, drop it on tick 11.
            int t = state.elapsedTicks % 20;
            // elapsedTicks is at least 1 here, so the first pick-up happens on the very first
            // handled tick. Drops only happen while a holder is present, which avoids dropping a
            // cube that nobody holds.
            if (t == 1) {
                cube.toggleHold(starter);
            }
            if (t == 11 && cube.getHolderUuid().isPresent()) {
                cube.dropFromHolder(class_243.field_1353);
            }
        }

        // A micro-bounce is a sign flip in vertical velocity across the settle threshold while
        // still penetrating. Example with a threshold of 0.01: lastVy -0.05, vy now 0.02 and
        // penetration 0.001 counts as one event. lastVy starts at 0, so the first tick can never
        // count.
        boolean microBounce = state.lastVy < -cfg.settleVyThreshold && snapshot.linearVy > cfg.settleVyThreshold && snapshot.maxPenetrationDepth > 0.0;
        if (microBounce) {
            state.microBounceEvents++;
        }
        state.lastVy = snapshot.linearVy;
        state.lastPen = snapshot.maxPenetrationDepth;

        // Each tail keeps only the most recent dropTestTailTicks values, so the final verdict
        // judges the settled end of the test, not the impact.
        appendTail(state.tailVy, snapshot.linearVy, cfg.dropTestTailTicks);
        appendTail(state.tailVxz, snapshot.linearVxz, cfg.dropTestTailTicks);
        appendTail(state.tailPen, snapshot.maxPenetrationDepth, cfg.dropTestTailTicks);
        appendTail(state.tailY, cube.method_23318(), cfg.dropTestTailTicks);
        // The totals add up per-tick counts over the whole test. The VOXEL verdict uses them to
        // tell fallback runs from true voxel-contact runs.
        state.voxelFallbackStepsTotal += snapshot.runtimeFallbackSubstepsCount;
        state.voxelContactsGeneratedTotal += snapshot.contactsGeneratedThisTick;
        state.minObservedY = Math.min(state.minObservedY, cube.method_23318());

        // Counter deltas are taken against the start baselines and clamped at 0. Example: a
        // baseline of 3 handoffs and 5 now gives 2 transitions seen. The clamp covers a counter
        // that reads lower than its baseline.
        state.releaseTransitionsSeen = Math.max(0L, snapshot.releaseHandoffCount - state.releaseTransitionsStart);
        long releaseGuardHitsDelta = Math.max(0L, snapshot.postReleaseBedrockGuardHits - state.postReleaseGuardStart);
        // Any new post-release guard hit fails a RELEASE test at once, without waiting for the
        // duration to end.
        if (state.mode == DropTestMode.RELEASE && releaseGuardHitsDelta > 0L) {
            state.active = false;
            state.finished = true;
            state.failed = true;
            state.reason = "post-release bedrock guard hit detected=" + releaseGuardHitsDelta;
            FORCED_VOXEL_TEST_CUBE_IDS.remove(levelKey);
            FORCED_VOXEL_FLAT_TEST_LEVELS.remove(levelKey);
            FORCED_VOXEL_GROUND_Y.remove(levelKey);
            FORCED_VOXEL_SURFACE_BLOCK_ID.remove(levelKey);
            sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: FAIL reason=" + state.reason);
            return;
        }

        // SANITY_RUNTIME fails as soon as the body centre drops more than 5 blocks below the
        // ground. Example: groundY 64 gives a limit of 59.
        if (state.mode == DropTestMode.SANITY_RUNTIME && Double.isFinite(state.groundY)) {
            double lowerBound = state.groundY - 5.0;
            double bodyCenterY = snapshot.bodyCenterY;
            if (bodyCenterY < lowerBound) {
                state.active = false;
                state.finished = true;
                state.failed = true;
                state.reason = "runtime safety breach: cubeCenterY=" + fmt(bodyCenterY) + " below " + fmt(lowerBound);
                FORCED_VOXEL_TEST_CUBE_IDS.remove(levelKey);
                FORCED_VOXEL_FLAT_TEST_LEVELS.remove(levelKey);
                FORCED_VOXEL_GROUND_Y.remove(levelKey);
                FORCED_VOXEL_SURFACE_BLOCK_ID.remove(levelKey);
                sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: FAIL reason=" + state.reason);
                return;
            }
        }

        // RELEASE uses a tighter bound of 2 blocks below the ground; with groundY 64 the limit is
        // 62.
        if (state.mode == DropTestMode.RELEASE && Double.isFinite(state.groundY)) {
            double lowerBound = state.groundY - 2.0;
            if (snapshot.bodyCenterY < lowerBound) {
                state.active = false;
                state.finished = true;
                state.failed = true;
                state.reason = "release runtime breach: cubeCenterY=" + fmt(snapshot.bodyCenterY) + " below " + fmt(lowerBound);
                FORCED_VOXEL_TEST_CUBE_IDS.remove(levelKey);
                FORCED_VOXEL_FLAT_TEST_LEVELS.remove(levelKey);
                FORCED_VOXEL_GROUND_Y.remove(levelKey);
                FORCED_VOXEL_SURFACE_BLOCK_ID.remove(levelKey);
                sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: FAIL reason=" + state.reason);
                return;
            }
        }

        // These checkpoints are fixed tick counts, independent of dropTestDurationTicks. If the
        // duration is shorter, later checkpoints never appear; if it is longer, no progress lines
        // appear between 150 and the end.
        if (state.elapsedTicks == 50 || state.elapsedTicks == 100 || state.elapsedTicks == 150) {
            sendDropTestLine(level, state, "[physics] " + state.commandName() + " progress " + state.elapsedTicks + "/" + cfg.dropTestDurationTicks);
        }

        // Until the configured duration is reached, the tick ends here and only tails and counters
        // are updated.
        if (state.elapsedTicks < cfg.dropTestDurationTicks) {
            return;
        }

        // The test is marked finished and the forced entries are cleared before judging, so every
        // verdict path below leaves the level free of forced voxel settings.
        state.finished = true;
        state.active = false;
        FORCED_VOXEL_TEST_CUBE_IDS.remove(levelKey);
        FORCED_VOXEL_FLAT_TEST_LEVELS.remove(levelKey);
        FORCED_VOXEL_GROUND_Y.remove(levelKey);
        FORCED_VOXEL_SURFACE_BLOCK_ID.remove(levelKey);

        // A PLANE test is valid only if the collision mode at the end was PLANE. Otherwise it
        // fails before any settle metrics are computed.
        if (state.mode == DropTestMode.PLANE && !"PLANE".equals(snapshot.collisionMode)) {
            state.failed = true;
            state.reason = "collisionMode=" + snapshot.collisionMode + " expected PLANE";
            sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: FAIL reason=" + state.reason);
            return;
        }

        // maxAbs and max both start from 0. A tail of only negative values, or an empty tail,
        // therefore reports 0, and max ignores negative penetration values. settlePosDelta is the
        // net change in Y across the tail window.
        double maxVy = maxAbs(state.tailVy);
        double maxVxz = max(state.tailVxz);
        double maxPen = max(state.tailPen);
        int bounces = state.microBounceEvents;
        double postPosDelta = posDelta(state.tailY);
        // The config thresholds are capped: settle |vy| at most 0.01 and penetration at most
        // 0.005. RELEASE then raises them to at least 0.08, 0.08 and 0.03. Example: a configured
        // settleVyThreshold of 0.05 gives 0.01 in ordinary modes and max(0.01, 0.08) = 0.08 in
        // RELEASE.
        double effectiveSettleVyThreshold = Math.min(cfg.settleVyThreshold, 0.01);
        double effectiveMaxPen = Math.min(cfg.dropTestMaxPenetration, 0.005);
        double effectiveVyThreshold = state.mode == DropTestMode.RELEASE
            ? Math.max(effectiveSettleVyThreshold, 0.08)
            : effectiveSettleVyThreshold;
        double effectiveVxzThreshold = state.mode == DropTestMode.RELEASE
            ? Math.max(cfg.settleVxzThreshold, 0.08)
            : cfg.settleVxzThreshold;
        double effectiveMaxPenThreshold = state.mode == DropTestMode.RELEASE
            ? Math.max(effectiveMaxPen, 0.03)
            : effectiveMaxPen;

        // Only the first failing check sets the reason, in this order: vertical speed, horizontal
        // speed, micro-bounces (skipped for RELEASE, where hold and drop cause bounces), then
        // penetration.
        if (maxVy > effectiveVyThreshold) {
            state.failed = true;
            state.reason = "|vy| too high: " + fmt(maxVy) + " > " + fmt(effectiveVyThreshold);
        } else if (maxVxz > effectiveVxzThreshold) {
            state.failed = true;
            state.reason = "|vXZ| too high: " + fmt(maxVxz) + " > " + fmt(effectiveVxzThreshold);
        } else if (bounces > 0 && state.mode != DropTestMode.RELEASE) {
            state.failed = true;
            state.reason = "micro-bounce events=" + bounces;
        } else if (maxPen > effectiveMaxPenThreshold) {
            state.failed = true;
            state.reason = "maxPenetrationDepth too high: " + fmt(maxPen) + " > " + fmt(effectiveMaxPenThreshold);
        }

        String metricSummary = " settleVy=" + fmt(maxVy)
                + " settleVxz=" + fmt(maxVxz)
                + " maxPenetrationDepth=" + fmt(maxPen)
                + " microBounceEvents=" + bounces
                + " settlePosDelta=" + fmt(postPosDelta);

        // VOXEL and SANITY_RUNTIME results add the last Snapshot's collision details and the test
        // totals. fallbackPlanePipeline is true whenever any runtime fallback substep occurred
        // during the test.
        if (state.mode == DropTestMode.VOXEL || state.mode == DropTestMode.SANITY_RUNTIME) {
            metricSummary += " numCandidateBlocks=" + snapshot.numCandidateBlocks
                    + " numCandidateFaces=" + snapshot.numCandidateFaces
                + " contactsPerStep=" + fmt(snapshot.contactsPerStep)
                + " broadphaseMs=" + fmt(snapshot.broadphaseMs)
                + " narrowphaseMs=" + fmt(snapshot.narrowphaseMs)
                + " solverMs=" + fmt(snapshot.solverMs)
                + " vnMin=" + fmt(snapshot.vnMin)
                + " contactsGeneratedTotal=" + state.voxelContactsGeneratedTotal
                + " contactsKept=" + snapshot.voxelContactsKept
                + " maxContactsCapHitCount=" + snapshot.voxelMaxContactsCapHitCount
                + " flatModeEnabled=" + snapshot.voxelFlatModeEnabled
                + " facesGeneratedYPlus=" + snapshot.facesGeneratedYPlus
                + " facesGeneratedOther=" + snapshot.facesGeneratedOther
                + " scanRangeX=(" + snapshot.blockRangeMinX + ".." + snapshot.blockRangeMaxX + ")"
                + " scanRangeY=(" + snapshot.blockRangeMinY + ".." + snapshot.blockRangeMaxY + ")"
                + " scanRangeZ=(" + snapshot.blockRangeMinZ + ".." + snapshot.blockRangeMaxZ + ")"
                + " underCubeBlockPos=(" + snapshot.underCubeBlockX + "," + snapshot.underCubeBlockY + "," + snapshot.underCubeBlockZ + ")"
                + " underCubeBlockId=" + snapshot.underCubeBlockId
                + " flatModeNoContactSample=" + snapshot.flatModeNoContactSample
                + " flatModeFaceEmissionSample=" + snapshot.flatModeFaceEmissionSample
                + " groundY=" + (Double.isFinite(state.groundY) ? fmt(state.groundY) : "n/a")
                + " surfacePos=(" + state.surfaceX + "," + state.surfaceY + "," + state.surfaceZ + ")"
                + " surfaceBlockId=" + state.surfaceBlockId
                + " candidateBlocksTried=" + snapshot.numScannedBlocks
                + " candidateBlocksWithShape=" + snapshot.numNonEmptyCollisionShape
                + " deepestPenetration=" + fmt(snapshot.deepestPenetration)
                + " vnBefore=" + fmt(snapshot.deepestVnBefore)
                + " vnAfter=" + fmt(snapshot.deepestVnAfter)
                + " normalImpulseApplied=" + fmt(snapshot.deepestNormalImpulse)
                + " depenetrationAppliedAmount=" + fmt(snapshot.depenetrationAppliedAmount)
                + " clampHitCounts=(n=" + snapshot.normalImpulseClampHitCount + ",lin=" + snapshot.linearSpeedClampHitCount + ",ang=" + snapshot.angularSpeedClampHitCount + ")"
                + " runtimeFallbackActiveThisTick=" + snapshot.runtimeFallbackActiveThisTick
                + " runtimeFallbackSubstepsCount=" + state.voxelFallbackStepsTotal
                + " contactSource=" + snapshot.contactSourceThisTick
                + " voxelSubsteps=" + snapshot.voxelSubsteps
                + " fallbackSubsteps=" + snapshot.fallbackSubsteps
                + " crossingSnapAppliedCount=" + snapshot.crossingSnapAppliedCount
                + " supportPointCount=" + snapshot.supportPointCount
                + " supportArea=" + fmt(snapshot.supportArea)
                + " comInsideSupport=" + snapshot.comInsideSupport
                + " bedrockGuardHits=" + snapshot.bedrockGuardHits
                + " fallbackPlanePipeline=" + (state.voxelFallbackStepsTotal > 0 ? "true" : "false");
        }

        // The guard delta is recomputed from the final Snapshot. Earlier ticks found no increase,
        // since any increase would already have ended the test.
        if (state.mode == DropTestMode.RELEASE) {
            long releaseGuardDeltaSummary = Math.max(0L, snapshot.postReleaseBedrockGuardHits - state.postReleaseGuardStart);
            metricSummary += " releaseTransitionsSeen=" + state.releaseTransitionsSeen
                    + " releaseHandoffFailures=" + snapshot.releaseHandoffFailures
                    + " postReleaseBedrockGuardHitsDelta=" + releaseGuardDeltaSummary
                    + " ownershipState=" + snapshot.ownershipState
                    + " ownershipTransition=" + snapshot.ownershipTransition
                    + " runtimeFallbackActiveThisTick=" + snapshot.runtimeFallbackActiveThisTick
                    + " bedrockGuardHits=" + snapshot.bedrockGuardHits;
        }

        // Both branches send a final progress line, then the result line.
        if (state.failed) {
            sendDropTestLine(level, state, "[physics] " + state.commandName() + " progress " + state.elapsedTicks + "/" + cfg.dropTestDurationTicks);
            sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: FAIL reason=" + state.reason + " metrics=" + metricSummary);
        } else {
            // Only a PLANE pass sets the flag. It is set before the mode-specific verdicts, which
            // for VOXEL and RELEASE can still print FAIL lines without setting state.failed.
            if (state.mode == DropTestMode.PLANE) {
                planeDropTestPassed = true;
            }
            sendDropTestLine(level, state, "[physics] " + state.commandName() + " progress " + state.elapsedTicks + "/" + cfg.dropTestDurationTicks);
            // For VOXEL, fallback use takes priority: any fallback substep gives
            // PASS_WITH_FALLBACK even if voxel contacts were also generated. PASS_TRUE_VOXEL
            // requires zero fallback steps and at least one generated contact.
            if (state.mode == DropTestMode.VOXEL) {
                if (state.voxelFallbackStepsTotal > 0) {
                    sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: PASS_WITH_FALLBACK metrics=" + metricSummary);
                } else if (state.voxelContactsGeneratedTotal > 0) {
                    sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: PASS_TRUE_VOXEL metrics=" + metricSummary);
                } else {
                    sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: FAIL reason=no voxel contacts metrics=" + metricSummary);
                }
            } else if (state.mode == DropTestMode.RELEASE) {
                // A RELEASE test that saw no handoff transitions during the test is reported as
                // FAIL, even though all settle checks passed.
                if (state.releaseTransitionsSeen <= 0) {
                    sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: FAIL reason=no release transitions observed metrics=" + metricSummary);
                } else {
                    sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: PASS metrics=" + metricSummary);
                }
            } else {
                sendDropTestLine(level, state, "[physics] " + state.commandName() + " RESULT: PASS metrics=" + metricSummary);
            }
        }
    }

    /**
     * Changes the active collision mode on request. It returns early when the mode is already
     * active. A switch to VOXEL requires enableExperimentalVoxel first, then a passed PLANE drop
     * test; switching away from VOXEL is not gated.
     */
    public static String handleSetMode(String requestedMode) {
        PhysicsEngineConfig.CollisionMode desired = PhysicsEngineConfig.CollisionMode.fromString(requestedMode);
        PhysicsEngineConfig.CollisionMode current = PhysicsEngineConfig.getActiveCollisionMode();
        if (desired == current) {
            return "[physics] collisionMode already " + current.name();
        }

        PhysicsEngineConfig cfg = PhysicsEngineConfig.get();
        if (desired == PhysicsEngineConfig.CollisionMode.VOXEL && !cfg.enableExperimentalVoxel) {
            return "[physics] collisionMode VOXEL blocked: set enableExperimentalVoxel=true in physics_engine.json";
        }

        if (desired == PhysicsEngineConfig.CollisionMode.VOXEL && !planeDropTestPassed) {
            return "[physics] collisionMode switch blocked: run /physics drop_test in PLANE and get PASS first";
        }

        // The mode returned by setActiveCollisionMode is what gets reported and logged, so the
        // message reflects that return value rather than the requested value.
        PhysicsEngineConfig.CollisionMode applied = PhysicsEngineConfig.setActiveCollisionMode(desired, true);
        // The event is logged with a null level key because the mode setting is not tied to one
        // level.
        PhysicsDiagnosticsService.recordEvent(null, "collision_mode_change", "from=" + current.name() + " to=" + applied.name());
        return "[physics] collisionMode set to " + applied.name();
    }

    /**
     * Appends a value and drops at most one oldest entry per call. With maxSize 0 or below the
     * list stays empty, so all tail metrics become 0. If maxSize shrinks between calls, the list
     * shortens by only one element per call.
     */
    private static void appendTail(List<Double> tail, double value, int maxSize) {
        tail.add(value);
        if (tail.size() > maxSize) {
            tail.remove(0);
        }
    }

    /**
     * Returns the largest magnitude in the list; for [-0.3, 0.1] it returns 0.3. An empty list
     * gives 0.
     */
    private static double maxAbs(List<Double> list) {
        double max = 0.0;
        for (double v : list) {
            double abs = Math.abs(v);
            if (abs > max) {
                max = abs;
            }
        }
        return max;
    }

    /**
     * Largest positive value, with 0 as the floor; for [-0.2, -0.1] it returns 0.
     */
    private static double max(List<Double> list) {
        double max = 0.0;
        for (double v : list) {
            if (v > max) {
                max = v;
            }
        }
        return max;
    }

    /**
     * Returns the net displacement between the first and last entries, not the path length.
     * Example: [64.5, 64.7, 64.5] gives 0 even though the cube moved.
     */
    private static double posDelta(List<Double> list) {
        if (list.isEmpty()) {
            return 0.0;
        }
        return Math.abs(list.get(list.size() - 1) - list.get(0));
    }

    /**
     * Searches an axis-aligned box of ±radius around the point and picks the cube whose position
     * is closest by squared distance. Cubes that either status check rejects are skipped, a tie
     * keeps the cube found first, and null means none qualified. Corners of the box can hold cubes
     * farther than radius away.
     */
    private static ApertureCubeEntity findNearestCube(class_3218 level, double cx, double cy, double cz, double radius) {
        class_238 box = new class_238(cx - radius, cy - radius, cz - radius, cx + radius, cy + radius, cz + radius);
        List<ApertureCubeEntity> cubes = level.method_18467(ApertureCubeEntity.class, box);
        ApertureCubeEntity best = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (ApertureCubeEntity cube : cubes) {
            if (cube.method_31481() || !cube.method_5805()) {
                continue;
            }
            double dx = cube.method_23317() - cx;
            double dy = cube.method_23318() - cy;
            double dz = cube.method_23321() - cz;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 < bestDistSq) {
                bestDistSq = d2;
                best = cube;
            }
        }
        return best;
    }

    /**
     * Sends one test line. The line is always logged to diagnostics first. It then goes to the
     * starter if they can be resolved, otherwise to every player in the level. Any line containing
     * "RESULT: FAIL" also requests a diagnostics bundle, and its path is routed the same way.
     */
    private static void sendDropTestLine(class_3218 level, DropTestState state, String line) {
        PhysicsDiagnosticsService.recordTestLine(level.method_27983(), state.commandName(), state.elapsedTicks, line);
        class_2561 component = class_2561.method_43470(line);
        boolean sent = false;
        if (state.starterUuid != null) {
            class_3222 starter = level.method_8503().method_3760().method_14602(state.starterUuid);
            if (starter != null) {
                starter.method_43496(component);
                sent = true;
            }
        }
        if (!sent) {
            for (class_3222 p : level.method_18456()) {
                p.method_43496(component);
            }
        }

        if (line.contains("RESULT: FAIL")) {
            Optional<Path> bundle = PhysicsDiagnosticsService.buildBundleOnFailure("test_fail:" + state.commandName());
            if (bundle.isPresent()) {
                class_2561 info = class_2561.method_43470("[LPE] diagnostics bundle ready: " + bundle.get().toAbsolutePath());
                // The starter is resolved again here. If they went offline after the line was
                // sent, the bundle notice is not delivered to anyone.
                if (sent && state.starterUuid != null) {
                    class_3222 starter = level.method_8503().method_3760().method_14602(state.starterUuid);
                    if (starter != null) {
                        starter.method_43496(info);
                    }
                } else {
                    for (class_3222 p : level.method_18456()) {
                        p.method_43496(info);
                    }
                }
            }
        }
    }

    /**
     * Selects the spawn rule, the forced voxel settings, the extra failure checks and the verdict
     * logic for a test.
     */
    private enum DropTestMode {
        PLANE,
        VOXEL,
        SANITY_RUNTIME,
        RELEASE
    }

    /**
     * Mutable state for one test in one level, written by startDropTest and advanced by
     * tickDropTests. active and finished are flipped together whenever the test ends. groundY
     * defaults to NaN, which disables the ground-relative bounds in PLANE mode.
     */
    private static final class DropTestState {
        private boolean active;
        private boolean finished;
        private boolean failed;
        private String reason = "";
        private class_5321<class_1937> levelKey;
        private int cubeId;
        private DropTestMode mode = DropTestMode.PLANE;
        private double startY;
        private double groundY = Double.NaN;
        private String surfaceBlockId = "none";
        private int surfaceX;
        private int surfaceY;
        private int surfaceZ;
        private UUID starterUuid;
        private int elapsedTicks;
        private double lastVy;
        private double lastPen;
        private int microBounceEvents;
        private int voxelFallbackStepsTotal;
        private int voxelContactsGeneratedTotal;
        private long releaseTransitionsStart;
        private long postReleaseGuardStart;
        private long releaseTransitionsSeen;
        private double minObservedY = Double.POSITIVE_INFINITY;
        private final List<Double> tailVy = new ArrayList<>();
        private final List<Double> tailVxz = new ArrayList<>();
        private final List<Double> tailPen = new ArrayList<>();
        private final List<Double> tailY = new ArrayList<>();

        /**
         * Name used in progress and result lines, diagnostics events and bundle tags. It must
         * match the mapping in startDropTest's reply.
         */
        private String commandName() {
            switch (mode) {
                case VOXEL:
                    return "drop_test_voxel";
                case SANITY_RUNTIME:
                    return "sanity_runtime";
                case RELEASE:
                    return "release_test";
                case PLANE:
                default:
                    return "drop_test";
            }
        }
    }

    /**
     * Immutable copy of one tick's metrics for one level, built only in record. Component order
     * matches record's argument order, which is the contract between the two; some components are
     * named differently from their parameters.
     */
    private record Snapshot(int bodies,
                            int substepsUsed,
                            int catchupClampCount,
                            int degradeFrames,
                            double broadphaseMs,
                            double narrowphaseMs,
                            double solverMs,
                            double maxPenetrationDepth,
                            int ccdHits,
                            String collisionMode,
                            double linearVy,
                            double linearVxz,
                            double restingJitterMm,
                            double groundYUsed,
                            boolean gravityUsed,
                            int contactsCount,
                            int numCandidateBlocks,
                            int numCandidateFaces,
                            double vnMin,
                            double restitutionUsed,
                            double correctionApplied,
                            double contactsPerStep,
                            double aabbMinX,
                            double aabbMinY,
                            double aabbMinZ,
                            double aabbMaxX,
                            double aabbMaxY,
                            double aabbMaxZ,
                            int blockRangeMinX,
                            int blockRangeMinY,
                            int blockRangeMinZ,
                            int blockRangeMaxX,
                            int blockRangeMaxY,
                            int blockRangeMaxZ,
                            int numScannedBlocks,
                            int numNonAirScanned,
                            int numNonEmptyCollisionShape,
                            int firstNonAirBlockYFound,
                            String zeroCandidateScanSample,
                            double penetrationMaxPerStep,
                            double avgPenetration,
                            double deepestNormalX,
                            double deepestNormalY,
                            double deepestNormalZ,
                            double deepestContactX,
                            double deepestContactY,
                            double deepestContactZ,
                            double angularDampingUsed,
                            double frictionCoeffUsed,
                            double angularSpeedMagnitude,
                            double tiltAngleDegrees,
                            double entityX,
                            double entityY,
                            double entityZ,
                            double bodyCenterX,
                            double bodyCenterY,
                            double bodyCenterZ,
                            double bboxMinX,
                            double bboxMinY,
                            double bboxMinZ,
                            double bboxMaxX,
                            double bboxMaxY,
                            double bboxMaxZ,
                            int legacySuppressedCount,
                            double planeDeepestVnBefore,
                            double planeDeepestVnAfter,
                            double planeDeepestNormalImpulse,
                            String planeDeepestContactState,
                            int runtimeFallbackSubstepsCount,
                            boolean runtimeFallbackActiveThisTick,
                            int contactsGeneratedThisTick,
                            int voxelContactsKept,
                            int voxelMaxContactsCapHitCount,
                            long bedrockGuardHits,
                            int justSpawnedGraceTicksRemaining,
                            long spawnAttachCount,
                            long spawnGroundSnapCount,
                            long spawnInitFailures,
                            boolean bodyAabbValid,
                            long releaseHandoffCount,
                            long releaseHandoffFailures,
                            long postReleaseBedrockGuardHits,
                            String ownershipState,
                             String ownershipTransition,
                            boolean voxelFlatModeEnabled,
                            int facesGeneratedYPlus,
                            int facesGeneratedOther,
                            int underCubeBlockX,
                            int underCubeBlockY,
                            int underCubeBlockZ,
                            String underCubeBlockId,
                            String flatModeNoContactSample,
                            String flatModeFaceEmissionSample,
                            double deepestPenetration,
                            double deepestVnBefore,
                            double deepestVnAfter,
                            double deepestNormalImpulse,
                            double depenetrationAppliedAmount,
                            int normalImpulseClampHitCount,
                            int linearSpeedClampHitCount,
                            int angularSpeedClampHitCount,
                            String contactSourceThisTick,
                            int voxelSubsteps,
                            int fallbackSubsteps,
                            int crossingSnapAppliedCount,
                            int supportPointCount,
                            double supportArea,
                            boolean comInsideSupport) {
    }
}
