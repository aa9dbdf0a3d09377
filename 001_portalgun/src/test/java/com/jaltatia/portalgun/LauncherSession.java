package com.jaltatia.portalgun;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.Launcher;

/**
 * The mod booted once in the launcher, in a fresh run folder, as a player would start it. The mod
 * keeps static state, so each test class runs in its own JVM (see the surefire settings).
 */
public final class LauncherSession {
    public final Path runDir;
    public final Launcher launcher;

    public LauncherSession() {
        try {
            runDir = Files.createTempDirectory("litewers-run");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        launcher = new Launcher(runDir);
        capture(launcher::boot);
    }

    /** Runs console lines and returns what they printed. */
    public String run(String... lines) {
        return capture(() -> {
            for (String line : lines) {
                launcher.execute(line);
            }
        });
    }

    private static String capture(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        String output = buffer.toString(StandardCharsets.UTF_8);
        original.print(output);
        return output;
    }
}
