/*
 * Block entity whose server tick flags its dimension for a signal recompute once every 8 ticks, so
 * networks refresh even without neighbour updates.
 */
package com.jaltatia.portalgun.aperture.logic;

import com.jaltatia.portalgun.FreaPortalGunMod;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

public class ApertureCableBlockEntity extends class_2586 {
    public ApertureCableBlockEntity(class_2338 pos, class_2680 state) {
        super(FreaPortalGunMod.APERTURE_CABLE_BLOCK_ENTITY, pos, state);
    }

    public static void tickServer(
            class_1937 level,
            class_2338 pos,
            class_2680 state,
            ApertureCableBlockEntity blockEntity) {
        // Levels that are not class_3218 do nothing.
        if (!(level instanceof class_3218 serverLevel)) {
            return;
        }

        // Request a network recompute every 8 ticks.
        if ((serverLevel.method_8510() & 7L) == 0L) {
            // The mask keeps the low three bits: 16 & 7 = 0 triggers and 17 & 7 = 1 does not.
            // Dirty dimensions form a set, so many cables still cause one recompute per dimension.
            SignalPropagationService.markDirty(serverLevel);
        }
    }
}
