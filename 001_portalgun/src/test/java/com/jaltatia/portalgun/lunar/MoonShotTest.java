/*
 * Checks that a shot at the night moon from the overworld opens a portal in the moon dimension,
 * linked back to the shooter's other portal. It also checks which looks, times and weathers
 * MoonShotDetector accepts for the first online player. The class shares one session in which
 * Steve holds the gun.
 */
package com.jaltatia.portalgun.lunar;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.portalgun.LauncherSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MoonShotTest {
    private static final String LOOK_UP = "tp minecraft:overworld 0.5 -60 0.5 0 -90";
    private static LauncherSession session;

    @BeforeAll
    static void start() {
        session = new LauncherSession();
        session.run("join Steve", "give litewers_portal_gun:portal_gun");
    }

    @Test
    void shotAtTheMoonOpensALinkedPortalOnItsSurface() {
        // At noon, orange goes on the floor under the player. At midnight, a shot straight up
        // opens blue at (0.5, 65, 0.5) on the moon, leading back to that orange.
        String shown = session.run("time 6000", "tp minecraft:overworld 0.5 -60 0.5 0 90", "use", "tick 20",
                "time 18000", LOOK_UP, "attack", "tick 2", "show portals");
        assertTrue(shown.contains("blue:") && shown.contains("dim=litewers_portalgun:moon_dimension origin=(0.500, 65.000, 0.500)")
                && shown.contains("dest=minecraft:overworld (0.500, -59.945, 1.000) teleportable=true"), shown);
    }

    @Test
    void onlyAClearLookAtTheNightMoonCounts() {
        // Rain at night still counts. Daytime, a 45-degree look and a block overhead do not.
        assertTrue(isMoonShot("time 18000", "weather rain", LOOK_UP));
        assertFalse(isMoonShot("weather clear", "time 6000", LOOK_UP));
        assertFalse(isMoonShot("time 18000", "tp minecraft:overworld 0.5 -60 0.5 0 -45"));
        assertFalse(isMoonShot("setblock 0 -50 0 minecraft:stone", LOOK_UP));
        session.run("setblock 0 -50 0 minecraft:air");
        // requireClearWeather is turned on only for the thunder case and reset in finally, along
        // with the weather, so later checks see the default.
        LunarPortalConfig.get().requireClearWeather = true;
        try {
            assertFalse(isMoonShot("weather thunder", LOOK_UP));
        } finally {
            LunarPortalConfig.get().requireClearWeather = false;
            session.run("weather clear");
        }
    }

    private static boolean isMoonShot(String... lines) {
        session.run(lines);
        // Only the first player in the server's list is checked, and that player is Steve.
        return MoonShotDetector.isMoonShot(session.launcher.getServer().method_3760().method_14571().get(0));
    }
}
