/*
 * Tests the weighted cube in the overworld of one shared LauncherSession, where Steve joins once.
 * It covers falling and landing, being carried and dropped, and a drop test that loses its cube.
 * Each test works at its own x, so cubes from earlier tests stay out of the way, and cubeNear
 * finds the new cube by its x and z. The last test skips the world and runs
 * SequentialImpulseSolver.solveManifold on a body and a four-point contact manifold built by hand.
 */
package com.jaltatia.portalgun.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.portalgun.LauncherSession;
import com.jaltatia.portalgun.aperture.cube.ApertureCubeEntity;
import com.jaltatia.portalgun.physics.collision.ContactManifold;
import com.jaltatia.portalgun.physics.config.PhysicsEngineConfig;
import com.jaltatia.portalgun.physics.core.BodyId;
import com.jaltatia.portalgun.physics.core.MotionState;
import com.jaltatia.portalgun.physics.core.PhysicsBody;
import com.jaltatia.portalgun.physics.core.TransformState;
import com.jaltatia.portalgun.physics.solver.SequentialImpulseSolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CubePhysicsTest {
    private static LauncherSession session;
    private static class_3218 overworld;

    @BeforeAll
    static void boot() {
        session = new LauncherSession();
        session.run("join Steve");
        overworld = session.launcher.getServer().method_30002();
    }

    @Test
    void cubeFallsUnderConfigGravityAndRestsOnTheBlockBelow() {
        // The cube is placed on a stone block, which is then taken away from under it.
        session.run("give litewers_portal_gun:weighted_cube", "setblock 0 -60 2 stone", "tp minecraft:overworld 0.5 -60 -0.5 0 12", "use", "setblock 0 -60 2 air");
        // The cube sits on the block the player faced, centred over it at x 0.5, z 2.5.
        ApertureCubeEntity cube = cubeNear(0.5, 2.5);
        // Read before any tick, so the expected drop below counts every substep from rest.
        double startY = cube.method_23318();
        session.run("tick 2");
        // Two ticks are six substeps of 1/60 s: the drop is g * dt^2 * (1 + 2 + ... + 6).
        assertEquals(startY + PhysicsEngineConfig.get().gravityY / 3600.0 * 21, cube.method_23318(), 1e-6);

        double lowest = Double.MAX_VALUE;
        double highestAfterLanding = -Double.MAX_VALUE;
        for (int tick = 0; tick < 100; tick++) {
            session.run("tick");
            lowest = Math.min(lowest, cube.method_23318());
            // Once the cube has come within 0.02 of the floor top at -60, every later height is
            // tracked to catch a bounce.
            if (lowest < -59.98) {
                highestAfterLanding = Math.max(highestAfterLanding, cube.method_23318());
            }
        }
        // Resting means never more than 0.005 below the floor, and never back above -59.985 after
        // landing.
        assertTrue(lowest > -60.005 && highestAfterLanding < -59.985, lowest + " " + highestAfterLanding);
        // Landing on four corner contacts may tilt the cube a little; it stays on the grass top face.
        assertTrue(Pattern.compile("#" + cube.method_5628() + " \\(0\\.50\\d, -60\\.000, 2\\.49\\d\\)").matcher(session.run("show entities")).find());
    }

    @Test
    void useCarriesACubeInFrontOfTheLookAndUseAgainDropsIt() {
        // Pitch 60 aims at the ground ahead, so the cube is placed at x 10.5, z 1.5.
        session.run("give litewers_portal_gun:weighted_cube", "tp minecraft:overworld 10.5 -60 0.5 0 60", "use", "tick");
        ApertureCubeEntity cube = cubeNear(10.5, 1.5);
        // The first use takes hold of the cube. Turning to yaw 90, pitch 0 then carries it along
        // the new look on the next tick.
        session.run("use", "tp minecraft:overworld 10.5 -60 0.5 90 0", "tick");
        // Eye -58.38, two blocks along the look (-X), 0.3 lower, feet 0.49 under the centre.
        assertEquals(8.5, cube.method_23317(), 1e-6);
        // -58.38 - 0.3 - 0.49 = -59.17.
        assertEquals(-59.17, cube.method_23318(), 1e-6);
        assertTrue(cube.isHeld());

        // A second use lets go where the cube is, and before any tick it keeps its carried height.
        session.run("use");
        assertFalse(cube.isHeld());
        assertEquals(-59.17, cube.method_23318(), 1e-6);
        // Eighty ticks let it fall to the floor at -60, below x 8.5, z 0.5.
        session.run("tick 80");
        assertTrue(session.run("show entities").contains("#" + cube.method_5628() + " (8.500, -60.000, 0.500)"));

        // Dropped at eye height in a corridor two blocks high, it falls to the floor, not onto the roof.
        session.run("fill 16 -58 -3 22 -58 3 stone", "give litewers_portal_gun:weighted_cube", "tp minecraft:overworld 20.5 -60 0.5 0 60", "use", "tick");
        // Placed under the stone roof that the fill laid at y -58 over x 16 to 22.
        ApertureCubeEntity low = cubeNear(20.5, 1.5);
        // Picked up, carried at eye height toward -X, then dropped, with twenty ticks to fall.
        session.run("use", "tp minecraft:overworld 20.5 -60 0.5 90 0", "tick", "use", "tick 20");
        assertEquals(-60.0, low.method_23318(), 0.02);

        // The launcher has one client player; another holder is set through the cube itself.
        class_3222 alex = new class_3222(session.launcher.getServer(), overworld, "Alex");
        assertTrue(cube.toggleHold(alex));
        // Steve faces the cube Alex holds and uses it. The holder must stay Alex, so this use does
        // not take it over.
        session.run("tp minecraft:overworld 10.5 -60 0.5 90 29", "use");
        assertEquals(alex.method_5667(), cube.getHolderUuid().orElseThrow());
    }

    @Test
    void dropTestFailsWhenItsCubeIsRemoved() {
        // drop_test prints its cube's id as cubeId=<number>, and the group captures that number.
        Matcher started = Pattern.compile("cubeId=(\\d+)").matcher(session.run("tp minecraft:overworld 40.5 -60 40.5", "/physics drop_test"));
        assertTrue(started.find());
        session.run("tick");
        // Removing that entity after one tick leaves the running test without its cube.
        overworld.method_8469(Integer.parseInt(started.group(1))).method_5650(class_1297.class_5529.field_26998);
        // The next tick ends the test and prints its FAIL reason.
        assertTrue(session.run("tick").contains("drop_test RESULT: FAIL reason=cube missing/unloaded"));
    }

    @Test
    void solverKeepsARestingCubeFromSinkingOrBouncingAndPushesDeepContactsOut() {
        PhysicsEngineConfig config = PhysicsEngineConfig.get();
        // One shallow and one deep contact. The branch below picks the expected outcome by
        // comparing each depth with the config's penetrationSlop.
        for (double depth : new double[] {0.004, 0.3}) {
            // A 0.49 half-size cube on the plane y = 0, its corners this deep, after one substep of gravity.
            PhysicsBody body = new PhysicsBody(new BodyId(1), 1, new TransformState(0.0, 0.49 - depth, 0.0, 0.0, 0.0, 0.0),
                    new MotionState(0.0, config.gravityY / 60.0, 0.0, 0.0, 0.0, 0.0), 0.49);
            ContactManifold manifold = new ContactManifold();
            // The contact normal points up, +Y, away from the plane.
            manifold.begin(0.0, 1.0, 0.0, 0L, 1);
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0 to 3 sit at (-0.49, -0.49), (-0.49, 0.49), (0.49, -0.49) and (0.49,
                // 0.49) in x and z, each at the same depth.
                manifold.addPoint(corner < 2 ? -0.49 : 0.49, 0.0, corner % 2 == 0 ? -0.49 : 0.49, depth, corner);
            }
            // One substep of 1/60 s; the fresh Metrics object is not read afterwards.
            SequentialImpulseSolver.solveManifold(body, manifold, config, 1.0 / 60.0, true, new SequentialImpulseSolver.Metrics());
            // How far the solver moved the body up from where it started.
            double lift = body.transform().y() - (0.49 - depth);
            if (depth < config.penetrationSlop) {
                // Within the slop, the resting contact leaves exactly zero vertical speed and no
                // change in position.
                assertEquals(0.0, body.motion().linearY(), 0.0);
                assertEquals(0.0, lift, 1e-12);
            } else {
                // Pushed straight out, never past the surface and never sent upward.
                assertTrue(body.motion().linearY() <= 0.0 && lift > 0.0 && lift <= depth, body.motion().linearY() + " " + lift);
            }
        }
    }

    /**
     * Returns the first cube in the overworld within 0.1 of x and z, whatever its height. If none
     * is found, the test fails with the coordinates asked for.
     */
    private static ApertureCubeEntity cubeNear(double x, double z) {
        for (class_1297 entity : overworld.getEntityList()) {
            if (entity instanceof ApertureCubeEntity cube && Math.abs(cube.method_23317() - x) < 0.1 && Math.abs(cube.method_23321() - z) < 0.1) {
                return cube;
            }
        }
        throw new AssertionError("no cube at " + x + ", " + z);
    }
}
