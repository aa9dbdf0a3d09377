package com.jaltatia.portalgun.moon;

import net.minecraft.class_3222;

public final class MoonOxygenController {
    private MoonOxygenController() {
    }

    /**
     * Creative and spectator players are exempt.
     */
    public static void tickPlayer(class_3222 player) {
        if (player.method_7337() || player.method_7325()) {
            return;
        }

        if (MoonFutureHooks.hasOxygenSupport(player)) {
            // With support, air is refilled to its maximum every tick.
            player.method_5855(player.method_5748());
            return;
        }

        // Without oxygen support air drains by 3 a tick; once exhausted, the player takes periodic
        // damage. The game has already given back up to 4 air on land this tick, so that goes too.
        int nextAir = player.method_5669() - 3 - 4;
        if (nextAir <= -20) {
            nextAir = 0;
            player.method_5643(player.method_48923().method_48824(), 2.0F);
        }

        player.method_5855(nextAir);
    }
}
