/*
 * Decides whether a portal gun shot counts as a shot at the moon and, if so, hands it to
 * LunarAnchorManager. After the config switch, isLunarShotCandidate runs dimension, time, weather,
 * block-hit and sky-trace checks, then isLookingAtMoon compares the look direction with the sky
 * angle. The result separates shots not taken from shots taken but failed.
 */
package com.jaltatia.portalgun.lunar;

import com.jaltatia.portalgun.PortalColor;

import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class LunarPortalController {
	/**
	 * Minimum dot product of the unit look vector with a moon direction, about 35 degrees off
	 * axis.
	 */
	private static final double MOON_AIM_ALIGNMENT = 0.82D;

	private LunarPortalController() {
	}

	public static LunarShotResult tryCreateLunarPortal(class_3222 player, PortalColor color, class_3965 longRangeHit, class_243 shotEnd) {
		LunarPortalConfig config = LunarPortalConfig.get();
		if (!config.enableLunarShot) {
			return LunarShotResult.notHandled();
		}

		if (!isLunarShotCandidate(player, longRangeHit, config)) {
			return LunarShotResult.notHandled();
		}

		boolean success = LunarAnchorManager.createOrUpdateLunarAnchor(player, color, shotEnd);
		return new LunarShotResult(true, success);
	}

	private static boolean isLunarShotCandidate(class_3222 player, class_3965 longRangeHit, LunarPortalConfig config) {
		class_3218 level = player.method_51469();

		if (config.restrictToOverworld && !level.method_27983().equals(class_1937.field_25179)) {
			return false;
		}

		if (!level.method_27983().equals(class_1937.field_25179)) {
			return false;
		}

		if (config.requireNight && !level.method_23886()) {
			return false;
		}

		if (config.requireClearWeather && (level.method_8419() || level.method_8546())) {
			return false;
		}

		if (config.requireClearWeather && !level.method_8311(player.method_24515())) {
			return false;
		}

		// A long-range hit of type field_1332 rejects the shot, while a null hit is allowed.
		if (longRangeHit != null && longRangeHit.method_17783() == class_239.class_240.field_1332) {
			return false;
		}

		class_243 eye = player.method_33571();
		// Traces only skyTraceDistance blocks from the eye, 192 by default; any result other than
		// field_1333 within that range rejects the shot.
		class_243 limitedEnd = eye.method_1019(player.method_5720().method_1021(config.skyTraceDistance));
		class_3959 shortTrace = new class_3959(eye, limitedEnd, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player);
		class_3965 shortHit = level.method_17742(shortTrace);

		if (shortHit.method_17783() != class_239.class_240.field_1333) {
			return false;
		}

		return isLookingAtMoon(level, player);
	}

	private static boolean isLookingAtMoon(class_3218 level, class_3222 player) {
		float skyAngle = level.method_8442(1.0F);
		class_243 look = player.method_5720().method_1029();

		// Two candidate directions from one angle, in the x-y and z-y planes, and the better dot
		// product counts. At an angle of pi both are about (0, 1, 0), so looking straight up
		// scores about 1.
		class_243 moonDirectionX = new class_243(Math.sin(skyAngle), -Math.cos(skyAngle), 0.0D).method_1029();
		class_243 moonDirectionZ = new class_243(0.0D, -Math.cos(skyAngle), Math.sin(skyAngle)).method_1029();

		double alignment = Math.max(look.method_1026(moonDirectionX), look.method_1026(moonDirectionZ));
		return alignment >= MOON_AIM_ALIGNMENT;
	}

	public record LunarShotResult(boolean handled, boolean success) {
		public static LunarShotResult notHandled() {
			return new LunarShotResult(false, false);
		}
	}
}
