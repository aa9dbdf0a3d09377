/*
 * Drives the /physics commands and the diagnostics files through one LauncherSession, with the two
 * tests forced to run in order. The first test edits physics_engine.json and restarts through
 * restartWith. The second relies on what the first left behind: a running server and a
 * release_test result already written to the session's tests.ndjson. restartWith writes the whole
 * file, so each restart keeps only the settings it is given.
 */
package com.jaltatia.portalgun.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltatia.portalgun.LauncherSession;
import com.jaltatia.portalgun.physics.config.PhysicsEngineConfig;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhysicsCommandsTest {
    private static LauncherSession session;
    private static Path config;

    @BeforeAll
    static void boot() {
        session = new LauncherSession();
        config = session.runDir.resolve("config/litewers_portal_gun/physics_engine.json");
    }

    @Test
    @Order(1)
    void physicsCommandsRunToTheirResultsBehindTheModeGates() throws Exception {
        // With the default config, voxel mode is refused and no snapshot exists yet.
        String out = session.run("join Steve", "/physics debug", "/physics mode voxel");
        assertTrue(out.contains("[physics] no snapshots yet"), out);
        assertTrue(out.contains("VOXEL blocked: set enableExperimentalVoxel=true"), out);
        MinecraftServer server = session.launcher.getServer();
        // From a source made directly on the overworld instead of the joined player, the
        // dispatcher throws rather than running physics debug.
        assertThrows(CommandSyntaxException.class, () -> server.method_3734().method_9235()
                .execute("physics debug", new class_2168(server.method_30002(), class_243.field_1353, null, 0)));

        // The player turns the experimental mode on in the file and starts the game again.
        restartWith("\"enableExperimentalVoxel\": true");
        out = session.run("join Steve", "/physics mode voxel", "/physics drop_test", "tick 200", "/physics debug", "/physics mode voxel");
        // The first mode voxel is refused because no drop test has passed yet.
        assertTrue(out.contains("switch blocked: run /physics drop_test in PLANE and get PASS first"), out);
        // Two hundred ticks let drop_test report progress at 150 of 200 and finish with PASS.
        assertTrue(out.contains("drop_test progress 150/200") && out.contains("drop_test RESULT: PASS"), out);
        // Exactly one debug snapshot line appears in chat, naming the overworld with one body.
        assertEquals(1, out.lines().filter(line -> line.startsWith("[chat] [physics] dim=minecraft:overworld bodies=1 ")).count(), out);
        // The second mode voxel comes after the PASS, so it goes through and is saved to the file.
        assertTrue(out.contains("collisionMode set to VOXEL"), out);
        assertEquals("VOXEL", read(config).get("collisionMode").getAsString());

        // The cube rests at the player's feet, which the release test holds and drops.
        out = session.run("/physics mode plane", "tp minecraft:overworld 0.5 -60 0.5 0 90", "/physics drop_test_voxel", "tick 200",
                "/physics sanity_runtime", "tick 200", "/physics release_test", "tick 200");
        // The voxel drop test, the runtime sanity check and the release test each get 200 ticks to
        // finish.
        assertTrue(out.contains("drop_test_voxel RESULT: PASS"), out);
        assertTrue(out.contains("sanity_runtime RESULT: PASS"), out);
        assertTrue(out.contains("release_test RESULT: PASS"), out);

        // In voxel mode a cube more than five blocks under a roof is lifted onto it, and the guard says so.
        out = session.run("/physics mode voxel", "fill 59 -50 0 61 -50 3 stone", "give litewers_portal_gun:weighted_cube",
                "tp minecraft:overworld 60.5 -60 0.5 0 60", "use", "tick 3");
        // The roof fill is at y -50, ten blocks above the floor at -60, which is past the
        // five-block limit.
        assertTrue(out.contains("LPE BEDROCK GUARD TRIGGERED"), out);
    }

    @Test
    @Order(2)
    void diagnosticsSessionBundlesOnRequestAndClosesOnStop() throws Exception {
        Path root = session.runDir.resolve("litewers_portal_gun/diagnostics");
        // diag_now builds a bundle and diag_last names the latest one. Both must name the
        // bundle.zip of the newest session folder.
        String out = session.run("/physics diag_now", "/physics diag_last");
        Path session2 = newestSession(root);
        Path bundle = session2.resolve("bundle.zip");
        assertTrue(out.contains("diagnostics bundle ready: " + bundle) && out.contains("diag_last: " + bundle), out);
        // Each session folder must hold these five files beside the bundle.
        for (String file : List.of("physics_snapshots.ndjson", "tests.ndjson", "events.log", "exceptions.ndjson", "manifest.json")) {
            assertTrue(Files.isRegularFile(session2.resolve(file)), file);
        }
        // The release_test from the first test must already be recorded, so this test depends on
        // running second.
        assertTrue(Files.readString(session2.resolve("tests.ndjson")).contains("release_test RESULT"));

        // Stopping closes the session and fills in its end time in the manifest.
        session.run("stop");
        assertTrue(!read(session2.resolve("manifest.json")).get("endedAtIso").getAsString().isEmpty());
        // With one session kept, the next stop removes both older ones.
        restartWith("\"diagnosticsRetentionSessions\": 1");
        // The restart opened a new session folder, which is now the newest.
        Path session3 = newestSession(root);
        session.run("stop");
        try (Stream<Path> sessions = Files.list(root).filter(Files::isDirectory)) {
            assertEquals(List.of(session3), sessions.toList());
        }
    }

    /** Stops the server if it runs, writes the config file, and starts the game's config and server again. */
    private static void restartWith(String settings) throws Exception {
        // Stops only when a server exists, so the method works both mid-game and after an earlier
        // stop, as in the second test.
        if (session.launcher.getServer() != null) {
            session.run("stop");
        }
        // The file is replaced whole, so earlier settings such as enableExperimentalVoxel are
        // dropped.
        Files.writeString(config, "{" + settings + "}");
        // Reloaded before start, so the new server sees the new values.
        PhysicsEngineConfig.initialize();
        session.run("start");
    }

    /**
     * Sorts the folder names and keeps the last, so the newest folder is the one whose name sorts
     * highest. With no folder at all, orElseThrow fails.
     */
    private static Path newestSession(Path root) throws Exception {
        try (Stream<Path> sessions = Files.list(root).filter(Files::isDirectory)) {
            return sessions.sorted().reduce((first, second) -> second).orElseThrow();
        }
    }

    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
