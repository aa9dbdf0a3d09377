/*
 * Checks the moon's effects on a player by typing commands into one LauncherSession that both
 * tests share, with Steve joined once before them, so game mode and position carry over from test
 * to test. The first test reads effect lists from show player, and the second reads air and health
 * from the server's first player.
 */
package com.jaltatia.portalgun.moon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.portalgun.LauncherSession;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MoonEnvironmentTest {
    private static final String TO_MOON = "tp litewers_portalgun:moon_dimension 0.5 64 0.5";
    private static final String MOON_EFFECTS = "effects: minecraft:jump_boost x2 (40 ticks) minecraft:slow_falling x1 (40 ticks)";
    /**
     * An empty list: the header followed at once by a line break, so any listed effect fails the
     * match.
     */
    private static final String NO_EFFECTS = "effects:" + System.lineSeparator();
    private static LauncherSession session;

    @BeforeAll
    static void start() {
        session = new LauncherSession();
        session.run("join Steve");
    }

    @Test
    void survivalPlayersGetMoonGravityThatEndsOnEarth() {
        String onMoon = session.run("/gamemode survival", TO_MOON, "tick 1", "show player");
        assertTrue(onMoon.contains(MOON_EFFECTS), onMoon);
        String back = session.run("tp minecraft:overworld 0.5 -60 0.5", "tick 1", "show player");
        assertTrue(back.contains(NO_EFFECTS), back);
        // Creative players get no moon effects, even on arrival.
        String creative = session.run("/gamemode creative", TO_MOON, "tick 1", "show player");
        assertTrue(creative.contains(NO_EFFECTS), creative);
        // A potion's jump boost on earth, which shows its icon, is not the moon's to take away.
        session.launcher.getServer().method_3760().method_14571().get(0).method_6092(new class_1293(class_1294.field_5913, 600, 0, false, true, true));
        // The jump boost added above must still be listed after leaving the moon, at x1 rather
        // than the moon's x2.
        String potion = session.run("tp minecraft:overworld 0.5 -60 0.5", "tick 1", "show player");
        assertTrue(potion.contains("minecraft:jump_boost x1"), potion);
    }

    @Test
    void airRunsOutAndThenTheMoonHurtsEverySevenTicks() {
        // Each tick the game gives 4 air back on land before the moon takes its share.
        session.run("/gamemode survival", TO_MOON, "tick 1");
        class_3222 player = session.launcher.getServer().method_3760().method_14571().get(0);
        int air = player.method_5669();
        session.run("tick 1");
        // With 4 given back each tick, a net loss of 3 means the moon drains 7 air per tick.
        assertEquals(air - 3, player.method_5669());
        session.run("tick 107");
        float health = player.method_6032();
        assertTrue(health < 20.0F, "no damage once air is out");
        // Fourteen ticks hold two hits at one every seven ticks, so the expected 4.0 loss is two
        // hits of 2.0 each.
        session.run("tick 14");
        assertEquals(health - 4.0F, player.method_6032());
        // Eighty ticks at 4 air a tick give up to 320, enough to refill whatever air is left to
        // the full 300.
        String back = session.run("tp minecraft:overworld 0.5 -60 0.5", "tick 80", "show player");
        assertTrue(back.contains("air=300"), back);
    }
}
