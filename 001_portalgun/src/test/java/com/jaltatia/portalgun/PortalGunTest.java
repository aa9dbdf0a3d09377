/*
 * Drives the portal gun through console lines on one shared launcher session. Attack fires blue
 * and use fires orange, and ticks advance the game between shots. Each test then inspects the
 * Portal entities in the overworld, telling them apart by the colour in their tag. Before each
 * test, freshPlayer makes any earlier player leave, which removes that player's portals. It then
 * joins a new player and rebuilds the walls, so every test starts from the state the class javadoc
 * describes.
 */
package com.jaltatia.portalgun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.portalgun.aperture.cube.ApertureCubeEntity;
import com.jaltatia.portalgun.aperture.cube.CubeType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * The portal gun from the console: the player stands at (0.5, -60, 0.5) on the flat overworld,
 * with a stone wall south of them at z 3 and one east of them at x 4.
 */
class PortalGunTest {
    /**
     * Yaw 0 looks toward +z, at the south wall. Yaw -90 looks toward +x, at the east wall. Pitch 0
     * is level.
     */
    private static final String FACE_SOUTH = "tp minecraft:overworld 0.5 -60 0.5 0 0";
    private static final String FACE_EAST = "tp minecraft:overworld 0.5 -60 0.5 -90 0";
    private static LauncherSession session;
    /**
     * This counter gives each test's player a new name: Player1, Player2 and so on.
     */
    private static int players;

    @BeforeAll
    static void boot() {
        session = new LauncherSession();
    }

    /** A new player with the gun and no portals, in front of fresh walls. */
    @BeforeEach
    void freshPlayer() {
        // When field_1724 is set, a player from an earlier test is still joined. Leaving plus one
        // tick removes that player's portals before the next join.
        if (session.launcher.getClient().field_1724 != null) {
            session.run("leave", "tick");
        }
        // The fills rebuild both walls in stone and clear the space between them, which undoes the
        // air and barrier blocks that other tests leave behind.
        session.run("join Player" + ++players, "give litewers_portal_gun:portal_gun",
                "fill -3 -60 3 3 -56 3 minecraft:stone", "fill 4 -60 -3 4 -56 3 minecraft:stone", "fill -3 -60 -3 3 -56 2 minecraft:air");
    }

    @Test
    void attackFiresBlueOntoTheWallAndStartsTheCooldown() {
        // Two ticks after the shot, the cooldown reads 11, and the wall block behind the portal is
        // still stone.
        String out = session.run(FACE_SOUTH, "attack", "tick 2", "show player", "show block 0 -59 3");
        Portal blue = single(portals());
        assertTrue(blue.portalTag.startsWith("litewers_portal_gun:blue:"));
        // The origin sits 0.055 in front of the wall face at z 3, so its z is 2.945.
        assertEquals(new class_243(0.5, -58.0, 2.945), blue.getOriginPos());
        assertNear(new class_243(0.0, 1.0, 0.0), blue.getAxisH());
        assertTrue(blue.getNormal().field_1350 < 0, "faces the player");
        assertTrue(out.contains("minecraft:stone"), "the click did not break the wall");
        assertTrue(out.contains("cooldown=11") && out.contains("triggered=attack"), out);

        // Attacking the east wall inside the cooldown must leave the same single blue portal.
        session.run(FACE_EAST, "attack", "tick 2");
        assertEquals(blue, single(portals()), "no shot during the cooldown");
    }

    @Test
    void useFiresOrangeAndLinksBothWaysAndAFloorShotLiesAlongTheLook() {
        // Fifteen ticks between shots outlast the cooldown, which reads 11 two ticks after firing.
        session.run(FACE_SOUTH, "attack", "tick 15", FACE_EAST, "use", "tick 15");
        Portal blue = portal("blue");
        Portal orange = portal("orange");
        // Each portal's destination is the other portal's origin.
        assertEquals(orange.getOriginPos(), blue.getDestPos());
        assertEquals(blue.getOriginPos(), orange.getDestPos());
        assertTrue(blue.isTeleportable() && orange.isTeleportable());
        // Orange sits on the east wall at x 4 and faces back along -x, toward the player.
        assertNear(new class_243(-1.0, 0.0, 0.0), orange.getNormal());

        // Pitch 90 looks straight down, so orange lands on the floor and replaces the old orange.
        // Blue must then point at the new one.
        session.run("tp minecraft:overworld 0.5 -60 0.5 0 90", "use", "tick 15");
        Portal floor = portal("orange");
        assertEquals(2, portals().size(), "the old orange portal is gone");
        // The H axis lies along +z, the direction the player looks with yaw 0.
        assertNear(new class_243(0.0, 0.0, 1.0), floor.getAxisH());
        assertNear(new class_243(0.0, 1.0, 0.0), floor.getNormal());
        assertEquals(floor.getOriginPos(), portal("blue").getDestPos(), "relinked to the new orange");

        // The floor is cleared except for a stone strip one block deep at z 0. The player at z 1.5
        // looks north and down onto it, and the last fill restores the floor.
        session.run("fill -3 -61 -3 3 -61 3 minecraft:air", "fill -3 -61 0 3 -61 0 minecraft:stone",
                "tp minecraft:overworld 0.5 -60 1.5 180 60", "use", "tick 15", "fill -3 -61 -3 3 -61 3 minecraft:grass_block");
        Portal across = portal("orange");
        // The origin's y of -59.945 is 0.055 above the floor at -60. The H axis now runs along x,
        // the strip's length, instead of along the look.
        assertNear(new class_243(1.0, -59.945, 0.5), across.getOriginPos());
        assertNear(new class_243(1.0, 0.0, 0.0), across.getAxisH());
        assertNear(new class_243(0.0, 1.0, 0.0), across.getNormal());
    }

    @Test
    void refusedShotsPlaceNothingAndStartNoCooldown() {
        // Three refused shots run in turn: straight up into open sky, at a wall cut down to its
        // bottom row, and at a barrier wall.
        session.run("tp minecraft:overworld 0.5 -60 0.5 0 -90", "attack", "tick 2");
        session.run("fill -3 -59 3 3 -56 3 minecraft:air", FACE_SOUTH, "attack", "tick 2");
        session.run("fill -3 -60 3 3 -56 3 minecraft:barrier", "attack", "tick 2");
        String out = session.run("show player");
        assertTrue(portals().isEmpty());
        assertTrue(out.contains("cooldown=0"), out);

        // With blue on the restored wall, use from the same spot aims at blue's blocks. It is
        // refused and starts no cooldown.
        session.run("fill -3 -60 3 3 -56 3 minecraft:stone", "attack", "tick 15", "use", "tick 2");
        assertEquals(1, portals().size(), "orange refused on blue's blocks");
        assertTrue(session.run("show player").contains("cooldown=0"));
    }

    @Test
    void openingPlaysTheSoundAndPushesEntities() {
        String out = session.run(FACE_SOUTH, "attack", "tick 2");
        // The sound is logged at the blue portal's origin, rounded to two decimals.
        assertTrue(out.contains("[sound] litewers_portal_gun:portal_open at (0.50, -58.00, 2.95)"), out);
        class_3218 world = session.launcher.getServer().method_30002();

        ApertureCubeEntity cube = ApertureCubeEntity.create(world, CubeType.WEIGHTED, new class_243(1.0, -59.0, 2.0));
        world.method_8649(cube);
        // The blast centre at x 0.5 lies west of the cube at x 1.0, so the x part of the cube's
        // velocity must turn positive.
        PortalGunManager.spawnOpeningBlast(world, new class_243(0.5, -59.0, 2.0), PortalColor.BLUE, player());
        assertTrue(cube.method_18798().field_1352 > 0.0, "pushed away from the centre");
        // The cube is removed so it does not stay in the shared world for later tests.
        cube.method_5650(class_1297.class_5529.field_26998);
    }

    @Test
    void breakingASupportBlockRemovesThatPortalAndLeavingRemovesTheRest() {
        session.run(FACE_SOUTH, "attack", "tick 15", FACE_EAST, "use", "tick 2");
        class_3222 owner = player();
        // The owner holds one chunk loader per portal.
        assertEquals(2, PortalAPI.getChunkLoaders(owner).size());

        // Clearing a block behind blue removes blue. Orange stays but no longer teleports, because
        // it has no partner.
        session.run("setblock 0 -59 3 minecraft:air", "tick");
        Portal orange = single(portals());
        assertTrue(orange.portalTag.contains(":orange:"));
        assertFalse(orange.isTeleportable());

        // Leaving removes the remaining portal and frees every chunk loader the player held.
        session.run("leave", "tick");
        assertTrue(portals().isEmpty());
        assertTrue(PortalAPI.getChunkLoaders(owner).isEmpty());
    }

    @Test
    void aPortalThatMovedIsRelinkedOnTheNextTick() {
        session.run(FACE_SOUTH, "attack", "tick 15", FACE_EAST, "use", "tick 2");
        Portal orange = portal("orange");
        // The move is made directly on the entity, one block along z, without the gun.
        orange.setOriginPos(orange.getOriginPos().method_1031(0.0, 0.0, 1.0));
        session.run("tick");
        assertEquals(orange.getOriginPos(), portal("blue").getDestPos());
    }

    private static void assertNear(class_243 expected, class_243 actual) {
        // Vectors count as equal when method_1022 between them is below 1e-9, which absorbs
        // rounding in computed axes and origins.
        assertTrue(expected.method_1022(actual) < 1.0E-9, expected + " != " + actual);
    }

    private static class_3222 player() {
        return session.launcher.getClient().field_1724.getServerPlayer();
    }

    private static List<Portal> portals() {
        List<Portal> portals = new ArrayList<>();
        // Every entity in the method_30002 world is scanned, and only Portal instances are kept,
        // so cubes and players are skipped.
        for (class_1297 entity : session.launcher.getServer().method_30002().getEntityList()) {
            if (entity instanceof Portal portal) {
                portals.add(portal);
            }
        }
        return portals;
    }

    private static Portal portal(String color) {
        // Tags carry the colour between colons, so ":blue:" matches only blue portals. When
        // nothing matches, orElseThrow fails the test.
        return portals().stream().filter(p -> p.portalTag.contains(":" + color + ":")).findFirst().orElseThrow();
    }

    private static Portal single(List<Portal> portals) {
        // The list must hold exactly one portal, so an empty or longer list fails the test.
        assertEquals(1, portals.size());
        return portals.get(0);
    }
}
