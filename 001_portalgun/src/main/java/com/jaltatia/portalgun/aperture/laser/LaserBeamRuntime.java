/*
 * Traces laser beams from emitters through blocks and active portals, and powers or unpowers the
 * catchers they reach. Each emitter tick calls processEmitter, which traces up to 128 blocks with
 * up to 4 portal crossings. It records the beam's segments and any hit catcher in per-dimension
 * state, and spawns particles on even ticks. finishServerTick compares each dimension's hits for
 * this tick with its previous tick's hits, switches catchers whose hit state changed, and clears
 * the per-tick sets. It therefore relies on running after all emitters for that tick have been
 * processed.
 */
package com.jaltatia.portalgun.aperture.laser;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.PortalGunManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;

import qouteall.imm_ptl.core.portal.Portal;

public final class LaserBeamRuntime {
	/**
	 * One straight stretch of a beam inside a single dimension; each portal crossing starts a new
	 * segment, possibly in another dimension.
	 */
	public record BeamSegment(class_5321<class_1937> dimension, class_243 start, class_243 end) {
	}

	private static final int MAX_DISTANCE = 128;
	private static final int MAX_PORTAL_HOPS = 4;
	/**
	 * Keyed by the emitter's dimension, although the catchers recorded there may lie in other
	 * dimensions.
	 */
	private static final Map<class_5321<class_1937>, LevelLaserState> STATE = new HashMap<>();

	private LaserBeamRuntime() {
	}

	public static void processEmitter(class_3218 level, class_2338 emitterPos, class_2680 emitterState) {
		if (!(emitterState.method_26204() instanceof LaserEmitterBlock)) {
			return;
		}

		class_2350 facing = emitterState.method_11654(LaserEmitterBlock.FACING);
		class_243 direction = class_243.method_24954(facing.method_10163()).method_1029();
		// The beam starts 0.62 from the block centre along FACING, just beyond the emitter's face
		// at 0.5; starting inside a solid block would make the fallback trace report a hit at
		// distance 0.
		class_243 start = class_243.method_24953(emitterPos).method_1019(direction.method_1021(0.62D));

		BeamTraceResult result;
		try {
			result = trace(level, start, direction, MAX_DISTANCE, MAX_PORTAL_HOPS);
		} catch (Throwable throwable) {
			FreaPortalGunMod.LOGGER.error("Laser trace failure at {} in {}", emitterPos, level.method_27983().method_29177(), throwable);
			return;
		}
		if (result == null) {
			return;
		}

		LevelLaserState laserState = stateFor(level.method_27983());
		// Keyed by an immutable copy of the emitter position; a second call for the same emitter
		// in one tick replaces the earlier segments.
		laserState.currentSegments.put(emitterPos.method_10062(), result.segments());

		if (result.hitCatcherPos() != null) {
			// The catcher is keyed by the dimension where the beam ended, which after a portal hop
			// can differ from the emitter's dimension, yet it is stored in the emitter dimension's
			// state.
			laserState.currentActiveCatchers.add(new DimPos(result.finalLevel().method_27983(), result.hitCatcherPos().method_10062()));
		}

		// Particles only every other tick.
		if ((level.method_8510() & 1L) == 0) {
			spawnBeamParticles(result);
		}
	}

	public static void finishServerTick(MinecraftServer server) {
		// A catcher still hit by a beam from any dimension this tick is not switched off.
		Set<DimPos> hitThisTick = new HashSet<>();
		STATE.values().forEach(state -> hitThisTick.addAll(state.currentActiveCatchers));
		for (LevelLaserState state : STATE.values()) {
			// Only catchers whose hit state changed since the last tick are updated.
			Set<DimPos> toDisable = new HashSet<>(state.previousActiveCatchers);
			toDisable.removeAll(hitThisTick);

			Set<DimPos> toEnable = new HashSet<>(state.currentActiveCatchers);
			toEnable.removeAll(state.previousActiveCatchers);

			for (DimPos pos : toDisable) {
				class_3218 level = server.method_3847(pos.dimension());
				// Skips unloaded dimensions and positions whose block entity is no longer a
				// catcher.
				if (level == null || !(level.method_8321(pos.pos()) instanceof LaserCatcherBlockEntity catcher)) {
					continue;
				}

				catcher.setBeamPowered(false);
			}

			for (DimPos pos : toEnable) {
				class_3218 level = server.method_3847(pos.dimension());
				if (level == null || !(level.method_8321(pos.pos()) instanceof LaserCatcherBlockEntity catcher)) {
					continue;
				}

				catcher.setBeamPowered(true);
			}

			// The current hits become next tick's previous set; the current hits and segments are
			// cleared so the next tick starts empty.
			state.previousActiveCatchers.clear();
			state.previousActiveCatchers.addAll(state.currentActiveCatchers);
			state.currentActiveCatchers.clear();
			state.currentSegments.clear();
		}
	}

	private static LevelLaserState stateFor(class_5321<class_1937> dimension) {
		return STATE.computeIfAbsent(dimension, key -> new LevelLaserState());
	}

	private static BeamTraceResult trace(class_3218 level, class_243 start, class_243 direction, int maxDistance, int portalHops) {
		class_3218 currentLevel = level;
		class_243 currentStart = start;
		class_243 currentDir = direction.method_1029();
		double remaining = maxDistance;
		List<BeamSegment> segments = new ArrayList<>();

		// Each pass traces one straight leg; hops allows portalHops + 1 legs, so 4 crossings, and
		// tracing stops once 0.25 blocks or less of range remains.
		for (int hops = 0; remaining > 0.25D && hops <= portalHops; hops++) {
			LaserTraceService.BlockTraceResult blockTrace = LaserTraceService.traceBlocks(currentLevel, currentStart, currentDir, remaining);
			double blockDistance = blockTrace.distance();
			class_2338 hitBlockPos = blockTrace.hitBlockPos();
			class_243 blockHitPos = blockTrace.hitPos();

			// The portal search reaches 0.05 past the block hit, so a portal lying on the hit
			// block's face is still found.
			PortalHit portalHit = findPortalHit(currentLevel, currentStart, currentStart.method_1019(currentDir.method_1021(blockDistance + 0.05D)));
			if (portalHit != null) {
				// A portal takes the beam only when it is nearer than the block hit by more than
				// 0.0001; otherwise the block hit stands.
				if (portalHit.distance < blockDistance - 0.0001D) {
					class_243 portalPoint = portalHit.hitPos;
					segments.add(new BeamSegment(currentLevel.method_27983(), currentStart, portalPoint));

					remaining -= portalHit.distance;
					// With the range spent, or a destination that is not a server level, the beam
					// ends at the portal surface, and the result after the loop carries no
					// catcher.
					if (remaining <= 0.25D || !(portalHit.portal.getDestinationWorld() instanceof class_3218 destLevel)) {
						break;
					}

					// Step slightly past the portal surface before mapping into the destination.
					currentStart = portalHit.portal.transformPoint(portalPoint.method_1019(currentDir.method_1021(0.05D)));
					// The direction is mapped through the portal's rotation and renormalised for
					// the next leg's distance arithmetic.
					currentDir = portalHit.portal.transformLocalVec(currentDir).method_1029();
					currentLevel = destLevel;
					continue;
				}
			}

			// On a miss, the segment runs the whole remaining range.
			class_243 finalPoint = blockTrace.type() == class_239.class_240.field_1332 ? blockHitPos : currentStart.method_1019(currentDir.method_1021(remaining));
			segments.add(new BeamSegment(currentLevel.method_27983(), currentStart, finalPoint));

			class_2338 catcherPos = null;
			// Only a catcher block struck directly counts; any other block ends the beam without a
			// catcher.
			if (hitBlockPos != null && currentLevel.method_8320(hitBlockPos).method_26204() instanceof LaserCatcherBlock) {
				catcherPos = hitBlockPos.method_10062();
			}

			return new BeamTraceResult(currentLevel, segments, catcherPos);
		}

		// Reached when the hop limit or range runs out after portal crossings; no catcher is
		// reported.
		return new BeamTraceResult(currentLevel, segments, null);
	}

	private static PortalHit findPortalHit(class_3218 level, class_243 start, class_243 end) {
		// The segment's bounding box is grown by 1 block on every side before collecting active
		// portals, and each portal is then ray-tested exactly.
		class_238 box = new class_238(start, end).method_1014(1.0D);
		List<Portal> portals = level.method_8390(Portal.class, box, PortalGunManager::isPortalActive);

		PortalHit best = null;
		for (Portal portal : portals) {
			class_243 hit = portal.rayTrace(start, end);
			if (hit == null) {
				continue;
			}

			double distance = hit.method_1022(start);
			// Hits within 0.00001 of the start are treated as zero-length and ignored.
			if (distance < 0.00001D) {
				continue;
			}

			if (best == null || distance < best.distance) {
				best = new PortalHit(portal, hit, distance);
			}
		}

		return best;
	}

	private static void spawnBeamParticles(BeamTraceResult result) {
		for (BeamSegment segment : result.segments()) {
			// Each segment's own dimension is looked up through the server, because one beam's
			// segments can span several dimensions.
			class_3218 level = result.finalLevel().method_8503() == null ? null : result.finalLevel().method_8503().method_3847(segment.dimension());
			if (level == null) {
				continue;
			}

			class_243 delta = segment.end().method_1020(segment.start());
			double length = delta.method_1033();
			if (length < 0.1D) {
				continue;
			}

			class_243 dir = delta.method_1029();
			// At least 4 intervals, otherwise 2.5 per block; a 10-block segment gives ceil(25) =
			// 25 intervals and 26 particles, since both ends are included.
			int points = Math.max(4, (int) Math.ceil(length * 2.5D));
			for (int i = 0; i <= points; i++) {
				double t = i / (double) points;
				class_243 pos = segment.start().method_1019(dir.method_1021(length * t));
				// One reddish dust particle per point, with a tiny spread and no speed.
				level.method_14199(new class_2390(new Vector3f(1.0F, 0.2F, 0.2F), 1.0F), pos.field_1352, pos.field_1351, pos.field_1350, 1, 0.01D, 0.01D, 0.01D, 0.0D);
			}
		}
	}

	private record DimPos(class_5321<class_1937> dimension, class_2338 pos) {
	}

	private record BeamTraceResult(class_3218 finalLevel, List<BeamSegment> segments, class_2338 hitCatcherPos) {
	}

	private record PortalHit(Portal portal, class_243 hitPos, double distance) {
	}

	/**
	 * previousActiveCatchers holds the catchers hit by this dimension's emitters on the last tick;
	 * currentActiveCatchers is filled during the running tick.
	 */
	private static final class LevelLaserState {
		private final Set<DimPos> previousActiveCatchers = new HashSet<>();
		private final Set<DimPos> currentActiveCatchers = new HashSet<>();
		private final Map<class_2338, List<BeamSegment>> currentSegments = new HashMap<>();
	}
}
