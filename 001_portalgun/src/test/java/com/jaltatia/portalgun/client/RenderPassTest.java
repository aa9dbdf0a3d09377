/*
 * Renders frames after console lines and counts the indented layer, block and sky lines in the
 * last frame printed. Each test joins Steve by itself, and the after-each hook makes him leave and
 * ticks, so effects, portals and the moon registration from one test must not carry into the next.
 * The count helper returns 0 when a key's line is absent, which lets tests assert that something
 * is not drawn.
 */
package com.jaltatia.portalgun.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.portalgun.LauncherSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_243;
import net.minecraft.class_3218;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** Each job seen in the counts of "render" frames; every test plays in its own spot and leaves. */
class RenderPassTest {
    private static final String EFFECTS = "layer entity_translucent[minecraft:textures/misc/white.png]";
    private static final String RIMS = "layer entity_translucent_cull[minecraft:textures/misc/white.png]";
    private static final String GUN = "layer entity_cutout_no_cull[litewers_portal_gun:textures/item/portal_gun_model.png]";
    private static final String WEIGHTED = "block litewers_portal_gun:weighted_cube_block";
    private static final String COMPANION = "block litewers_portal_gun:companion_cube_block";
    private static LauncherSession session;

    @BeforeAll
    static void boot() {
        session = new LauncherSession();
    }

    @AfterEach
    void leave() {
        // Ticking after the leave lets the removal run before the next test joins.
        session.run("leave", "tick");
    }

    /** Runs the lines (the last one a render) and returns the last frame printed. */
    private static String frame(String... lines) {
        String output = session.run(lines);
        // Keeps only the text from the last "frame " on. A run that printed no frame makes
        // substring throw.
        return output.substring(output.lastIndexOf("frame "));
    }

    private static int count(String frame, String key) {
        // The key is quoted so its brackets and dots match literally, and MULTILINE lets ^ and $
        // match at each printed line.
        Matcher matcher = Pattern.compile("^  " + Pattern.quote(key) + " (\\d+)$", Pattern.MULTILINE).matcher(frame);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    private static void aimAtWall(int x) {
        // Builds a stone wall 7 wide and 11 high at z 5, centred on x, and faces Steve south
        // toward it from z 0.5.
        session.run("join Steve", "give litewers_portal_gun:portal_gun",
                "fill " + (x - 3) + " -60 5 " + (x + 3) + " -50 5 minecraft:stone", "tp minecraft:overworld " + x + ".5 -60 0.5 0 0");
    }

    @Test
    void shotBeamAndOpeningBurstLastTheirLifetimes() {
        aimAtWall(100);
        // Two ticks after firing, both the shot's beam and the opening burst draw.
        int shotAndBurst = count(frame("attack", "tick 2", "render"), EFFECTS);
        // Twelve ticks later the effect count has dropped but is still above zero, and ten ticks
        // after that nothing draws.
        int burst = count(frame("tick 12", "render"), EFFECTS);
        assertTrue(0 < burst && burst < shotAndBurst, shotAndBurst + " then " + burst);
        assertEquals(0, count(frame("tick 10", "render"), EFFECTS));
    }

    @Test
    void eachGunPortalInRangeGetsItsRim() {
        aimAtWall(200);
        int one = count(frame("attack", "tick 15", "render"), RIMS);
        // Turning 20 degrees puts orange beside blue on the same wall, so both rims are in range.
        int two = count(frame("tp minecraft:overworld 200.5 -60 0.5 20 0", "use", "tick 15", "render"), RIMS);
        assertTrue(0 < one && one < two, one + " then " + two);

        class_3218 world = session.launcher.getServer().method_30002();
        // A portal with another mod's tag, placed near the gun portals, must not add a rim.
        Portal other = new Portal(Portal.ENTITY_TYPE, world);
        other.portalTag = "other_mod:portal";
        other.setOriginPos(new class_243(198.5, -58.0, 4.9));
        world.method_8649(other);
        assertEquals(two, count(frame("render"), RIMS));
        // From 400 blocks away, neither rim is drawn.
        assertEquals(0, count(frame("tp minecraft:overworld 200.5 -60 400.5", "render"), RIMS));
    }

    @Test
    void moonSkyDrawsOnlyInTheMoon() {
        // Before a client tick has registered the sky renderer, the fallback draws the sky.
        assertTrue(count(frame("join Steve", "tp litewers_portalgun:moon_dimension 0 65 0", "render"), "sky") > 0);
        // After a tick registers the moon sky, the sky still draws while clouds and weather are
        // turned off.
        String registered = frame("tick", "render");
        assertTrue(count(registered, "sky") > 0);
        assertTrue(registered.contains("  clouds 0\n") && registered.contains("  weather 0\n"), registered);
        // Back in the overworld, the sky line counts 0 and clouds return to default.
        String overworld = frame("tp minecraft:overworld 0 -60 0", "tick", "render");
        assertEquals(0, count(overworld, "sky"));
        assertTrue(overworld.contains("  clouds default\n"), overworld);
    }

    @Test
    void eachCubeInViewIsDrawnWithItsTypesBlock() {
        // Yaws of -40, 40 and 0 put three cubes in different spots, each used while looking 50
        // degrees down.
        String one = frame("join Steve", "tp minecraft:overworld 300.5 -60 0.5 -40 50", "give litewers_portal_gun:weighted_cube", "use", "tick", "render");
        assertTrue(count(one, WEIGHTED) > 0);
        assertEquals(0, count(one, COMPANION));
        String two = frame("tp minecraft:overworld 300.5 -60 0.5 40 50", "give litewers_portal_gun:companion_cube", "use", "tick", "render");
        // The companion cube leaves the weighted count unchanged.
        assertEquals(count(one, WEIGHTED), count(two, WEIGHTED));
        assertTrue(count(two, COMPANION) > 0);
        String three = frame("tp minecraft:overworld 300.5 -60 0.5 0 50", "give litewers_portal_gun:weighted_cube", "use", "tick", "render");
        assertTrue(count(three, WEIGHTED) > count(two, WEIGHTED));
        // Looking level the other way, no cube is in view.
        String behind = frame("tp minecraft:overworld 300.5 -60 0.5 180 0", "render");
        assertEquals(0, count(behind, WEIGHTED) + count(behind, COMPANION));
    }

    @Test
    void gunModelShowsItsHandBonesOnlyInFirstPerson() {
        aimAtWall(400);
        String fired = session.run("attack", "tick 2", "render");
        assertTrue(count(fired, GUN) > 0, fired);
        // No line tagged [geckolib] or [launcher] may appear while the gun renders.
        assertFalse(fired.contains("[geckolib]") || fired.contains("[launcher]"), fired);
        // A third-person render draws none of the gun model's layer.
        assertEquals(0, count(frame("render third"), GUN));
    }

    @Test
    void leavingClearsTheClientsEffectsAndMoonRegistration() {
        aimAtWall(500);
        assertTrue(count(frame("attack", "tick 2", "render"), EFFECTS) > 0);
        // After a leave and a rejoin, nothing from the earlier shot draws.
        assertEquals(0, count(frame("leave", "join Steve", "render"), EFFECTS));

        // The moon sky is registered, then Steve leaves and rejoins, and it must be registered
        // again on the new join's tick, shown by clouds 0.
        String moon = session.run("tp litewers_portalgun:moon_dimension 0 65 0", "tick", "leave", "join Steve", "tp litewers_portalgun:moon_dimension 0 65 0", "tick", "render");
        assertFalse(moon.contains("[launcher] tick"), moon);
        assertTrue(moon.contains("  clouds 0\n"), moon);
    }
}
