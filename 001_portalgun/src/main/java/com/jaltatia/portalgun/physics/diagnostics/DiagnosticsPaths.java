/*
 * Builds the file-system paths for diagnostics, each resolved from the game directory reported by
 * FabricLoader or from a directory the caller passes in; no method creates, reads or checks any
 * file.
 */
package com.jaltatia.portalgun.physics.diagnostics;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class DiagnosticsPaths {
  private DiagnosticsPaths() {
  }

  public static Path gameDir() {
    return FabricLoader.getInstance().getGameDir();
  }

  public static Path diagnosticsRoot() {
    return gameDir().resolve("litewers_portal_gun").resolve("diagnostics");
  }

  public static Path sessionDir(Path rootDir, String sessionId) {
    return rootDir.resolve(sessionId);
  }

  public static Path externalDir(Path sessionDir) {
    return sessionDir.resolve("external");
  }

  public static Path latestLogPath(Path gameDir) {
    return gameDir.resolve("logs").resolve("latest.log");
  }

  public static Path crashReportsDir(Path gameDir) {
    return gameDir.resolve("crash-reports");
  }

  public static Path lastBundlePointer(Path rootDir) {
    return rootDir.resolve("LAST_BUNDLE.txt");
  }

  /**
   * Turns a free-form reason into a filename-safe token: null or blank gives "manual", each
   * character other than a letter, digit, dot, underscore or hyphen becomes "_", and the result is
   * cut to 64 characters, so "crash at spawn!" yields "crash_at_spawn_".
   */
  public static String sanitizeReason(String reason) {
    if (reason == null || reason.isBlank()) {
      return "manual";
    }
    String sanitized = reason.replaceAll("[^a-zA-Z0-9._-]", "_");
    return sanitized.length() > 64 ? sanitized.substring(0, 64) : sanitized;
  }
}
