/*
 * Holds the mutable record of one diagnostics session as public fields with defaults, and toJson
 * copies every field into a new Gson JsonObject under a key spelled like the field. Callers fill
 * in the identity, timing and settings fields and bump the counters, since no code here changes
 * any field after construction. Each toJson call builds a fresh object, so later field changes do
 * not alter JSON already produced.
 */
package com.jaltatia.portalgun.physics.diagnostics;

import com.google.gson.JsonObject;

public final class DiagnosticsSessionManifest {
  public String sessionId = "unknown";
  public String modId = "litewers_portal_gun";
  public String modVersion = "unknown";
  public String collisionMode = "PLANE";
  /**
   * String fields default to empty text, so one that is never assigned is written as "" instead of
   * a JSON null.
   */
  public String startedAtIso = "";
  public String endedAtIso = "";
  public long startedAtEpochMs = 0L;
  public long endedAtEpochMs = 0L;
  public String gameDir = "";
  public String diagnosticsRoot = "";
  public String sessionDir = "";
  public String javaVersion = "";
  public int diagnosticsRetentionSessions = 20;
  public int diagnosticsSnapshotIntervalTicks = 1;
  public boolean diagnosticsBundleOnServerStop = true;
  public boolean diagnosticsCopyLatestLog = true;
  public int diagnosticsCopyCrashReportsCount = 5;

  /**
   * Counters start at zero for each instance and are only raised by callers; they are plain ints
   * with no synchronization of their own.
   */
  public int snapshotsWritten = 0;
  public int testsWritten = 0;
  public int eventsWritten = 0;
  public int exceptionsWritten = 0;
  public int incidentsWritten = 0;
  public int bundlesCreated = 0;
  public String lastBundlePath = "";
  public String lastBundleReason = "";
  public boolean disabledDueIoFailure = false;

  /**
   * A field added to the class is not serialized until a matching addProperty line is added here,
   * and renaming a field leaves its JSON key unchanged, because the keys are literal strings.
   */
  public JsonObject toJson() {
    JsonObject root = new JsonObject();
    root.addProperty("sessionId", sessionId);
    root.addProperty("modId", modId);
    root.addProperty("modVersion", modVersion);
    root.addProperty("collisionMode", collisionMode);
    root.addProperty("startedAtIso", startedAtIso);
    root.addProperty("endedAtIso", endedAtIso);
    root.addProperty("startedAtEpochMs", startedAtEpochMs);
    root.addProperty("endedAtEpochMs", endedAtEpochMs);
    root.addProperty("gameDir", gameDir);
    root.addProperty("diagnosticsRoot", diagnosticsRoot);
    root.addProperty("sessionDir", sessionDir);
    root.addProperty("javaVersion", javaVersion);
    root.addProperty("diagnosticsRetentionSessions", diagnosticsRetentionSessions);
    root.addProperty("diagnosticsSnapshotIntervalTicks", diagnosticsSnapshotIntervalTicks);
    root.addProperty("diagnosticsBundleOnServerStop", diagnosticsBundleOnServerStop);
    root.addProperty("diagnosticsCopyLatestLog", diagnosticsCopyLatestLog);
    root.addProperty("diagnosticsCopyCrashReportsCount", diagnosticsCopyCrashReportsCount);
    root.addProperty("snapshotsWritten", snapshotsWritten);
    root.addProperty("testsWritten", testsWritten);
    root.addProperty("eventsWritten", eventsWritten);
    root.addProperty("exceptionsWritten", exceptionsWritten);
    root.addProperty("incidentsWritten", incidentsWritten);
    root.addProperty("bundlesCreated", bundlesCreated);
    root.addProperty("lastBundlePath", lastBundlePath);
    root.addProperty("lastBundleReason", lastBundleReason);
    root.addProperty("disabledDueIoFailure", disabledDueIoFailure);
    return root;
  }
}
