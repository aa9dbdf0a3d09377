/*
 * Runs a per-level rigid-body simulation for aperture cube entities on the server and copies the
 * results back onto the entities. During the level tick, each cube's tick makes sure its level
 * runtime has begun the current game tick. It then registers or refreshes the cube's body, handles
 * grab and release hand-offs, and pins a held cube in front of its holder's eye. After all levels
 * tick, finishServerTick steps each level's world, merges queued write intents into the bodies,
 * writes body transforms back to entities and records debug statistics. Runtimes sit in a static
 * map keyed by level key, are created lazily, and are discarded when their level is no longer
 * listed by the server or the server stops.
 */
package com.jaltatia.portalgun.physics.bridge;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.aperture.cube.ApertureCubeEntity;
import com.jaltatia.portalgun.physics.config.PhysicsEngineConfig;
import com.jaltatia.portalgun.physics.core.MotionState;
import com.jaltatia.portalgun.physics.core.PhysicsBody;
import com.jaltatia.portalgun.physics.core.PhysicsWorld;
import com.jaltatia.portalgun.physics.core.TransformState;
import com.jaltatia.portalgun.physics.debug.PhysicsDebugService;
import com.jaltatia.portalgun.physics.diagnostics.PhysicsDiagnosticsService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class CubePhysicsBridge {
	/**
	 * One runtime per level key; entries are created by runtimeFor and pruned in finishServerTick.
	 */
	private static final Map<class_5321<class_1937>, LevelRuntime> RUNTIMES = new HashMap<>();
	/**
	 * Scratch set refilled on every finishServerTick call; it only serves the pruning of RUNTIMES.
	 */
	private static final Set<class_5321<class_1937>> ALIVE_LEVEL_KEYS = new HashSet<>();

	private CubePhysicsBridge() {
	}

	/**
	 * Only server levels are simulated, so other worlds return at once. The holder is checked
	 * twice: before tracking, so a holder that is gone, dead or in another level is cleared before
	 * held state is sampled; and after tracking. A cube dropped by the second check was already
	 * recorded as held this tick, so its release hand-off runs on its next tick.
	 */
	public static void tick(ApertureCubeEntity cube) {
		if (!(cube.method_37908() instanceof class_3218 level)) {
			return;
		}

		Optional<UUID> holderId = cube.getHolderUuid();
		if (holderId.isPresent()) {
			class_3222 holder = level.method_8503() == null ? null : level.method_8503().method_3760().method_14602(holderId.get());
			if (holder == null || !holder.method_5805() || holder.method_37908() != cube.method_37908()) {
				cube.dropFromHolder(class_243.field_1353);
			}
		}

		LevelRuntime runtime = runtimeFor(level);
		// The first cube ticked in a game tick resets the runtime; later cubes in the same tick
		// hit the equality guard in beginTick.
		runtime.beginTick(level.method_8510());

		// The entity flag and velocity are reset on every tick before tracking; the entity's
		// position is written from the body in finishTick or in lockHeldCubeToCrosshair.
		cube.method_5875(true);
		cube.method_18799(class_243.field_1353);

		boolean heldNow = cube.getHolderUuid().isPresent();
		PhysicsBody body = runtime.trackCube(cube, heldNow);

		if (!heldNow) {
			return;
		}

		Optional<UUID> activeHolderId = cube.getHolderUuid();
		if (activeHolderId.isEmpty()) {
			return;
		}

		class_3222 holder = level.method_8503() == null ? null : level.method_8503().method_3760().method_14602(activeHolderId.get());
		if (holder == null || !holder.method_5805() || holder.method_37908() != cube.method_37908()) {
			cube.dropFromHolder(class_243.field_1353);
			return;
		}

		class_243 eye = holder.method_33571();
		class_243 look = holder.method_5720();
		runtime.lockHeldCubeToCrosshair(cube, body, eye, look);
	}

	/**
	 * Must run after the level ticks of the same game tick. The beginTick call is a no-op for
	 * levels where a cube already ticked. For a level where no cube ticked, it still clears
	 * entityLookup and begins the world tick, so finishTick works with an empty tracked set.
	 */
	public static void finishServerTick(MinecraftServer server) {
		ALIVE_LEVEL_KEYS.clear();
		for (class_3218 level : server.method_3738()) {
			ALIVE_LEVEL_KEYS.add(level.method_27983());
			LevelRuntime runtime = RUNTIMES.get(level.method_27983());
			if (runtime == null) {
				continue;
			}
			runtime.beginTick(level.method_8510());
			runtime.finishTick(level);
		}
		// Drops runtimes, and all their bodies and pooled intents, for levels the server no longer
		// returns.
		RUNTIMES.keySet().removeIf(key -> !ALIVE_LEVEL_KEYS.contains(key));
	}

	public static void onServerStopping() {
		RUNTIMES.clear();
	}

	private static LevelRuntime runtimeFor(class_3218 level) {
		// The config is read only when a runtime is created, so later config changes reach a
		// level's world only after its runtime is rebuilt.
		return RUNTIMES.computeIfAbsent(level.method_27983(), key -> new LevelRuntime(new PhysicsWorld(PhysicsEngineConfig.get())));
	}

	private static final class LevelRuntime {
		private final PhysicsWorld world;
		/**
		 * Entity id to cube for the current tick only; cleared in beginTick and filled by
		 * trackCube, so applyBodiesToEntities writes only to cubes ticked this tick.
		 */
		private final Map<Integer, ApertureCubeEntity> entityLookup = new HashMap<>();
		/**
		 * Persists across ticks so trackCube can detect a grab or a release; entries for entities
		 * not tracked this tick are pruned after each step.
		 */
		private final Map<Integer, Boolean> heldStateByEntity = new HashMap<>();
		private final ArrayList<LegacyPhysicsIntent> intents = new ArrayList<>();
		/**
		 * Starts with 256 preallocated intents and grows to the peak number queued in one tick,
		 * since recycleIntents returns every intent.
		 */
		private final ArrayDeque<LegacyPhysicsIntent> pool = new ArrayDeque<>();
		private final SinkImpl sink = new SinkImpl();
		/**
		 * mergeBuffers and orderedBodyIds share indices with world.orderedBodies() and are
		 * reallocated together in ensureMergeCapacity.
		 */
		private MergeBuffer[] mergeBuffers = new MergeBuffer[0];
		private int[] orderedBodyIds = new int[0];
		/**
		 * -1 means no tick has begun yet; finishTick skips its work until beginTick has run once.
		 */
		private long tick = -1L;
		/**
		 * Starts at 1 and never resets, so a sequence of 0 in a MergeBuffer means no write of that
		 * kind this tick.
		 */
		private long nextSequence = 1L;
		/**
		 * Counts intents queued this tick and is reported to the debug service; reset in
		 * beginTick.
		 */
		private int legacySuppressedCount = 0;
		private boolean debugSampleSet = false;
		/**
		 * The debug sample fields hold values from the first body in id order that has a live
		 * tracked cube, captured in applyBodiesToEntities.
		 */
		private double debugEntityX = 0.0;
		private double debugEntityY = 0.0;
		private double debugEntityZ = 0.0;
		private double debugBodyCenterX = 0.0;
		private double debugBodyCenterY = 0.0;
		private double debugBodyCenterZ = 0.0;
		private double debugBboxMinX = 0.0;
		private double debugBboxMinY = 0.0;
		private double debugBboxMinZ = 0.0;
		private double debugBboxMaxX = 0.0;
		private double debugBboxMaxY = 0.0;
		private double debugBboxMaxZ = 0.0;
		private double debugLinearVy = 0.0;
		private double debugLinearVxz = 0.0;
		/**
		 * State persists between ticks and the transition resets each tick; with several cubes,
		 * the last cube tracked (state) or the last one that changed (transition) wins.
		 */
		private String debugOwnershipState = "FREE";
		private String debugOwnershipTransition = "none";

		private LevelRuntime(PhysicsWorld world) {
			this.world = world;
			for (int i = 0; i < 256; i++) {
				pool.addLast(new LegacyPhysicsIntent());
			}
		}

		/**
		 * Idempotent within a game tick, so tick and finishServerTick can both call it safely in
		 * any order.
		 */
		private void beginTick(long tick) {
			if (this.tick == tick) {
				return;
			}
			this.tick = tick;
			this.legacySuppressedCount = 0;
			this.debugSampleSet = false;
			this.debugLinearVy = 0.0;
			this.debugLinearVxz = 0.0;
			this.debugOwnershipTransition = "none";
			this.entityLookup.clear();
			this.world.beginTick(tick);
		}

		private PhysicsBody trackCube(ApertureCubeEntity cube, boolean heldNow) {
			// The floor of 0.01 keeps a zero-height entity from producing a degenerate body; a
			// 1.0-tall cube gives 0.5. Body centres are the entity position raised by this amount.
			double halfExtent = Math.max(0.01, cube.method_17682() * 0.5);
			PhysicsBody existing = world.getBodyByEntityId(cube.method_5628());
			boolean newlyAttached = existing == null;
			boolean spawnInitFailure = false;
			boolean spawnGroundSnapped = false;

			double centerX = cube.method_23317();
			double centerY = cube.method_23318() + halfExtent;
			double centerZ = cube.method_23321();
			double yaw = cube.getCubeYaw();
			double pitch = cube.getCubePitch();
			double roll = cube.getCubeRoll();

			// Spawn snap example: ground 64.0 and half extent 0.5 give minCenterY 64.51; an entity
			// at y 63.8 has centre 64.3, so the centre becomes 64.51 and the entity moves to y
			// 64.01.
			if (newlyAttached) {
				double spawnGroundY = sampleSpawnGroundY((class_3218) cube.method_37908(), centerX, centerY, centerZ);
				if (Double.isFinite(spawnGroundY)) {
					double minCenterY = spawnGroundY + halfExtent + 0.01;
					if (centerY < minCenterY) {
						centerY = minCenterY;
						spawnGroundSnapped = true;
						cube.method_5814(centerX, centerY - halfExtent, centerZ);
					}
				} else {
					spawnInitFailure = true;
				}
			}

			// The zero velocities passed here are overwritten below for a newly attached body; an
			// existing body's state is taken from the world as it is.
			PhysicsBody body = world.ensureBody(
				cube.method_5628(),
				centerX,
				centerY,
				centerZ,
				yaw,
				pitch,
				roll,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				0.0,
				halfExtent
			);

			// A new body gets its transform and motion set explicitly, and the grace tick count
			// from config. The entity's box is rebuilt as a cube of side twice halfExtent around
			// the body centre.
			if (newlyAttached) {
				body.setTransformFromEuler(centerX, centerY, centerZ, yaw, pitch, roll);
				body.motion().setLinear(0.0, 0.0, 0.0);
				body.motion().setAngular(0.0, 0.0, 0.0);
				body.setAwake(true);
				world.registerSpawnAttach(
					cube.method_5628(),
					spawnGroundSnapped,
					spawnInitFailure,
					PhysicsEngineConfig.get().justSpawnedGraceTicks
				);
				cube.method_18799(class_243.field_1353);
				cube.setAngularVelocity(0.0, 0.0, 0.0);
				cube.method_5857(new class_238(
					centerX - halfExtent,
					centerY - halfExtent,
					centerZ - halfExtent,
					centerX + halfExtent,
					centerY + halfExtent,
					centerZ + halfExtent
				));
			}

			// markSeen, setHeldState and the lookup entry must happen every tick. finishTick calls
			// removeUnseenBodies and applyBodiesToEntities reads entityLookup.
			world.markSeen(body);
			world.setHeldState(cube.method_5628(), heldNow);
			entityLookup.put(cube.method_5628(), cube);
			handleOwnershipTransition(cube, body, heldNow, halfExtent);
			return body;
		}

		/**
		 * The target centre is eye plus look times carryDistance, with carryVerticalOffset added
		 * to Y. For example, eye (0, 65.62, 0), look (0, 0, 1), distance 2 and offset -0.3 give
		 * (0, 65.32, 2). The body is teleported there with motion zeroed each tick the cube is
		 * held.
		 */
		private void lockHeldCubeToCrosshair(ApertureCubeEntity cube, PhysicsBody body, class_243 eye, class_243 look) {
			PhysicsEngineConfig config = PhysicsEngineConfig.get();
			double targetX = eye.field_1352 + look.field_1352 * config.carryDistance;
			double targetY = eye.field_1351 + look.field_1351 * config.carryDistance + config.carryVerticalOffset;
			double targetZ = eye.field_1350 + look.field_1350 * config.carryDistance;
			double halfExtent = body.halfExtentY();
			body.setTransformFromEuler(targetX, targetY, targetZ, cube.getCubeYaw(), cube.getCubePitch(), cube.getCubeRoll());
			body.motion().setLinear(0.0, 0.0, 0.0);
			body.motion().setAngular(0.0, 0.0, 0.0);
			body.setAwake(true);

			double entityY = targetY - halfExtent;
			// Called before the new position and the render-current values are written below.
			cube.shiftRenderSampleForServerTick();
			cube.method_5814(targetX, entityY, targetZ);
			// Unlike trackCube, this box is a fixed unit box from entityY to entityY + 1 and does
			// not use halfExtent.
			cube.method_5857(new class_238(
				targetX - 0.5,
				entityY,
				targetZ - 0.5,
				targetX + 0.5,
				entityY + 1.0,
				targetZ + 0.5
			));
			cube.method_5875(true);
			cube.method_18799(class_243.field_1353);
			cube.setAngularVelocity(0.0, 0.0, 0.0);
			cube.setRenderCurrent(targetX, entityY, targetZ, cube.getCubeYaw(), cube.getCubePitch(), cube.getCubeRoll());
		}

		private void handleOwnershipTransition(ApertureCubeEntity cube, PhysicsBody body, boolean heldNow, double halfExtent) {
			// An entity never seen before counts as free, so a cube first tracked while held logs
			// FREE->HELD.
			boolean wasHeld = heldStateByEntity.getOrDefault(cube.method_5628(), false);
			if (heldNow != wasHeld) {
				this.debugOwnershipTransition = wasHeld ? "HELD->FREE" : "FREE->HELD";
				PhysicsDiagnosticsService.recordEvent(
					((class_3218) cube.method_37908()).method_27983(),
					"ownership_transition",
					"cubeId=" + cube.method_5628() + " transition=" + debugOwnershipTransition + " holder=" + cube.getHolderUuid().map(Object::toString).orElse("none")
				);
			}
			// Just released: lift the body above the ground and hand it back to the simulation.
			if (!heldNow && wasHeld) {
				// A grab needs no extra work here, because lockHeldCubeToCrosshair repositions the
				// body in the same tick.
				boolean handoffFailure = false;
				double centerX = cube.method_23317();
				double centerY = cube.method_23318() + halfExtent;
				double centerZ = cube.method_23321();
				// Uses the same upward snap as a new spawn, with a 0.01 gap above the sampled
				// ground, measured from where the cube was carried to.
				double releaseGroundY = sampleSpawnGroundY((class_3218) cube.method_37908(), centerX, centerY, centerZ);
				if (Double.isFinite(releaseGroundY)) {
					double minCenterY = releaseGroundY + halfExtent + 0.01;
					if (centerY < minCenterY) {
						centerY = minCenterY;
						cube.method_5814(centerX, centerY - halfExtent, centerZ);
					}
				} else {
					handoffFailure = true;
				}

				body.setTransformFromEuler(centerX, centerY, centerZ, cube.getCubeYaw(), cube.getCubePitch(), cube.getCubeRoll());
				body.motion().setLinear(0.0, 0.0, 0.0);
				// Linear velocity is zeroed but the cube's stored angular velocity is handed to
				// the body, so a released cube keeps its spin.
				body.motion().setAngular(cube.getAngularVelocityX(), cube.getAngularVelocityY(), cube.getAngularVelocityZ());
				body.setAwake(true);
				world.registerReleaseHandoff(
					cube.method_5628(),
					handoffFailure,
					PhysicsEngineConfig.get().justSpawnedGraceTicks
				);
				cube.method_5875(true);
				cube.method_18799(class_243.field_1353);
				cube.method_5857(new class_238(
					centerX - halfExtent,
					centerY - halfExtent,
					centerZ - halfExtent,
					centerX + halfExtent,
					centerY + halfExtent,
					centerZ + halfExtent
				));
			}
			// Written last, so this tick's transition test compares against the previous tick's
			// value.
			heldStateByEntity.put(cube.method_5628(), heldNow);
			this.debugOwnershipState = heldNow ? "HELD" : "FREE";
		}

		// Scans downward for the first solid collision top; falls back to the heightmap surface.
		private double sampleSpawnGroundY(class_3218 level, double x, double centerY, double z) {
			// Both columns use the floor of the coordinate, so x = -0.2 samples block column -1.
			int bx = class_3532.method_15357(x);
			int bz = class_3532.method_15357(z);
			int worldMinY = level.method_31607();
			int worldMaxY = level.method_31600() - 1;
			// Starts at the block that holds the centre, so a ceiling above it is never taken for
			// ground, clamped into the level's build range, and scans at least 4 blocks down,
			// inclusive of endY.
			int startY = class_3532.method_15340(class_3532.method_15357(centerY), worldMinY, worldMaxY);
			// Example: startY 70 and groundSearchDepth 2 give depth 4 and endY 66, so blocks 70
			// down to 66 are checked.
			int depth = Math.max(4, PhysicsEngineConfig.get().groundSearchDepth);
			int endY = Math.max(worldMinY, startY - depth);

			class_2338.class_2339 pos = new class_2338.class_2339();
			for (int by = startY; by >= endY; by--) {
				pos.method_10103(bx, by, bz);
				class_2680 state = level.method_8320(pos);
				// Blocks reporting method_26215 are skipped without fetching a shape; a non-air
				// block with an empty collision shape is also passed over.
				if (state.method_26215()) {
					continue;
				}
				class_265 shape = state.method_26194(level, pos, class_3726.method_16194());
				if (!shape.method_1110()) {
					// Returns the block's Y plus the top of its collision shape: a shape topping
					// out at 0.5 in block 63 yields 63.5.
					return by + shape.method_1105(class_2350.class_2351.field_11052);
				}
			}
			// Fallback when the scan finds nothing: the Y of the heightmap position in the same
			// column.
			class_2338 surfacePos = level.method_8598(class_2902.class_2903.field_13203, class_2338.method_49637(bx, 0.0, bz));
			return surfacePos.method_10264();
		}

		private LegacyWriteSink sinkFor(PhysicsBody body) {
			// Returns the single shared SinkImpl rebound to this body. A caller must finish its
			// writes before the next sinkFor call, or they go to the new body.
			return sink.bind(body.bodyId().value());
		}

		/**
		 * Each intent gets a strictly increasing sequence. MergeBuffer uses it to keep the latest
		 * set-write of each kind for a body.
		 */
		private LegacyPhysicsIntent acquireIntent(LegacyPhysicsIntent.Kind kind, int bodyId) {
			LegacyPhysicsIntent intent = pool.pollFirst();
			if (intent == null) {
				intent = new LegacyPhysicsIntent();
			}
			intent.sequence = nextSequence++;
			intent.bodyId = bodyId;
			intent.kind = kind;
			intents.add(intent);
			legacySuppressedCount++;
			return intent;
		}

		private void finishTick(class_3218 level) {
			// Skips levels whose runtime has not begun any tick.
			if (tick < 0L) {
				return;
			}
			try {
				// Runs before step, so bodies whose cubes were not marked seen this tick are not
				// simulated.
				this.world.removeUnseenBodies();
				this.world.setForcedVoxelEntityId(PhysicsDebugService.getForcedVoxelCubeId(level.method_27983()));
				this.world.setForcedVoxelFlatMode(PhysicsDebugService.isForcedVoxelFlatMode(level.method_27983()));
				this.world.setForcedVoxelGroundY(PhysicsDebugService.getForcedVoxelGroundY(level.method_27983()));
				this.world.step(level);
				// Intents are merged after step, so queued writes override the simulated result
				// before applyBodiesToEntities copies bodies to entities.
				mergeAndApplyIntents();
				applyBodiesToEntities();
				// Forgets held state for entities not tracked this tick; if such a cube returns,
				// it is treated as free again.
				heldStateByEntity.keySet().removeIf(entityId -> !entityLookup.containsKey(entityId));

				PhysicsDebugService.record(
					level.method_27983(),
					world.bodyCount(),
					world.lastSubstepsUsed(),
					world.catchupClampCount(),
					world.degradeFrames(),
					world.broadphaseMs(),
					world.narrowphaseMs(),
					world.solverMs(),
					world.maxPenetrationDepth(),
					world.ccdHits(),
					world.collisionMode(),
					debugLinearVy,
					debugLinearVxz,
					world.restingJitterMm(),
					world.groundYUsed(),
					world.gravityUsed(),
					world.contactsCount(),
					world.numCandidateBlocks(),
					world.numCandidateFaces(),
					world.vnMin(),
					world.restitutionUsed(),
					world.correctionApplied(),
					world.contactsPerStep(),
					world.aabbMinX(),
					world.aabbMinY(),
					world.aabbMinZ(),
					world.aabbMaxX(),
					world.aabbMaxY(),
					world.aabbMaxZ(),
					world.blockRangeMinX(),
					world.blockRangeMinY(),
					world.blockRangeMinZ(),
					world.blockRangeMaxX(),
					world.blockRangeMaxY(),
					world.blockRangeMaxZ(),
					world.numScannedBlocks(),
					world.numNonAirScanned(),
					world.numNonEmptyCollisionShape(),
					world.firstNonAirBlockYFound(),
					world.zeroCandidateScanSample(),
					world.penetrationMaxPerStep(),
					world.avgPenetration(),
					world.deepestNormalX(),
					world.deepestNormalY(),
					world.deepestNormalZ(),
					world.deepestContactX(),
					world.deepestContactY(),
					world.deepestContactZ(),
					world.angularDampingUsed(),
					world.frictionCoeffUsed(),
					world.angularSpeedMagnitude(),
					world.tiltAngleDegrees(),
					debugEntityX,
					debugEntityY,
					debugEntityZ,
					debugBodyCenterX,
					debugBodyCenterY,
					debugBodyCenterZ,
					debugBboxMinX,
					debugBboxMinY,
					debugBboxMinZ,
					debugBboxMaxX,
					debugBboxMaxY,
					debugBboxMaxZ,
					legacySuppressedCount,
					world.planeDeepestVnBefore(),
					world.planeDeepestVnAfter(),
					world.planeDeepestNormalImpulse(),
					world.planeDeepestContactState(),
					world.runtimeFallbackSubstepsCount(),
					world.runtimeFallbackActive(),
					world.contactsGeneratedThisTick(),
					world.voxelContactsKept(),
					world.voxelMaxContactsCapHitCount(),
					world.bedrockGuardHits(),
					world.justSpawnedGraceTicksRemaining(),
					world.spawnAttachCount(),
					world.spawnGroundSnapCount(),
					world.spawnInitFailures(),
					world.bodyAabbValid(),
					world.releaseHandoffCount(),
					world.releaseHandoffFailures(),
					world.postReleaseBedrockGuardHits(),
					debugOwnershipState,
					debugOwnershipTransition,
					world.voxelFlatModeEnabled(),
					world.facesGeneratedYPlus(),
					world.facesGeneratedOther(),
					world.underCubeBlockX(),
					world.underCubeBlockY(),
					world.underCubeBlockZ(),
					world.underCubeBlockId(),
					world.flatModeNoContactSample(),
					world.flatModeFaceEmissionSample(),
					world.deepestPenetration(),
					world.deepestVnBefore(),
					world.deepestVnAfter(),
					world.deepestNormalImpulse(),
					world.depenetrationAppliedAmount(),
					world.normalImpulseClampHitCount(),
					world.linearSpeedClampHitCount(),
					world.angularSpeedClampHitCount(),
					world.contactSourceThisTick(),
					world.voxelSubsteps(),
					world.fallbackSubsteps(),
					world.crossingSnapAppliedCount(),
					world.supportPointCount(),
					world.supportArea(),
					world.comInsideSupport()
				);
				PhysicsDebugService.tickDropTests(level);
			} catch (Throwable throwable) {
				FreaPortalGunMod.LOGGER.error("LPE bridge finishTick failure in {}", level.method_27983().method_29177(), throwable);
				PhysicsDiagnosticsService.recordException(level.method_27983(), "CubePhysicsBridge.finishTick", throwable);
				PhysicsDiagnosticsService.recordIncident(
					level.method_27983(),
					"bridge_finish_tick_failure",
					"dimension=" + level.method_27983().method_29177() + " message=" + throwable.getMessage(),
					true
				);
			} finally {
				// Runs even after a failure, so intents never carry over into the next tick.
				recycleIntents();
			}
		}

		private void mergeAndApplyIntents() {
			List<PhysicsBody> bodies = world.orderedBodies();
			// orderedBodyIds is refilled on every call, so its contents from earlier ticks never
			// matter.
			ensureMergeCapacity(bodies.size());
			for (int i = 0; i < bodies.size(); i++) {
				orderedBodyIds[i] = bodies.get(i).bodyId().value();
				mergeBuffers[i].reset();
			}

			for (int i = 0; i < intents.size(); i++) {
				LegacyPhysicsIntent intent = intents.get(i);
				int bodyIndex = binarySearchBody(intent.bodyId, bodies.size());
				// Intents for bodies removed or not present this tick are dropped silently.
				if (bodyIndex < 0) {
					continue;
				}
				mergeBuffers[bodyIndex].merge(intent);
			}

			for (int i = 0; i < bodies.size(); i++) {
				// Every buffer is applied, but a reset buffer with no merged intents changes
				// nothing.
				mergeBuffers[i].apply(bodies.get(i));
			}
		}

		// Relies on orderedBodies() being sorted by body id.
		private int binarySearchBody(int bodyId, int count) {
			int left = 0;
			int right = count - 1;
			while (left <= right) {
				int mid = (left + right) >>> 1;
				int value = orderedBodyIds[mid];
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

		private void applyBodiesToEntities() {
			List<PhysicsBody> bodies = world.orderedBodies();
			for (int i = 0; i < bodies.size(); i++) {
				PhysicsBody body = bodies.get(i);
				ApertureCubeEntity cube = entityLookup.get(body.entityId());
				// Bodies without a cube tracked this tick, or whose cube fails the liveness
				// checks, are left unwritten.
				if (cube == null || !cube.method_5805() || cube.method_31481()) {
					continue;
				}

				TransformState transform = body.transform();
				MotionState motion = body.motion();
				double halfExtent = body.halfExtentY();

				double entityX = transform.x();
				// The inverse of the offset in trackCube: the entity position is the body centre
				// lowered by halfExtentY.
				double entityY = transform.y() - halfExtent;
				double entityZ = transform.z();

				cube.shiftRenderSampleForServerTick();
				cube.method_5814(entityX, entityY, entityZ);
				cube.method_5857(new class_238(
					entityX - 0.5,
					entityY,
					entityZ - 0.5,
					entityX + 0.5,
					entityY + 1.0,
					entityZ + 0.5
				));
				cube.method_5875(true);
				cube.method_18799(class_243.field_1353);
				cube.setCubeRotation((float) transform.yaw(), (float) transform.pitch(), (float) transform.roll());
				cube.setRenderCurrent(entityX, entityY, entityZ, (float) transform.yaw(), (float) transform.pitch(), (float) transform.roll());
				cube.setAngularVelocity(motion.angularX(), motion.angularY(), motion.angularZ());
				// Only wakes the entity; an asleep body does not put the entity to sleep here.
				if (body.awake()) {
					cube.wakeUp();
				}

				if (!debugSampleSet) {
					class_238 bbox = cube.method_5829();
					this.debugEntityX = entityX;
					this.debugEntityY = entityY;
					this.debugEntityZ = entityZ;
					this.debugBodyCenterX = transform.x();
					this.debugBodyCenterY = transform.y();
					this.debugBodyCenterZ = transform.z();
					this.debugBboxMinX = bbox.field_1323;
					this.debugBboxMinY = bbox.field_1322;
					this.debugBboxMinZ = bbox.field_1321;
					this.debugBboxMaxX = bbox.field_1320;
					this.debugBboxMaxY = bbox.field_1325;
					this.debugBboxMaxZ = bbox.field_1324;
					this.debugLinearVy = motion.linearY();
					// Horizontal speed from the X and Z components, e.g. (3, y, 4) gives 5.
					this.debugLinearVxz = Math.sqrt(motion.linearX() * motion.linearX() + motion.linearZ() * motion.linearZ());
					debugSampleSet = true;
				}
			}
		}

		private void recycleIntents() {
			for (int i = 0; i < intents.size(); i++) {
				LegacyPhysicsIntent intent = intents.get(i);
				// Intents are reset before pooling, so a reused intent carries no values from an
				// earlier tick.
				intent.reset();
				pool.addLast(intent);
			}
			intents.clear();
		}

		private void ensureMergeCapacity(int bodyCount) {
			// Example: from length 0, 3 bodies allocate max(3, 8) = 8 slots; later 9 bodies
			// allocate max(9, 24) = 24. Existing buffers are kept and only new slots get new ones.
			if (mergeBuffers.length >= bodyCount) {
				return;
			}
			int newSize = Math.max(bodyCount, mergeBuffers.length * 2 + 8);
			MergeBuffer[] newBuffers = new MergeBuffer[newSize];
			System.arraycopy(mergeBuffers, 0, newBuffers, 0, mergeBuffers.length);
			for (int i = mergeBuffers.length; i < newSize; i++) {
				newBuffers[i] = new MergeBuffer();
			}
			mergeBuffers = newBuffers;
			// Not copied, because mergeAndApplyIntents rewrites every used slot before reading it.
			orderedBodyIds = new int[newSize];
		}

		private final class SinkImpl implements LegacyWriteSink {
			/**
			 * Set by bind; every intent queued through this sink targets this body until the next
			 * bind.
			 */
			private int targetBodyId;

			private LegacyWriteSink bind(int bodyId) {
				this.targetBodyId = bodyId;
				return this;
			}

			@Override
			public void setTransform(double x, double y, double z, double yaw, double pitch, double roll) {
				LegacyPhysicsIntent intent = acquireIntent(LegacyPhysicsIntent.Kind.SET_TRANSFORM, targetBodyId);
				intent.x = x;
				intent.y = y;
				intent.z = z;
				intent.yaw = yaw;
				intent.pitch = pitch;
				intent.roll = roll;
			}

			@Override
			public void setLinearVelocity(double x, double y, double z) {
				LegacyPhysicsIntent intent = acquireIntent(LegacyPhysicsIntent.Kind.SET_LINEAR_VELOCITY, targetBodyId);
				intent.x = x;
				intent.y = y;
				intent.z = z;
			}

			@Override
			public void setAngularVelocity(double x, double y, double z) {
				LegacyPhysicsIntent intent = acquireIntent(LegacyPhysicsIntent.Kind.SET_ANGULAR_VELOCITY, targetBodyId);
				intent.x = x;
				intent.y = y;
				intent.z = z;
			}

			@Override
			public void applyImpulse(double x, double y, double z) {
				LegacyPhysicsIntent intent = acquireIntent(LegacyPhysicsIntent.Kind.APPLY_IMPULSE, targetBodyId);
				intent.x = x;
				intent.y = y;
				intent.z = z;
			}

			@Override
			public void markWake() {
				// Carries no values; only the kind matters when merged.
				acquireIntent(LegacyPhysicsIntent.Kind.MARK_WAKE, targetBodyId);
			}
		}
	}

	// Per-body accumulator: latest write wins for set-intents, impulses are summed.
	private static final class MergeBuffer {
		/**
		 * A sequence of 0 means no write of that kind, since real sequences start at 1.
		 */
		private long transformSeq;
		private double tx;
		private double ty;
		private double tz;
		private double tyaw;
		private double tpitch;
		private double troll;

		private long linearSeq;
		private double lvx;
		private double lvy;
		private double lvz;

		private long angularSeq;
		private double avx;
		private double avy;
		private double avz;

		private double impulseX;
		private double impulseY;
		private double impulseZ;
		private boolean wake;

		private void reset() {
			transformSeq = 0L;
			tx = 0.0;
			ty = 0.0;
			tz = 0.0;
			tyaw = 0.0;
			tpitch = 0.0;
			troll = 0.0;

			linearSeq = 0L;
			lvx = 0.0;
			lvy = 0.0;
			lvz = 0.0;

			angularSeq = 0L;
			avx = 0.0;
			avy = 0.0;
			avz = 0.0;

			impulseX = 0.0;
			impulseY = 0.0;
			impulseZ = 0.0;
			wake = false;
		}

		private void merge(LegacyPhysicsIntent intent) {
			switch (intent.kind) {
				case SET_TRANSFORM -> {
					// Sequences within a runtime are unique and increasing, so the
					// highest-sequence write wins no matter in what order intents are merged.
					if (intent.sequence >= transformSeq) {
						transformSeq = intent.sequence;
						tx = intent.x;
						ty = intent.y;
						tz = intent.z;
						tyaw = intent.yaw;
						tpitch = intent.pitch;
						troll = intent.roll;
					}
				}
				case SET_LINEAR_VELOCITY -> {
					if (intent.sequence >= linearSeq) {
						linearSeq = intent.sequence;
						lvx = intent.x;
						lvy = intent.y;
						lvz = intent.z;
					}
				}
				case SET_ANGULAR_VELOCITY -> {
					if (intent.sequence >= angularSeq) {
						angularSeq = intent.sequence;
						avx = intent.x;
						avy = intent.y;
						avz = intent.z;
					}
				}
				case APPLY_IMPULSE -> {
					// Impulses accumulate: (0, 1, 0) and (0, 0.5, 0) merge into (0, 1.5, 0).
					impulseX += intent.x;
					impulseY += intent.y;
					impulseZ += intent.z;
				}
				case MARK_WAKE -> wake = true;
				default -> {
				}
			}
		}

		/**
		 * The order is fixed regardless of sequence: transform, then linear set, then angular set,
		 * then impulse. An impulse queued before a linear velocity set is still added on top of
		 * that set value.
		 */
		private void apply(PhysicsBody body) {
			if (transformSeq > 0L) {
				body.setTransformFromEuler(tx, ty, tz, tyaw, tpitch, troll);
				body.setAwake(true);
			}
			if (linearSeq > 0L) {
				body.motion().setLinear(lvx, lvy, lvz);
				body.setAwake(true);
			}
			if (angularSeq > 0L) {
				body.motion().setAngular(avx, avy, avz);
				body.setAwake(true);
			}
			if (impulseX != 0.0 || impulseY != 0.0 || impulseZ != 0.0) {
				// The summed impulse is added directly to linear velocity through addLinear.
				body.motion().addLinear(impulseX, impulseY, impulseZ);
				body.setAwake(true);
			}
			if (wake) {
				body.setAwake(true);
			}
		}
	}
}
