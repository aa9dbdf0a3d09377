/*
 * Drives a door's opening and closing on the server tick from the signal network's power state for
 * its position. A powered tick opens the door at once and refills a countdown. Unpowered ticks
 * while open run that countdown down before the door closes. The countdown is saved and loaded
 * under "CloseDelay", so a pending close carries over when the block entity is written and read
 * back.
 */
package com.jaltatia.portalgun.aperture.door;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.aperture.logic.SignalPropagationService;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7225;

public class ApertureDoorBlockEntity extends class_2586 {
	/**
	 * Number of unpowered ticks an open door waits before closing.
	 */
	private static final int CLOSE_DELAY_TICKS = 8;

	private int closeDelay;

	public ApertureDoorBlockEntity(class_2338 pos, class_2680 state) {
		super(FreaPortalGunMod.APERTURE_DOOR_BLOCK_ENTITY, pos, state);
	}

	public static void tickServer(class_1937 level, class_2338 pos, class_2680 state, ApertureDoorBlockEntity blockEntity) {
		if (!(level instanceof class_3218 serverLevel)) {
			return;
		}

		boolean powered = SignalPropagationService.isDoorPowered(serverLevel, pos);
		boolean open = state.method_11654(ApertureDoorBlock.OPEN);
		if (powered) {
			// Every powered tick refills the countdown, so the delay is measured from the last
			// powered tick, not the first.
			blockEntity.closeDelay = CLOSE_DELAY_TICKS;
			if (!open) {
				blockEntity.setOpen(serverLevel, pos, state, true);
			}
			return;
		}

		if (!open) {
			return;
		}

		// Stay open for a few ticks after losing power before closing.
		if (blockEntity.closeDelay > 0) {
			// With a delay of 8, the first eight unpowered ticks count 8 down to 0, and the door
			// closes on the ninth.
			blockEntity.closeDelay--;
			return;
		}

		blockEntity.setOpen(serverLevel, pos, state, false);
	}

	private void setOpen(class_3218 level, class_2338 pos, class_2680 state, boolean open) {
		// Returns when OPEN already matches, so repeated calls cause no block update and no sound.
		if (state.method_11654(ApertureDoorBlock.OPEN) == open) {
			return;
		}

		// Flag 3 notifies neighbours and clients. The sound plays at volume 0.85, slightly higher
		// pitched (1.05) when opening and lower (0.95) when closing.
		level.method_8652(pos, state.method_11657(ApertureDoorBlock.OPEN, open), 3);
		level.method_8396(null, pos, open ? class_3417.field_15082 : class_3417.field_15131, class_3419.field_15245, 0.85F, open ? 1.05F : 0.95F);
	}

	@Override
	protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
		super.method_11007(tag, registries);
		tag.method_10569("CloseDelay", this.closeDelay);
	}

	@Override
	protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
		super.method_11014(tag, registries);
		// A tag without the key reads as 0, meaning no pending delay.
		this.closeDelay = tag.method_10550("CloseDelay");
	}
}
