/*
 * Records physics diagnostics for one server session into a timestamped folder and packs that
 * folder into a zip bundle on request or on failure. startSession opens four line-oriented files
 * and a manifest, and the record methods append lines to in-memory buffers. Those buffers reach
 * disk when 32 lines are pending, when a second has passed, or when a bundle or stop forces a
 * flush. All static state is shared and guarded by one lock, and any I/O failure switches writing
 * off until the next session. finishSession writes a final event, optionally builds a bundle,
 * rewrites the manifest, prunes old session folders and closes the writers.
 */
package com.jaltatia.portalgun.physics.diagnostics;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.physics.config.PhysicsEngineConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class PhysicsDiagnosticsService {
    private static final Gson MANIFEST_GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Gson NDJSON_GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The pattern runs from year down to milliseconds in the system zone, so session folder names
     * sort in start order and two starts in the same second still get distinct ids.
     */
    private static final DateTimeFormatter SESSION_ID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS", Locale.ROOT)
        .withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter ISO_FORMAT = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault());
    /**
     * Flush thresholds: a write happens once this many lines are pending across all four buffers,
     * or once BUFFER_FLUSH_INTERVAL_MS has passed since the last flush.
     */
    private static final int BUFFER_FLUSH_LINES = 32;
    private static final long BUFFER_FLUSH_INTERVAL_MS = 1000L;
    /**
     * Minimum gap between automatic bundles, such as those after exceptions or incidents; manual
     * bundles ignore it.
     */
    private static final long AUTO_BUNDLE_RATE_LIMIT_MS = 30_000L;

    /**
     * Every public entry point synchronizes on this object, and the *Locked helpers assume the
     * caller already holds it.
     */
    private static final Object LOCK = new Object();

    private static boolean sessionActive = false;
    /**
     * Set by any I/O failure; while true, isWritableLocked is false, so records and bundles are
     * dropped, but finishSession still runs and closes the writers.
     */
    private static boolean ioDisabledForSession = false;
    private static long sessionStartedAtMs = 0L;
    private static long sessionEndedAtMs = 0L;
    private static long lastFlushAtMs = 0L;
    private static long lastAutoBundleAtMs = 0L;

    private static Path gameDir;
    private static Path diagnosticsRoot;
    private static Path sessionDir;
    private static Path externalDir;
    private static Path manifestPath;
    private static Path snapshotsPath;
    private static Path testsPath;
    private static Path eventsPath;
    private static Path exceptionsPath;
    private static Path bundlePath;

    private static BufferedWriter snapshotsWriter;
    private static BufferedWriter testsWriter;
    private static BufferedWriter eventsWriter;
    private static BufferedWriter exceptionsWriter;

    /**
     * Pending text per output file; each append also bumps the matching pending counter, and a
     * flush writes the text and zeroes both together.
     */
    private static final StringBuilder snapshotsBuffer = new StringBuilder();
    private static final StringBuilder testsBuffer = new StringBuilder();
    private static final StringBuilder eventsBuffer = new StringBuilder();
    private static final StringBuilder exceptionsBuffer = new StringBuilder();
    private static int pendingSnapshotLines = 0;
    private static int pendingTestLines = 0;
    private static int pendingEventLines = 0;
    private static int pendingExceptionLines = 0;

    private static DiagnosticsSessionManifest manifest = new DiagnosticsSessionManifest();
    /**
     * Cache of the newest bundle's absolute path; when blank, readLastBundlePathLocked falls back
     * to the pointer file under the diagnostics root.
     */
    private static String lastKnownBundlePath = "";

    private PhysicsDiagnosticsService() {
    }

    public static void startSession(MinecraftServer server) {
        synchronized (LOCK) {
            // A second start without a stop first closes the running session with reason
            // "restart", so its writers are not leaked.
            if (sessionActive) {
                finishSessionLocked("restart");
            }

            PhysicsEngineConfig cfg = PhysicsEngineConfig.get();
            // With diagnostics off, no folder or file is created and every later record call
            // returns early, because isWritableLocked sees sessionActive false.
            if (!cfg.diagnosticsEnabled) {
                sessionActive = false;
                ioDisabledForSession = false;
                return;
            }

            try {
                gameDir = DiagnosticsPaths.gameDir();
                diagnosticsRoot = DiagnosticsPaths.diagnosticsRoot();
                Files.createDirectories(diagnosticsRoot);

                String sessionId = SESSION_ID_FORMAT.format(Instant.now());
                sessionDir = DiagnosticsPaths.sessionDir(diagnosticsRoot, sessionId);
                externalDir = DiagnosticsPaths.externalDir(sessionDir);
                Files.createDirectories(externalDir);

                manifestPath = sessionDir.resolve("manifest.json");
                snapshotsPath = sessionDir.resolve("physics_snapshots.ndjson");
                testsPath = sessionDir.resolve("tests.ndjson");
                eventsPath = sessionDir.resolve("events.log");
                exceptionsPath = sessionDir.resolve("exceptions.ndjson");
                bundlePath = sessionDir.resolve("bundle.zip");

                // The four writers are opened before the active flag is set; if any open throws,
                // the catch below closes those already opened and the session stays inactive.
                snapshotsWriter = Files.newBufferedWriter(snapshotsPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                testsWriter = Files.newBufferedWriter(testsPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                eventsWriter = Files.newBufferedWriter(eventsPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
                exceptionsWriter = Files.newBufferedWriter(exceptionsPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);

                sessionStartedAtMs = System.currentTimeMillis();
                sessionEndedAtMs = 0L;
                lastFlushAtMs = sessionStartedAtMs;
                lastAutoBundleAtMs = 0L;
                ioDisabledForSession = false;
                sessionActive = true;

                // Buffers are cleared before the first append so that leftover text from an
                // earlier session never lands in the new files.
                resetBuffersLocked();
                initManifestLocked(cfg, sessionId);
                writeManifestLocked();
                appendEventLineLocked("[diag] session_start id=" + sessionId + " gameDir=" + gameDir);
                // The forced flush puts the session_start line on disk at once, even though only
                // one line is pending.
                flushBuffersLocked(true);
            } catch (Exception exception) {
                // Writers opened before the failure are closed; the next start would otherwise
                // replace them unclosed.
                closeWritersLocked();
                disableSessionDueIoLocked("startSession", exception);
            }
        }
    }

    public static void finishSession() {
        synchronized (LOCK) {
            finishSessionLocked("server_stop");
        }
    }

    public static void onServerStopping() {
        finishSession();
    }

    public static void recordSnapshot(class_5321<class_1937> levelKey, JsonObject payload) {
        synchronized (LOCK) {
            if (!isWritableLocked()) {
                return;
            }
            // The caller's JsonObject is changed in place; addProperty replaces any existing
            // tsEpochMs or dimension member with the values set here.
            payload.addProperty("tsEpochMs", System.currentTimeMillis());
            payload.addProperty("dimension", levelKey.method_29177().toString());
            appendSnapshotLineLocked(NDJSON_GSON.toJson(payload));
            manifest.snapshotsWritten++;
            maybeFlushBuffersLocked();
        }
    }

    public static void recordTestLine(class_5321<class_1937> levelKey, String testName, int tick, String line) {
        synchronized (LOCK) {
            if (!isWritableLocked()) {
                return;
            }
            JsonObject root = new JsonObject();
            root.addProperty("tsEpochMs", System.currentTimeMillis());
            root.addProperty("dimension", levelKey.method_29177().toString());
            root.addProperty("test", testName);
            root.addProperty("tick", tick);
            root.addProperty("line", line);
            appendTestLineLocked(NDJSON_GSON.toJson(root));
            manifest.testsWritten++;
            maybeFlushBuffersLocked();
        }
    }

    public static void recordEvent(class_5321<class_1937> levelKey, String type, String message) {
        synchronized (LOCK) {
            if (!isWritableLocked()) {
                return;
            }
            String dim = levelKey == null ? "none" : levelKey.method_29177().toString();
            // Events are plain text rather than JSON, so a message that contains newlines spreads
            // over several lines of events.log.
            appendEventLineLocked("[event] ts=" + System.currentTimeMillis() + " dim=" + dim + " type=" + type + " msg=" + message);
            manifest.eventsWritten++;
            maybeFlushBuffersLocked();
        }
    }

    public static void recordException(class_5321<class_1937> levelKey, String source, Throwable throwable) {
        synchronized (LOCK) {
            if (!isWritableLocked()) {
                return;
            }
            JsonObject root = new JsonObject();
            root.addProperty("tsEpochMs", System.currentTimeMillis());
            root.addProperty("dimension", levelKey == null ? "none" : levelKey.method_29177().toString());
            root.addProperty("source", source);
            root.addProperty("errorClass", throwable == null ? "unknown" : throwable.getClass().getName());
            // String.valueOf turns a null message into the text "null", while a null throwable
            // gives "unknown" here and "none" for the stack trace.
            root.addProperty("message", throwable == null ? "unknown" : String.valueOf(throwable.getMessage()));
            root.addProperty("stackTrace", stackTrace(throwable));
            appendExceptionLineLocked(NDJSON_GSON.toJson(root));
            manifest.exceptionsWritten++;
            maybeFlushBuffersLocked();
            // Every recorded exception asks for an automatic bundle, but the 30-second rate limit
            // turns most of a burst into no-ops, so a storm of errors yields at most one bundle
            // per window.
            buildBundleLocked("physics_exception", true);
        }
    }

    public static void recordIncident(class_5321<class_1937> levelKey, String code, String message, boolean autoBundle) {
        synchronized (LOCK) {
            if (!isWritableLocked()) {
                return;
            }
            manifest.incidentsWritten++;
            // The lock is re-entrant, so calling the public recordEvent while holding it is
            // allowed; the incident is stored as an event whose type is prefixed with "incident:".
            recordEvent(levelKey, "incident:" + code, message);
            if (autoBundle) {
                // The code is passed through sanitizeReason before it becomes part of the reason,
                // which is then stored in the manifest and the events log.
                buildBundleLocked("incident_" + DiagnosticsPaths.sanitizeReason(code), true);
            }
        }
    }

    public static String handleDiagLast() {
        synchronized (LOCK) {
            // This works without an active session, since the lookup can read the pointer file
            // from the default diagnostics root.
            String path = readLastBundlePathLocked();
            if (path == null || path.isBlank()) {
                return "[physics] diag_last: no bundle yet";
            }
            return "[physics] diag_last: " + path;
        }
    }

    public static String handleDiagNow(String reason) {
        synchronized (LOCK) {
            // Manual bundles pass autoTriggered false, so they skip the rate limit and do not
            // reset the automatic bundle window.
            Optional<Path> built = buildBundleLocked(reason == null ? "manual" : reason, false);
            if (built.isPresent()) {
                return "[physics] diagnostics bundle ready: " + built.get().toAbsolutePath();
            }
            return "[physics] diagnostics bundle was not created (session inactive or I/O disabled)";
        }
    }

    public static String latestBundlePath() {
        synchronized (LOCK) {
            String path = readLastBundlePathLocked();
            return path == null || path.isBlank() ? "none" : path;
        }
    }

    public static Optional<Path> buildBundleOnFailure(String reason) {
        synchronized (LOCK) {
            return buildBundleLocked(reason, true);
        }
    }

    private static void finishSessionLocked(String reason) {
        if (!sessionActive) {
            return;
        }

        try {
            // The order matters: the stop event is flushed, then the bundle is built while the
            // writers are still open, because buildBundleLocked needs isWritableLocked to be true,
            // and only then are the manifest and pruning handled.
            sessionEndedAtMs = System.currentTimeMillis();
            manifest.endedAtEpochMs = sessionEndedAtMs;
            manifest.endedAtIso = ISO_FORMAT.format(Instant.ofEpochMilli(sessionEndedAtMs));
            appendEventLineLocked("[diag] session_stop reason=" + reason);
            flushBuffersLocked(true);
            PhysicsEngineConfig cfg = PhysicsEngineConfig.get();
            if (cfg.diagnosticsBundleOnServerStop) {
                buildBundleLocked("server_stop", false);
            }
            writeManifestLocked();
            pruneSessionsLocked();
        } catch (Exception exception) {
            disableSessionDueIoLocked("finishSession", exception);
        } finally {
            // Closing in finally means the writers are released and the session ends even after an
            // I/O failure; closeWritersLocked also throws away any buffered text that was not yet
            // written.
            closeWritersLocked();
            sessionActive = false;
        }
    }

    private static Optional<Path> buildBundleLocked(String reason, boolean autoTriggered) {
        if (!isWritableLocked()) {
            return Optional.empty();
        }

        long now = System.currentTimeMillis();
        // Worked example: if the last automatic bundle was at 80_000 ms and another is requested
        // at 100_000 ms, the 20_000 ms gap is under 30_000, so this call returns empty. The
        // timestamp is taken before the attempt, so a failed build still uses up the window.
        if (autoTriggered && now - lastAutoBundleAtMs < AUTO_BUNDLE_RATE_LIMIT_MS) {
            return Optional.empty();
        }
        if (autoTriggered) {
            lastAutoBundleAtMs = now;
        }

        try {
            // The flush comes before zipping so the log files inside the bundle hold every line
            // buffered up to this point.
            flushBuffersLocked(true);
            copyExternalArtifactsLocked();
            Path tmpBundle = sessionDir.resolve("bundle.tmp.zip");
            // Both the old temp file and the previous bundle.zip are removed, since CREATE_NEW
            // below fails if the temp file exists; each session folder therefore holds one bundle
            // that each build replaces.
            if (Files.exists(tmpBundle)) {
                Files.delete(tmpBundle);
            }
            if (Files.exists(bundlePath)) {
                Files.delete(bundlePath);
            }

            try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(tmpBundle, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE));
                 var files = Files.walk(sessionDir)) {
                // Every regular file under the session folder is zipped, including copied external
                // artifacts. The temp zip being written is skipped, as is any file named
                // bundle.zip in any letter case at any depth.
                files
                    .filter(Files::isRegularFile)
                    .filter(candidate -> !candidate.equals(tmpBundle))
                    .filter(candidate -> !candidate.getFileName().toString().equalsIgnoreCase("bundle.zip"))
                    .forEach(candidate -> addZipEntry(zipOut, candidate));
            }

            try {
                // The zip is written under a temporary name and then moved into place, so readers
                // never see a half-written bundle.zip; if the file system cannot move atomically,
                // a plain replacing move is used instead.
                Files.move(tmpBundle, bundlePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicUnsupported) {
                Files.move(tmpBundle, bundlePath, StandardCopyOption.REPLACE_EXISTING);
            }

            String abs = bundlePath.toAbsolutePath().toString();
            lastKnownBundlePath = abs;
            manifest.bundlesCreated++;
            manifest.lastBundlePath = abs;
            manifest.lastBundleReason = reason;
            // The pointer file under the diagnostics root keeps the path readable by later
            // sessions through readLastBundlePathLocked after a restart.
            writeLastBundlePointerLocked(abs);
            writeManifestLocked();
            appendEventLineLocked("[diag] bundle_ready reason=" + reason + " path=" + abs);
            flushBuffersLocked(true);

            FreaPortalGunMod.LOGGER.info("[LPE] diagnostics bundle ready: {}", abs);
            return Optional.of(bundlePath);
        } catch (Exception exception) {
            // Any failure, including a RuntimeException thrown by addZipEntry from inside the
            // stream, switches I/O off for the rest of the session.
            disableSessionDueIoLocked("buildBundle:" + reason, exception);
            return Optional.empty();
        }
    }

    private static void addZipEntry(ZipOutputStream zipOut, Path path) {
        try {
            // Entry names are relative to the session folder with separators turned into '/', so a
            // file at external/latest.log inside the folder becomes the entry
            // "external/latest.log" on every platform.
            String relative = sessionDir.relativize(path).toString().replace('\\', '/');
            ZipEntry entry = new ZipEntry(relative);
            zipOut.putNextEntry(entry);
            Files.copy(path, zipOut);
            zipOut.closeEntry();
        } catch (IOException exception) {
            // The IOException is wrapped because the forEach lambda that calls this method cannot
            // throw checked exceptions; buildBundleLocked catches it as a general Exception.
            throw new RuntimeException("zip entry failed: " + path, exception);
        }
    }

    private static void copyExternalArtifactsLocked() {
        PhysicsEngineConfig cfg = PhysicsEngineConfig.get();
        try {
            if (cfg.diagnosticsCopyLatestLog) {
                Path latest = DiagnosticsPaths.latestLogPath(gameDir);
                if (Files.isRegularFile(latest)) {
                    Path dst = externalDir.resolve("latest.log");
                    Files.createDirectories(dst.getParent());
                    Files.copy(latest, dst, StandardCopyOption.REPLACE_EXISTING);
                }
            }

            // A negative configured count is clamped to 0, which turns crash report copying off.
            int crashLimit = Math.max(0, cfg.diagnosticsCopyCrashReportsCount);
            if (crashLimit > 0) {
                Path crashDir = DiagnosticsPaths.crashReportsDir(gameDir);
                if (Files.isDirectory(crashDir)) {
                    Path dstCrashDir = externalDir.resolve("crash-reports");
                    Files.createDirectories(dstCrashDir);
                    List<Path> reports = new ArrayList<>();
                    try (var stream = Files.list(crashDir)) {
                        stream.filter(Files::isRegularFile).forEach(reports::add);
                    }
                    // Reports are sorted newest first by modification time, so with a limit of 3
                    // and 5 reports only the 3 newest are copied. A file whose time cannot be read
                    // counts as 0 and so sorts last.
                    reports.sort(Comparator.comparingLong(PhysicsDiagnosticsService::safeLastModified).reversed());
                    int count = Math.min(crashLimit, reports.size());
                    for (int i = 0; i < count; i++) {
                        Path src = reports.get(i);
                        Path dst = dstCrashDir.resolve(src.getFileName().toString());
                        Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }

            // This relative path is resolved against the process working directory, not against
            // gameDir.
            Path harnessDir = Path.of("build", "reports", "lpe-harness");
            if (Files.isDirectory(harnessDir)) {
                Path dstHarnessDir = externalDir.resolve("harness");
                Files.createDirectories(dstHarnessDir);
                try (var stream = Files.list(harnessDir)) {
                    stream.filter(Files::isRegularFile).forEach(src -> {
                        try {
                            // A single harness file that fails to copy is skipped silently so that
                            // the others are still collected.
                            Files.copy(src, dstHarnessDir.resolve(src.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException ignored) {
                        }
                    });
                }
            }
        } catch (Exception exception) {
            // A failed external copy is only logged as an event; unlike other I/O errors it does
            // not switch the session off, and the bundle is still built from what is present.
            appendEventLineLocked("[diag] external_copy_failed message=" + exception.getMessage());
        }
    }

    private static long safeLastModified(Path path) {
        try {
            // Errors become 0 so the sort comparators here never throw partway through a sort.
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ignored) {
            return 0L;
        }
    }

    private static void maybeFlushBuffersLocked() {
        long now = System.currentTimeMillis();
        int pending = pendingSnapshotLines + pendingTestLines + pendingEventLines + pendingExceptionLines;
        // Worked example: 31 pending lines with 400 ms since the last flush do not flush, but the
        // 32nd line does, and so does any line once 1000 ms have passed.
        if (pending >= BUFFER_FLUSH_LINES || now - lastFlushAtMs >= BUFFER_FLUSH_INTERVAL_MS) {
            flushBuffersLocked(false);
        }
    }

    private static void flushBuffersLocked(boolean force) {
        if (!isWritableLocked()) {
            return;
        }
        int pending = pendingSnapshotLines + pendingTestLines + pendingEventLines + pendingExceptionLines;
        // The checks here repeat the size and time conditions so that a non-forced call from
        // anywhere still flushes only when needed; force bypasses both.
        if (!force && pending <= 0) {
            return;
        }
        if (!force && pending < BUFFER_FLUSH_LINES && System.currentTimeMillis() - lastFlushAtMs < BUFFER_FLUSH_INTERVAL_MS) {
            return;
        }

        try {
            flushSingleLocked(snapshotsWriter, snapshotsBuffer);
            flushSingleLocked(testsWriter, testsBuffer);
            flushSingleLocked(eventsWriter, eventsBuffer);
            flushSingleLocked(exceptionsWriter, exceptionsBuffer);
            // The counters are reset only after all four writes succeed; on failure they keep
            // their values, but isWritableLocked then blocks any further flushes.
            lastFlushAtMs = System.currentTimeMillis();
            pendingSnapshotLines = 0;
            pendingTestLines = 0;
            pendingEventLines = 0;
            pendingExceptionLines = 0;
        } catch (Exception exception) {
            disableSessionDueIoLocked("flush", exception);
        }
    }

    private static void flushSingleLocked(BufferedWriter writer, StringBuilder buffer) throws IOException {
        // Empty buffers are skipped so a forced flush does not make needless write calls, and a
        // null writer is treated as nothing to write.
        if (writer == null || buffer.isEmpty()) {
            return;
        }
        writer.write(buffer.toString());
        writer.flush();
        // The buffer is cleared only after the write and flush succeed, so an exception leaves the
        // text in memory rather than losing it silently.
        buffer.setLength(0);
    }

    private static void appendSnapshotLineLocked(String line) {
        snapshotsBuffer.append(line).append('\n');
        pendingSnapshotLines++;
    }

    private static void appendTestLineLocked(String line) {
        testsBuffer.append(line).append('\n');
        pendingTestLines++;
    }

    private static void appendEventLineLocked(String line) {
        eventsBuffer.append(line).append('\n');
        pendingEventLines++;
    }

    private static void appendExceptionLineLocked(String line) {
        exceptionsBuffer.append(line).append('\n');
        pendingExceptionLines++;
    }

    private static void initManifestLocked(PhysicsEngineConfig cfg, String sessionId) {
        // A fresh manifest object is created for each session, so the counters from the previous
        // session start again at zero.
        manifest = new DiagnosticsSessionManifest();
        manifest.sessionId = sessionId;
        manifest.modId = "litewers_portal_gun";
        manifest.modVersion = FabricLoader.getInstance().getModContainer("litewers_portal_gun")
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
        manifest.collisionMode = cfg.getCollisionMode().name();
        manifest.startedAtEpochMs = sessionStartedAtMs;
        manifest.startedAtIso = ISO_FORMAT.format(Instant.ofEpochMilli(sessionStartedAtMs));
        manifest.gameDir = gameDir == null ? "" : gameDir.toAbsolutePath().toString();
        manifest.diagnosticsRoot = diagnosticsRoot == null ? "" : diagnosticsRoot.toAbsolutePath().toString();
        manifest.sessionDir = sessionDir == null ? "" : sessionDir.toAbsolutePath().toString();
        manifest.javaVersion = System.getProperty("java.version", "unknown");
        // Numeric settings are clamped as they are stored: retention and snapshot interval to at
        // least 1, crash report count to at least 0.
        manifest.diagnosticsRetentionSessions = Math.max(1, cfg.diagnosticsRetentionSessions);
        manifest.diagnosticsSnapshotIntervalTicks = Math.max(1, cfg.diagnosticsSnapshotIntervalTicks);
        manifest.diagnosticsBundleOnServerStop = cfg.diagnosticsBundleOnServerStop;
        manifest.diagnosticsCopyLatestLog = cfg.diagnosticsCopyLatestLog;
        manifest.diagnosticsCopyCrashReportsCount = Math.max(0, cfg.diagnosticsCopyCrashReportsCount);
    }

    private static void writeManifestLocked() {
        // Without a session path, as after a failed start that never set it, there is nowhere to
        // write, so the call does nothing.
        if (manifestPath == null) {
            return;
        }
        manifest.disabledDueIoFailure = ioDisabledForSession;
        // The collision mode is read again from the live config on every write, so the manifest
        // shows the mode at the time of the latest write rather than at session start.
        manifest.collisionMode = PhysicsEngineConfig.get().getCollisionMode().name();
        try {
            Files.writeString(
                manifestPath,
                MANIFEST_GSON.toJson(manifest.toJson()),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            );
        } catch (IOException exception) {
            disableSessionDueIoLocked("writeManifest", exception);
        }
    }

    private static void writeLastBundlePointerLocked(String absoluteBundlePath) {
        if (diagnosticsRoot == null) {
            return;
        }
        try {
            Files.createDirectories(diagnosticsRoot);
            Files.writeString(
                DiagnosticsPaths.lastBundlePointer(diagnosticsRoot),
                absoluteBundlePath + System.lineSeparator(),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            );
        } catch (IOException exception) {
            disableSessionDueIoLocked("writeLastBundlePointer", exception);
        }
    }

    private static String readLastBundlePathLocked() {
        // The in-memory path wins; the file is read only when the cache is blank, and a successful
        // read fills the cache so later calls skip the disk.
        if (lastKnownBundlePath != null && !lastKnownBundlePath.isBlank()) {
            return lastKnownBundlePath;
        }
        Path root = diagnosticsRoot != null ? diagnosticsRoot : DiagnosticsPaths.diagnosticsRoot();
        Path pointer = DiagnosticsPaths.lastBundlePointer(root);
        if (!Files.isRegularFile(pointer)) {
            return "";
        }
        try {
            // Trimming removes the line separator that writeLastBundlePointerLocked appends after
            // the path.
            String text = Files.readString(pointer).trim();
            lastKnownBundlePath = text;
            return text;
        } catch (IOException ignored) {
            return "";
        }
    }

    private static boolean isWritableLocked() {
        // All four writers must be open as well as the flags being right, so after
        // closeWritersLocked nulls them, every record and bundle call is a no-op.
        return sessionActive
            && !ioDisabledForSession
            && snapshotsWriter != null
            && testsWriter != null
            && eventsWriter != null
            && exceptionsWriter != null;
    }

    private static void closeWritersLocked() {
        closeQuietly(snapshotsWriter);
        closeQuietly(testsWriter);
        closeQuietly(eventsWriter);
        closeQuietly(exceptionsWriter);
        snapshotsWriter = null;
        testsWriter = null;
        eventsWriter = null;
        exceptionsWriter = null;
        // Resetting the buffers here drops any text not yet flushed, which is why
        // finishSessionLocked flushes before it closes.
        resetBuffersLocked();
    }

    private static void resetBuffersLocked() {
        snapshotsBuffer.setLength(0);
        testsBuffer.setLength(0);
        eventsBuffer.setLength(0);
        exceptionsBuffer.setLength(0);
        pendingSnapshotLines = 0;
        pendingTestLines = 0;
        pendingEventLines = 0;
        pendingExceptionLines = 0;
    }

    private static void closeQuietly(BufferedWriter writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException ignored) {
        }
    }

    private static String stackTrace(Throwable throwable) {
        if (throwable == null) {
            return "none";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    private static void pruneSessionsLocked() {
        if (diagnosticsRoot == null) {
            return;
        }
        // At least one session is always kept even if retention is set to 0 or below.
        int keep = Math.max(1, PhysicsEngineConfig.get().diagnosticsRetentionSessions);
        try {
            if (!Files.isDirectory(diagnosticsRoot)) {
                return;
            }
            List<Path> sessions = new ArrayList<>();
            try (var stream = Files.list(diagnosticsRoot)) {
                stream.filter(Files::isDirectory).forEach(sessions::add);
            }
            // Folders are sorted newest first by modification time and everything from index keep
            // onward is deleted; with keep 3 and 5 folders, the two oldest go. The session that
            // just finished was written last, so it normally sorts among the kept ones.
            sessions.sort(Comparator.comparingLong(PhysicsDiagnosticsService::safeLastModified).reversed());
            for (int i = keep; i < sessions.size(); i++) {
                deleteRecursively(sessions.get(i));
            }
        } catch (Exception exception) {
            // A pruning error is recorded only in the event buffer; it does not switch off I/O.
            appendEventLineLocked("[diag] retention_prune_failed message=" + exception.getMessage());
        }
    }

    private static void deleteRecursively(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        // Files are deleted as they are visited and each directory only in postVisitDirectory,
        // after its contents are gone, so every directory is empty when it is removed.
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static void disableSessionDueIoLocked(String stage, Exception exception) {
        // The session is left active on purpose so that finishSession still runs, closes the
        // writers and rewrites the manifest, which then records disabledDueIoFailure.
        ioDisabledForSession = true;
        if (manifest != null) {
            manifest.disabledDueIoFailure = true;
        }
        FreaPortalGunMod.LOGGER.warn("[LPE] diagnostics disabled due I/O failure at {}", stage, exception);
    }

}
