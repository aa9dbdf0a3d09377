/*
 * Links a laser catcher's POWERED block property to the signal network. LaserBeamRuntime calls
 * setBeamPowered when a beam starts or stops reaching the catcher, which writes the property and
 * reports the change immediately. The server tick also reports POWERED to SignalPropagationService
 * every tick, and onDestroyed removes the catcher as a source.
 */
package com.jaltatia.portalgun.aperture.laser;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.aperture.logic.SignalNodeType;
import com.jaltatia.portalgun.aperture.logic.SignalPropagationService;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

public class LaserCatcherBlockEntity extends class_2586 {
	public LaserCatcherBlockEntity(class_2338 pos, class_2680 state) {
		super(FreaPortalGunMod.LASER_CATCHER_BLOCK_ENTITY, pos, state);
	}

	public static void tickServer(class_1937 level, class_2338 pos, class_2680 state, LaserCatcherBlockEntity blockEntity) {
		if (!(level instanceof class_3218 serverLevel)) {
			return;
		}

		// The stored POWERED value is sent every tick whether or not it changed.
		SignalPropagationService.setSourcePowered(serverLevel, pos, SignalNodeType.CATCHER, state.method_11654(LaserCatcherBlock.POWERED));
	}

	public void setBeamPowered(boolean powered) {
		if (!(this.field_11863 instanceof class_3218 serverLevel)) {
			return;
		}

		class_2680 state = this.method_11010();
		// Ignores calls if the block at this position is no longer a catcher.
		if (!(state.method_26204() instanceof LaserCatcherBlock)) {
			return;
		}

		// No-op when the state already matches, so repeated calls cause no block updates.
		if (state.method_11654(LaserCatcherBlock.POWERED) == powered) {
			return;
		}

		serverLevel.method_8652(this.field_11867, state.method_11657(LaserCatcherBlock.POWERED, powered), 3);
		// The network is told right after the property is written instead of waiting for the next
		// tick.
		SignalPropagationService.setSourcePowered(serverLevel, this.field_11867, SignalNodeType.CATCHER, powered);
	}

	public void onDestroyed() {
		if (this.field_11863 instanceof class_3218 serverLevel) {
			SignalPropagationService.removeSource(serverLevel, this.field_11867);
		}
	}
}
