/*
 * Finds the first block hit along a straight line from a start point within a maximum distance. It
 * tries the engine raycast via LaserTraceAdapter first, and if that yields null, steps along the
 * line in 0.2-block increments and tests each newly entered block. Both paths return a
 * BlockTraceResult that is either a block hit or a miss, and a miss reports the full-range end
 * point with no block.
 */
package com.jaltatia.portalgun.aperture.laser;

import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3965;

public final class LaserTraceService {
	private static final double FALLBACK_STEP = 0.2D;

	private LaserTraceService() {
	}

	public static BlockTraceResult traceBlocks(class_3218 level, class_243 start, class_243 direction, double maxDistance) {
		// Normalising makes maxDistance a distance in blocks.
		class_243 dir = direction.method_1029();
		class_243 end = start.method_1019(dir.method_1021(maxDistance));

		class_3965 clipHit = LaserTraceAdapter.clipBlock(level, start, end);
		if (clipHit != null) {
			if (clipHit.method_17783() == class_239.class_240.field_1332) {
				double distance = clipHit.method_17784().method_1022(start);
				return new BlockTraceResult(
					class_239.class_240.field_1332,
					clipHit.method_17784(),
					clipHit.method_17777().method_10062(),
					distance
				);
			}

			// Any non-block result counts as a miss at full range.
			return new BlockTraceResult(class_239.class_240.field_1333, end, null, maxDistance);
		}

		return fallbackTrace(level, start, dir, maxDistance);
	}

	private static BlockTraceResult fallbackTrace(class_3218 level, class_243 start, class_243 direction, double maxDistance) {
		class_2338 previous = class_2338.method_49638(start);
		// A start inside a solid block is a hit at distance 0.
		if (isSolid(level, previous)) {
			return new BlockTraceResult(class_239.class_240.field_1332, start, previous.method_10062(), 0.0D);
		}

		// Starting at x 0.5 heading +x, block x=1 is first entered at 0.6, so the reported hit
		// point can lie up to one step past the block's face.
		for (double traveled = FALLBACK_STEP; traveled <= maxDistance; traveled += FALLBACK_STEP) {
			class_243 pos = start.method_1019(direction.method_1021(traveled));
			class_2338 current = class_2338.method_49638(pos);
			// A block is tested only when the step enters a new position, not once per step.
			if (current.equals(previous)) {
				continue;
			}

			previous = current;
			if (isSolid(level, current)) {
				return new BlockTraceResult(class_239.class_240.field_1332, pos, current.method_10062(), traveled);
			}
		}

		class_243 end = start.method_1019(direction.method_1021(maxDistance));
		return new BlockTraceResult(class_239.class_240.field_1333, end, null, maxDistance);
	}

	private static boolean isSolid(class_3218 level, class_2338 pos) {
		class_2680 state = level.method_8320(pos);
		// Air is never solid; other states must pass the state's solidity check and have a
		// non-empty shape at this position.
		if (state.method_26215()) {
			return false;
		}

		if (!state.method_51366()) {
			return false;
		}

		return !state.method_26220(level, pos).method_1110();
	}

	/**
	 * distance is measured from the start; hitBlockPos is null on a miss.
	 */
	public record BlockTraceResult(class_239.class_240 type, class_243 hitPos, class_2338 hitBlockPos, double distance) {
	}
}
