package com.jaltatia.portalgun.moon;

import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Hooks for moon systems.
 * Keep hook methods side-effect safe and no-op by default.
 */
public final class MoonFutureHooks {
    private MoonFutureHooks() {
    }

    /**
     * Returns false, so MoonOxygenController always takes the draining path.
     */
    public static boolean hasOxygenSupport(class_3222 player) {
        return false;
    }

    public static void tickMeteorSystem(class_3218 world, class_3222 player) {
        // Placeholder for meteor events.
    }

    public static void tickStructureHooks(class_3218 world, class_3222 player) {
        // Placeholder for moon-specific structure behavior.
    }
}
