/*
 * Runs a fixed-substep rigid-body simulation for box bodies keyed by entity id, colliding each one
 * with the level either through a single horizontal ground plane (PLANE mode and the fallback
 * paths) or through axis-aligned face planes gathered from the blocks around it (VOXEL mode).
 * Callers call beginTick, then ensureBody or markSeen for each live entity, then
 * removeUnseenBodies and step; a body not marked with the current tick is dropped together with
 * all of its per-entity state. For every substep, step sends every body through
 * stepBodyAgainstWorld, which integrates it, builds contact manifolds, warm-starts them from a
 * feature-id keyed impulse cache, hands them to SequentialImpulseSolver, and then clamps, damps,
 * sleeps or rescues the body. The impulse cache lives across ticks and is pruned by age and size
 * after each step, while a large set of per-step diagnostic fields is cleared by
 * resetFrameCounters and read back through plain getters.
 */
package com.jaltatia.portalgun.physics.core;

import com.jaltatia.portalgun.physics.collision.CcdSweep;
import com.jaltatia.portalgun.physics.collision.ContactManifold;
import com.jaltatia.portalgun.physics.collision.NarrowphaseObbWorldClip;
import com.jaltatia.portalgun.physics.config.PhysicsEngineConfig;
import com.jaltatia.portalgun.physics.diagnostics.PhysicsDiagnosticsService;
import com.jaltatia.portalgun.physics.solver.SequentialImpulseSolver;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.ObjectBidirectionalIterator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_7923;

import org.slf4j.Logger;

/**
 * All state, including the reusable manifold, AABB, position and solver metrics objects, lives in
 * plain fields shared by every body and method, so a single instance must be driven from one
 * thread at a time and each helper's scratch output is only valid until the next helper overwrites
 * it.
 */
public final class PhysicsWorld {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Vertical speed bounds for the tight-ground PLANE clamp in applyGroundStabilityClamp;
     * CONTACT_STICK_UP_VY also doubles as the minimum height band in applyPlaneRestingDeadzone and
     * updatePlaneSleeping.
     */
    private static final double CONTACT_STICK_UP_VY = 0.03;
    private static final double CONTACT_STICK_DOWN_VY = 0.03;
    /**
     * Horizontal and angular deadzones used only by the PLANE branch of applyGroundStabilityClamp,
     * checked after damping, together with the config thresholds, whichever is larger in effect.
     */
    private static final double CONTACT_VXZ_DEADZONE = 0.02;
    private static final double CONTACT_ANGULAR_DEADZONE = 0.08;
    /**
     * Per-call multipliers applied while in contact; they compound per substep, so a horizontal
     * speed of 1.0 damped by 0.995 twenty times drops to about 0.905.
     */
    private static final double CONTACT_LINEAR_DAMP = 0.995;
    private static final double CONTACT_ANGULAR_DAMP = 0.985;
    /**
     * Much gentler VOXEL resting multipliers; 0.9995 applied twenty times still leaves about 0.990
     * of the speed, so VOXEL bodies keep most of their motion while grounded.
     */
    private static final double VOXEL_REST_LINEAR_DAMP = 0.9995;
    private static final double VOXEL_REST_ANGULAR_DAMP = 0.998;
    /**
     * Upper bound on the rest counter needed to sleep; updatePlaneSleeping uses
     * min(config.sleepEnterTicks, 14), and the counter grows once per substep call, not once per
     * tick.
     */
    private static final int FAST_SLEEP_TICKS = 14;
    /**
     * Caps the upward correction applyGroundStabilityClamp makes per call; a body sunk 0.30 below
     * rest height needs three calls (0.12, 0.12, 0.06) to be lifted back.
     */
    private static final double MAX_GROUND_SNAP_PER_SUBSTEP = 0.12;
    /**
     * Extends the block scan above the body AABB and sets the minimum vertical overlap margin for
     * candidate boxes in the non-flat broadphase.
     */
    private static final double VOXEL_VERTICAL_CONTACT_REACH = 0.25;
    /**
     * Lower bound for the distance margin passed to emitCandidateFace; the real margin is
     * max(worldContactSkin, 0.08).
     */
    private static final double VOXEL_FACE_FILTER_MARGIN = 0.08;
    /**
     * Point-level penetration limits: narrowphase contacts deeper than 0.40 are discarded,
     * fallback support points are clamped to 0.40, and kept voxel contacts are capped at 0.12
     * before they reach the solver.
     */
    private static final double VOXEL_CONTACT_PENETRATION_HARD_LIMIT = 0.40;
    private static final double VOXEL_CONTACT_PENETRATION_SOLVER_MAX = 0.12;
    /**
     * Grounded speed caps applied only in the VOXEL branch of applyGroundStabilityClamp, each
     * counted in the matching clamp counter when it bites.
     */
    private static final double VOXEL_MAX_GROUNDED_HORIZONTAL_SPEED = 4.0;
    private static final double VOXEL_MAX_GROUNDED_ANGULAR_SPEED = 8.0;
    /**
     * Small clearance used both for the spawn-grace lift above ground and as the minimum
     * tight-ground band in applyGroundStabilityClamp.
     */
    private static final double TIGHT_GROUND_BAND = 0.01;

    private final PhysicsEngineConfig config;

    /**
     * Bodies in ascending body-id order once sortBodiesIfDirty has run; step iterates this list,
     * so ids decide processing order and which body's values end up in shared diagnostic fields.
     */
    private final List<PhysicsBody> orderedBodies = new ArrayList<>();
    private final Map<Integer, PhysicsBody> bodyByEntityId = new HashMap<>();
    /**
     * Last ContactSource that applyWarmStart saw per entity; a change of source disables warm
     * starting for that manifold.
     */
    private final Map<Integer, ContactSource> lastContactSourceByEntity = new HashMap<>();
    /**
     * Consecutive in-band, slow PLANE substeps per entity; any disqualifying substep removes the
     * entry, restarting the count from zero.
     */
    private final Map<Integer, Integer> planeRestTickCounter = new HashMap<>();
    /**
     * Remaining spawn and release windows in step calls per entity; decremented once per step and
     * removed when they reach zero.
     */
    private final Map<Integer, Integer> spawnGraceTicksByEntity = new HashMap<>();
    private final Map<Integer, Integer> releaseMonitorTicksByEntity = new HashMap<>();
    private final Set<Integer> heldEntityIds = new HashSet<>();
    /**
     * Linked map so removeFirst evicts the entry inserted earliest; refreshing an existing entry
     * in storeWarmStart only mutates it and does not move it in that order.
     */
    private final Long2ObjectLinkedOpenHashMap<CachedImpulse> manifoldImpulseCache = new Long2ObjectLinkedOpenHashMap<>();

    /**
     * Grows by one for every created body and is never handed back, so ids increase with creation
     * order and sorting by id reproduces that order.
     */
    private int nextBodyId = 1;
    private boolean dirtyOrdering = false;

    /**
     * Stays -1 until beginTick runs; removeUnseenBodies does nothing while it is negative, and
     * both seen marks and cache ages are stamped with it.
     */
    private long activeTick = -1L;
    private long lastStepNanos = -1L;
    /**
     * Wall-clock time fed in by computeFrameSeconds and drained by one target frame per step;
     * clamped to maxAccumulator, which also counts a catch-up clamp and a degrade frame.
     */
    private double accumulatorSeconds = 0.0;
    private int lastSubstepsUsed = 0;
    private int catchupClampCount = 0;
    private int degradeFrames = 0;
    private double solverMs = 0.0;
    private double broadphaseMs = 0.0;
    private double narrowphaseMs = 0.0;
    private double maxPenetrationDepth = 0.0;
    private int ccdHits = 0;
    private double restingJitterMm = 0.0;
    /**
     * NaN until some path finds a finite ground level during the current step; reset to NaN at the
     * start of each step.
     */
    private double groundYUsed = Double.NaN;
    private boolean gravityUsed = false;
    private int contactsCount = 0;
    private int numCandidateBlocks = 0;
    private int numCandidateFaces = 0;
    private double angularSpeedMagnitude = 0.0;
    private double tiltAngleDegrees = 0.0;
    private double vnMin = 0.0;
    private double restitutionUsed = 0.0;
    private double correctionApplied = 0.0;
    private double contactsPerStep = 0.0;

    private double aabbMinX = 0.0;
    private double aabbMinY = 0.0;
    private double aabbMinZ = 0.0;
    private double aabbMaxX = 0.0;
    private double aabbMaxY = 0.0;
    private double aabbMaxZ = 0.0;
    private int blockRangeMinX = 0;
    private int blockRangeMinY = 0;
    private int blockRangeMinZ = 0;
    private int blockRangeMaxX = 0;
    private int blockRangeMaxY = 0;
    private int blockRangeMaxZ = 0;
    private int numScannedBlocks = 0;
    private int numNonAirScanned = 0;
    private int numNonEmptyCollisionShape = 0;
    /**
     * Text sample of the first five scanned cells, kept only when a scan finds cells but no
     * candidate blocks.
     */
    private String zeroCandidateScanSample = "";
    /**
     * Integer.MIN_VALUE means no non-air cell was seen yet this step; only the first hit per step
     * is recorded.
     */
    private int firstNonAirBlockYFound = Integer.MIN_VALUE;
    private double penetrationMaxPerStep = 0.0;
    private double avgPenetration = 0.0;
    private double deepestNormalX = 0.0;
    private double deepestNormalY = 1.0;
    private double deepestNormalZ = 0.0;
    private double deepestContactX = 0.0;
    private double deepestContactY = 0.0;
    private double deepestContactZ = 0.0;
    private double angularDampingUsed = 0.0;
    private double frictionCoeffUsed = 0.0;
    private String collisionMode = "PLANE";
    private double planeDeepestVnBefore = 0.0;
    private double planeDeepestVnAfter = 0.0;
    private double planeDeepestNormalImpulse = 0.0;
    private String planeDeepestContactState = "none";
    private double deepestPenetration = 0.0;
    private double deepestVnBefore = 0.0;
    private double deepestVnAfter = 0.0;
    private double deepestNormalImpulse = 0.0;
    private double depenetrationAppliedAmount = 0.0;
    private int normalImpulseClampHitCount = 0;
    private int linearSpeedClampHitCount = 0;
    private int angularSpeedClampHitCount = 0;
    /**
     * -1 means no forced entity; while it is negative every body writes the debug fields, so after
     * a step they hold the values of the last body processed in id order.
     */
    private int forcedVoxelEntityId = -1;
    private boolean forcedVoxelFlatMode = false;
    private double forcedVoxelGroundY = Double.NaN;
    private int voxelFallbackSteps = 0;
    private int voxelContactsGenerated = 0;
    private int voxelContactsKept = 0;
    private int voxelUpwardContactsThisSubstep = 0;
    private int voxelMaxContactsCapHitCount = 0;
    private boolean fallbackUsedThisTick = false;
    private int contactsGeneratedThisSubstep = 0;
    private ContactSource contactSourceThisTick = ContactSource.NONE;
    private int voxelSubsteps = 0;
    private int fallbackSubsteps = 0;
    private int crossingSnapAppliedCount = 0;
    private int supportPointCount = 0;
    private double supportArea = 0.0;
    private boolean comInsideSupport = true;
    private double supportCenterX = 0.0;
    private double supportCenterZ = 0.0;
    /**
     * Lifetime totals below are never touched by resetFrameCounters and only grow.
     */
    private long bedrockGuardHitsTotal = 0L;
    /**
     * Starts at Long.MIN_VALUE so the first bedrock guard log always passes the 20-tick throttle;
     * MIN_VALUE + 20 does not overflow.
     */
    private long lastBedrockGuardLogTick = Long.MIN_VALUE;
    private long spawnAttachCountTotal = 0L;
    private long spawnGroundSnapCountTotal = 0L;
    private long spawnInitFailuresTotal = 0L;
    private long releaseHandoffCountTotal = 0L;
    private long releaseHandoffFailuresTotal = 0L;
    private long postReleaseBedrockGuardHitsTotal = 0L;
    private int debugJustSpawnedGraceTicksRemaining = 0;
    private boolean bodyAabbValid = false;
    /**
     * Set inside solveWorldContacts in flat mode when contacts are too deep or all are rejected;
     * cleared at the start of each solveWorldContacts call.
     */
    private boolean forcePlaneFallbackThisStep = false;
    private int facesGeneratedYPlus = 0;
    private int facesGeneratedOther = 0;
    /**
     * True only while a gather runs for the debug body, so only that body bumps
     * facesGeneratedYPlus and facesGeneratedOther in emitCandidateFace.
     */
    private boolean captureFaceCounters = false;
    private int underCubeBlockX = 0;
    private int underCubeBlockY = 0;
    private int underCubeBlockZ = 0;
    private String underCubeBlockId = "none";
    private String flatModeNoContactSample = "";
    private String flatModeFaceEmissionSample = "";

    /**
     * Nanosecond totals summed over all bodies and substeps, converted into the millisecond fields
     * at the end of step.
     */
    private long solverNanos = 0L;
    private long broadphaseNanos = 0L;
    private long narrowphaseNanos = 0L;
    private double penetrationSum = 0.0;
    private int penetrationCount = 0;

    /**
     * One manifold is reused for narrowphase output, fallback manifolds and solver input, and
     * reusableSolverMetrics is read right after each solveManifold call, so no other manifold work
     * may run between solving and reading the metrics.
     */
    private final ContactManifold reusableManifold = new ContactManifold();
    private final BodyAabb reusableAabb = new BodyAabb();
    private final class_2338.class_2339 reusablePos = new class_2338.class_2339();
    private final SequentialImpulseSolver.Metrics reusableSolverMetrics = new SequentialImpulseSolver.Metrics();

    /**
     * Parallel arrays describe each candidate face as a plane n·p = d plus the bounds of the box
     * that produced it; entries 0..candidateFaceCount-1 are valid and the count is reset by each
     * gather.
     */
    private final double[] candidateFaceNx;
    private final double[] candidateFaceNy;
    private final double[] candidateFaceNz;
    private final double[] candidateFaceD;
    private final long[] candidateFaceFeatureSeed;
    private final double[] candidateFaceMinX;
    private final double[] candidateFaceMinY;
    private final double[] candidateFaceMaxX;
    private final double[] candidateFaceMaxY;
    private final double[] candidateFaceMinZ;
    private final double[] candidateFaceMaxZ;
    private int candidateFaceCount = 0;

    /**
     * Pool of contact records that only grows; slots are overwritten on each solveWorldContacts
     * call, so entries past the current generated count hold stale data.
     */
    private final ArrayList<VoxelContactPoint> voxelContactPool = new ArrayList<>();
    private final int[] voxelSelectedIndices;

    /**
     * Sizes the face arrays to at least 8 and the selection array to at least 4 regardless of
     * config; emitCandidateFace still checks config.maxCandidateFaces, so a config value below 8
     * limits faces without shrinking the arrays.
     */
    public PhysicsWorld(PhysicsEngineConfig config) {
        this.config = config;
        int maxFaces = Math.max(8, config.maxCandidateFaces);
        this.candidateFaceNx = new double[maxFaces];
        this.candidateFaceNy = new double[maxFaces];
        this.candidateFaceNz = new double[maxFaces];
        this.candidateFaceD = new double[maxFaces];
        this.candidateFaceFeatureSeed = new long[maxFaces];
        this.candidateFaceMinX = new double[maxFaces];
        this.candidateFaceMinY = new double[maxFaces];
        this.candidateFaceMaxX = new double[maxFaces];
        this.candidateFaceMaxY = new double[maxFaces];
        this.candidateFaceMinZ = new double[maxFaces];
        this.candidateFaceMaxZ = new double[maxFaces];
        this.voxelSelectedIndices = new int[Math.max(4, config.voxelMaxContactsPerSubstep)];
    }

    /**
     * Must run before ensureBody, markSeen and removeUnseenBodies each tick; the value also ages
     * warm-start cache entries in pruneImpulseCache.
     */
    public void beginTick(long tick) {
        this.activeTick = tick;
    }

    /**
     * Returns the existing body for an entity and refreshes only its half extent and seen tick;
     * the position, rotation and velocity arguments are used only when a new body is created,
     * which gets the next id, is appended and marks the order dirty.
     */
    public PhysicsBody ensureBody(
            int entityId,
            double x,
            double y,
            double z,
            double yaw,
            double pitch,
            double roll,
            double linearX,
            double linearY,
            double linearZ,
            double angularX,
            double angularY,
            double angularZ,
            double halfExtentY
    ) {
        PhysicsBody existing = bodyByEntityId.get(entityId);
        if (existing != null) {
            existing.setHalfExtentY(halfExtentY);
            existing.setSeenTick(activeTick);
            return existing;
        }

        PhysicsBody created = new PhysicsBody(
                new BodyId(nextBodyId++),
                entityId,
                new TransformState(x, y, z, yaw, pitch, roll),
                new MotionState(linearX, linearY, linearZ, angularX, angularY, angularZ),
                halfExtentY
        );
        created.setSeenTick(activeTick);
        bodyByEntityId.put(entityId, created);
        orderedBodies.add(created);
        dirtyOrdering = true;
        return created;
    }

    /**
     * Counts the attach in lifetime totals and sets or clears the spawn grace window; a grace of
     * zero or less removes any window already present.
     */
    public void registerSpawnAttach(int entityId, boolean snappedToGround, boolean initFailure, int graceTicks) {
        this.spawnAttachCountTotal++;
        if (snappedToGround) {
            this.spawnGroundSnapCountTotal++;
        }
        if (initFailure) {
            this.spawnInitFailuresTotal++;
        }
        // Negative grace values behave like zero, so they clear the entry instead of storing a
        // negative count.
        int clampedGrace = Math.max(0, graceTicks);
        if (clampedGrace > 0) {
            this.spawnGraceTicksByEntity.put(entityId, clampedGrace);
        } else {
            this.spawnGraceTicksByEntity.remove(entityId);
        }
    }

    /**
     * Always opens a release monitor window of max(40, 6 × grace) step calls; grace 10 gives 60,
     * grace 3 gives 40, and a negative grace is clamped to 0 and also gives 40.
     */
    public void registerReleaseHandoff(int entityId, boolean handoffFailure, int graceTicks) {
        this.releaseHandoffCountTotal++;
        if (handoffFailure) {
            this.releaseHandoffFailuresTotal++;
        }
        int clampedGrace = Math.max(0, graceTicks);
        this.releaseMonitorTicksByEntity.put(entityId, Math.max(40, clampedGrace * 6));
    }

    /**
     * Held bodies are skipped by the simulation: every substep zeroes their velocities, keeps them
     * awake and returns before gravity or collision.
     */
    public void setHeldState(int entityId, boolean held) {
        if (held) {
            this.heldEntityIds.add(entityId);
        } else {
            this.heldEntityIds.remove(entityId);
        }
    }

    public PhysicsBody getBodyByEntityId(int entityId) {
        return bodyByEntityId.get(entityId);
    }

    /**
     * Stamps the body with the current tick so removeUnseenBodies keeps it; beginTick must have
     * run first for the stamp to match.
     */
    public void markSeen(PhysicsBody body) {
        body.setSeenTick(activeTick);
    }

    /**
     * Walks the list backwards so removing by index never skips the next body; besides the body
     * itself it drops every per-entity map entry, while warm-start cache entries are left to age
     * out in pruneImpulseCache.
     */
    public void removeUnseenBodies() {
        if (activeTick < 0L) {
            return;
        }
        for (int i = orderedBodies.size() - 1; i >= 0; i--) {
            PhysicsBody body = orderedBodies.get(i);
            if (body.seenTick() != activeTick) {
                planeRestTickCounter.remove(body.entityId());
                lastContactSourceByEntity.remove(body.entityId());
                spawnGraceTicksByEntity.remove(body.entityId());
                releaseMonitorTicksByEntity.remove(body.entityId());
                heldEntityIds.remove(body.entityId());
                orderedBodies.remove(i);
                bodyByEntityId.remove(body.entityId());
                dirtyOrdering = true;
            }
        }
    }

    /**
     * Sorting, the counter reset and the grace decrement happen once per step before any substep;
     * a spawn grace of 1 registered before a step is therefore removed before any substep can see
     * it.
     */
    public void step(class_3218 level) {
        sortBodiesIfDirty();
        resetFrameCounters();
        decrementSpawnGraceCounters();

        // With simHz 60 and 3 substeps, fixedSubStep is 1/60 s and targetFrameSeconds is 0.05 s;
        // maxAccumulator uses the larger of substeps and maxSubstepsPerTick, so with a maximum of
        // 8 it is 8/60 ≈ 0.133 s.
        double fixedSubStep = 1.0 / Math.max(1, config.simHz);
        int substeps = Math.max(1, config.substepsPerTick);
        double targetFrameSeconds = fixedSubStep * substeps;
        double maxAccumulator = fixedSubStep * Math.max(substeps, config.maxSubstepsPerTick);

        accumulatorSeconds += computeFrameSeconds();
        if (accumulatorSeconds > maxAccumulator) {
            accumulatorSeconds = maxAccumulator;
            catchupClampCount++;
            degradeFrames++;
        }

        // The clamp lets max win when min exceeds max; every substep of every body uses this one
        // subDt, and the count is always substepsPerTick (at least 1).
        double subDt = clamp(fixedSubStep, config.dtClampMin, config.dtClampMax);
        lastSubstepsUsed = substeps;

        // Each substep visits every body in id order; a Throwable from one body is logged and
        // recorded as an incident, the body keeps whatever partial state it reached, and the
        // remaining bodies still run.
        for (int i = 0; i < substeps; i++) {
            for (int bodyIndex = 0; bodyIndex < orderedBodies.size(); bodyIndex++) {
                PhysicsBody body = orderedBodies.get(bodyIndex);
                try {
                    stepBodyAgainstWorld(level, body, subDt);
                } catch (Throwable throwable) {
                    LOGGER.error(
                            "LPE stepBody failure for entity {} in {}",
                            body.entityId(),
                            level.method_27983().method_29177(),
                            throwable
                    );
                    PhysicsDiagnosticsService.recordException(level.method_27983(), "PhysicsWorld.stepBodyAgainstWorld", throwable);
                    PhysicsDiagnosticsService.recordIncident(
                            level.method_27983(),
                            "physics_step_body_failure",
                            "entity=" + body.entityId() + " dim=" + level.method_27983().method_29177(),
                            true
                    );
                }
            }
        }

        // Drains one target frame after the substeps and never goes below zero.
        accumulatorSeconds = Math.max(0.0, accumulatorSeconds - targetFrameSeconds);
        // Pruning after all substeps means impulses stored during this step all carry the current
        // tick and survive this prune.
        pruneImpulseCache();

        this.solverMs = nanosToMs(solverNanos);
        this.broadphaseMs = nanosToMs(broadphaseNanos);
        this.narrowphaseMs = nanosToMs(narrowphaseNanos);
        // Average contacts per substep; for example 12 contacts over 3 substeps gives 4.0.
        this.contactsPerStep = lastSubstepsUsed > 0 ? (double) contactsCount / lastSubstepsUsed : 0.0;
        this.penetrationMaxPerStep = maxPenetrationDepth;
        this.avgPenetration = penetrationCount > 0 ? penetrationSum / penetrationCount : 0.0;

        // vnMin starts each step at positive infinity so the solver minimum can be taken; if no
        // solver contact ran it is still infinite and is reported as 0.
        if (!Double.isFinite(vnMin)) {
            vnMin = 0.0;
        }
    }

    /**
     * Returns the internal list itself after sorting, so callers see later additions and removals
     * and must not modify it.
     */
    public List<PhysicsBody> orderedBodies() {
        sortBodiesIfDirty();
        return orderedBodies;
    }

    public int bodyCount() {
        return orderedBodies.size();
    }

    public int lastSubstepsUsed() {
        return lastSubstepsUsed;
    }

    public int catchupClampCount() {
        return catchupClampCount;
    }

    public int degradeFrames() {
        return degradeFrames;
    }

    public double solverMs() {
        return solverMs;
    }

    public double broadphaseMs() {
        return broadphaseMs;
    }

    public double narrowphaseMs() {
        return narrowphaseMs;
    }

    public double maxPenetrationDepth() {
        return maxPenetrationDepth;
    }

    public int ccdHits() {
        return ccdHits;
    }

    public double restingJitterMm() {
        return restingJitterMm;
    }

    public double groundYUsed() {
        return groundYUsed;
    }

    public boolean gravityUsed() {
        return gravityUsed;
    }

    public int contactsCount() {
        return contactsCount;
    }

    public int numCandidateBlocks() {
        return numCandidateBlocks;
    }

    public int numCandidateFaces() {
        return numCandidateFaces;
    }

    public double angularSpeedMagnitude() {
        return angularSpeedMagnitude;
    }

    public double tiltAngleDegrees() {
        return tiltAngleDegrees;
    }

    public double vnMin() {
        return vnMin;
    }

    public double restitutionUsed() {
        return restitutionUsed;
    }

    public double correctionApplied() {
        return correctionApplied;
    }

    public double contactsPerStep() {
        return contactsPerStep;
    }

    public double aabbMinX() {
        return aabbMinX;
    }

    public double aabbMinY() {
        return aabbMinY;
    }

    public double aabbMinZ() {
        return aabbMinZ;
    }

    public double aabbMaxX() {
        return aabbMaxX;
    }

    public double aabbMaxY() {
        return aabbMaxY;
    }

    public double aabbMaxZ() {
        return aabbMaxZ;
    }

    public int blockRangeMinX() {
        return blockRangeMinX;
    }

    public int blockRangeMinY() {
        return blockRangeMinY;
    }

    public int blockRangeMinZ() {
        return blockRangeMinZ;
    }

    public int blockRangeMaxX() {
        return blockRangeMaxX;
    }

    public int blockRangeMaxY() {
        return blockRangeMaxY;
    }

    public int blockRangeMaxZ() {
        return blockRangeMaxZ;
    }

    public int numScannedBlocks() {
        return numScannedBlocks;
    }

    public int numNonAirScanned() {
        return numNonAirScanned;
    }

    public int numNonEmptyCollisionShape() {
        return numNonEmptyCollisionShape;
    }

    public String zeroCandidateScanSample() {
        return zeroCandidateScanSample;
    }

    public int firstNonAirBlockYFound() {
        return firstNonAirBlockYFound;
    }

    public double penetrationMaxPerStep() {
        return penetrationMaxPerStep;
    }

    public double avgPenetration() {
        return avgPenetration;
    }

    public double deepestNormalX() {
        return deepestNormalX;
    }

    public double deepestNormalY() {
        return deepestNormalY;
    }

    public double deepestNormalZ() {
        return deepestNormalZ;
    }

    public double deepestContactX() {
        return deepestContactX;
    }

    public double deepestContactY() {
        return deepestContactY;
    }

    public double deepestContactZ() {
        return deepestContactZ;
    }

    public double angularDampingUsed() {
        return angularDampingUsed;
    }

    public double frictionCoeffUsed() {
        return frictionCoeffUsed;
    }

    public String collisionMode() {
        return collisionMode;
    }

    public double planeDeepestVnBefore() {
        return planeDeepestVnBefore;
    }

    public double planeDeepestVnAfter() {
        return planeDeepestVnAfter;
    }

    public double planeDeepestNormalImpulse() {
        return planeDeepestNormalImpulse;
    }

    public String planeDeepestContactState() {
        return planeDeepestContactState;
    }

    public double deepestPenetration() {
        return deepestPenetration;
    }

    public double deepestVnBefore() {
        return deepestVnBefore;
    }

    public double deepestVnAfter() {
        return deepestVnAfter;
    }

    public double deepestNormalImpulse() {
        return deepestNormalImpulse;
    }

    public double depenetrationAppliedAmount() {
        return depenetrationAppliedAmount;
    }

    public int normalImpulseClampHitCount() {
        return normalImpulseClampHitCount;
    }

    public int linearSpeedClampHitCount() {
        return linearSpeedClampHitCount;
    }

    public int angularSpeedClampHitCount() {
        return angularSpeedClampHitCount;
    }

    public int voxelFallbackSteps() {
        return voxelFallbackSteps;
    }

    public int voxelContactsGenerated() {
        return voxelContactsGenerated;
    }

    /**
     * Reports the same counter as voxelContactsGenerated.
     */
    public int contactsGeneratedThisTick() {
        return voxelContactsGenerated;
    }

    public int voxelContactsKept() {
        return voxelContactsKept;
    }

    public boolean fallbackUsedThisTick() {
        return fallbackUsedThisTick;
    }

    /**
     * Reports the same flag as fallbackUsedThisTick, and runtimeFallbackSubstepsCount below
     * reports voxelFallbackSteps.
     */
    public boolean runtimeFallbackActive() {
        return fallbackUsedThisTick;
    }

    public int runtimeFallbackSubstepsCount() {
        return voxelFallbackSteps;
    }

    public String contactSourceThisTick() {
        return contactSourceThisTick.name();
    }

    public int voxelSubsteps() {
        return voxelSubsteps;
    }

    public int fallbackSubsteps() {
        return fallbackSubsteps;
    }

    public int crossingSnapAppliedCount() {
        return crossingSnapAppliedCount;
    }

    public int supportPointCount() {
        return supportPointCount;
    }

    public double supportArea() {
        return supportArea;
    }

    public boolean comInsideSupport() {
        return comInsideSupport;
    }

    public long bedrockGuardHits() {
        return bedrockGuardHitsTotal;
    }

    public int justSpawnedGraceTicksRemaining() {
        return debugJustSpawnedGraceTicksRemaining;
    }

    public long spawnAttachCount() {
        return spawnAttachCountTotal;
    }

    public long spawnGroundSnapCount() {
        return spawnGroundSnapCountTotal;
    }

    public long spawnInitFailures() {
        return spawnInitFailuresTotal;
    }

    public boolean bodyAabbValid() {
        return bodyAabbValid;
    }

    public long releaseHandoffCount() {
        return releaseHandoffCountTotal;
    }

    public long releaseHandoffFailures() {
        return releaseHandoffFailuresTotal;
    }

    public long postReleaseBedrockGuardHits() {
        return postReleaseBedrockGuardHitsTotal;
    }

    public int voxelMaxContactsCapHitCount() {
        return voxelMaxContactsCapHitCount;
    }

    public int facesGeneratedYPlus() {
        return facesGeneratedYPlus;
    }

    public int facesGeneratedOther() {
        return facesGeneratedOther;
    }

    public int underCubeBlockX() {
        return underCubeBlockX;
    }

    public int underCubeBlockY() {
        return underCubeBlockY;
    }

    public int underCubeBlockZ() {
        return underCubeBlockZ;
    }

    public String underCubeBlockId() {
        return underCubeBlockId;
    }

    public String flatModeNoContactSample() {
        return flatModeNoContactSample;
    }

    public String flatModeFaceEmissionSample() {
        return flatModeFaceEmissionSample;
    }

    /**
     * A matching entity always runs in VOXEL mode and becomes the only body that writes debug
     * fields; pass a negative id to return to config mode and capture from every body.
     */
    public void setForcedVoxelEntityId(int entityId) {
        this.forcedVoxelEntityId = entityId;
    }

    /**
     * Flat mode only takes effect for the forced entity; it limits the broadphase to top faces
     * near the column's surface and builds synthetic four-corner manifolds.
     */
    public void setForcedVoxelFlatMode(boolean forcedVoxelFlatMode) {
        this.forcedVoxelFlatMode = forcedVoxelFlatMode;
    }

    /**
     * Used only for the forced entity when its VOXEL step found no faces or no contacts, as the
     * preferred ground level for the fallback; NaN disables it.
     */
    public void setForcedVoxelGroundY(double forcedVoxelGroundY) {
        this.forcedVoxelGroundY = forcedVoxelGroundY;
    }

    public boolean voxelFlatModeEnabled() {
        return forcedVoxelFlatMode;
    }

    /**
     * Binary search over body ids, which is valid only because the list is sorted ascending first;
     * the unsigned shift keeps the midpoint correct even if left + right overflows. Returns -1 for
     * unknown ids.
     */
    public int findBodyIndexById(int bodyId) {
        sortBodiesIfDirty();
        int left = 0;
        int right = orderedBodies.size() - 1;
        while (left <= right) {
            int mid = (left + right) >>> 1;
            int value = orderedBodies.get(mid).bodyId().value();
            if (value == bodyId) {
                return mid;
            }
            if (value < bodyId) {
                left = mid + 1;
            } else {
                right = mid - 1;
            }
        }
        return -1;
    }

    /**
     * Runs one substep for one body: held check, sleep handling, gravity and integration, contact
     * generation for the chosen mode, post-contact clamps, then the bedrock, world-floor and void
     * guards, and finally damping and diagnostics.
     */
    private void stepBodyAgainstWorld(class_3218 level, PhysicsBody body, double subDt) {
        if (heldEntityIds.contains(body.entityId())) {
            body.motion().setLinear(0.0, 0.0, 0.0);
            body.motion().setAngular(0.0, 0.0, 0.0);
            body.setAwake(true);
            return;
        }

        // The forced entity always uses VOXEL mode, ignoring the configured mode.
        PhysicsEngineConfig.CollisionMode mode = body.entityId() == forcedVoxelEntityId
                ? PhysicsEngineConfig.CollisionMode.VOXEL
                : config.getCollisionMode();
        // Debug fields are written for every body when nothing is forced, otherwise only for the
        // forced entity.
        boolean captureDebugBody = forcedVoxelEntityId < 0 || body.entityId() == forcedVoxelEntityId;
        computeBodyAabb(body, reusableAabb);
        if (captureDebugBody) {
            this.aabbMinX = reusableAabb.minX;
            this.aabbMinY = reusableAabb.minY;
            this.aabbMinZ = reusableAabb.minZ;
            this.aabbMaxX = reusableAabb.maxX;
            this.aabbMaxY = reusableAabb.maxY;
            this.aabbMaxZ = reusableAabb.maxZ;
            // Valid means all six bounds are finite and the box has positive size on every axis; a
            // NaN in the transform or a zero half extent makes it false.
            this.bodyAabbValid = Double.isFinite(aabbMinX)
                    && Double.isFinite(aabbMinY)
                    && Double.isFinite(aabbMinZ)
                    && Double.isFinite(aabbMaxX)
                    && Double.isFinite(aabbMaxY)
                    && Double.isFinite(aabbMaxZ)
                    && aabbMaxX > aabbMinX
                    && aabbMaxY > aabbMinY
                    && aabbMaxZ > aabbMinZ;
        }
        int graceTicksRemaining = spawnGraceTicksByEntity.getOrDefault(body.entityId(), 0);
        int releaseGraceTicksRemaining = releaseMonitorTicksByEntity.getOrDefault(body.entityId(), 0);
        if (captureDebugBody) {
            this.debugJustSpawnedGraceTicksRemaining = graceTicksRemaining;
        }
        boolean graceActive = graceTicksRemaining > 0;
        boolean releaseGraceActive = releaseGraceTicksRemaining > 0;
        // While a spawn or release window is open, VOXEL bodies take the plane path below instead
        // of the face-based path; PLANE bodies are unaffected by this flag.
        boolean forcePlaneFromGrace = mode == PhysicsEngineConfig.CollisionMode.VOXEL && (graceActive || releaseGraceActive);

        // VOXEL bodies never stay asleep: they are woken here at the start of each substep. PLANE
        // bodies are checked against the ground under their center.
        if (!body.awake()) {
            if (mode == PhysicsEngineConfig.CollisionMode.VOXEL) {
                body.setAwake(true);
                planeRestTickCounter.remove(body.entityId());
            } else {
                double sleepingGroundY = findGroundYUnderCenter(level, body);
                if (Double.isFinite(sleepingGroundY)) {
                    // With worldContactSkin 0.01 and penetrationSlop 0.02 the band is max(0.03,
                    // 0.06) = 0.06, so a sleeping body wakes once its bottom is more than 0.15
                    // above ground.
                    double sleepSupportBand = Math.max(config.worldContactSkin + config.penetrationSlop, 0.06);
                    double bottomDistance = body.bottomY() - sleepingGroundY;
                    if (bottomDistance > sleepSupportBand * 2.5) {
                        body.setAwake(true);
                        planeRestTickCounter.remove(body.entityId());
                        // A body woken this way returns without gravity or integration, so it
                        // starts moving only on the next substep.
                        return;
                    } else {
                        // Still asleep: the body is pinned at or above rest height, stays
                        // motionless and counts as one contact for diagnostics.
                        enforcePlaneNoSink(body, sleepingGroundY, config.penetrationSlop);
                        body.motion().setLinear(0.0, 0.0, 0.0);
                        body.motion().setAngular(0.0, 0.0, 0.0);
                        contactsCount++;
                        groundYUsed = sleepingGroundY;
                        gravityUsed = true;
                        maxPenetrationDepth = Math.max(maxPenetrationDepth, computePlanePenetration(body, sleepingGroundY));
                        return;
                    }
                } else {
                    // No ground found under a sleeping PLANE body: it is woken and simulated
                    // normally in this same substep.
                    body.setAwake(true);
                    planeRestTickCounter.remove(body.entityId());
                }
            }
        }

        // Gravity is applied before the speed clamps and integration; during spawn grace any
        // upward velocity is removed right after, so gravity can only pull the body down.
        boolean bodyGravityApplied = body.applyGravity(subDt, config);
        if (graceActive && body.motion().linearY() > 0.0) {
            body.motion().setLinearY(0.0);
        }
        // The pre-integration height is kept for the crossing counter and for the void hold near
        // the end, which restores it.
        double previousCenterY = body.transform().y();
        double previousBottomY = previousCenterY - body.halfExtentY();

        // shouldUseCcd only feeds the ccdHits diagnostic here; the integration below runs the same
        // way either way.
        if (CcdSweep.shouldUseCcd(body, config, subDt)) {
            ccdHits++;
        }

        // Clamping before integration keeps this substep's displacement bounded; the clamps run
        // again after contacts and damping.
        if (body.clampLinearSpeed(config)) {
            linearSpeedClampHitCount++;
        }
        if (body.clampAngularSpeed(config)) {
            angularSpeedClampHitCount++;
        }

        body.integrateTransform(subDt);
        // Counts a VOXEL body whose bottom passed down through the ground level under its center
        // in this substep, e.g. a bottom going from 64.05 to 63.98 over ground 64; only the
        // counter changes, nothing here moves the body.
        if (mode == PhysicsEngineConfig.CollisionMode.VOXEL) {
            double crossingGroundY = findGroundYUnderCenter(level, body);
            if (Double.isFinite(crossingGroundY)) {
                double currentBottomY = body.bottomY();
                if (previousBottomY >= (crossingGroundY + 0.0001) && currentBottomY < crossingGroundY) {
                    crossingSnapAppliedCount++;
                }
            }
        }

        int bodyContacts = 0;
        boolean localGravityUsed = bodyGravityApplied;
        double localGroundY = Double.NaN;
        double heightmapGroundY = Double.NaN;
        boolean planeContactResolved = false;
        // Flat mode needs both the global flag and the forced entity id to match.
        boolean flatMode = this.forcedVoxelFlatMode && body.entityId() == forcedVoxelEntityId;

        // PLANE bodies, and VOXEL bodies inside a spawn or release window, collide with one
        // horizontal ground plane.
        if (mode == PhysicsEngineConfig.CollisionMode.PLANE || forcePlaneFromGrace) {
            // Inside this branch, VOXEL mode can only occur together with an open window, so this
            // is the grace fallback; it marks the tick as fallback and counts the substep.
            if (mode == PhysicsEngineConfig.CollisionMode.VOXEL || forcePlaneFromGrace) {
                this.fallbackUsedThisTick = true;
                this.voxelFallbackSteps++;
                fallbackSubsteps++;
                markContactSource(ContactSource.VOXEL_FALLBACK);
                // The fallback ground is the highest ground among the center and the four bottom
                // corners; the surface Y under the center is used only when that is not finite.
                localGroundY = findFallbackGroundY(level, body);
                if (!Double.isFinite(localGroundY)) {
                    heightmapGroundY = findHeightmapGroundYAtCenter(level, body);
                    localGroundY = heightmapGroundY;
                }
                // During spawn grace the center is lifted to at least ground + half + 0.01 and
                // downward velocity is removed; with ground 64 and half 0.5 the minimum center is
                // 64.51.
                if (graceActive && Double.isFinite(localGroundY)) {
                    double minCenterY = localGroundY + body.halfExtentY() + TIGHT_GROUND_BAND;
                    if (body.transform().y() < minCenterY) {
                        body.transform().setPosition(body.transform().x(), minCenterY, body.transform().z());
                    }
                    if (body.motion().linearY() < 0.0) {
                        body.motion().setLinearY(0.0);
                    }
                }
                applyReleaseBootstrapClamp(body, localGroundY, releaseGraceActive);
            } else {
                // Pure PLANE mode looks for ground only under the center, not under the corners.
                localGroundY = findGroundYUnderCenter(level, body);
                applyReleaseBootstrapClamp(body, localGroundY, releaseGraceActive);
                markContactSource(ContactSource.NONE);
            }
            // A manifold exists only when the body is below rest height, so a body resting exactly
            // on the ground produces no contact and the support metrics keep their previous
            // values.
            if (Double.isFinite(localGroundY) && generatePlaneFallbackManifold(body, localGroundY, reusableManifold)) {
                updateSupportFromManifold(body, reusableManifold);
                reusableManifold.sortByFeatureId();
                // The source key passed to applyWarmStart must match the one used in the previous
                // solve of this entity or the cached impulses are dropped; plane-mode bodies use
                // NONE, grace fallbacks use VOXEL_FALLBACK.
                ContactSource sourceForPlane = mode == PhysicsEngineConfig.CollisionMode.PLANE && !forcePlaneFromGrace
                        ? ContactSource.NONE
                        : ContactSource.VOXEL_FALLBACK;
                applyWarmStart(body, reusableManifold, sourceForPlane);
                solveManifold(body, reusableManifold, subDt, true);
                // validContacts comes from the shared metrics that solveManifold just filled; zero
                // means the solver rejected the manifold or found nothing to resolve.
                if (reusableSolverMetrics.validContacts > 0) {
                    planeContactResolved = true;
                    bodyContacts += reusableSolverMetrics.validContacts;
                    storeWarmStart(reusableManifold);
                    markContactSource(mode == PhysicsEngineConfig.CollisionMode.PLANE ? ContactSource.NONE : ContactSource.VOXEL_FALLBACK);
                }
            }
            // Penetration is measured against the plane after solving, so it reflects the depth
            // left after the solver's correction.
            if (Double.isFinite(localGroundY)) {
                maxPenetrationDepth = Math.max(maxPenetrationDepth, computePlanePenetration(body, localGroundY));
            }
        } else {
            // The surface Y under the center is the default ground level in VOXEL mode; the face
            // gather and solve below are the main contact source.
            heightmapGroundY = findHeightmapGroundYAtCenter(level, body);
            if (Double.isFinite(heightmapGroundY)) {
                localGroundY = heightmapGroundY;
            }
            gatherCandidateFaces(level, body, flatMode);
            bodyContacts = solveWorldContacts(body, subDt, flatMode);
            if (bodyContacts > 0) {
                this.voxelSubsteps++;
                markContactSource(ContactSource.VOXEL_TRUE);
            }
            // No candidate faces or no solved contacts switches this substep to the fallback; the
            // forced ground Y is preferred for the forced entity, then the scan under the center,
            // then the surface Y.
            if (candidateFaceCount == 0 || bodyContacts == 0) {
                this.voxelFallbackSteps++;
                this.fallbackUsedThisTick = true;
                fallbackSubsteps++;
                markContactSource(ContactSource.VOXEL_FALLBACK);
                if (body.entityId() == forcedVoxelEntityId
                        && Double.isFinite(forcedVoxelGroundY)) {
                    localGroundY = forcedVoxelGroundY;
                } else {
                    localGroundY = findGroundYUnderCenter(level, body);
                    if (!Double.isFinite(localGroundY)) {
                        localGroundY = Double.isFinite(heightmapGroundY) ? heightmapGroundY : findHeightmapGroundYAtCenter(level, body);
                    }
                }
                applyReleaseBootstrapClamp(body, localGroundY, releaseGraceActive);
                // The corner-sampled voxel fallback is tried first; the single-plane fallback is
                // used only if it produced no points and a finite ground is known.
                boolean generatedFallback = generateVoxelFallbackManifold(level, body, reusableManifold);
                if (!generatedFallback && Double.isFinite(localGroundY)) {
                    generatedFallback = generatePlaneFallbackManifold(body, localGroundY, reusableManifold);
                }
                if (generatedFallback) {
                    updateSupportFromManifold(body, reusableManifold);
                    reusableManifold.sortByFeatureId();
                    applyWarmStart(body, reusableManifold, ContactSource.VOXEL_FALLBACK);
                    solveManifold(body, reusableManifold, subDt, true);
                    if (reusableSolverMetrics.validContacts > 0) {
                        planeContactResolved = true;
                        bodyContacts += reusableSolverMetrics.validContacts;
                        storeWarmStart(reusableManifold);
                    }
                }
                if (Double.isFinite(localGroundY)) {
                    maxPenetrationDepth = Math.max(maxPenetrationDepth, computePlanePenetration(body, localGroundY));
                }
            }
        }

        // Post-contact handling; enforcePlaneNoSink snaps only after a plane or fallback manifold
        // was solved, so true voxel contacts never get the hard snap to rest height.
        if (bodyContacts > 0) {
            if (Double.isFinite(localGroundY)) {
                if (planeContactResolved) {
                    enforcePlaneNoSink(body, localGroundY, config.penetrationSlop);
                }
            }
            // For VOXEL bodies the source records whether this substep's contacts came from the
            // face path (VOXEL_TRUE) or a fallback; PLANE bodies get NONE, which makes
            // applyVoxelAdvancedDynamics a no-op for them.
            ContactSource substepSource = mode == PhysicsEngineConfig.CollisionMode.VOXEL
                    ? (planeContactResolved ? ContactSource.VOXEL_FALLBACK : ContactSource.VOXEL_TRUE)
                    : ContactSource.NONE;
            if (mode == PhysicsEngineConfig.CollisionMode.VOXEL) {
                applyVoxelAdvancedDynamics(body, subDt, substepSource);
            }
            // Extra VOXEL caps after the contact dynamics: angular speed is scaled to at most 12
            // (24 becomes 12 with scale 0.5) and upward linear speed is cut to 6, each counted as
            // a clamp hit.
            if (mode == PhysicsEngineConfig.CollisionMode.VOXEL) {
                double ang = body.angularSpeedMagnitude();
                if (ang > 12.0) {
                    double scale = 12.0 / Math.max(1e-6, ang);
                    body.motion().setAngular(body.motion().angularX() * scale, body.motion().angularY() * scale, body.motion().angularZ() * scale);
                    angularSpeedClampHitCount++;
                }
                if (body.motion().linearY() > 6.0) {
                    body.motion().setLinearY(6.0);
                    linearSpeedClampHitCount++;
                }
            }
            // For PLANE bodies the order matters: the clamp and deadzone reduce velocities first,
            // and updatePlaneSleeping then judges the reduced values.
            if (mode == PhysicsEngineConfig.CollisionMode.PLANE) {
                applyGroundStabilityClamp(body, localGroundY, mode, true);
                applyPlaneRestingDeadzone(body, localGroundY);
                updatePlaneSleeping(body, localGroundY);
            } else {
                // VOXEL bodies get the resting clamp only with at least three support points and
                // the center of mass inside the support rectangle, and they are always kept awake
                // with a cleared rest counter.
                boolean allowVoxelRestClamp = comInsideSupport && supportPointCount >= 3;
                if (allowVoxelRestClamp) {
                    applyGroundStabilityClamp(body, localGroundY, PhysicsEngineConfig.CollisionMode.VOXEL, false);
                }
                planeRestTickCounter.remove(body.entityId());
                if (!body.awake()) {
                    body.setAwake(true);
                }
            }
        } else {
            // A substep without contacts clears the rest count and wakes the body, so sleeping
            // needs uninterrupted contact.
            planeRestTickCounter.remove(body.entityId());
            if (!body.awake()) {
                body.setAwake(true);
            }
        }

        // Bedrock guard for VOXEL bodies: the guard ground is the higher of the surface Y and the
        // fallback ground, and a center more than 5 below it is teleported back on top.
        if (mode == PhysicsEngineConfig.CollisionMode.VOXEL) {
            double guardGroundY = Double.isFinite(heightmapGroundY) ? heightmapGroundY : findHeightmapGroundYAtCenter(level, body);
            double supportGroundY = findFallbackGroundY(level, body);
            if (Double.isFinite(supportGroundY) && (!Double.isFinite(guardGroundY) || supportGroundY > guardGroundY)) {
                guardGroundY = supportGroundY;
            }
            if (Double.isFinite(guardGroundY)) {
                localGroundY = guardGroundY;
                // With guard ground 64 a center at 58.9 is below 59, so it is moved to 64 + half +
                // 0.01 with zero velocity; the sleep it is put into is undone by the wake at the
                // top of the next VOXEL substep.
                double guardThreshold = guardGroundY - 5.0;
                if (body.transform().y() < guardThreshold) {
                    double safeCenterY = guardGroundY + body.halfExtentY() + 0.01;
                    body.transform().setPosition(body.transform().x(), safeCenterY, body.transform().z());
                    body.motion().setLinear(0.0, 0.0, 0.0);
                    body.motion().setAngular(0.0, 0.0, 0.0);
                    body.setAwake(false);
                    bedrockGuardHitsTotal++;
                    if (releaseMonitorTicksByEntity.getOrDefault(body.entityId(), 0) > 0) {
                        postReleaseBedrockGuardHitsTotal++;
                    }
                    // The warning and incident are limited to once per 20 ticks, but the counters
                    // grow on every trigger.
                    if (activeTick >= lastBedrockGuardLogTick + 20L) {
                        lastBedrockGuardLogTick = activeTick;
                        LOGGER.warn(
                                "LPE BEDROCK GUARD TRIGGERED for cubeId={} y={} groundY={}",
                                body.entityId(),
                                body.transform().y(),
                                guardGroundY
                        );
                        PhysicsDiagnosticsService.recordIncident(
                                level.method_27983(),
                                "bedrock_guard",
                                "cubeId=" + body.entityId()
                                        + " y=" + body.transform().y()
                                        + " groundY=" + guardGroundY
                                        + " fallbackActive=" + fallbackUsedThisTick,
                                true
                        );
                    }
                }
            }
        }

        // World floor guard for every mode: a center below the lowest world Y from method_31607 +
        // half + 0.01 is lifted to that floor or to the fallback ground rest height, whichever is
        // higher, with zero velocity.
        double minSafeCenterY = level.method_31607() + body.halfExtentY() + 0.01;
        if (body.transform().y() < minSafeCenterY) {
            double guardGroundY = findFallbackGroundY(level, body);
            double safeCenterY = Double.isFinite(guardGroundY) ? Math.max(minSafeCenterY, guardGroundY + body.halfExtentY() + 0.01) : minSafeCenterY;
            body.transform().setPosition(body.transform().x(), safeCenterY, body.transform().z());
            body.motion().setLinear(0.0, 0.0, 0.0);
            body.motion().setAngular(0.0, 0.0, 0.0);
            body.setAwake(false);
            bedrockGuardHitsTotal++;
        }

        // Void hold: with no contacts, no usable surface (not finite or within 1 of the lowest
        // world Y) and no non-air cell within 256 below, the body is put back to its
        // pre-integration height and loses downward velocity, so it hangs instead of falling; X
        // and Z keep this substep's motion.
        if (bodyContacts <= 0) {
            double guardGroundY = Double.isFinite(heightmapGroundY) ? heightmapGroundY : findHeightmapGroundYAtCenter(level, body);
            boolean likelyVoid = !Double.isFinite(guardGroundY) || guardGroundY <= (level.method_31607() + 1.0);
            if (likelyVoid && !hasNonAirBelow(level, body, 256)) {
                localGravityUsed = false;
                body.clearDownwardVelocity();
                body.transform().setPosition(body.transform().x(), previousCenterY, body.transform().z());
            }
        }

        // Angular damping and the second pair of speed clamps run after every collision path and
        // guard, so the stored velocities always respect the configured limits.
        angularDampingUsed = Math.max(angularDampingUsed, body.applyAngularDamping(subDt, config));
        if (body.clampLinearSpeed(config)) {
            linearSpeedClampHitCount++;
        }
        if (body.clampAngularSpeed(config)) {
            angularSpeedClampHitCount++;
        }

        // Diagnostics are merged across bodies: contacts add up, gravityUsed is an OR, groundYUsed
        // keeps the last finite value, and speed and tilt keep maxima.
        contactsCount += bodyContacts;
        gravityUsed = gravityUsed || localGravityUsed;
        if (Double.isFinite(localGroundY)) {
            groundYUsed = localGroundY;
        }
        angularSpeedMagnitude = Math.max(angularSpeedMagnitude, body.angularSpeedMagnitude());
        tiltAngleDegrees = Math.max(tiltAngleDegrees, body.tiltAngleDegrees());
        // Resting jitter is the step's deepest penetration so far in millimetres, e.g. 0.004 gives
        // 4.
        if (body.isResting(config)) {
            restingJitterMm = Math.max(restingJitterMm, maxPenetrationDepth * 1000.0);
        }
    }

    /**
     * Unlike applyGroundStabilityClamp this lifts to exact rest height in one go with no per-call
     * cap; with ground 64 and half 0.5 a center at 64.49 becomes 64.5.
     */
    private void enforcePlaneNoSink(PhysicsBody body, double groundY, double slop) {
        double minCenterY = groundY + body.halfExtentY();
        if (body.transform().y() < minCenterY) {
            body.transform().setPosition(body.transform().x(), minCenterY, body.transform().z());
        }
        double centerY = body.transform().y();
        // Downward velocity is cut only within the slop band above rest height; with slop 0.02 a
        // center up to 64.52 stops falling, while one at 64.53 keeps its velocity.
        if (centerY <= (minCenterY + Math.max(0.0, slop)) && body.motion().linearY() < 0.0) {
            body.motion().setLinearY(0.0);
        }
    }

    /**
     * Only lifts, never lowers. During the release window the center is kept at least 0.01 above
     * rest height on the given ground, and a lift removes downward velocity. A NaN ground or an
     * inactive window leaves the body untouched.
     */
    private void applyReleaseBootstrapClamp(PhysicsBody body, double groundY, boolean releaseGraceActive) {
        if (!releaseGraceActive || !Double.isFinite(groundY)) {
            return;
        }
        double half = body.halfExtentY();
        // With ground 64 and half 0.5 the floor is 64.51, so a center at 64.3 jumps straight to
        // 64.51.
        double minCenterY = groundY + half + 0.01;
        double currentCenterY = body.transform().y();
        if (currentCenterY < minCenterY) {
            body.transform().setPosition(body.transform().x(), minCenterY, body.transform().z());
            if (body.motion().linearY() < 0.0) {
                body.motion().setLinearY(0.0);
            }
        }
    }

    /**
     * Extra ground behaviour for VOXEL bodies in contact: horizontal friction, rolling damping,
     * and an edge torque that tips bodies whose center of mass is outside their support.
     */
    private void applyVoxelAdvancedDynamics(PhysicsBody body, double subDt, ContactSource source) {
        if (source == ContactSource.NONE || subDt <= 0.0) {
            return;
        }

        double vx = body.motion().linearX();
        double vz = body.motion().linearZ();
        double horizontal = Math.sqrt(vx * vx + vz * vz);
        if (horizontal > 1e-6) {
            // Per substep scale is 1 − min(0.95, friction × dt); friction 6 with dt 1/60 gives
            // 0.9. Outside the support it is raised to at least 0.992 so the body keeps sliding
            // off the edge.
            double frictionScale = Math.max(0.0, 1.0 - Math.min(0.95, config.voxelGroundFriction * subDt));
            if (!comInsideSupport) {
                frictionScale = Math.max(frictionScale, 0.992);
            }
            body.motion().setLinear(vx * frictionScale, body.motion().linearY(), vz * frictionScale);
        }

        double ax = body.motion().angularX();
        double ay = body.motion().angularY();
        double az = body.motion().angularZ();
        double angular = Math.sqrt(ax * ax + ay * ay + az * az);
        if (angular > 1e-6) {
            // Rolling damping 3 with dt 1/60 gives 0.95; fallback contacts use 1.35 times the
            // damping, giving 1 − 0.0675 = 0.9325, capped so the scale never drops below 0.05.
            double rollScale = Math.max(0.0, 1.0 - Math.min(0.9, config.voxelRollingDamping * subDt));
            if (source == ContactSource.VOXEL_FALLBACK) {
                rollScale = Math.max(0.0, 1.0 - Math.min(0.95, config.voxelRollingDamping * subDt * 1.35));
            }
            body.motion().setAngular(ax * rollScale, ay * rollScale, az * rollScale);
        }

        // The tip direction runs from the support center to the center of mass; with no support
        // points updateSupportMetrics has set the support center to the body position, making that
        // offset zero, so the horizontal velocity direction is used instead.
        if (!comInsideSupport && source != ContactSource.NONE) {
            double dx = body.transform().x() - supportCenterX;
            double dz = body.transform().z() - supportCenterZ;
            if (supportPointCount <= 0) {
                dx = body.motion().linearX();
                dz = body.motion().linearZ();
            }
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 1e-5) {
                double nx = dx / len;
                double nz = dz / len;
                // The torque axis (nz, 0, −nx) lies in the XZ plane at a right angle to the tip
                // direction; an offset along +X gives nx 1, nz 0 and adds angular velocity about
                // −Z, scaled by 1.4 with at most one support point and by 0.65 for fallback
                // contacts.
                double torqueX = nz * config.voxelEdgeTorqueStrength;
                double torqueZ = -nx * config.voxelEdgeTorqueStrength;
                double boost = supportPointCount <= 1 ? 1.4 : 1.0;
                if (source == ContactSource.VOXEL_FALLBACK) {
                    boost *= 0.65;
                }
                double addX = torqueX * subDt * boost;
                double addZ = torqueZ * subDt * boost;
                double addMag = Math.sqrt(addX * addX + addZ * addZ);
                // The added angular velocity is capped at voxelEdgeTorqueMax × dt; a cap of zero
                // or less disables the cap, not the torque.
                double maxAdd = Math.max(0.0, config.voxelEdgeTorqueMax) * subDt;
                if (maxAdd > 0.0 && addMag > maxAdd) {
                    double scale = maxAdd / Math.max(1e-9, addMag);
                    addX *= scale;
                    addZ *= scale;
                }
                body.motion().addAngular(addX, 0.0, addZ);
            }
        }
    }

    /**
     * Ground snap and resting clamps: PLANE bodies are always treated, VOXEL bodies only when
     * their bottom is within the contact band. The planeContactResolved parameter does not affect
     * anything in this method.
     */
    private void applyGroundStabilityClamp(PhysicsBody body, double groundY, PhysicsEngineConfig.CollisionMode mode, boolean planeContactResolved) {
        if (!Double.isFinite(groundY)) {
            return;
        }

        boolean planeMode = mode == PhysicsEngineConfig.CollisionMode.PLANE;
        double half = body.halfExtentY();
        double minCenterY = groundY + half;
        double currentCenterY = body.transform().y();
        // The band is at least 0.03; bottomDistance is measured before the snap below, so the
        // tight-ground test uses the pre-snap height.
        double contactBand = Math.max(config.worldContactSkin + config.penetrationSlop, 0.03);
        double bottomDistance = body.bottomY() - groundY;
        boolean nearGround = bottomDistance <= contactBand;

        if (!nearGround && !planeMode) {
            return;
        }

        // Lifts toward rest height by at most 0.12 per call, so deep sinking is undone over
        // several substeps.
        if (currentCenterY < minCenterY) {
            double snap = Math.min(minCenterY - currentCenterY, MAX_GROUND_SNAP_PER_SUBSTEP);
            body.transform().setPosition(body.transform().x(), currentCenterY + snap, body.transform().z());
        }

        boolean applyRestingClamp = nearGround || planeMode;
        // Tight means the bottom is within max(0.01, 1.5 × slop) of the ground; with slop 0.02
        // that is 0.03.
        boolean tightGround = bottomDistance <= Math.max(TIGHT_GROUND_BAND, config.penetrationSlop * 1.5);

        if (applyRestingClamp && planeMode && tightGround) {
            double vy = body.motion().linearY();
            if (vy > CONTACT_STICK_UP_VY) {
                vy = CONTACT_STICK_UP_VY;
            } else if (vy < -CONTACT_STICK_DOWN_VY) {
                vy = -CONTACT_STICK_DOWN_VY;
            }
            // After the clamp above |vy| is at most 0.03, so this test always passes and the
            // tight-ground PLANE case ends with zero vertical velocity; vy 0.5 becomes 0.03 and
            // then 0.
            if (Math.abs(vy) <= Math.max(CONTACT_STICK_UP_VY, CONTACT_STICK_DOWN_VY)) {
                vy = 0.0;
            }
            body.motion().setLinearY(vy);
        }

        if (applyRestingClamp && planeMode) {
            // Horizontal speed is damped first and then zeroed below the larger of the 0.02
            // deadzone and settleVxzThreshold.
            double vx = body.motion().linearX() * CONTACT_LINEAR_DAMP;
            double vz = body.motion().linearZ() * CONTACT_LINEAR_DAMP;
            double horizontal = Math.sqrt(vx * vx + vz * vz);
            if (horizontal <= CONTACT_VXZ_DEADZONE || horizontal <= config.settleVxzThreshold) {
                vx = 0.0;
                vz = 0.0;
            }
            body.motion().setLinear(vx, body.motion().linearY(), vz);
        }

        if (applyRestingClamp && planeMode) {
            // Angular velocity is damped and then zeroed at or below the larger of the 0.08
            // deadzone and sleepEnterAngVel.
            double ax = body.motion().angularX() * CONTACT_ANGULAR_DAMP;
            double ay = body.motion().angularY() * CONTACT_ANGULAR_DAMP;
            double az = body.motion().angularZ() * CONTACT_ANGULAR_DAMP;
            double angular = Math.sqrt(ax * ax + ay * ay + az * az);
            if (angular <= CONTACT_ANGULAR_DEADZONE || angular <= config.sleepEnterAngVel) {
                ax = 0.0;
                ay = 0.0;
                az = 0.0;
            }
            body.motion().setAngular(ax, ay, az);
        }

        // VOXEL resting: vertical speed is zeroed at or below half of settleVyThreshold,
        // horizontal and angular speeds are lightly damped and capped, and they are zeroed only
        // when the center of mass is inside the support (below 0.4 and 0.2 of their thresholds).
        if (applyRestingClamp && mode == PhysicsEngineConfig.CollisionMode.VOXEL) {
            double vy = body.motion().linearY();
            if (Math.abs(vy) <= config.settleVyThreshold * 0.5) {
                vy = 0.0;
            }
            body.motion().setLinearY(vy);

            double vx = body.motion().linearX() * VOXEL_REST_LINEAR_DAMP;
            double vz = body.motion().linearZ() * VOXEL_REST_LINEAR_DAMP;
            double horizontal = Math.sqrt(vx * vx + vz * vz);
            if (horizontal > VOXEL_MAX_GROUNDED_HORIZONTAL_SPEED) {
                double scale = VOXEL_MAX_GROUNDED_HORIZONTAL_SPEED / horizontal;
                vx *= scale;
                vz *= scale;
                linearSpeedClampHitCount++;
                horizontal = VOXEL_MAX_GROUNDED_HORIZONTAL_SPEED;
            }
            if (comInsideSupport && horizontal <= (config.settleVxzThreshold * 0.4)) {
                vx = 0.0;
                vz = 0.0;
            }
            body.motion().setLinear(vx, body.motion().linearY(), vz);

            double ax = body.motion().angularX() * VOXEL_REST_ANGULAR_DAMP;
            double ay = body.motion().angularY() * VOXEL_REST_ANGULAR_DAMP;
            double az = body.motion().angularZ() * VOXEL_REST_ANGULAR_DAMP;
            double angular = Math.sqrt(ax * ax + ay * ay + az * az);
            if (angular > VOXEL_MAX_GROUNDED_ANGULAR_SPEED) {
                double scale = VOXEL_MAX_GROUNDED_ANGULAR_SPEED / angular;
                ax *= scale;
                ay *= scale;
                az *= scale;
                angularSpeedClampHitCount++;
                angular = VOXEL_MAX_GROUNDED_ANGULAR_SPEED;
            }
            if (comInsideSupport && angular <= (config.sleepEnterAngVel * 0.2)) {
                ax = 0.0;
                ay = 0.0;
                az = 0.0;
            }
            body.motion().setAngular(ax, ay, az);
        }
    }

    /**
     * Stops horizontal drift of a PLANE body whose bottom is within the contact band once its
     * speed falls under settleVxzThreshold; vertical velocity is left alone.
     */
    private void applyPlaneRestingDeadzone(PhysicsBody body, double groundY) {
        if (!Double.isFinite(groundY)) {
            return;
        }
        if ((body.bottomY() - groundY) > Math.max(config.worldContactSkin + config.penetrationSlop, CONTACT_STICK_UP_VY)) {
            return;
        }
        double vx = body.motion().linearX();
        double vz = body.motion().linearZ();
        double horizontal = Math.sqrt((vx * vx) + (vz * vz));
        if (horizontal < config.settleVxzThreshold) {
            body.motion().setLinear(0.0, body.motion().linearY(), 0.0);
        }
    }

    /**
     * Counts consecutive qualifying substeps and puts the body to sleep with zero velocity when
     * the count reaches min(sleepEnterTicks, 14); with sleepEnterTicks 20 that is 14 calls.
     */
    private void updatePlaneSleeping(PhysicsBody body, double groundY) {
        if (!Double.isFinite(groundY)) {
            planeRestTickCounter.remove(body.entityId());
            return;
        }
        if ((body.bottomY() - groundY) > Math.max(config.worldContactSkin + config.penetrationSlop, CONTACT_STICK_UP_VY)) {
            planeRestTickCounter.remove(body.entityId());
            return;
        }

        double vx = body.motion().linearX();
        double vz = body.motion().linearZ();
        double vy = Math.abs(body.motion().linearY());
        double horizontal = Math.sqrt((vx * vx) + (vz * vz));
        double angular = body.angularSpeedMagnitude();

        // All three speeds must be under their thresholds in the same call; any miss removes the
        // counter so the count starts over.
        if (vy <= config.settleVyThreshold
                && horizontal <= config.sleepEnterVxz
                && angular <= config.sleepEnterAngVel) {
            int ticks = planeRestTickCounter.getOrDefault(body.entityId(), 0) + 1;
            planeRestTickCounter.put(body.entityId(), ticks);
            int fastSleepTicks = Math.min(config.sleepEnterTicks, FAST_SLEEP_TICKS);
            if (ticks >= fastSleepTicks) {
                body.motion().setLinear(0.0, 0.0, 0.0);
                body.motion().setAngular(0.0, 0.0, 0.0);
                body.setAwake(false);
            }
        } else {
            planeRestTickCounter.remove(body.entityId());
        }
    }

    /**
     * Depth of the center below rest height, never negative; ground 64, half 0.5 and center 64.45
     * give 0.05.
     */
    private double computePlanePenetration(PhysicsBody body, double groundY) {
        return Math.max(0.0, groundY + body.halfExtentY() - body.transform().y());
    }

    /**
     * Keeps the strongest source seen this step: VOXEL_FALLBACK wins and sticks, VOXEL_TRUE only
     * replaces NONE, and NONE or null never changes the value.
     */
    private void markContactSource(ContactSource source) {
        if (source == null || source == ContactSource.NONE) {
            if (contactSourceThisTick == ContactSource.NONE) {
                contactSourceThisTick = ContactSource.NONE;
            }
            return;
        }
        if (contactSourceThisTick == ContactSource.VOXEL_FALLBACK) {
            return;
        }
        if (source == ContactSource.VOXEL_FALLBACK) {
            contactSourceThisTick = ContactSource.VOXEL_FALLBACK;
            return;
        }
        if (contactSourceThisTick == ContactSource.NONE) {
            contactSourceThisTick = ContactSource.VOXEL_TRUE;
        }
    }

    /**
     * Fills the candidate face arrays for one body by scanning the block range around its AABB;
     * flat mode for the forced entity is handed to the column scan instead.
     */
    private void gatherCandidateFaces(class_3218 level, PhysicsBody body, boolean flatMode) {
        long broadphaseStart = System.nanoTime();
        computeBodyAabb(body, reusableAabb);
        boolean captureDebugBody = forcedVoxelEntityId < 0 || body.entityId() == forcedVoxelEntityId;
        if (flatMode && body.entityId() == forcedVoxelEntityId) {
            gatherFlatModeHeightmapCandidates(level, body, broadphaseStart, captureDebugBody);
            return;
        }

        // Horizontal scan margins are 0..0.25 in flat mode and 0.25..0.5 otherwise;
        // worldAabbMargin 0.1 gives 0.1 and 0.25 respectively.
        double scanMarginXZ = flatMode
                ? Math.max(0.0, Math.min(0.25, config.worldAabbMargin))
                : Math.max(0.25, Math.min(0.50, config.worldAabbMargin));
        double overlapMargin = flatMode ? scanMarginXZ : Math.max(scanMarginXZ, config.worldContactSkin);
        double overlapMarginY = flatMode ? overlapMargin : Math.max(overlapMargin, VOXEL_VERTICAL_CONTACT_REACH);

        int minX = (int) Math.floor(reusableAabb.minX - scanMarginXZ);
        int maxX = (int) Math.floor(reusableAabb.maxX + scanMarginXZ);
        // The scan starts 2 cells below the AABB bottom so blocks under a resting body are always
        // included, and both Y ends are clamped to the world's build range.
        int minYRaw = (int) Math.floor(reusableAabb.minY - 2.0);
        int maxYRaw = (int) Math.floor(reusableAabb.maxY + VOXEL_VERTICAL_CONTACT_REACH);
        int minZ = (int) Math.floor(reusableAabb.minZ - scanMarginXZ);
        int maxZ = (int) Math.floor(reusableAabb.maxZ + scanMarginXZ);

        int worldMinY = level.method_31607();
        int worldMaxY = level.method_31600() - 1;
        int minY = Math.max(minYRaw, worldMinY);
        int maxY = Math.min(maxYRaw, worldMaxY);

        // The cell holding the point 0.5 below the center must be inside the scan range; if it is
        // not, the range grows one cell per pass toward it and the miss is logged with the before
        // and after ranges.
        int underX = class_3532.method_15357(body.transform().x());
        int underYRaw = class_3532.method_15357(body.transform().y() - 0.5);
        int underY = class_3532.method_15340(underYRaw, worldMinY, worldMaxY);
        int underZ = class_3532.method_15357(body.transform().z());
        boolean containsUnder = rangeContains(minX, maxX, minY, maxY, minZ, maxZ, underX, underY, underZ);
        if (!containsUnder) {
            int beforeMinX = minX;
            int beforeMaxX = maxX;
            int beforeMinY = minY;
            int beforeMaxY = maxY;
            int beforeMinZ = minZ;
            int beforeMaxZ = maxZ;
            while (!containsUnder) {
                if (underX < minX) {
                    minX -= 1;
                }
                if (underX > maxX) {
                    maxX += 1;
                }
                if (underY < minY) {
                    minY = Math.max(worldMinY, minY - 1);
                }
                if (underY > maxY) {
                    maxY = Math.min(worldMaxY, maxY + 1);
                }
                if (underZ < minZ) {
                    minZ -= 1;
                }
                if (underZ > maxZ) {
                    maxZ += 1;
                }
                containsUnder = rangeContains(minX, maxX, minY, maxY, minZ, maxZ, underX, underY, underZ);
                // Growth stops once the Y range is pinned at a world limit that the target cell
                // lies on or beyond, which keeps the loop finite.
                if ((minY == worldMinY && underY <= worldMinY) || (maxY == worldMaxY && underY >= worldMaxY)) {
                    // World bounds reached; cannot expand further.
                    containsUnder = true;
                }
            }
            LOGGER.error(
                    "LPE broadphase sanity miss for entity {}: under=({}, {}, {}) rangeBefore=x[{}..{}] y[{}..{}] z[{}..{}] rangeAfter=x[{}..{}] y[{}..{}] z[{}..{}]",
                    body.entityId(),
                    underX, underYRaw, underZ,
                    beforeMinX, beforeMaxX, beforeMinY, beforeMaxY, beforeMinZ, beforeMaxZ,
                    minX, maxX, minY, maxY, minZ, maxZ
            );
            PhysicsDiagnosticsService.recordIncident(
                    level.method_27983(),
                    "broadphase_sanity_miss",
                    "entity=" + body.entityId()
                            + " under=(" + underX + "," + underYRaw + "," + underZ + ")"
                            + " before=x[" + beforeMinX + ".." + beforeMaxX + "] y[" + beforeMinY + ".." + beforeMaxY + "] z[" + beforeMinZ + ".." + beforeMaxZ + "]"
                            + " after=x[" + minX + ".." + maxX + "] y[" + minY + ".." + maxY + "] z[" + minZ + ".." + maxZ + "]",
                    false
            );
        }

        if (captureDebugBody) {
            this.aabbMinX = reusableAabb.minX;
            this.aabbMinY = reusableAabb.minY;
            this.aabbMinZ = reusableAabb.minZ;
            this.aabbMaxX = reusableAabb.maxX;
            this.aabbMaxY = reusableAabb.maxY;
            this.aabbMaxZ = reusableAabb.maxZ;
            this.blockRangeMinX = minX;
            this.blockRangeMinY = minY;
            this.blockRangeMinZ = minZ;
            this.blockRangeMaxX = maxX;
            this.blockRangeMaxY = maxY;
            this.blockRangeMaxZ = maxZ;
            this.underCubeBlockX = underX;
            this.underCubeBlockY = underYRaw;
            this.underCubeBlockZ = underZ;
            // A target cell outside the build range is reported as out_of_world instead of being
            // looked up.
            if (underYRaw < worldMinY || underYRaw > worldMaxY) {
                this.underCubeBlockId = "out_of_world";
            } else {
                reusablePos.method_10103(underX, underYRaw, underZ);
                this.underCubeBlockId = class_7923.field_41175
                        .method_10221(level.method_8320(reusablePos).method_26204())
                        .toString();
            }
        }

        candidateFaceCount = 0;
        captureFaceCounters = captureDebugBody;
        int candidateBlocksForBody = 0;
        int scannedBlocksForBody = 0;
        int nonAirScannedForBody = 0;
        int nonEmptyCollisionShapeForBody = 0;
        boolean reachedLimit = false;
        StringBuilder firstScanned = new StringBuilder();
        int firstScannedCount = 0;
        StringBuilder flatFaceEmissionSample = flatMode && captureDebugBody ? new StringBuilder() : null;
        int flatFaceEmissionSampleCount = 0;

        // An empty Y range (the whole body outside the build range) leaves zero candidate faces,
        // which sends a VOXEL body to the fallback path.
        if (maxY < minY) {
            broadphaseNanos += System.nanoTime() - broadphaseStart;
            return;
        }

        // Cells are visited in x, y, z order, and reachedLimit ends all three loops as soon as the
        // block or face limit is hit, so cells later in this order are dropped first.
        for (int x = minX; x <= maxX && !reachedLimit; x++) {
            for (int y = minY; y <= maxY && !reachedLimit; y++) {
                for (int z = minZ; z <= maxZ && !reachedLimit; z++) {
                    scannedBlocksForBody++;
                    reusablePos.method_10103(x, y, z);
                    class_2680 state = level.method_8320(reusablePos);
                    boolean isAir = state.method_26215();
                    if (!isAir) {
                        nonAirScannedForBody++;
                        if (captureDebugBody && firstNonAirBlockYFound == Integer.MIN_VALUE) {
                            firstNonAirBlockYFound = y;
                        }
                    }
                    class_265 shape = state.method_26194(level, reusablePos, class_3726.method_16194());
                    boolean shapeEmpty = shape.method_1110();
                    if (!shapeEmpty) {
                        nonEmptyCollisionShapeForBody++;
                    }
                    // The first five scanned cells are described whether or not they are solid,
                    // for the zero-candidate sample.
                    if (firstScannedCount < 5) {
                        if (firstScanned.length() > 0) {
                            firstScanned.append(" | ");
                        }
                        firstScanned.append("(").append(x).append(",").append(y).append(",").append(z).append(")")
                                .append(" id=").append(class_7923.field_41175.method_10221(state.method_26204()))
                                .append(" air=").append(isAir)
                                .append(" shapeEmpty=").append(shapeEmpty);
                        firstScannedCount++;
                    }
                    if (isAir || shapeEmpty) {
                        continue;
                    }

                    List<class_238> shapeBoxes = shape.method_1090();
                    boolean countedBlock = false;
                    for (int boxIndex = 0; boxIndex < shapeBoxes.size() && !reachedLimit; boxIndex++) {
                        class_238 localBox = shapeBoxes.get(boxIndex);
                        double boxMinX = x + localBox.field_1323;
                        double boxMinY = y + localBox.field_1322;
                        double boxMinZ = z + localBox.field_1321;
                        double boxMaxX = x + localBox.field_1320;
                        double boxMaxY = y + localBox.field_1325;
                        double boxMaxZ = z + localBox.field_1324;

                        // A box is considered only if it overlaps the AABB expanded by the
                        // horizontal margin and, vertically, by the larger Y margin.
                        if (!overlapDouble(boxMinX, boxMaxX, reusableAabb.minX - overlapMargin, reusableAabb.maxX + overlapMargin)
                                || !overlapDouble(boxMinY, boxMaxY, reusableAabb.minY - overlapMarginY, reusableAabb.maxY + overlapMarginY)
                                || !overlapDouble(boxMinZ, boxMaxZ, reusableAabb.minZ - overlapMargin, reusableAabb.maxZ + overlapMargin)) {
                            continue;
                        }

                        // A block counts once, on its first overlapping box; reaching
                        // maxCandidateBlocks before adding a new block stops the whole scan.
                        if (!countedBlock) {
                            if (candidateBlocksForBody >= config.maxCandidateBlocks) {
                                reachedLimit = true;
                                break;
                            }
                            candidateBlocksForBody++;
                            countedBlock = true;
                        }

                        // The seed combines the cell's method_10064 value shifted left by 9 with
                        // the box index shifted by 3, and each face XORs in its direction ordinal
                        // in the low three bits, so each face of each box gets its own stable id
                        // for warm starting.
                        long featureSeedBase = class_2338.method_10064(x, y, z) << 9 ^ ((long) (boxIndex & 0x1FF) << 3);

                        // The top face skips the distance filter, so every overlapping box
                        // contributes it; a false return only means the face arrays are full.
                        boolean yPlusEmitted = emitCandidateFace(
                                0.0, 1.0, 0.0, boxMaxY,
                                featureSeedBase ^ class_2350.field_11036.ordinal(),
                                boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ, class_2350.field_11036, true,
                                Math.max(config.worldContactSkin, VOXEL_FACE_FILTER_MARGIN)
                        );
                        if (!yPlusEmitted) {
                            reachedLimit = true;
                            break;
                        }
                        // Samples up to three emitted top faces together with the cell above, for
                        // flat-mode debugging.
                        if (flatMode && flatFaceEmissionSample != null && flatFaceEmissionSampleCount < 3) {
                            reusablePos.method_10103(x, y + 1, z);
                            class_2680 aboveState = level.method_8320(reusablePos);
                            class_265 aboveShape = aboveState.method_26194(level, reusablePos, class_3726.method_16194());
                            if (flatFaceEmissionSample.length() > 0) {
                                flatFaceEmissionSample.append(" | ");
                            }
                            flatFaceEmissionSample.append("blockId=")
                                    .append(class_7923.field_41175.method_10221(state.method_26204()))
                                    .append(" aboveId=")
                                    .append(class_7923.field_41175.method_10221(aboveState.method_26204()))
                                    .append(" aboveShapeEmpty=").append(aboveShape.method_1110())
                                    .append(" yPlusFaceEmitted=").append(true);
                            flatFaceEmissionSampleCount++;
                        }
                        // Flat mode stops after the top face; the other five faces are only
                        // emitted in the full scan.
                        if (flatMode) {
                            continue;
                        }

                        // Each face is stored as the plane n·p = d: a bottom face at y = 3 has
                        // normal (0, −1, 0) and d = −3, a +X face at x = 5 has d = 5.
                        if (!emitCandidateFace(
                                0.0, -1.0, 0.0, -boxMinY,
                                featureSeedBase ^ class_2350.field_11033.ordinal(),
                                boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ, class_2350.field_11033, false,
                                Math.max(config.worldContactSkin, VOXEL_FACE_FILTER_MARGIN)
                        )) {
                            reachedLimit = true;
                            break;
                        }
                        if (!emitCandidateFace(
                                1.0, 0.0, 0.0, boxMaxX,
                                featureSeedBase ^ class_2350.field_11034.ordinal(),
                                boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ, class_2350.field_11034, false,
                                Math.max(config.worldContactSkin, VOXEL_FACE_FILTER_MARGIN)
                        )) {
                            reachedLimit = true;
                            break;
                        }
                        if (!emitCandidateFace(
                                -1.0, 0.0, 0.0, -boxMinX,
                                featureSeedBase ^ class_2350.field_11039.ordinal(),
                                boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ, class_2350.field_11039, false,
                                Math.max(config.worldContactSkin, VOXEL_FACE_FILTER_MARGIN)
                        )) {
                            reachedLimit = true;
                            break;
                        }
                        if (!emitCandidateFace(
                                0.0, 0.0, 1.0, boxMaxZ,
                                featureSeedBase ^ class_2350.field_11035.ordinal(),
                                boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ, class_2350.field_11035, false,
                                Math.max(config.worldContactSkin, VOXEL_FACE_FILTER_MARGIN)
                        )) {
                            reachedLimit = true;
                            break;
                        }
                        if (!emitCandidateFace(
                                0.0, 0.0, -1.0, -boxMinZ,
                                featureSeedBase ^ class_2350.field_11043.ordinal(),
                                boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ, class_2350.field_11043, false,
                                Math.max(config.worldContactSkin, VOXEL_FACE_FILTER_MARGIN)
                        )) {
                            // The last face needs no break because the box loop condition already
                            // checks reachedLimit.
                            reachedLimit = true;
                        }
                    }
                }
            }
        }

        // Debug counts are published only for the debug body; the zero-candidate sample is kept
        // only when cells were scanned but none qualified.
        if (captureDebugBody) {
            this.numScannedBlocks = scannedBlocksForBody;
            this.numNonAirScanned = nonAirScannedForBody;
            this.numNonEmptyCollisionShape = nonEmptyCollisionShapeForBody;
            this.numCandidateBlocks = candidateBlocksForBody;
            this.numCandidateFaces = candidateFaceCount;
            if (candidateBlocksForBody <= 0 && scannedBlocksForBody > 0) {
                this.zeroCandidateScanSample = firstScanned.toString();
            }
            if (flatMode && facesGeneratedYPlus == 0 && flatFaceEmissionSample != null && flatFaceEmissionSample.length() > 0) {
                this.flatModeFaceEmissionSample = flatFaceEmissionSample.toString();
            }
        }
        captureFaceCounters = false;
        broadphaseNanos += System.nanoTime() - broadphaseStart;
    }

    /**
     * Flat-mode broadphase: takes the position method_8598 returns for the center column and scans
     * the 3×3 columns around it over two layers, its Y and the one below, emitting only top faces
     * with no overlap, distance or block-count filtering.
     */
    private void gatherFlatModeHeightmapCandidates(class_3218 level, PhysicsBody body, long broadphaseStart, boolean captureDebugBody) {
        int centerX = class_3532.method_15357(body.transform().x());
        int centerZ = class_3532.method_15357(body.transform().z());
        class_2338 surfacePos = level.method_8598(class_2902.class_2903.field_13203, new class_2338(centerX, 0, centerZ));
        int surfaceX = surfacePos.method_10263();
        int surfaceY = surfacePos.method_10264();
        int surfaceZ = surfacePos.method_10260();
        candidateFaceCount = 0;
        captureFaceCounters = captureDebugBody;
        int scannedBlocksForBody = 0;
        int candidateBlocksForBody = 0;
        int nonAirScannedForBody = 0;
        int nonEmptyCollisionShapeForBody = 0;
        StringBuilder firstScanned = new StringBuilder();
        int firstScannedCount = 0;

        int minX = surfaceX - 1;
        int maxX = surfaceX + 1;
        int minY = surfaceY - 1;
        int maxY = surfaceY;
        int minZ = surfaceZ - 1;
        int maxZ = surfaceZ + 1;
        if (captureDebugBody) {
            this.aabbMinX = reusableAabb.minX;
            this.aabbMinY = reusableAabb.minY;
            this.aabbMinZ = reusableAabb.minZ;
            this.aabbMaxX = reusableAabb.maxX;
            this.aabbMaxY = reusableAabb.maxY;
            this.aabbMaxZ = reusableAabb.maxZ;
            this.blockRangeMinX = minX;
            this.blockRangeMinY = minY;
            this.blockRangeMinZ = minZ;
            this.blockRangeMaxX = maxX;
            this.blockRangeMaxY = maxY;
            this.blockRangeMaxZ = maxZ;
            this.underCubeBlockX = centerX;
            this.underCubeBlockY = class_3532.method_15357(body.transform().y() - 0.5);
            this.underCubeBlockZ = centerZ;
            reusablePos.method_10103(
                    underCubeBlockX,
                    class_3532.method_15340(underCubeBlockY, level.method_31607(), level.method_31600() - 1),
                    underCubeBlockZ
            );
            this.underCubeBlockId = class_7923.field_41175
                    .method_10221(level.method_8320(reusablePos).method_26204())
                    .toString();
        }

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Each column is scanned top-down; a full face array only stops the current box
                // loop, so later cells are still scanned and counted but cannot add faces.
                for (int y = maxY; y >= minY; y--) {
                    scannedBlocksForBody++;
                    reusablePos.method_10103(x, y, z);
                    class_2680 state = level.method_8320(reusablePos);
                    boolean isAir = state.method_26215();
                    if (!isAir) {
                        nonAirScannedForBody++;
                        if (captureDebugBody && firstNonAirBlockYFound == Integer.MIN_VALUE) {
                            firstNonAirBlockYFound = y;
                        }
                    }
                    class_265 shape = state.method_26194(level, reusablePos, class_3726.method_16194());
                    boolean shapeEmpty = shape.method_1110();
                    if (!shapeEmpty) {
                        nonEmptyCollisionShapeForBody++;
                    }
                    if (firstScannedCount < 5) {
                        if (firstScanned.length() > 0) {
                            firstScanned.append(" | ");
                        }
                        firstScanned.append("(").append(x).append(",").append(y).append(",").append(z).append(")")
                                .append(" id=").append(class_7923.field_41175.method_10221(state.method_26204()))
                                .append(" shapeEmpty=").append(shapeEmpty);
                        firstScannedCount++;
                    }
                    if (shapeEmpty) {
                        continue;
                    }
                    candidateBlocksForBody++;
                    List<class_238> shapeBoxes = shape.method_1090();
                    // Uses the same seed formula as the full scan, so a top face gets the same
                    // feature id in both modes and cached impulses carry over.
                    long featureSeedBase = class_2338.method_10064(x, y, z) << 9;
                    for (int boxIndex = 0; boxIndex < shapeBoxes.size(); boxIndex++) {
                        class_238 localBox = shapeBoxes.get(boxIndex);
                        double boxMinX = x + localBox.field_1323;
                        double boxMinY = y + localBox.field_1322;
                        double boxMinZ = z + localBox.field_1321;
                        double boxMaxX = x + localBox.field_1320;
                        double boxMaxY = y + localBox.field_1325;
                        double boxMaxZ = z + localBox.field_1324;
                        long featureSeed = featureSeedBase ^ ((long) (boxIndex & 0x1FF) << 3) ^ class_2350.field_11036.ordinal();
                        if (!emitCandidateFace(
                                0.0, 1.0, 0.0, boxMaxY,
                                featureSeed,
                                boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ, class_2350.field_11036, true,
                                Math.max(config.worldContactSkin, VOXEL_FACE_FILTER_MARGIN)
                        )) {
                            break;
                        }
                    }
                }
            }
        }

        if (captureDebugBody) {
            this.numScannedBlocks = scannedBlocksForBody;
            this.numNonAirScanned = nonAirScannedForBody;
            this.numNonEmptyCollisionShape = nonEmptyCollisionShapeForBody;
            this.numCandidateBlocks = candidateBlocksForBody;
            this.numCandidateFaces = candidateFaceCount;
            if (candidateBlocksForBody <= 0 && scannedBlocksForBody > 0) {
                this.zeroCandidateScanSample = firstScanned.toString();
            }
            reusablePos.method_10103(surfaceX, Math.max(level.method_31607(), surfaceY - 1), surfaceZ);
            String surfaceBlockId = class_7923.field_41175
                    .method_10221(level.method_8320(reusablePos).method_26204())
                    .toString();
            // The surface check is a substring test on the block id text; the scan sample is kept
            // only when no top faces were counted while the surface id matches.
            boolean surfaceLooksSolid = surfaceBlockId.contains("grass") || surfaceBlockId.contains("dirt") || surfaceBlockId.contains("stone");
            if (facesGeneratedYPlus == 0 && surfaceLooksSolid) {
                this.flatModeFaceEmissionSample = firstScanned.toString();
            }
        }

        captureFaceCounters = false;
        broadphaseNanos += System.nanoTime() - broadphaseStart;
    }

    /**
     * Turns the candidate faces into at most voxelMaxContactsPerSubstep contacts, groups them by
     * face into manifolds and solves each; returns the number of solver-valid contacts for this
     * substep.
     */
    private int solveWorldContacts(PhysicsBody body, double subDt, boolean flatMode) {
        forcePlaneFallbackThisStep = false;
        contactsGeneratedThisSubstep = 0;
        voxelUpwardContactsThisSubstep = 0;
        // Support metrics start as none (center of mass outside) and are replaced below only if
        // contacts survive.
        updateSupportMetrics(body, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
        int generatedCount = 0;
        int[] reducedPointOrder = new int[4];
        StringBuilder flatSample = null;
        // A one-element array acts as a counter that generateFlatUpFaceManifold can increment.
        int[] flatSampleCount = {0};
        for (int i = 0; i < candidateFaceCount; i++) {
            long narrowStart = System.nanoTime();
            boolean hasManifold;
            // In flat mode, faces with normal Y above 0.90 get the synthetic four-corner manifold;
            // all other faces use the OBB clip against the face plane.
            if (flatMode && candidateFaceNy[i] > 0.90) {
                hasManifold = generateFlatUpFaceManifold(
                        body,
                        candidateFaceD[i],
                        candidateFaceFeatureSeed[i],
                        candidateFaceMinX[i],
                        candidateFaceMaxX[i],
                        candidateFaceMinZ[i],
                        candidateFaceMaxZ[i],
                        reusableManifold,
                        flatSampleCount[0] < 3 ? (flatSample == null ? (flatSample = new StringBuilder()) : flatSample) : null,
                        flatSampleCount
                );
            } else {
                hasManifold = NarrowphaseObbWorldClip.generateFaceManifold(
                        body,
                        candidateFaceNx[i],
                        candidateFaceNy[i],
                        candidateFaceNz[i],
                        candidateFaceD[i],
                        candidateFaceFeatureSeed[i],
                        candidateFaceMinX[i],
                        candidateFaceMaxX[i],
                        candidateFaceMinY[i],
                        candidateFaceMaxY[i],
                        candidateFaceMinZ[i],
                        candidateFaceMaxZ[i],
                        config.worldContactSkin,
                        config.worldSupportEpsilon,
                        reusableManifold
                );
            }
            narrowphaseNanos += System.nanoTime() - narrowStart;
            if (!hasManifold) {
                continue;
            }
            // Only up to four points per face manifold are copied, deepest first.
            int reducedCount = selectReducedPoints(reusableManifold, reducedPointOrder);
            for (int p = 0; p < reducedCount; p++) {
                int pointIndex = reducedPointOrder[p];
                // The slot is taken before validation; a rejected contact decrements
                // generatedCount so the same slot is overwritten by the next point.
                VoxelContactPoint contact = getOrCreateVoxelContact(generatedCount++);
                contact.faceFeatureSeed = candidateFaceFeatureSeed[i];
                contact.pointFeatureId = reusableManifold.featureId(pointIndex);
                if (flatMode) {
                    // Flat mode treats every contact as an up-facing ground contact.
                    contact.nx = 0.0;
                    contact.ny = 1.0;
                    contact.nz = 0.0;
                } else {
                    contact.nx = reusableManifold.normalX();
                    contact.ny = reusableManifold.normalY();
                    contact.nz = reusableManifold.normalZ();
                }
                contact.px = reusableManifold.pointX(pointIndex);
                contact.py = reusableManifold.pointY(pointIndex);
                contact.pz = reusableManifold.pointZ(pointIndex);
                // Contacts deeper than 0.40 are dropped; flat mode also flags the plane fallback.
                // In normal mode a zero depth is replaced by voxelSpeculativePenetration, and
                // every kept depth is capped at 0.12, so 0.30 becomes 0.12.
                double penetration = Math.max(0.0, reusableManifold.penetration(pointIndex));
                if (penetration > VOXEL_CONTACT_PENETRATION_HARD_LIMIT) {
                    if (flatMode) {
                        forcePlaneFallbackThisStep = true;
                    }
                    generatedCount--;
                } else {
                    if (!flatMode && penetration <= 1e-6) {
                        penetration = Math.max(0.0, config.voxelSpeculativePenetration);
                    }
                    contact.penetration = Math.min(penetration, VOXEL_CONTACT_PENETRATION_SOLVER_MAX);
                }
            }
        }
        this.voxelContactsGenerated += generatedCount;
        contactsGeneratedThisSubstep = generatedCount;
        if (flatMode && generatedCount == 0 && facesGeneratedYPlus > 0 && flatSample != null && flatSample.length() > 0) {
            this.flatModeNoContactSample = flatSample.toString();
        }
        if (generatedCount <= 0) {
            return 0;
        }

        // Deepest first, with ties broken by face seed and then point id, so selection does not
        // depend on scan order.
        voxelContactPool.subList(0, generatedCount).sort(Comparator.comparingDouble((VoxelContactPoint c) -> c.penetration).reversed()
                .thenComparingLong(c -> c.faceFeatureSeed)
                .thenComparingLong(c -> c.pointFeatureId));

        // Greedy merge: each candidate within voxelContactMergeEps of an already kept contact is
        // skipped; eps 0.05 gives epsSq 0.0025. At most maxContacts are kept, and the cap counter
        // counts any substep that generated more, even if merging would have made them fit.
        int maxContacts = Math.max(4, Math.min(config.voxelMaxContactsPerSubstep, voxelSelectedIndices.length));
        double epsSq = config.voxelContactMergeEps * config.voxelContactMergeEps;
        int keptCount = 0;
        for (int i = 0; i < generatedCount && keptCount < maxContacts; i++) {
            VoxelContactPoint candidate = voxelContactPool.get(i);
            if (isNearExistingContact(candidate, keptCount, epsSq)) {
                continue;
            }
            voxelSelectedIndices[keptCount++] = i;
        }
        if (generatedCount > maxContacts) {
            voxelMaxContactsCapHitCount++;
        }
        voxelContactsKept += keptCount;

        // The support rectangle uses only kept contacts whose normal Y is above 0.35, i.e.
        // contacts pushing the body upward.
        double supportMinX = Double.POSITIVE_INFINITY;
        double supportMaxX = Double.NEGATIVE_INFINITY;
        double supportMinZ = Double.POSITIVE_INFINITY;
        double supportMaxZ = Double.NEGATIVE_INFINITY;
        int supportCount = 0;
        for (int i = 0; i < keptCount; i++) {
            VoxelContactPoint cp = voxelContactPool.get(voxelSelectedIndices[i]);
            if (cp.ny <= 0.35) {
                continue;
            }
            if (cp.penetration < 0.0) {
                continue;
            }
            supportCount++;
            if (cp.px < supportMinX) {
                supportMinX = cp.px;
            }
            if (cp.px > supportMaxX) {
                supportMaxX = cp.px;
            }
            if (cp.pz < supportMinZ) {
                supportMinZ = cp.pz;
            }
            if (cp.pz > supportMaxZ) {
                supportMaxZ = cp.pz;
            }
        }
        updateSupportMetrics(body, supportCount, supportMinX, supportMaxX, supportMinZ, supportMaxZ);

        // Sorting by face makes the contacts of each face contiguous so the loop below can build
        // one manifold per face.
        sortSelectedContactsByFace(keptCount);

        int bodyContacts = 0;
        int invalidNormalsSkipped = 0;
        int i = 0;
        // Each group starts at a base contact whose normal must be unit length; if it is not, only
        // that contact is skipped and the next one of the same face becomes the base.
        while (i < keptCount) {
            VoxelContactPoint base = voxelContactPool.get(voxelSelectedIndices[i]);
            long faceSeed = base.faceFeatureSeed;
            double baseNormalLenSq = base.nx * base.nx + base.ny * base.ny + base.nz * base.nz;
            if (!Double.isFinite(baseNormalLenSq) || baseNormalLenSq < 0.99 || baseNormalLenSq > 1.01) {
                LOGGER.error(
                        "LPE invalid contact normal skipped: lenSq={} normal=({}, {}, {}) faceSeed={} entity={}",
                        baseNormalLenSq,
                        base.nx,
                        base.ny,
                        base.nz,
                        base.faceFeatureSeed,
                        body.entityId()
                );
                PhysicsDiagnosticsService.recordIncident(
                        null,
                        "invalid_contact_normal",
                        "entity=" + body.entityId() + " lenSq=" + baseNormalLenSq
                                + " normal=(" + base.nx + "," + base.ny + "," + base.nz + ")"
                                + " faceSeed=" + base.faceFeatureSeed,
                        false
                );
                invalidNormalsSkipped++;
                i++;
                continue;
            }
            if (flatMode && base.penetration > 0.20) {
                forcePlaneFallbackThisStep = true;
                i++;
                continue;
            }
            reusableManifold.clear();
            reusableManifold.beginWithFeatureSeed(base.nx, base.ny, base.nz, faceSeed);

            // Collects the rest of the face group: zero-depth points (possible in flat mode),
            // flat-mode points deeper than 0.20, normals differing from the base and
            // near-duplicate positions are left out.
            int j = i;
            while (j < keptCount) {
                VoxelContactPoint cp = voxelContactPool.get(voxelSelectedIndices[j]);
                if (cp.faceFeatureSeed != faceSeed) {
                    break;
                }
                j++;
                if (cp.penetration <= 0.0) {
                    continue;
                }
                if (flatMode && cp.penetration > 0.20) {
                    forcePlaneFallbackThisStep = true;
                    continue;
                }
                // dot ≥ 0.99 allows roughly 8 degrees between the base normal and this contact's
                // normal.
                if (!normalClose(base.nx, base.ny, base.nz, cp.nx, cp.ny, cp.nz)) {
                    invalidNormalsSkipped++;
                    continue;
                }
                if (manifoldHasNearPoint(reusableManifold, cp.px, cp.py, cp.pz, epsSq)) {
                    continue;
                }
                reusableManifold.addPointWithFeatureId(cp.px, cp.py, cp.pz, cp.penetration, cp.pointFeatureId);
                if (reusableManifold.count() >= 4) {
                    continue;
                }
            }

            // Manifold points are ordered by feature id before warm starting, so cached impulses
            // and solver order are stable across substeps.
            reusableManifold.sortByFeatureId();
            applyWarmStart(body, reusableManifold, ContactSource.VOXEL_TRUE);
            solveManifold(body, reusableManifold, subDt, false);
            if (reusableSolverMetrics.validContacts > 0) {
                bodyContacts += reusableSolverMetrics.validContacts;
                if (reusableManifold.normalY() > 0.35) {
                    this.voxelUpwardContactsThisSubstep += reusableSolverMetrics.validContacts;
                }
                this.maxPenetrationDepth = Math.max(this.maxPenetrationDepth, reusableSolverMetrics.maxPenetration);
                // Only near-vertical normals (Y above 0.90) update groundYUsed, using the base
                // contact height.
                if (base.ny > 0.90) {
                    this.groundYUsed = base.py;
                }
                storeWarmStart(reusableManifold);
            }
            // j already points past the last contact of this face, so the next pass starts a new
            // face group.
            i = j;
        }
        if (flatMode && bodyContacts == 0 && (invalidNormalsSkipped > 0 || forcePlaneFallbackThisStep)) {
            forcePlaneFallbackThisStep = true;
        }
        return bodyContacts;
    }

    /**
     * Builds a flat-mode manifold for an up-facing face: four points at the body's bottom corners
     * projected onto the face height, all with the same depth, accepted only when the body bottom
     * is at most 0.02 above the face and at most 0.20 below it.
     */
    private boolean generateFlatUpFaceManifold(
            PhysicsBody body,
            double faceY,
            long featureSeed,
            double faceMinX,
            double faceMaxX,
            double faceMinZ,
            double faceMaxZ,
            ContactManifold outManifold,
            StringBuilder sampleOut,
            int[] sampleCountRef
    ) {
        double overlapEps = Math.max(0.05, config.worldContactSkin);
        boolean xOverlap = reusableAabb.maxX >= (faceMinX - overlapEps) && reusableAabb.minX <= (faceMaxX + overlapEps);
        boolean zOverlap = reusableAabb.maxZ >= (faceMinZ - overlapEps) && reusableAabb.minZ <= (faceMaxZ + overlapEps);
        boolean xzOverlap = xOverlap && zOverlap;
        // This method is only reached with flatMode set, which already requires this condition, so
        // xzOverlap ends true and only the height test decides.
        if (forcedVoxelFlatMode && body.entityId() == forcedVoxelEntityId) {
            xzOverlap = true;
        }
        // Uses center minus half extent as the bottom, ignoring rotation; a tilted body is judged
        // by that height.
        double bottomY = body.transform().y() - body.halfExtentY();
        double flatContactSkin = 0.02;
        double dist = bottomY - faceY;
        boolean accepted = xzOverlap && dist <= flatContactSkin;
        if (!accepted) {
            // Records up to three rejected faces with all the inputs, shared through
            // sampleCountRef across calls in one substep.
            if (sampleOut != null && sampleCountRef[0] < 3) {
                if (sampleOut.length() > 0) {
                    sampleOut.append(" | ");
                }
                sampleOut.append("faceY=").append(String.format("%.3f", faceY))
                        .append(" bottomY=").append(String.format("%.3f", bottomY))
                        .append(" dist=").append(String.format("%.3f", dist))
                        .append(" skin=").append(String.format("%.3f", flatContactSkin))
                        .append(" accepted=").append(false)
                        .append(" xzOverlap=").append(xzOverlap)
                        .append(" cubeAabb=[")
                        .append(String.format("%.3f", reusableAabb.minX)).append(",")
                        .append(String.format("%.3f", reusableAabb.minY)).append(",")
                        .append(String.format("%.3f", reusableAabb.minZ)).append(" -> ")
                        .append(String.format("%.3f", reusableAabb.maxX)).append(",")
                        .append(String.format("%.3f", reusableAabb.maxY)).append(",")
                        .append(String.format("%.3f", reusableAabb.maxZ)).append("]")
                        .append(" blockAabb=[")
                        .append(String.format("%.3f", faceMinX)).append(",").append(String.format("%.3f", faceY)).append(",")
                        .append(String.format("%.3f", faceMinZ)).append(" -> ").append(String.format("%.3f", faceMaxX)).append(",")
                        .append(String.format("%.3f", faceY)).append(",").append(String.format("%.3f", faceMaxZ)).append("]");
                sampleCountRef[0]++;
            }
            outManifold.clear();
            return false;
        }
        double penetration = Math.max(0.0, -dist);
        if (penetration > 0.20) {
            outManifold.clear();
            return false;
        }
        outManifold.clear();
        outManifold.beginWithFeatureSeed(0.0, 1.0, 0.0, featureSeed);
        double half = body.halfExtentY();
        int localFeature = 0;
        // Corner feature ids 0..3 follow the fixed (sx, sz) order, so the same corner keeps the
        // same id across substeps.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                body.localToWorld(sx * half, -half, sz * half, body.reusableVector());
                double px = body.reusableVector().x();
                double pz = body.reusableVector().z();
                outManifold.addPoint(px, faceY, pz, penetration, localFeature++);
            }
        }
        return outManifold.count() > 0;
    }

    /**
     * Pooled mutable record for one generated contact; faceFeatureSeed groups points into face
     * manifolds and pointFeatureId keys warm-start impulses.
     */
    private static final class VoxelContactPoint {
        private long faceFeatureSeed;
        private long pointFeatureId;
        private double nx;
        private double ny;
        private double nz;
        private double px;
        private double py;
        private double pz;
        private double penetration;
    }

    /**
     * Grows the pool to index + 1 with fresh records when needed; existing records are returned as
     * they are and overwritten by the caller.
     */
    private VoxelContactPoint getOrCreateVoxelContact(int index) {
        while (voxelContactPool.size() <= index) {
            voxelContactPool.add(new VoxelContactPoint());
        }
        return voxelContactPool.get(index);
    }

    /**
     * Since count is capped at four and the loop runs until all are used, every one of the first
     * four points is returned; what the method decides is the order (deepest first, then the point
     * farthest from it across the normal) and that points past index 3 are dropped.
     */
    private int selectReducedPoints(ContactManifold manifold, int[] outOrder) {
        int count = Math.min(manifold.count(), 4);
        if (count <= 0) {
            return 0;
        }

        boolean[] used = new boolean[4];
        int deepest = 0;
        // Ties in depth go to the lower feature id, making the first pick independent of point
        // order.
        for (int i = 1; i < count; i++) {
            double pen = manifold.penetration(i);
            double bestPen = manifold.penetration(deepest);
            if (pen > bestPen || (pen == bestPen && manifold.featureId(i) < manifold.featureId(deepest))) {
                deepest = i;
            }
        }

        outOrder[0] = deepest;
        used[deepest] = true;
        int outCount = 1;

        double nx = manifold.normalX();
        double ny = manifold.normalY();
        double nz = manifold.normalZ();
        double deepestX = manifold.pointX(deepest);
        double deepestY = manifold.pointY(deepest);
        double deepestZ = manifold.pointZ(deepest);

        while (outCount < count && outCount < 4) {
            int bestIndex = -1;
            double bestDistSq = -1.0;
            for (int i = 0; i < count; i++) {
                if (used[i]) {
                    continue;
                }
                double dx = manifold.pointX(i) - deepestX;
                double dy = manifold.pointY(i) - deepestY;
                double dz = manifold.pointZ(i) - deepestZ;
                // Removes the component along the normal so only in-plane spread counts; distance
                // is always measured from the deepest point, not from all points chosen so far.
                double along = dx * nx + dy * ny + dz * nz;
                double tx = dx - along * nx;
                double ty = dy - along * ny;
                double tz = dz - along * nz;
                double distSq = tx * tx + ty * ty + tz * tz;
                if (bestIndex < 0
                        || distSq > bestDistSq
                        || (distSq == bestDistSq && manifold.featureId(i) < manifold.featureId(bestIndex))) {
                    bestIndex = i;
                    bestDistSq = distSq;
                }
            }
            if (bestIndex < 0) {
                break;
            }
            outOrder[outCount++] = bestIndex;
            used[bestIndex] = true;
        }
        return outCount;
    }

    /**
     * Linear scan over already kept contacts using squared distance; epsSq 0 only merges exact
     * duplicates.
     */
    private boolean isNearExistingContact(VoxelContactPoint candidate, int selectedCount, double epsSq) {
        for (int i = 0; i < selectedCount; i++) {
            VoxelContactPoint kept = voxelContactPool.get(voxelSelectedIndices[i]);
            double dx = candidate.px - kept.px;
            double dy = candidate.py - kept.py;
            double dz = candidate.pz - kept.pz;
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq <= epsSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Insertion sort of the selected indices by face seed, then point id; stable and cheap for the
     * few contacts allowed per substep.
     */
    private void sortSelectedContactsByFace(int selectedCount) {
        for (int i = 1; i < selectedCount; i++) {
            int key = voxelSelectedIndices[i];
            VoxelContactPoint keyPoint = voxelContactPool.get(key);
            int j = i - 1;
            while (j >= 0) {
                VoxelContactPoint left = voxelContactPool.get(voxelSelectedIndices[j]);
                if (left.faceFeatureSeed < keyPoint.faceFeatureSeed) {
                    break;
                }
                if (left.faceFeatureSeed == keyPoint.faceFeatureSeed && left.pointFeatureId <= keyPoint.pointFeatureId) {
                    break;
                }
                voxelSelectedIndices[j + 1] = voxelSelectedIndices[j];
                j--;
            }
            voxelSelectedIndices[j + 1] = key;
        }
    }

    /**
     * Squared-distance duplicate test against points already in the manifold being built.
     */
    private boolean manifoldHasNearPoint(ContactManifold manifold, double px, double py, double pz, double epsSq) {
        for (int i = 0; i < manifold.count(); i++) {
            double dx = manifold.pointX(i) - px;
            double dy = manifold.pointY(i) - py;
            double dz = manifold.pointZ(i) - pz;
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq <= epsSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the second normal's length is checked; the first is the base normal, already validated
     * by the caller.
     */
    private boolean normalClose(double ax, double ay, double az, double bx, double by, double bz) {
        double lenSq = bx * bx + by * by + bz * bz;
        if (!Double.isFinite(lenSq) || lenSq < 0.99 || lenSq > 1.01) {
            return false;
        }
        double dot = ax * bx + ay * by + az * bz;
        return dot >= 0.99;
    }

    /**
     * Appends one face plane with its box bounds; returns false only when the arrays or
     * config.maxCandidateFaces are full, and true both when the face is stored and when the
     * distance filter rejects it.
     */
    private boolean emitCandidateFace(
            double nx,
            double ny,
            double nz,
            double d,
            long featureSeed,
            double boxMinX,
            double boxMinY,
            double boxMinZ,
            double boxMaxX,
            double boxMaxY,
            double boxMaxZ,
            class_2350 face,
            boolean skipDistanceFilter,
            double distanceMargin
    ) {
        if (candidateFaceCount >= config.maxCandidateFaces || candidateFaceCount >= candidateFaceNx.length) {
            return false;
        }
        // Top faces pass skipDistanceFilter, so only the other five faces are tested against the
        // body AABB with the margin.
        if (!skipDistanceFilter && !faceNearBodyAabb(face, boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ, reusableAabb, Math.max(0.0, distanceMargin))) {
            return true;
        }
        candidateFaceNx[candidateFaceCount] = nx;
        candidateFaceNy[candidateFaceCount] = ny;
        candidateFaceNz[candidateFaceCount] = nz;
        candidateFaceD[candidateFaceCount] = d;
        candidateFaceFeatureSeed[candidateFaceCount] = featureSeed;
        candidateFaceMinX[candidateFaceCount] = boxMinX;
        candidateFaceMinY[candidateFaceCount] = boxMinY;
        candidateFaceMaxX[candidateFaceCount] = boxMaxX;
        candidateFaceMaxY[candidateFaceCount] = boxMaxY;
        candidateFaceMinZ[candidateFaceCount] = boxMinZ;
        candidateFaceMaxZ[candidateFaceCount] = boxMaxZ;
        if (captureFaceCounters) {
            if (face == class_2350.field_11036) {
                facesGeneratedYPlus++;
            } else {
                facesGeneratedOther++;
            }
        }
        candidateFaceCount++;
        return true;
    }

    /**
     * Validates the manifold normal, records the deepest pre-solve contact, runs the impulse
     * solver and folds its metrics into the step diagnostics; on a bad normal the metrics are
     * reset so callers read zero valid contacts.
     */
    private void solveManifold(PhysicsBody body, ContactManifold manifold, double subDt, boolean planeMode) {
        double nx = manifold.normalX();
        double ny = manifold.normalY();
        double nz = manifold.normalZ();
        double normalLenSq = nx * nx + ny * ny + nz * nz;
        if (!Double.isFinite(normalLenSq) || normalLenSq < 0.99 || normalLenSq > 1.01) {
            LOGGER.error(
                    "LPE manifold skipped due invalid normal lenSq={} normal=({}, {}, {}) entity={} planeMode={}",
                    normalLenSq,
                    nx,
                    ny,
                    nz,
                    body.entityId(),
                    planeMode
            );
            PhysicsDiagnosticsService.recordIncident(
                    null,
                    "invalid_manifold_normal",
                    "entity=" + body.entityId() + " lenSq=" + normalLenSq
                            + " normal=(" + nx + "," + ny + "," + nz + ")"
                            + " planeMode=" + planeMode,
                    false
            );
            reusableSolverMetrics.reset();
            return;
        }
        // The deepest-contact fields are taken before solving, so they show the depth that came
        // in, not the depth left afterwards.
        registerDeepestContact(manifold);
        long solverStart = System.nanoTime();
        SequentialImpulseSolver.solveManifold(body, manifold, config, subDt, planeMode, reusableSolverMetrics);
        solverNanos += System.nanoTime() - solverStart;
        if (reusableSolverMetrics.validContacts > 0) {
            if (reusableSolverMetrics.vnMin < vnMin) {
                vnMin = reusableSolverMetrics.vnMin;
            }
        }
        restitutionUsed = Math.max(restitutionUsed, reusableSolverMetrics.restitutionUsed);
        correctionApplied += reusableSolverMetrics.correctionApplied;
        depenetrationAppliedAmount += reusableSolverMetrics.depenetrationAppliedAmount;
        normalImpulseClampHitCount += reusableSolverMetrics.normalImpulseClampHitCount;
        // With >= a later manifold of equal depth replaces the earlier one's before and after
        // velocities.
        if (reusableSolverMetrics.deepestPenetration >= deepestPenetration) {
            deepestPenetration = reusableSolverMetrics.deepestPenetration;
            deepestVnBefore = reusableSolverMetrics.deepestContactVnBefore;
            deepestVnAfter = reusableSolverMetrics.deepestContactVnAfter;
            deepestNormalImpulse = reusableSolverMetrics.deepestContactNormalImpulse;
        }
        if (planeMode
                && reusableSolverMetrics.validContacts > 0
                && reusableSolverMetrics.maxPenetration >= maxPenetrationDepth) {
            planeDeepestVnBefore = reusableSolverMetrics.deepestContactVnBefore;
            planeDeepestVnAfter = reusableSolverMetrics.deepestContactVnAfter;
            planeDeepestNormalImpulse = reusableSolverMetrics.deepestContactNormalImpulse;
            planeDeepestContactState = reusableSolverMetrics.deepestContactSeparating ? "separating" : "closing";
        }
    }

    /**
     * Adds every positive depth to the average and copies the normal and point of any deeper than
     * the current step maximum; maxPenetrationDepth itself is not raised here, so several points
     * in one manifold can overwrite each other.
     */
    private void registerDeepestContact(ContactManifold manifold) {
        for (int i = 0; i < manifold.count(); i++) {
            double penetration = manifold.penetration(i);
            if (penetration <= 0.0) {
                continue;
            }
            penetrationSum += penetration;
            penetrationCount++;
            if (penetration > maxPenetrationDepth) {
                deepestNormalX = manifold.normalX();
                deepestNormalY = manifold.normalY();
                deepestNormalZ = manifold.normalZ();
                deepestContactX = manifold.pointX(i);
                deepestContactY = manifold.pointY(i);
                deepestContactZ = manifold.pointZ(i);
            }
        }
    }

    /**
     * Cached impulses are reused only when this entity's previous solve used the same source; on a
     * switch, the cached entries for these feature ids are removed and zeros are used, and the new
     * source is stored so the next manifold of that source warm-starts.
     */
    private void applyWarmStart(PhysicsBody body, ContactManifold manifold, ContactSource source) {
        ContactSource previous = lastContactSourceByEntity.get(body.entityId());
        boolean allowWarmStart = previous == source;
        if (previous != source) {
            lastContactSourceByEntity.put(body.entityId(), source);
        }
        for (int i = 0; i < manifold.count(); i++) {
            long featureId = manifold.featureId(i);
            if (!allowWarmStart) {
                manifoldImpulseCache.remove(featureId);
                manifold.setWarmImpulses(i, 0.0, 0.0, 0.0);
                continue;
            }
            CachedImpulse cached = manifoldImpulseCache.get(featureId);
            if (cached == null) {
                manifold.setWarmImpulses(i, 0.0, 0.0, 0.0);
                continue;
            }
            manifold.setWarmImpulses(i, cached.normalImpulse, cached.tangent1Impulse, cached.tangent2Impulse);
            cached.lastTouchTick = activeTick;
        }
    }

    /**
     * Writes the solved impulses back per feature id; when the cache is full, a new id first
     * evicts the entry inserted earliest.
     */
    private void storeWarmStart(ContactManifold manifold) {
        for (int i = 0; i < manifold.count(); i++) {
            long featureId = manifold.featureId(i);
            CachedImpulse cached = manifoldImpulseCache.get(featureId);
            if (cached == null) {
                if (manifoldImpulseCache.size() >= config.maxContactCacheEntries) {
                    manifoldImpulseCache.removeFirst();
                }
                cached = new CachedImpulse();
                manifoldImpulseCache.put(featureId, cached);
            }
            cached.normalImpulse = manifold.solvedNormalImpulse(i);
            cached.tangent1Impulse = manifold.solvedTangent1Impulse(i);
            cached.tangent2Impulse = manifold.solvedTangent2Impulse(i);
            cached.lastTouchTick = activeTick;
        }
    }

    /**
     * Drops entries not touched for contactCacheTtlTicks (at least 1); at tick 1000 with a TTL of
     * 20, entries last touched before tick 980 go, then the oldest insertions are evicted down to
     * maxContactCacheEntries.
     */
    private void pruneImpulseCache() {
        if (manifoldImpulseCache.isEmpty()) {
            return;
        }
        long expireBefore = activeTick - Math.max(1, config.contactCacheTtlTicks);
        ObjectBidirectionalIterator<Long2ObjectMap.Entry<CachedImpulse>> iterator = manifoldImpulseCache.long2ObjectEntrySet().fastIterator();
        while (iterator.hasNext()) {
            Long2ObjectMap.Entry<CachedImpulse> entry = iterator.next();
            if (entry.getValue().lastTouchTick < expireBefore) {
                iterator.remove();
            }
        }
        while (manifoldImpulseCache.size() > config.maxContactCacheEntries) {
            manifoldImpulseCache.removeFirst();
        }
    }

    /**
     * Ground search in the column under the center, starting at the cell holding the center.
     */
    private double findGroundYUnderCenter(class_3218 level, PhysicsBody body) {
        return findGroundYAtXZ(level, body.transform().x(), body.transform().z(), body.transform().y());
    }

    /**
     * Highest ground among the center column and the four rotated bottom-corner columns, all
     * searched downward from the center height.
     */
    private double findFallbackGroundY(class_3218 level, PhysicsBody body) {
        double best = findGroundYUnderCenter(level, body);
        double half = body.halfExtentY();
        double startY = body.transform().y();
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                body.localToWorld(sx * half, -half, sz * half, body.reusableVector());
                double sampleX = body.reusableVector().x();
                double sampleZ = body.reusableVector().z();
                double sampleY = findGroundYAtXZ(level, sampleX, sampleZ, startY);
                if (Double.isFinite(sampleY) && (!Double.isFinite(best) || sampleY > best)) {
                    best = sampleY;
                }
            }
        }
        return best;
    }

    /**
     * Fallback manifold from the four bottom corners: each corner whose column ground is within
     * the contact band of it becomes a point on that ground, and the emitted points also set the
     * support metrics.
     */
    private boolean generateVoxelFallbackManifold(class_3218 level, PhysicsBody body, ContactManifold outManifold) {
        outManifold.clear();
        double half = body.halfExtentY();
        double centerX = body.transform().x();
        double centerY = body.transform().y();
        double centerZ = body.transform().z();
        double seedGroundY = findGroundYAtXZ(level, centerX, centerZ, centerY);
        // The feature seed comes from the ground cell under the center, or from the bottom height
        // if no ground is found, so warm-start ids follow the supporting cell rather than the
        // body.
        long seedPos = class_2338.method_10064(
                class_3532.method_15357(centerX),
                class_3532.method_15357(Double.isFinite(seedGroundY) ? seedGroundY : centerY - half),
                class_3532.method_15357(centerZ)
        );
        outManifold.begin(0.0, 1.0, 0.0, seedPos, class_2350.field_11036.ordinal());

        int feature = 0;
        double minSupportX = Double.POSITIVE_INFINITY;
        double maxSupportX = Double.NEGATIVE_INFINITY;
        double minSupportZ = Double.POSITIVE_INFINITY;
        double maxSupportZ = Double.NEGATIVE_INFINITY;
        int emitted = 0;
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                body.localToWorld(sx * half, -half, sz * half, body.reusableVector());
                double px = body.reusableVector().x();
                double py = body.reusableVector().y();
                double pz = body.reusableVector().z();
                double groundY = findGroundYAtXZ(level, px, pz, centerY);
                if (!addVoxelFallbackSupportPoint(px, py, pz, groundY, feature++, outManifold)) {
                    continue;
                }
                emitted++;
                if (px < minSupportX) {
                    minSupportX = px;
                }
                if (px > maxSupportX) {
                    maxSupportX = px;
                }
                if (pz < minSupportZ) {
                    minSupportZ = pz;
                }
                if (pz > maxSupportZ) {
                    maxSupportZ = pz;
                }
            }
        }

        updateSupportMetrics(body, emitted, minSupportX, maxSupportX, minSupportZ, maxSupportZ);
        return outManifold.count() > 0;
    }

    /**
     * Adds one corner point at the ground height; returns false when the ground is not finite, the
     * manifold already holds four points or the corner is more than max(skin, 0.03) above ground.
     */
    private boolean addVoxelFallbackSupportPoint(
            double pointX,
            double pointY,
            double pointZ,
            double groundY,
            int localFeature,
            ContactManifold outManifold
    ) {
        if (!Double.isFinite(groundY) || outManifold.count() >= 4) {
            return false;
        }
        double contactBand = Math.max(config.worldContactSkin, 0.03);
        double distance = pointY - groundY;
        if (distance > contactBand) {
            return false;
        }
        // A corner 0.02 above ground gives a zero-depth point that still counts as support; depths
        // are clamped to the 0.40 hard limit instead of being dropped.
        double penetration = Math.max(0.0, -distance);
        if (penetration > VOXEL_CONTACT_PENETRATION_HARD_LIMIT) {
            penetration = VOXEL_CONTACT_PENETRATION_HARD_LIMIT;
        }
        outManifold.addPoint(pointX, groundY, pointZ, penetration, localFeature);
        return true;
    }

    /**
     * Derives the support rectangle from point bounds: area, center, and whether the center of
     * mass lies inside the rectangle shrunk by a margin of 0..0.08; no points or non-finite bounds
     * give area 0, center at the body, and outside.
     */
    private void updateSupportMetrics(
            PhysicsBody body,
            int points,
            double minX,
            double maxX,
            double minZ,
            double maxZ
    ) {
        this.supportPointCount = Math.max(0, points);
        if (points <= 0 || !Double.isFinite(minX) || !Double.isFinite(maxX) || !Double.isFinite(minZ) || !Double.isFinite(maxZ)) {
            this.supportArea = 0.0;
            this.comInsideSupport = false;
            this.supportCenterX = body.transform().x();
            this.supportCenterZ = body.transform().z();
            return;
        }

        double width = Math.max(0.0, maxX - minX);
        double depth = Math.max(0.0, maxZ - minZ);
        this.supportArea = width * depth;
        this.supportCenterX = (minX + maxX) * 0.5;
        this.supportCenterZ = (minZ + maxZ) * 0.5;

        double cx = body.transform().x();
        double cz = body.transform().z();
        double edgeMargin = Math.max(0.0, Math.min(0.08, config.voxelEdgeStabilityMargin));
        // With bounds 0..1 on both axes and margin 0.05, a center at (0.5, 0.5) is inside while
        // one at x = 0.97 is outside.
        this.comInsideSupport = cx >= (minX + edgeMargin)
                && cx <= (maxX - edgeMargin)
                && cz >= (minZ + edgeMargin)
                && cz <= (maxZ - edgeMargin);
        // A rectangle no wider than two margins, such as a single point with width 0, never counts
        // as containing the center of mass.
        if (width <= (edgeMargin * 2.0) || depth <= (edgeMargin * 2.0)) {
            this.comInsideSupport = false;
        }
    }

    /**
     * Only manifolds whose normal points upward (Y above 0.35) provide support; anything else
     * resets the metrics to none.
     */
    private void updateSupportFromManifold(PhysicsBody body, ContactManifold manifold) {
        if (manifold == null || manifold.count() <= 0 || manifold.normalY() <= 0.35) {
            updateSupportMetrics(body, 0, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
            return;
        }
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        int count = 0;
        for (int i = 0; i < manifold.count(); i++) {
            if (manifold.penetration(i) < 0.0) {
                continue;
            }
            double px = manifold.pointX(i);
            double pz = manifold.pointZ(i);
            if (px < minX) {
                minX = px;
            }
            if (px > maxX) {
                maxX = px;
            }
            if (pz < minZ) {
                minZ = pz;
            }
            if (pz > maxZ) {
                maxZ = pz;
            }
            count++;
        }
        updateSupportMetrics(body, count, minX, maxX, minZ, maxZ);
    }

    /**
     * Scans downward from the cell holding startCenterY for up to groundSearchDepth cells (at
     * least 1) and returns the first cell with a non-empty shape as its Y plus method_1105 of that
     * shape; a cell at 63 with value 1.0 gives 64.0.
     */
    private double findGroundYAtXZ(class_3218 level, double x, double z, double startCenterY) {
        int bx = class_3532.method_15357(x);
        int bz = class_3532.method_15357(z);
        int maxBuildY = level.method_31600() - 1;
        int minBuildY = level.method_31607();
        int startY = class_3532.method_15340(class_3532.method_15357(startCenterY), minBuildY, maxBuildY);
        int endY = Math.max(minBuildY, startY - Math.max(1, config.groundSearchDepth));
        for (int by = startY; by >= endY; by--) {
            reusablePos.method_10103(bx, by, bz);
            class_2680 state = level.method_8320(reusablePos);
            if (state.method_26215()) {
                continue;
            }
            class_265 shape = state.method_26194(level, reusablePos, class_3726.method_16194());
            if (shape.method_1110()) {
                continue;
            }
            return by + shape.method_1105(class_2350.class_2351.field_11052);
        }

        // When no solid cell is found within the search depth, it falls back to the Y of the
        // position that method_8598 returns for the column instead of NaN.
        class_2338 surfacePos = level.method_8598(
                class_2902.class_2903.field_13203,
                class_2338.method_49637(bx, 0.0, bz)
        );
        return surfacePos.method_10264();
    }

    /**
     * Single lookup of the position method_8598 returns for the cell column under the center,
     * without scanning.
     */
    private double findHeightmapGroundYAtCenter(class_3218 level, PhysicsBody body) {
        int x = class_3532.method_15357(body.transform().x());
        int z = class_3532.method_15357(body.transform().z());
        class_2338 surfacePos = level.method_8598(
                class_2902.class_2903.field_13203,
                new class_2338(x, 0, z)
        );
        return surfacePos.method_10264();
    }

    /**
     * True if any cell in the center column from the center height down to depth cells below is
     * non-air; from y = 10 with depth 256 it checks down to max(world bottom, −246).
     */
    private boolean hasNonAirBelow(class_3218 level, PhysicsBody body, int depth) {
        int x = class_3532.method_15357(body.transform().x());
        int z = class_3532.method_15357(body.transform().z());
        int maxBuildY = level.method_31600() - 1;
        int minBuildY = level.method_31607();
        int startY = class_3532.method_15340(class_3532.method_15357(body.transform().y()), minBuildY, maxBuildY);
        int endY = Math.max(minBuildY, startY - Math.max(1, depth));
        for (int y = startY; y >= endY; y--) {
            reusablePos.method_10103(x, y, z);
            if (!level.method_8320(reusablePos).method_26215()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Single-plane fallback manifold: empty unless the center is below rest height, then one point
     * per bottom corner that is below the ground, each with its own depth.
     */
    private boolean generatePlaneFallbackManifold(PhysicsBody body, double groundY, ContactManifold outManifold) {
        double centerY = body.transform().y();
        double half = body.halfExtentY();
        double penetration = groundY + half - centerY;
        if (penetration <= 0.0) {
            outManifold.clear();
            return false;
        }

        int baseX = class_3532.method_15357(body.transform().x());
        int baseY = class_3532.method_15357(groundY);
        int baseZ = class_3532.method_15357(body.transform().z());
        outManifold.clear();
        outManifold.begin(0.0, 1.0, 0.0, class_2338.method_10064(baseX, baseY, baseZ), class_2350.field_11036.ordinal());
        int localFeature = 0;
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sz = -1; sz <= 1; sz += 2) {
                body.localToWorld(sx * half, -half, sz * half, body.reusableVector());
                double px = body.reusableVector().x();
                double py = body.reusableVector().y();
                double pz = body.reusableVector().z();
                double distance = py - groundY;
                if (distance > 0.0) {
                    // The feature counter advances even for skipped corners, so each corner keeps
                    // ids 0..3 by position.
                    localFeature++;
                    continue;
                }
                double pointPenetration = -distance;
                if (pointPenetration <= 0.0) {
                    localFeature++;
                    continue;
                }
                outManifold.addPoint(px, groundY, pz, pointPenetration, localFeature++);
            }
        }

        // When the body is below rest height but no corner is under the ground (e.g. strongly
        // rotated), a single center point with feature id 15 is used instead.
        if (outManifold.count() <= 0) {
            double centerPenetration = Math.max(0.0, groundY + half - centerY);
            if (centerPenetration > 0.0) {
                outManifold.addPoint(body.transform().x(), groundY, body.transform().z(), centerPenetration, 15);
            }
        }
        return outManifold.count() > 0;
    }

    /**
     * Real time since the previous step; the first call assumes 0.05 s, anything above
     * maxFrameCatchupMs is capped and counted (250 ms caps at 0.25 s), and the result is at least
     * 1 ms.
     */
    private double computeFrameSeconds() {
        long now = System.nanoTime();
        double frameSeconds;
        if (lastStepNanos <= 0L) {
            frameSeconds = 0.050;
        } else {
            frameSeconds = (now - lastStepNanos) / 1_000_000_000.0;
        }
        lastStepNanos = now;

        double maxFrameSeconds = config.maxFrameCatchupMs / 1000.0;
        if (frameSeconds > maxFrameSeconds) {
            frameSeconds = maxFrameSeconds;
            catchupClampCount++;
        }

        return Math.max(0.001, frameSeconds);
    }

    /**
     * Sorts only after a body was added or removed.
     */
    private void sortBodiesIfDirty() {
        if (!dirtyOrdering) {
            return;
        }
        orderedBodies.sort(Comparator.comparingInt(body -> body.bodyId().value()));
        dirtyOrdering = false;
    }

    /**
     * Keeps a face when the box overlaps the margin-expanded AABB on the face's two in-plane axes
     * and its extent on the normal axis is within the margin; the whole box extent is tested on
     * that axis, not just the face plane.
     */
    private static boolean faceNearBodyAabb(
            class_2350 face,
            double boxMinX,
            double boxMinY,
            double boxMinZ,
            double boxMaxX,
            double boxMaxY,
            double boxMaxZ,
            BodyAabb aabb,
            double margin
    ) {
        double expand = Math.max(0.0, margin);
        return switch (face) {
            case field_11036, field_11033 -> overlapDouble(boxMinX, boxMaxX, aabb.minX - expand, aabb.maxX + expand)
                    && overlapDouble(boxMinZ, boxMaxZ, aabb.minZ - expand, aabb.maxZ + expand)
                    && boxMaxY >= (aabb.minY - expand)
                    && boxMinY <= (aabb.maxY + expand);
            case field_11034, field_11039 -> overlapDouble(boxMinY, boxMaxY, aabb.minY - expand, aabb.maxY + expand)
                    && overlapDouble(boxMinZ, boxMaxZ, aabb.minZ - expand, aabb.maxZ + expand)
                    && boxMaxX >= (aabb.minX - expand)
                    && boxMinX <= (aabb.maxX + expand);
            case field_11035, field_11043 -> overlapDouble(boxMinX, boxMaxX, aabb.minX - expand, aabb.maxX + expand)
                    && overlapDouble(boxMinY, boxMaxY, aabb.minY - expand, aabb.maxY + expand)
                    && boxMaxZ >= (aabb.minZ - expand)
                    && boxMinZ <= (aabb.maxZ + expand);
        };
    }

    /**
     * Closed intervals, so boxes that only touch count as overlapping.
     */
    private static boolean overlapDouble(double aMin, double aMax, double bMin, double bMax) {
        return aMin <= bMax && bMin <= aMax;
    }

    /**
     * Inclusive integer bounds on all three axes.
     */
    private static boolean rangeContains(
            int minX, int maxX,
            int minY, int maxY,
            int minZ, int maxZ,
            int x, int y, int z
    ) {
        return x >= minX && x <= maxX
                && y >= minY && y <= maxY
                && z >= minZ && z <= maxZ;
    }

    /**
     * Tests a unit cell's face against an integer block range whose max ends are extended by one,
     * using open overlaps on the in-plane axes.
     */
    private static boolean faceIntersectsAabb(
            class_2350 face,
            int bx,
            int by,
            int bz,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ
    ) {
        return switch (face) {
            case field_11036 -> by + 1 >= minY && by + 1 <= maxY + 1
                    && overlap(bx, bx + 1, minX, maxX + 1)
                    && overlap(bz, bz + 1, minZ, maxZ + 1);
            case field_11033 -> by >= minY && by <= maxY + 1
                    && overlap(bx, bx + 1, minX, maxX + 1)
                    && overlap(bz, bz + 1, minZ, maxZ + 1);
            case field_11034 -> bx + 1 >= minX && bx + 1 <= maxX + 1
                    && overlap(by, by + 1, minY, maxY + 1)
                    && overlap(bz, bz + 1, minZ, maxZ + 1);
            case field_11039 -> bx >= minX && bx <= maxX + 1
                    && overlap(by, by + 1, minY, maxY + 1)
                    && overlap(bz, bz + 1, minZ, maxZ + 1);
            case field_11035 -> bz + 1 >= minZ && bz + 1 <= maxZ + 1
                    && overlap(bx, bx + 1, minX, maxX + 1)
                    && overlap(by, by + 1, minY, maxY + 1);
            case field_11043 -> bz >= minZ && bz <= maxZ + 1
                    && overlap(bx, bx + 1, minX, maxX + 1)
                    && overlap(by, by + 1, minY, maxY + 1);
        };
    }

    /**
     * Open intervals, so [0, 1] and [1, 2] do not overlap.
     */
    private static boolean overlap(int aMin, int aMax, int bMin, int bMax) {
        return aMin < bMax && bMin < aMax;
    }

    /**
     * Distance along the face's normal axis from the cell face position to the AABB span on that
     * axis, compared with maxDistance.
     */
    private static boolean faceWithinDistanceOfAabb(class_2350 face, int bx, int by, int bz, BodyAabb aabb, double maxDistance) {
        return switch (face) {
            case field_11036 -> axisDistance(by + 1.0, aabb.minY, aabb.maxY) <= maxDistance;
            case field_11033 -> axisDistance(by, aabb.minY, aabb.maxY) <= maxDistance;
            case field_11034 -> axisDistance(bx + 1.0, aabb.minX, aabb.maxX) <= maxDistance;
            case field_11039 -> axisDistance(bx, aabb.minX, aabb.maxX) <= maxDistance;
            case field_11035 -> axisDistance(bz + 1.0, aabb.minZ, aabb.maxZ) <= maxDistance;
            case field_11043 -> axisDistance(bz, aabb.minZ, aabb.maxZ) <= maxDistance;
        };
    }

    /**
     * Zero inside the range, otherwise the gap to the nearer end; 5 against 2..4 gives 1.
     */
    private static double axisDistance(double value, double min, double max) {
        if (value < min) {
            return min - value;
        }
        if (value > max) {
            return value - max;
        }
        return 0.0;
    }

    /**
     * Takes all eight rotated corners using halfExtentY on every axis, so the body is handled as a
     * cube of side 2 × half; the result is the world AABB of that cube.
     */
    private void computeBodyAabb(PhysicsBody body, BodyAabb outAabb) {
        double half = body.halfExtentY();
        outAabb.minX = Double.POSITIVE_INFINITY;
        outAabb.minY = Double.POSITIVE_INFINITY;
        outAabb.minZ = Double.POSITIVE_INFINITY;
        outAabb.maxX = Double.NEGATIVE_INFINITY;
        outAabb.maxY = Double.NEGATIVE_INFINITY;
        outAabb.maxZ = Double.NEGATIVE_INFINITY;

        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sy = -1; sy <= 1; sy += 2) {
                for (int sz = -1; sz <= 1; sz += 2) {
                    body.localToWorld(sx * half, sy * half, sz * half, body.reusableVector());
                    double wx = body.reusableVector().x();
                    double wy = body.reusableVector().y();
                    double wz = body.reusableVector().z();
                    if (wx < outAabb.minX) {
                        outAabb.minX = wx;
                    }
                    if (wy < outAabb.minY) {
                        outAabb.minY = wy;
                    }
                    if (wz < outAabb.minZ) {
                        outAabb.minZ = wz;
                    }
                    if (wx > outAabb.maxX) {
                        outAabb.maxX = wx;
                    }
                    if (wy > outAabb.maxY) {
                        outAabb.maxY = wy;
                    }
                    if (wz > outAabb.maxZ) {
                        outAabb.maxZ = wz;
                    }
                }
            }
        }
    }

    /**
     * Runs once per step and always ends by decrementing the release windows too; a window of 3
     * becomes 2, then 1, and is removed on the third step.
     */
    private void decrementSpawnGraceCounters() {
        if (spawnGraceTicksByEntity.isEmpty()) {
            decrementReleaseMonitorCounters();
            return;
        }
        for (Map.Entry<Integer, Integer> entry : spawnGraceTicksByEntity.entrySet()) {
            int remaining = entry.getValue() - 1;
            if (remaining > 0) {
                entry.setValue(remaining);
            } else {
                entry.setValue(0);
            }
        }
        spawnGraceTicksByEntity.entrySet().removeIf(entry -> entry.getValue() <= 0);
        decrementReleaseMonitorCounters();
    }

    /**
     * Same countdown for release windows; entries reaching zero are removed, which closes the
     * window.
     */
    private void decrementReleaseMonitorCounters() {
        if (releaseMonitorTicksByEntity.isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, Integer> entry : releaseMonitorTicksByEntity.entrySet()) {
            int remaining = entry.getValue() - 1;
            if (remaining > 0) {
                entry.setValue(remaining);
            } else {
                entry.setValue(0);
            }
        }
        releaseMonitorTicksByEntity.entrySet().removeIf(entry -> entry.getValue() <= 0);
    }

    /**
     * Clears all per-step diagnostics before substeps; vnMin starts at positive infinity for the
     * running minimum, comInsideSupport starts true, and collisionMode shows the configured mode,
     * not the forced entity's.
     */
    private void resetFrameCounters() {
        this.maxPenetrationDepth = 0.0;
        this.ccdHits = 0;
        this.restingJitterMm = 0.0;
        this.groundYUsed = Double.NaN;
        this.gravityUsed = false;
        this.contactsCount = 0;
        this.numCandidateBlocks = 0;
        this.numCandidateFaces = 0;
        this.angularSpeedMagnitude = 0.0;
        this.tiltAngleDegrees = 0.0;
        this.vnMin = Double.POSITIVE_INFINITY;
        this.restitutionUsed = 0.0;
        this.correctionApplied = 0.0;
        this.contactsPerStep = 0.0;
        this.aabbMinX = 0.0;
        this.aabbMinY = 0.0;
        this.aabbMinZ = 0.0;
        this.aabbMaxX = 0.0;
        this.aabbMaxY = 0.0;
        this.aabbMaxZ = 0.0;
        this.blockRangeMinX = 0;
        this.blockRangeMinY = 0;
        this.blockRangeMinZ = 0;
        this.blockRangeMaxX = 0;
        this.blockRangeMaxY = 0;
        this.blockRangeMaxZ = 0;
        this.numScannedBlocks = 0;
        this.numNonAirScanned = 0;
        this.numNonEmptyCollisionShape = 0;
        this.zeroCandidateScanSample = "";
        this.firstNonAirBlockYFound = Integer.MIN_VALUE;
        this.penetrationMaxPerStep = 0.0;
        this.avgPenetration = 0.0;
        this.deepestNormalX = 0.0;
        this.deepestNormalY = 1.0;
        this.deepestNormalZ = 0.0;
        this.deepestContactX = 0.0;
        this.deepestContactY = 0.0;
        this.deepestContactZ = 0.0;
        this.angularDampingUsed = 0.0;
        this.frictionCoeffUsed = config.planeFriction;
        this.collisionMode = config.getCollisionMode().name();
        this.planeDeepestVnBefore = 0.0;
        this.planeDeepestVnAfter = 0.0;
        this.planeDeepestNormalImpulse = 0.0;
        this.planeDeepestContactState = "none";
        this.deepestPenetration = 0.0;
        this.deepestVnBefore = 0.0;
        this.deepestVnAfter = 0.0;
        this.deepestNormalImpulse = 0.0;
        this.depenetrationAppliedAmount = 0.0;
        this.normalImpulseClampHitCount = 0;
        this.linearSpeedClampHitCount = 0;
        this.angularSpeedClampHitCount = 0;
        this.voxelFallbackSteps = 0;
        this.voxelContactsGenerated = 0;
        this.voxelContactsKept = 0;
        this.voxelMaxContactsCapHitCount = 0;
        this.fallbackUsedThisTick = false;
        this.contactsGeneratedThisSubstep = 0;
        this.contactSourceThisTick = ContactSource.NONE;
        this.voxelSubsteps = 0;
        this.fallbackSubsteps = 0;
        this.crossingSnapAppliedCount = 0;
        this.supportPointCount = 0;
        this.supportArea = 0.0;
        this.comInsideSupport = true;
        this.supportCenterX = 0.0;
        this.supportCenterZ = 0.0;
        this.debugJustSpawnedGraceTicksRemaining = 0;
        this.bodyAabbValid = false;
        this.facesGeneratedYPlus = 0;
        this.facesGeneratedOther = 0;
        this.underCubeBlockX = 0;
        this.underCubeBlockY = 0;
        this.underCubeBlockZ = 0;
        this.underCubeBlockId = "none";
        this.flatModeNoContactSample = "";
        this.flatModeFaceEmissionSample = "";
        this.captureFaceCounters = false;
        this.penetrationSum = 0.0;
        this.penetrationCount = 0;
        this.solverNanos = 0L;
        this.broadphaseNanos = 0L;
        this.narrowphaseNanos = 0L;
    }

    /**
     * Negative nanosecond values are reported as 0 ms.
     */
    private static double nanosToMs(long nanos) {
        return Math.max(0.0, nanos / 1_000_000.0);
    }

    /**
     * If min exceeds max the result is min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Where a manifold's contacts came from; used both to gate warm starting per entity and to
     * report the step's contact source.
     */
    private enum ContactSource {
        NONE,
        VOXEL_TRUE,
        VOXEL_FALLBACK
    }

    /**
     * Solved impulses for one feature id plus the tick it was last read or written, which
     * pruneImpulseCache ages against.
     */
    private static final class CachedImpulse {
        private double normalImpulse;
        private double tangent1Impulse;
        private double tangent2Impulse;
        private long lastTouchTick;
    }

    /**
     * Mutable world AABB reused through reusableAabb; filled by computeBodyAabb and read by the
     * broadphase and the flat-mode overlap test.
     */
    private static final class BodyAabb {
        private double minX;
        private double minY;
        private double minZ;
        private double maxX;
        private double maxY;
        private double maxZ;
    }
}
