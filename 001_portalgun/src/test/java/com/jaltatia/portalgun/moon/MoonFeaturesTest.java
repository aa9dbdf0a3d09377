/*
 * Places the moon's configured features through commands in one shared LauncherSession and checks
 * what they built by reading the moon level's blocks. Both tests use the level's getChangedBlocks
 * map. The first test scans that map for the highest basalt in a 16-wide run of x. The second
 * compares the map's size before and after a placement that must fail, so the order of the two
 * tests does not matter.
 */
package com.jaltatia.portalgun.moon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.LauncherSession;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2246;
import net.minecraft.class_3218;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MoonFeaturesTest {
    private static LauncherSession session;
    private static class_3218 moon;

    @BeforeAll
    static void start() {
        session = new LauncherSession();
        session.run("join Steve", "tp litewers_portalgun:moon_dimension 0.5 64 0.5");
        moon = session.launcher.getServer().method_3847(FreaPortalGunMod.MOON_LEVEL);
    }

    @Test
    void placedFeaturesCarveACraterAndRaiseBouldersAndAnArch() {
        String placed = session.run("/place feature litewers_portalgun:moon_crater 8 64 8",
                "/place feature litewers_portalgun:moon_boulder_field 24 64 8",
                "/place feature litewers_portalgun:moon_overhang 40 64 8", "show block 8 63 8");
        // The crater's centre at 8 63 8 must be air once all three features are placed.
        assertTrue(placed.contains("Placed feature litewers_portalgun:moon_overhang") && placed.contains("8 63 8 Block{minecraft:air}"), placed);
        // Below the bowl's air the centre has a basalt floor, maybe under one loose regolith.
        int y = 63;
        // Walks down from y 63 through the bowl's air to the first block that is not air.
        while (block(8, y, 8) == class_2246.field_10124) {
            y--;
        }
        // If that top block is loose regolith, the block one below must be basalt; otherwise the
        // top block itself must be.
        assertEquals(FreaPortalGunMod.MOON_BASALT, block(8, block(8, y, 8) == FreaPortalGunMod.MOON_REGOLITH ? y - 1 : y, 8));
        // The arch's path peaks 6 to 12 above its start at y 63, and is at most 2 blocks thick.
        assertTrue(highestBasalt(16) >= 64 && highestBasalt(32) >= 68 && highestBasalt(32) <= 77, "arch top " + highestBasalt(32));
        // The features must also have laid compact regolith somewhere.
        assertTrue(moon.getChangedBlocks().containsValue(FreaPortalGunMod.COMPACT_REGOLITH.method_9564()));
    }

    @Test
    void aConfigTheCodecRejectsIsReportedAndPlacesNothing() {
        // Counted first, so the check below ignores blocks changed by the other test.
        int changed = moon.getChangedBlocks().size();
        String shown = session.run("/place feature litewers_portalgun:moon_crater_without_max_radius 8 64 72");
        assertTrue(shown.contains("Invalid configured feature") && shown.contains("max_radius"), shown);
        // The size is unchanged, so the rejected config placed nothing, not even part of a crater.
        assertEquals(changed, moon.getChangedBlocks().size());
    }

    private static class_2248 block(int x, int y, int z) {
        return moon.method_8320(new class_2338(x, y, z)).method_26204();
    }

    /**
     * Highest y of basalt or cracked basalt among changed blocks with x from chunkMinX to
     * chunkMinX + 15. For 16 that is x 16 to 31, around the boulder field at 24, and for 32 it is
     * x 32 to 47, around the overhang at 40. It returns 0 when there is no match, which fails
     * every check that uses it.
     */
    private static int highestBasalt(int chunkMinX) {
        int highest = 0;
        for (var entry : moon.getChangedBlocks().entrySet()) {
            class_2248 block = entry.getValue().method_26204();
            int x = entry.getKey().method_10263();
            if ((block == FreaPortalGunMod.MOON_BASALT || block == FreaPortalGunMod.CRACKED_BASALT) && x >= chunkMinX && x < chunkMinX + 16) {
                highest = Math.max(highest, entry.getKey().method_10264());
            }
        }
        return highest;
    }
}
