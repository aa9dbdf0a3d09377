package com.jaltatia.portalgun.physics.config;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Singleton loaded from physics_engine.json on first use. Only load and a persisted
 * setActiveCollisionMode write the file, so other changes to the public fields are not saved.
 * Every PhysicsWorld holds this same instance and reads it on each step.
 */
public final class PhysicsEngineConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The file is physics_engine.json inside a litewers_portal_gun folder in the config dir, next
     * to lunar_portal.json. load creates that folder.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("litewers_portal_gun").resolve("physics_engine.json");
    private static PhysicsEngineConfig instance;

    /**
     * Read only through getCollisionMode and the static active-mode accessors.
     */
    private CollisionMode collisionMode = CollisionMode.PLANE;
    public boolean enableExperimentalVoxel = false;

    /**
     * 60 Hz with 3 substeps gives 1/60 s substeps and 0.05 s per step, one server tick; the
     * accumulator is capped at 8 substeps (PhysicsWorld.step).
     */
    public int simHz = 60;
    public int substepsPerTick = 3;
    public int maxSubstepsPerTick = 8;
    /**
     * Bounds around the 1/60 s substep. The upper bound is one server tick, the substep used in
     * the damping and CCD examples; the lower bound matches the 0.001 s frame floor.
     */
    public double dtClampMin = 0.001;
    public double dtClampMax = 0.05;
    /**
     * The 100 ms cap from the computeFrameSeconds example.
     */
    public int maxFrameCatchupMs = 100;

    /**
     * Blocks per second squared, applied per substep to awake bodies.
     */
    public double gravityY = -9.81;
    /**
     * Gravity runs when enableGravity is set or disableGravity is clear, so enableGravity turns
     * gravity back on over the disableGravity switch.
     */
    public boolean disableGravity = true;
    public boolean enableGravity = true;

    /**
     * The limit of 40 from the clampLinearSpeed example.
     */
    public double maxLinearSpeed = 40.0;
    /**
     * Above the voxel contact cap of 12, so that cap and the grounded cap of 8 bind first.
     */
    public double maxAngularSpeed = 20.0;
    /**
     * The damping of 2 from the applyAngularDamping example.
     */
    public double angularDamping = 2.0;

    /**
     * 0.05 from the drop-test example, where it tightens to the 0.01 cap.
     */
    public double settleVyThreshold = 0.05;
    public double settleVxzThreshold = 0.05;
    public double sleepEnterVxz = 0.05;
    /**
     * Just above the 0.08 contact deadzone it is compared with.
     */
    public double sleepEnterAngVel = 0.1;
    /**
     * 20 from the updatePlaneSleeping example, where the fast-sleep limit of 14 wins.
     */
    public int sleepEnterTicks = 20;

    /**
     * 0.5 from the CcdSweep example.
     */
    public double ccdFactor = 0.5;

    /**
     * 4 from the solver's correction-split example.
     */
    public int solverIterations = 4;
    /**
     * Slop 0.02 and skin 0.01 from the sleeping-band example in PhysicsWorld.
     */
    public double penetrationSlop = 0.02;
    /**
     * The solver caps beta at 0.010 and the correction at 0.020 whatever is set here.
     */
    public double baumgarteBeta = 0.2;
    public double maxPosCorrectionPerStep = 0.05;
    /**
     * Contacts deeper than this are pushed straight out, at most maxDepenetrationPerStep per step.
     */
    public double depenetrationHard = 0.1;
    public double maxDepenetrationPerStep = 0.05;
    /**
     * Bodies weigh 75, so a plane contact needs a large cap to stop a fall. Voxel contacts also
     * take the depth cap of 1.5 to 7.5, and 7.5 is its top.
     */
    public double maxNormalImpulsePerContactPerStep = 100.0;
    public double voxelMaxNormalImpulsePerContact = 7.5;
    public double planeFriction = 0.6;

    public double worldContactSkin = 0.01;
    public double worldSupportEpsilon = 0.01;
    /**
     * 0.25 lies in both ranges the scan clamps it to, [0.25, 0.50] and [0, 0.25] in flat mode.
     */
    public double worldAabbMargin = 0.25;
    public int maxCandidateBlocks = 64;
    public int maxCandidateFaces = 128;
    public int maxContactCacheEntries = 1024;
    /**
     * The TTL of 5 from the pruneImpulseCache example.
     */
    public int contactCacheTtlTicks = 5;
    /**
     * 8 from the findGroundYAtXZ example.
     */
    public int groundSearchDepth = 8;
    /**
     * The grace of 10 from the registerReleaseHandoff example.
     */
    public int justSpawnedGraceTicks = 10;

    public int voxelMaxContactsPerSubstep = 8;
    /**
     * 0.02 from the contact-merge example.
     */
    public double voxelContactMergeEps = 0.02;
    public double voxelSpeculativePenetration = 0.001;
    /**
     * Friction 6 and strength 4 from the voxel dynamics examples.
     */
    public double voxelGroundFriction = 6.0;
    public double voxelRollingDamping = 2.0;
    public double voxelEdgeTorqueStrength = 4.0;
    public double voxelEdgeTorqueMax = 6.0;
    /**
     * 0.08 from the support example, which is also the most PhysicsWorld applies.
     */
    public double voxelEdgeStabilityMargin = 0.08;

    /**
     * Distance 2 and offset -0.3 from the lockHeldCubeToCrosshair example.
     */
    public double carryDistance = 2.0;
    public double carryVerticalOffset = -0.3;
    public double carryInheritedVelocity = 1.0;
    /**
     * The carry range of 10 from the dropHeldCube example.
     */
    public double carryMaxRange = 10.0;

    /**
     * The remaining diagnostics defaults are the ones DiagnosticsSessionManifest documents.
     */
    public boolean diagnosticsEnabled = true;
    public int diagnosticsRetentionSessions = 20;
    public int diagnosticsSnapshotIntervalTicks = 1;
    public boolean diagnosticsBundleOnServerStop = true;
    public boolean diagnosticsCopyLatestLog = true;
    public int diagnosticsCopyCrashReportsCount = 5;

    /**
     * 200 ticks by default; the final drop-test progress line prints the ticks counted.
     */
    public int dropTestDurationTicks = 200;
    public int dropTestTailTicks = 20;
    /**
     * The drop test uses at most 0.005 whatever is set here.
     */
    public double dropTestMaxPenetration = 0.005;

    private PhysicsEngineConfig() {
    }

    public static void initialize() {
        instance = load();
    }

    /**
     * Loads on first call if initialize() has not already run.
     */
    public static PhysicsEngineConfig get() {
        if (instance == null) {
            instance = load();
        }

        return instance;
    }

    public CollisionMode getCollisionMode() {
        return collisionMode;
    }

    public static CollisionMode getActiveCollisionMode() {
        return get().getCollisionMode();
    }

    /**
     * Sets the mode on the shared instance, so every running PhysicsWorld uses it from its next
     * step. With persist the file is rewritten as well; drop tests pass false, so the VOXEL mode
     * they force lasts only until the config is loaded again.
     */
    public static CollisionMode setActiveCollisionMode(CollisionMode mode, boolean persist) {
        PhysicsEngineConfig config = get();
        config.collisionMode = mode;
        if (persist) {
            save(config);
        }

        return config.collisionMode;
    }

    private static PhysicsEngineConfig load() {
        PhysicsEngineConfig config = new PhysicsEngineConfig();

        try {
            Files.createDirectories(CONFIG_PATH.getParent());
        } catch (IOException exception) {
            FreaPortalGunMod.LOGGER.error("Failed to create physics engine config directory", exception);
            // If the directory cannot be created, defaults are returned and nothing is written.
            return config;
        }

        if (!Files.exists(CONFIG_PATH)) {
            // A missing file is created holding the defaults.
            save(config);
            return config;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            if (root == null) {
                // When the parse yields null, the defaults are written over the file.
                save(config);
                return config;
            }

            config.collisionMode = CollisionMode.fromString(getString(root, "collisionMode", config.collisionMode.name()));
            config.enableExperimentalVoxel = getBoolean(root, "enableExperimentalVoxel", config.enableExperimentalVoxel);
            config.simHz = clamp(getInt(root, "simHz", config.simHz), 1, 240);
            config.substepsPerTick = clamp(getInt(root, "substepsPerTick", config.substepsPerTick), 1, 16);
            config.maxSubstepsPerTick = clamp(getInt(root, "maxSubstepsPerTick", config.maxSubstepsPerTick), 1, 32);
            // Min may exceed max; PhysicsWorld then lets the minimum win.
            config.dtClampMin = clamp(getDouble(root, "dtClampMin", config.dtClampMin), 0.0001, 0.05);
            config.dtClampMax = clamp(getDouble(root, "dtClampMax", config.dtClampMax), 0.001, 0.1);
            config.maxFrameCatchupMs = clamp(getInt(root, "maxFrameCatchupMs", config.maxFrameCatchupMs), 1, 1000);
            config.gravityY = clamp(getDouble(root, "gravityY", config.gravityY), -100.0, 0.0);
            config.disableGravity = getBoolean(root, "stageA1DisableGravity", config.disableGravity);
            config.enableGravity = getBoolean(root, "stageA2EnableGravity", config.enableGravity);
            config.maxLinearSpeed = clamp(getDouble(root, "maxLinearSpeed", config.maxLinearSpeed), 1.0, 200.0);
            config.maxAngularSpeed = clamp(getDouble(root, "maxAngularSpeed", config.maxAngularSpeed), 1.0, 200.0);
            config.angularDamping = clamp(getDouble(root, "angularDamping", config.angularDamping), 0.0, 20.0);
            config.settleVyThreshold = clamp(getDouble(root, "settleVyThreshold", config.settleVyThreshold), 0.0, 1.0);
            config.settleVxzThreshold = clamp(getDouble(root, "settleVxzThreshold", config.settleVxzThreshold), 0.0, 1.0);
            config.sleepEnterVxz = clamp(getDouble(root, "sleepEnterVxz", config.sleepEnterVxz), 0.0, 1.0);
            config.sleepEnterAngVel = clamp(getDouble(root, "sleepEnterAngVel", config.sleepEnterAngVel), 0.0, 2.0);
            config.sleepEnterTicks = clamp(getInt(root, "sleepEnterTicks", config.sleepEnterTicks), 1, 200);
            config.ccdFactor = clamp(getDouble(root, "ccdFactor", config.ccdFactor), 0.01, 10.0);
            config.solverIterations = clamp(getInt(root, "solverIterations", config.solverIterations), 1, 32);
            config.penetrationSlop = clamp(getDouble(root, "penetrationSlop", config.penetrationSlop), 0.0, 0.1);
            config.baumgarteBeta = clamp(getDouble(root, "baumgarteBeta", config.baumgarteBeta), 0.0, 1.0);
            config.maxPosCorrectionPerStep = clamp(getDouble(root, "maxPosCorrectionPerStep", config.maxPosCorrectionPerStep), 0.0, 0.5);
            config.depenetrationHard = clamp(getDouble(root, "depenetrationHard", config.depenetrationHard), 0.0, 1.0);
            config.maxDepenetrationPerStep = clamp(getDouble(root, "maxDepenetrationPerStep", config.maxDepenetrationPerStep), 0.0, 1.0);
            config.maxNormalImpulsePerContactPerStep = clamp(getDouble(root, "maxNormalImpulsePerContactPerStep", config.maxNormalImpulsePerContactPerStep), 0.0, 10000.0);
            config.voxelMaxNormalImpulsePerContact = clamp(getDouble(root, "voxelMaxNormalImpulsePerContact", config.voxelMaxNormalImpulsePerContact), 0.0, 10000.0);
            config.planeFriction = clamp(getDouble(root, "planeFriction", config.planeFriction), 0.0, 2.0);
            config.worldContactSkin = clamp(getDouble(root, "worldContactSkin", config.worldContactSkin), 0.0, 0.25);
            config.worldSupportEpsilon = clamp(getDouble(root, "worldSupportEpsilon", config.worldSupportEpsilon), 0.0, 0.1);
            config.worldAabbMargin = clamp(getDouble(root, "worldAabbMargin", config.worldAabbMargin), 0.0, 0.5);
            config.maxCandidateBlocks = clamp(getInt(root, "maxCandidateBlocks", config.maxCandidateBlocks), 1, 512);
            // PhysicsWorld sizes its face arrays to at least 8.
            config.maxCandidateFaces = clamp(getInt(root, "maxCandidateFaces", config.maxCandidateFaces), 8, 1024);
            // At least 1, or pruning would evict from an empty cache.
            config.maxContactCacheEntries = clamp(getInt(root, "maxContactCacheEntries", config.maxContactCacheEntries), 1, 16384);
            config.contactCacheTtlTicks = clamp(getInt(root, "contactCacheTtlTicks", config.contactCacheTtlTicks), 1, 200);
            config.groundSearchDepth = clamp(getInt(root, "groundSearchDepth", config.groundSearchDepth), 1, 64);
            // 0 turns the spawn grace off.
            config.justSpawnedGraceTicks = clamp(getInt(root, "justSpawnedGraceTicks", config.justSpawnedGraceTicks), 0, 200);
            // PhysicsWorld keeps at least 4 contacts.
            config.voxelMaxContactsPerSubstep = clamp(getInt(root, "voxelMaxContactsPerSubstep", config.voxelMaxContactsPerSubstep), 4, 64);
            config.voxelContactMergeEps = clamp(getDouble(root, "voxelContactMergeEps", config.voxelContactMergeEps), 0.0, 0.25);
            config.voxelSpeculativePenetration = clamp(getDouble(root, "voxelSpeculativePenetration", config.voxelSpeculativePenetration), 0.0, 0.05);
            config.voxelGroundFriction = clamp(getDouble(root, "voxelGroundFriction", config.voxelGroundFriction), 0.0, 60.0);
            config.voxelRollingDamping = clamp(getDouble(root, "voxelRollingDamping", config.voxelRollingDamping), 0.0, 60.0);
            config.voxelEdgeTorqueStrength = clamp(getDouble(root, "voxelEdgeTorqueStrength", config.voxelEdgeTorqueStrength), 0.0, 50.0);
            // 0 leaves the edge torque uncapped.
            config.voxelEdgeTorqueMax = clamp(getDouble(root, "voxelEdgeTorqueMax", config.voxelEdgeTorqueMax), 0.0, 100.0);
            config.voxelEdgeStabilityMargin = clamp(getDouble(root, "voxelEdgeStabilityMargin", config.voxelEdgeStabilityMargin), 0.0, 0.08);
            config.carryDistance = clamp(getDouble(root, "carryDistance", config.carryDistance), 0.5, 16.0);
            config.carryVerticalOffset = clamp(getDouble(root, "carryVerticalOffset", config.carryVerticalOffset), -2.0, 2.0);
            // The carry hook never applies less than full holder velocity.
            config.carryInheritedVelocity = clamp(getDouble(root, "carryInheritedVelocity", config.carryInheritedVelocity), 1.0, 4.0);
            config.carryMaxRange = clamp(getDouble(root, "carryMaxRange", config.carryMaxRange), 2.0, 64.0);
            config.diagnosticsEnabled = getBoolean(root, "diagnosticsEnabled", config.diagnosticsEnabled);
            // At least one session is always kept.
            config.diagnosticsRetentionSessions = clamp(getInt(root, "diagnosticsRetentionSessions", config.diagnosticsRetentionSessions), 1, 500);
            config.diagnosticsSnapshotIntervalTicks = clamp(getInt(root, "diagnosticsSnapshotIntervalTicks", config.diagnosticsSnapshotIntervalTicks), 1, 1200);
            config.diagnosticsBundleOnServerStop = getBoolean(root, "diagnosticsBundleOnServerStop", config.diagnosticsBundleOnServerStop);
            config.diagnosticsCopyLatestLog = getBoolean(root, "diagnosticsCopyLatestLog", config.diagnosticsCopyLatestLog);
            // 0 copies no crash reports.
            config.diagnosticsCopyCrashReportsCount = clamp(getInt(root, "diagnosticsCopyCrashReportsCount", config.diagnosticsCopyCrashReportsCount), 0, 50);
            config.dropTestDurationTicks = clamp(getInt(root, "dropTestDurationTicks", config.dropTestDurationTicks), 20, 1200);
            config.dropTestTailTicks = clamp(getInt(root, "dropTestTailTicks", config.dropTestTailTicks), 1, 200);
            config.dropTestMaxPenetration = clamp(getDouble(root, "dropTestMaxPenetration", config.dropTestMaxPenetration), 0.0, 0.1);
        } catch (Exception exception) {
            // Malformed JSON or a value of the wrong type ends up here. Any values applied before
            // the failure are kept, and the file is left as the user wrote it.
            FreaPortalGunMod.LOGGER.error("Failed to read physics engine config, using defaults", exception);
            return config;
        }

        // After a read the file is rewritten with every key and the clamped values.
        save(config);
        return config;
    }

    /**
     * Write failures are only logged, and the in-memory config stays in use.
     */
    private static void save(PhysicsEngineConfig config) {
        JsonObject root = new JsonObject();
        root.addProperty("collisionMode", config.collisionMode.name());
        root.addProperty("enableExperimentalVoxel", config.enableExperimentalVoxel);
        root.addProperty("simHz", config.simHz);
        root.addProperty("substepsPerTick", config.substepsPerTick);
        root.addProperty("maxSubstepsPerTick", config.maxSubstepsPerTick);
        root.addProperty("dtClampMin", config.dtClampMin);
        root.addProperty("dtClampMax", config.dtClampMax);
        root.addProperty("maxFrameCatchupMs", config.maxFrameCatchupMs);
        root.addProperty("gravityY", config.gravityY);
        root.addProperty("stageA1DisableGravity", config.disableGravity);
        root.addProperty("stageA2EnableGravity", config.enableGravity);
        root.addProperty("maxLinearSpeed", config.maxLinearSpeed);
        root.addProperty("maxAngularSpeed", config.maxAngularSpeed);
        root.addProperty("angularDamping", config.angularDamping);
        root.addProperty("settleVyThreshold", config.settleVyThreshold);
        root.addProperty("settleVxzThreshold", config.settleVxzThreshold);
        root.addProperty("sleepEnterVxz", config.sleepEnterVxz);
        root.addProperty("sleepEnterAngVel", config.sleepEnterAngVel);
        root.addProperty("sleepEnterTicks", config.sleepEnterTicks);
        root.addProperty("ccdFactor", config.ccdFactor);
        root.addProperty("solverIterations", config.solverIterations);
        root.addProperty("penetrationSlop", config.penetrationSlop);
        root.addProperty("baumgarteBeta", config.baumgarteBeta);
        root.addProperty("maxPosCorrectionPerStep", config.maxPosCorrectionPerStep);
        root.addProperty("depenetrationHard", config.depenetrationHard);
        root.addProperty("maxDepenetrationPerStep", config.maxDepenetrationPerStep);
        root.addProperty("maxNormalImpulsePerContactPerStep", config.maxNormalImpulsePerContactPerStep);
        root.addProperty("voxelMaxNormalImpulsePerContact", config.voxelMaxNormalImpulsePerContact);
        root.addProperty("planeFriction", config.planeFriction);
        root.addProperty("worldContactSkin", config.worldContactSkin);
        root.addProperty("worldSupportEpsilon", config.worldSupportEpsilon);
        root.addProperty("worldAabbMargin", config.worldAabbMargin);
        root.addProperty("maxCandidateBlocks", config.maxCandidateBlocks);
        root.addProperty("maxCandidateFaces", config.maxCandidateFaces);
        root.addProperty("maxContactCacheEntries", config.maxContactCacheEntries);
        root.addProperty("contactCacheTtlTicks", config.contactCacheTtlTicks);
        root.addProperty("groundSearchDepth", config.groundSearchDepth);
        root.addProperty("justSpawnedGraceTicks", config.justSpawnedGraceTicks);
        root.addProperty("voxelMaxContactsPerSubstep", config.voxelMaxContactsPerSubstep);
        root.addProperty("voxelContactMergeEps", config.voxelContactMergeEps);
        root.addProperty("voxelSpeculativePenetration", config.voxelSpeculativePenetration);
        root.addProperty("voxelGroundFriction", config.voxelGroundFriction);
        root.addProperty("voxelRollingDamping", config.voxelRollingDamping);
        root.addProperty("voxelEdgeTorqueStrength", config.voxelEdgeTorqueStrength);
        root.addProperty("voxelEdgeTorqueMax", config.voxelEdgeTorqueMax);
        root.addProperty("voxelEdgeStabilityMargin", config.voxelEdgeStabilityMargin);
        root.addProperty("carryDistance", config.carryDistance);
        root.addProperty("carryVerticalOffset", config.carryVerticalOffset);
        root.addProperty("carryInheritedVelocity", config.carryInheritedVelocity);
        root.addProperty("carryMaxRange", config.carryMaxRange);
        root.addProperty("diagnosticsEnabled", config.diagnosticsEnabled);
        root.addProperty("diagnosticsRetentionSessions", config.diagnosticsRetentionSessions);
        root.addProperty("diagnosticsSnapshotIntervalTicks", config.diagnosticsSnapshotIntervalTicks);
        root.addProperty("diagnosticsBundleOnServerStop", config.diagnosticsBundleOnServerStop);
        root.addProperty("diagnosticsCopyLatestLog", config.diagnosticsCopyLatestLog);
        root.addProperty("diagnosticsCopyCrashReportsCount", config.diagnosticsCopyCrashReportsCount);
        root.addProperty("dropTestDurationTicks", config.dropTestDurationTicks);
        root.addProperty("dropTestTailTicks", config.dropTestTailTicks);
        root.addProperty("dropTestMaxPenetration", config.dropTestMaxPenetration);

        try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
            GSON.toJson(root, writer);
        } catch (IOException exception) {
            FreaPortalGunMod.LOGGER.error("Failed to write physics engine config", exception);
        }
    }

    private static boolean getBoolean(JsonObject root, String key, boolean fallback) {
        // The fallback applies only when the key is absent. A present key of the wrong type throws
        // instead.
        return root.has(key) ? root.get(key).getAsBoolean() : fallback;
    }

    private static int getInt(JsonObject root, String key, int fallback) {
        return root.has(key) ? root.get(key).getAsInt() : fallback;
    }

    private static double getDouble(JsonObject root, String key, double fallback) {
        return root.has(key) ? root.get(key).getAsDouble() : fallback;
    }

    private static String getString(JsonObject root, String key, String fallback) {
        return root.has(key) ? root.get(key).getAsString() : fallback;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public enum CollisionMode {
        PLANE,
        VOXEL;

        /**
         * Matches the exact constant name, as /physics mode passes it. Anything else, null
         * included, gives PLANE.
         */
        public static CollisionMode fromString(String value) {
            for (CollisionMode mode : values()) {
                if (mode.name().equals(value)) {
                    return mode;
                }
            }

            return PLANE;
        }
    }
}
