/*
 * Gives players on the moon low gravity and takes it away when they leave. tickPlayer reapplies
 * hidden jump boost and slow falling each tick, damps downward speed and shrinks fall distance.
 * clearEffects removes those two effects only when they show no icon.
 */
package com.jaltatia.portalgun.moon;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_243;
import net.minecraft.class_3222;

public final class MoonGravityController {
    /**
     * Lasts 40 ticks with no particles or icon; reapplying it every tick keeps it from running out
     * while the player stays on the moon.
     */
    private static final class_1293 MOON_JUMP = new class_1293(
            class_1294.field_5913,
            40,
            1,
            false,
            false,
            false
    );
    private static final class_1293 MOON_SLOW_FALL = new class_1293(
            class_1294.field_5906,
            40,
            0,
            false,
            false,
            false
    );
    private static final double MOON_MAX_FALL_SPEED = -0.14;
    private static final double MOON_FALL_DAMPING = 0.62;

    private MoonGravityController() {
    }

    public static void tickPlayer(class_3222 player) {
        if (player.method_7337() || player.method_7325()) {
            return;
        }

        player.method_6092(new class_1293(MOON_JUMP));
        player.method_6092(new class_1293(MOON_SLOW_FALL));

        class_243 velocity = player.method_18798();
        if (!player.method_24828() && velocity.field_1351 < 0.0 && !player.method_31549().field_7479) {
            // Example: a fall speed of -0.5 becomes -0.31 and is then capped at -0.14, while -0.1
            // becomes -0.062. Grounded, rising or flying players keep their velocity.
            double nextFall = Math.max(MOON_MAX_FALL_SPEED, velocity.field_1351 * MOON_FALL_DAMPING);
            player.method_18800(velocity.field_1352, nextFall, velocity.field_1350);
            // The client moves its own player, so it is sent the damped velocity.
            player.field_6037 = true;
        }

        // Shrink accumulated fall distance so landings deal little damage.
        player.field_6017 *= 0.08F;
    }

    /**
     * Removes only the moon's own effects, which show no icon; a potion's or a beacon's stays.
     */
    public static void clearEffects(class_3222 player) {
        class_1293 jump = player.method_6112(class_1294.field_5913);
        // An effect that shows its icon came from elsewhere, so it is left in place.
        if (jump != null && !jump.method_5592()) {
            player.method_6016(class_1294.field_5913);
        }
        class_1293 slowFall = player.method_6112(class_1294.field_5906);
        if (slowFall != null && !slowFall.method_5592()) {
            player.method_6016(class_1294.field_5906);
        }
    }
}
