/*
 * Runs the moon's effects for one player per call. Off the moon it only strips the moon's hidden
 * gravity effects; on the moon it ticks gravity, oxygen, then the meteor and structure hooks, in
 * that order.
 */
package com.jaltatia.portalgun.moon;

import com.jaltatia.portalgun.FreaPortalGunMod;

import net.minecraft.class_3222;

public final class MoonEnvironmentController {
    private MoonEnvironmentController() {
    }

    public static void tickPlayer(class_3222 player) {
        if (!player.method_37908().method_27983().equals(FreaPortalGunMod.MOON_LEVEL)) {
            MoonGravityController.clearEffects(player);
            return;
        }

        MoonGravityController.tickPlayer(player);
        MoonOxygenController.tickPlayer(player);
        MoonFutureHooks.tickMeteorSystem(player.method_51469(), player);
        MoonFutureHooks.tickStructureHooks(player.method_51469(), player);
    }
}
