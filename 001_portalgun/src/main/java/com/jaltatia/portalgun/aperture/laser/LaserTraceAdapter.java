/*
 * Wraps the engine's block raycast for laser tracing. The raycast context needs an entity, so one
 * player is borrowed: the nearest within 256 blocks of the start, otherwise the first on the
 * server's player list. With no players, clipBlock returns null, and LaserTraceService then uses
 * its stepping fallback.
 */
package com.jaltatia.portalgun.aperture.laser;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class LaserTraceAdapter {
	private LaserTraceAdapter() {
	}

	public static class_3965 clipBlock(class_3218 level, class_243 start, class_243 end) {
		// The clip context needs an entity; without one the caller falls back to stepping.
		class_1297 contextEntity = pickContextEntity(level, start);
		if (contextEntity == null) {
			return null;
		}

		class_3959 context = new class_3959(
			start,
			end,
			class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348,
			contextEntity
		);
		return level.method_17742(context);
	}

	private static class_1297 pickContextEntity(class_3218 level, class_243 start) {
		class_1657 nearest = level.method_18459(start.field_1352, start.field_1351, start.field_1350, 256.0D, false);
		if (nearest != null) {
			return nearest;
		}

		// Uses an empty list when the level has no server.
		List<? extends class_1657> players = level.method_8503() == null ? List.of() : level.method_8503().method_3760().method_14571();
		if (!players.isEmpty()) {
			return players.get(0);
		}

		return null;
	}
}
