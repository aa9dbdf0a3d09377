/*
 * Runs each laser emitter's beam on the server tick by passing its position and state to
 * LaserBeamRuntime.processEmitter, which traces and records the beam.
 */
package com.jaltatia.portalgun.aperture.laser;

import com.jaltatia.portalgun.FreaPortalGunMod;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

public class LaserEmitterBlockEntity extends class_2586 {
	public LaserEmitterBlockEntity(class_2338 pos, class_2680 state) {
		super(FreaPortalGunMod.LASER_EMITTER_BLOCK_ENTITY, pos, state);
	}

	public static void tickServer(class_1937 level, class_2338 pos, class_2680 state, LaserEmitterBlockEntity blockEntity) {
		// Non-server levels trace nothing.
		if (!(level instanceof class_3218 serverLevel)) {
			return;
		}

		LaserBeamRuntime.processEmitter(serverLevel, pos, state);
	}
}
