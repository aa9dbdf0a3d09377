/*
 * Checks the Aperture blocks and cubes through console lines in one session that boots once and
 * joins Steve. Each test builds in its own x range. Results come from the printed output of show
 * block, show player and show entities. The node helper adds a second source: the signal graph's
 * saved form, reached through ApertureSignalGraphSavedData.
 */
package com.jaltatia.portalgun.aperture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.portalgun.LauncherSession;
import com.jaltatia.portalgun.aperture.logic.ApertureSignalGraphSavedData;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2520;
import net.minecraft.class_3218;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job of the Aperture blocks and cubes, typed at the console in its own corner of the world,
 * then the rules they rest on: how far the signal spreads, and where a beam stops.
 */
class ApertureTest {
    private static LauncherSession session;

    @BeforeAll
    static void boot() {
        session = new LauncherSession();
        // Every test expects Steve online, so any test that leaves or restarts joins him again
        // before it ends.
        session.run("join Steve");
    }

    @Test
    void blockItemsPlaceTheirBlocksFacingFromThePlayer() {
        // Each entry holds the item name, a '}' and the state expected after placing. The name is
        // cut off at '}' to build the give command, while the whole entry is matched after
        // Block{litewers_portal_gun:.
        String[] placed = {"aperture_button}[pressed=false]", "aperture_door}[open=false,facing=east]", "aperture_cable}[powered=false]",
                "laser_emitter}[facing=west]", "laser_catcher}[facing=east,powered=false]"};
        for (int i = 0; i < placed.length; i++) {
            // The blocks are placed 3 apart: x 100, 103, 106, 109 and 112.
            int x = 100 + 3 * i;
            String item = placed[i].substring(0, placed[i].indexOf('}'));
            // Yaw 90 looks toward -x and pitch 60 looks down, so the block lands at x - 1 on level
            // -60, and its facing follows from that look.
            String out = session.run("tp minecraft:overworld " + (x + 0.5) + " -60 0.5 90 60", "give litewers_portal_gun:" + item, "use",
                    "show block " + (x - 1) + " -60 0");
            // The " entity={" after the state shows that a block entity exists at the spot.
            assertTrue(out.contains("Block{litewers_portal_gun:" + placed[i] + " entity={"), out);
        }
    }

    @Test
    void playerOnTheButtonPressesItAndSteppingOffReleasesIt() {
        // A y of -59.875 puts the player on top of the button at -60, and one tick presses it.
        String out = session.run("setblock 130 -60 0 litewers_portal_gun:aperture_button", "tp minecraft:overworld 130.5 -59.875 0.5", "tick",
                "show block 130 -60 0");
        assertTrue(out.contains("stone_button.click_on") && out.contains("[pressed=true]"), out);
        assertEquals("BUTTON powered", node(130, -60, 0));
        // Four ticks after the player steps off, the button still reads pressed; the next tick
        // releases it.
        out = session.run("tp minecraft:overworld 135.5 -60 5.5", "tick 4", "show block 130 -60 0");
        assertTrue(out.contains("[pressed=true]"), "held for the debounce: " + out);
        out = session.run("tick", "show block 130 -60 0");
        assertTrue(out.contains("stone_button.click_off") && out.contains("[pressed=false]"), out);
        assertEquals("BUTTON", node(130, -60, 0));
    }

    @Test
    void cablesJoinTheGraphAndCarryAPressedButtonsPower() {
        // Three cables run from z 1 to z 3, behind the button at z 0.
        String out = session.run("setblock 150 -60 0 litewers_portal_gun:aperture_button", "fill 150 -60 1 150 -60 3 litewers_portal_gun:aperture_cable",
                "tp minecraft:overworld 150.5 -59.875 0.5", "tick", "show block 150 -60 1", "show block 150 -60 3");
        // Splitting on the powered cable state and subtracting one counts its matches, so the
        // cables at z 1 and z 3 must both read powered.
        assertEquals(2, out.split("aperture_cable}\\[powered=true]").length - 1, out);
        assertEquals("CABLE", node(150, -60, 3));
        // Facing north from z 5.5 and looking 30 degrees down, attack breaks the cable at z 3,
        // which then leaves the graph.
        out = session.run("tp minecraft:overworld 150.5 -60 5.5 180 30", "attack", "show block 150 -60 3");
        assertTrue(out.contains("minecraft:air"), out);
        assertNull(node(150, -60, 3));
    }

    @Test
    void doorOpensOnPowerAndClosesAfterItsDelay() {
        // The button, cable and door stand in a row, and six ticks carry the press through to the
        // door.
        String out = session.run("setblock 170 -60 0 litewers_portal_gun:aperture_button", "setblock 170 -60 1 litewers_portal_gun:aperture_cable",
                "setblock 170 -60 2 litewers_portal_gun:aperture_door", "tp minecraft:overworld 170.5 -59.875 0.5", "tick 6", "show block 170 -60 2");
        assertTrue(out.contains("iron_door.open") && out.contains("open=true"), out);
        class_3218 world = session.launcher.getServer().method_30002();
        // An open door has an empty collision shape at its position.
        assertTrue(world.method_8320(new class_2338(170, -60, 2)).method_26220(world, new class_2338(170, -60, 2)).method_1110(), "no collision");
        // Nine ticks after the player steps off, the door is still open and no close sound has
        // played. One more tick closes it.
        out = session.run("tp minecraft:overworld 175.5 -60 5.5", "tick 9", "show block 170 -60 2");
        assertTrue(out.contains("open=true") && !out.contains("iron_door.close"), "held for the delay: " + out);
        out = session.run("tick", "show block 170 -60 2");
        assertTrue(out.contains("iron_door.close") && out.contains("open=false"), out);
    }

    @Test
    void laserPowersACatcherDirectlyAndThroughAPortalPair() {
        // The emitter at z 10 faces the catcher at z 5. The catcher's power runs through the cable
        // at x 201 to the door at x 202.
        String out = session.run("setblock 200 -60 10 litewers_portal_gun:laser_emitter", "setblock 200 -60 5 litewers_portal_gun:laser_catcher",
                "setblock 201 -60 5 litewers_portal_gun:aperture_cable", "setblock 202 -60 5 litewers_portal_gun:aperture_door", "tick 3",
                "show block 200 -60 5", "show block 202 -60 5");
        assertTrue(out.contains("powered=true") && out.contains("open=true"), out);

        // Blue goes on the wall at z 5, and orange goes on the wall at z -5 once twenty ticks have
        // cleared the cooldown. An emitter is then placed from the player's look toward blue. Its
        // beam must come out of orange and reach the catcher at 230 -59 0.
        out = session.run("fill 217 -60 5 223 -57 5 minecraft:stone", "fill 227 -60 -5 233 -57 -5 minecraft:stone",
                "give litewers_portal_gun:portal_gun", "tp minecraft:overworld 220.5 -60 0.5 0 0", "attack", "tick 20",
                "tp minecraft:overworld 230.5 -60 0.5 180 0", "use", "tick 2",
                "setblock 220 -60 2 minecraft:stone", "tp minecraft:overworld 220.5 -60 0.5 0 20", "give litewers_portal_gun:laser_emitter", "use",
                "setblock 230 -59 0 litewers_portal_gun:laser_catcher", "tick 2", "show block 230 -59 0");
        // Two portal_open sounds show that both portals opened.
        assertEquals(2, out.split("portal_open").length - 1, out);
        assertTrue(out.contains("powered=true"), out);
    }

    @Test
    void cubeItemsSpawnTheirCubeThatPressesAButtonAndKeepsItsTypeOverARestart() {
        // The companion cube is used in survival and the weighted cube in creative. The server
        // then stops and starts, and Steve joins again before show entities.
        String out = session.run("setblock 250 -60 1 litewers_portal_gun:aperture_button", "tp minecraft:overworld 250.5 -60 0.5 0 60",
                "give litewers_portal_gun:companion_cube", "use", "show player", "tick", "show block 250 -60 1",
                "/gamemode creative", "tp minecraft:overworld 255.5 -60 0.5 0 60", "give litewers_portal_gun:weighted_cube", "use", "show player",
                "/gamemode survival", "stop", "start", "join Steve", "show entities");
        // Use in survival leaves the hand empty, while use in creative keeps the weighted cube.
        assertTrue(out.contains("holding nothing") && out.contains("holding litewers_portal_gun:weighted_cube x1"), out);
        assertTrue(out.contains("aperture_button}[pressed=true]"), "a cube presses the button: " + out);
        // After the restart, the companion cube is still over the button and still saved with
        // CubeType:1. Its y may read -58 or -59 point something.
        assertTrue(out.matches("(?s).*aperture_cube#\\d+ \\(250\\.5\\d+, -5[89]\\.\\d+, 1\\.\\d+\\)[^\\n]*CubeType:1.*"), out);
        // The weighted cube must come back at its exact spot with CubeType:0.
        assertTrue(out.matches("(?s).*aperture_cube#\\d+ \\(255\\.500, -59\\.990, 1\\.500\\)[^\\n]*CubeType:0.*"), out);
    }

    @Test
    void placeFeatureBuildsBothTestChambers() {
        String out = session.run("/place feature litewers_portal_gun:test_chamber_alpha 300 -60 0", "show block 300 -59 3", "show block 300 -59 -2",
                "show block 307 -58 0", "/place feature litewers_portal_gun:test_chamber_beta 340 -60 0", "show block 340 -59 4",
                "show block 335 -59 0", "show block 345 -59 0", "show block 338 -57 -9", "show entities");
        // The (?s) flag lets .* cross line breaks, so this checks the order in which the placed
        // features and their blocks appear in the output.
        assertTrue(out.matches("(?s).*Placed feature .*alpha.*aperture_door.*aperture_button.*quartz_block.*Placed feature .*beta.*aperture_door"
                + ".*laser_emitter}\\[facing=east].*laser_catcher}\\[facing=west.*smooth_stone.*"), out);
        // Alpha holds a weighted cube, CubeType:0, and beta holds a companion cube, CubeType:1.
        assertTrue(out.matches("(?s).*aperture_cube#\\d+ \\(300\\.500, -59\\.000, -2\\.500\\)[^\\n]*CubeType:0.*"), out);
        assertTrue(out.matches("(?s).*aperture_cube#\\d+ \\(340\\.500, -59\\.000, -1\\.500\\)[^\\n]*CubeType:1.*"), out);
    }

    @Test
    void signalSpreadsThroughTouchingCablesOnlyAndStopsWithItsSource() {
        // button, cable, cable, door, cable | gap | cable
        String out = session.run("setblock 0 -60 10 litewers_portal_gun:aperture_button", "fill 0 -60 11 0 -60 12 litewers_portal_gun:aperture_cable",
                "setblock 0 -60 13 litewers_portal_gun:aperture_door", "setblock 0 -60 14 litewers_portal_gun:aperture_cable",
                "setblock 0 -60 16 litewers_portal_gun:aperture_cable", "tp minecraft:overworld 0.5 -59.875 10.5", "tick 2",
                "show block 0 -60 12", "show block 0 -60 13", "show block 0 -60 14", "show block 0 -60 16");
        // Power crosses both cables to the door at z 13 and opens it.
        assertTrue(out.contains("block 0 -60 12 Block{litewers_portal_gun:aperture_cable}[powered=true]"), out);
        assertTrue(out.contains("open=true"), out);
        assertTrue(out.contains("block 0 -60 14 Block{litewers_portal_gun:aperture_cable}[powered=false]"), "not through a door: " + out);
        assertTrue(out.contains("block 0 -60 16 Block{litewers_portal_gun:aperture_cable}[powered=false]"), "not across a gap: " + out);
        // A cable now fills the gap at z 15, and three cables at x 1 join z 12 to z 14 around the
        // door.
        out = session.run("setblock 0 -60 15 litewers_portal_gun:aperture_cable", "setblock 1 -60 14 litewers_portal_gun:aperture_cable",
                "setblock 1 -60 13 litewers_portal_gun:aperture_cable", "setblock 1 -60 12 litewers_portal_gun:aperture_cable", "tick",
                "show block 0 -60 16");
        assertTrue(out.contains("powered=true"), "around the door once joined: " + out);
        // Six ticks after the player steps off the button, the cable at z 11 and the far one at z
        // 16 both read unpowered, so the split count is 2.
        out = session.run("tp minecraft:overworld 5.5 -60 5.5", "tick 6", "show block 0 -60 11", "show block 0 -60 16");
        assertEquals(2, out.split("powered=false").length - 1, out);
    }

    @Test
    void beamStopsAtTheFirstBlockInItsWayAlsoWithNobodyOnline() {
        // Steve leaves first so the beam is checked with no player online. The catcher sits eight
        // blocks from the emitter.
        String out = session.run("leave", "setblock 40 -60 0 litewers_portal_gun:laser_emitter", "setblock 40 -60 -8 litewers_portal_gun:laser_catcher",
                "tick", "show block 40 -60 -8");
        assertTrue(out.contains("powered=true"), out);
        // The door placed between them is closed and stops the beam. Steve then joins again for
        // the other tests.
        out = session.run("setblock 40 -60 -4 litewers_portal_gun:aperture_door", "tick", "show block 40 -60 -8", "join Steve");
        assertTrue(out.contains("powered=false"), "a closed door's slab stops it: " + out);
    }

    /** The saved signal-graph node at a position: its type, and " powered" when it is. */
    private static String node(int x, int y, int z) {
        // method_75 writes the graph into a new compound tag, and "nodes" is read as a list whose
        // elements are compounds, NBT type 10.
        class_2487 tag = ApertureSignalGraphSavedData.get(session.launcher.getServer()).method_75(new class_2487(), null);
        for (class_2520 element : tag.method_10554("nodes", 10)) {
            class_2487 node = (class_2487) element;
            // Positions are compared as the packed long that method_10063 gives for the block
            // position.
            if (node.method_10537("pos") == new class_2338(x, y, z).method_10063()) {
                return node.method_10558("type") + (node.method_10577("powered") ? " powered" : "");
            }
        }
        // The result is null when no node sits at the position, as after the cable is broken.
        return null;
    }
}
