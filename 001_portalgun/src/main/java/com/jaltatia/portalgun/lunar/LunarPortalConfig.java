/*
 * Holds the lunar-shot settings as one lazily loaded instance read from a JSON file in the
 * loader's config directory. load starts from the field defaults, overlays any keys found in the
 * file with numbers clamped to fixed ranges, and then writes the result back so the file lists
 * every setting; a missing file is created with defaults. Read or parse failures keep whatever
 * values were set before the failure, and write failures are only logged. Other lunar classes read
 * the public fields directly through get().
 */
package com.jaltatia.portalgun.lunar;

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

public final class LunarPortalConfig {
   private static final Gson GSON;
   private static final Path CONFIG_PATH;
   /**
    * Shared instance: initialize always replaces it with a fresh read, while get reads the file
    * only when nothing has been loaded yet.
    */
   private static LunarPortalConfig instance;
   public boolean enableLunarShot = true;
   public boolean restrictToOverworld = true;
   public boolean requireNight = true;
   /**
    * Ticks within a 24000-tick day; MoonShotDetector treats a start later than the end as a window
    * that wraps past the day boundary.
    */
   public int nightStartTicks = 13000;
   public int nightEndTicks = 23000;
   public boolean requireClearWeather = false;
   public boolean strictMoonAim = true;
   /**
    * Largest angle, in degrees, allowed between the look direction and a moon direction; load
    * clamps it to 2 through 35.
    */
   public float moonAimDegrees = 12.0F;
   public int skyTraceDistance = 256;
   /**
    * Multiplies the player's X and Z to pick the moon search column, e.g. 0.125 maps X = 800 to
    * column 100.
    */
   public float moonCoordinateScale = 1.0F;
   /**
    * Ring radius in blocks around that column; 64 means up to 16641 columns are tried before any
    * fallback search.
    */
   public int safeSearchRadius = 64;
   public boolean fallbackToMoonSpawn = true;
   public int cooldownTicks = 12;

   private LunarPortalConfig() {
   }

   public static void initialize() {
      instance = load();
   }

   public static LunarPortalConfig get() {
      if (instance == null) {
         instance = load();
      }

      return instance;
   }

   private static LunarPortalConfig load() {
      LunarPortalConfig config = new LunarPortalConfig();

      try {
         // The directory must exist before save can create the file; if it can't be made, defaults
         // are returned without reading or writing anything.
         Files.createDirectories(CONFIG_PATH.getParent());
      } catch (IOException exception) {
         FreaPortalGunMod.LOGGER.error("Failed to create lunar config directory", exception);
         return config;
      }

      if (!Files.exists(CONFIG_PATH)) {
         // On first run the defaults are written out so the file exists for editing.
         save(config);
         return config;
      } else {
         try {
            Reader reader = Files.newBufferedReader(CONFIG_PATH);

            applyValues: {
               try {
                  JsonObject root = GSON.fromJson(reader, JsonObject.class);
                  if (root != null) {
                     config.enableLunarShot = getBoolean(root, "enableLunarShot", config.enableLunarShot);
                     config.restrictToOverworld = getBoolean(root, "restrictToOverworld", config.restrictToOverworld);
                     config.requireNight = getBoolean(root, "requireNight", config.requireNight);
                     // Each number is clamped after reading, e.g. skyTraceDistance 1000 becomes
                     // 512 and 10 becomes 64; keys absent from the file keep their defaults.
                     config.nightStartTicks = clamp(getInt(root, "nightStartTicks", config.nightStartTicks), 0, 23999);
                     config.nightEndTicks = clamp(getInt(root, "nightEndTicks", config.nightEndTicks), 0, 23999);
                     config.requireClearWeather = getBoolean(root, "requireClearWeather", config.requireClearWeather);
                     config.skyTraceDistance = clamp(getInt(root, "skyTraceDistance", config.skyTraceDistance), 64, 512);
                     config.strictMoonAim = getBoolean(root, "strictMoonAim", config.strictMoonAim);
                     // "moonHitboxDegrees" is still accepted as a fallback key
                     config.moonAimDegrees = clamp(getFloat(root, "moonAimDegrees", getFloat(root, "moonHitboxDegrees", config.moonAimDegrees)), 2.0F, 35.0F);
                     config.moonCoordinateScale = clamp(getFloat(root, "moonCoordinateScale", config.moonCoordinateScale), 0.125F, 16.0F);
                     config.safeSearchRadius = clamp(getInt(root, "safeSearchRadius", config.safeSearchRadius), 8, 128);
                     config.fallbackToMoonSpawn = getBoolean(root, "fallbackToMoonSpawn", config.fallbackToMoonSpawn);
                     config.cooldownTicks = clamp(getInt(root, "cooldownTicks", config.cooldownTicks), 1, 200);
                     // Leaving the labelled block closes the reader and reaches the save below,
                     // which rewrites the file with the clamped values and fills in any keys it
                     // lacked.
                     break applyValues;
                  }

                  // Reached only when parsing yields null, as for an empty file; the defaults are
                  // then written and returned through the return further down.
                  save(config);
               } catch (Throwable failure) {
                  if (reader != null) {
                     try {
                        reader.close();
                     } catch (Throwable closeFailure) {
                        failure.addSuppressed(closeFailure);
                     }
                  }

                  throw failure;
               }

               if (reader != null) {
                  reader.close();
               }

               return config;
            }

            if (reader != null) {
               reader.close();
            }
         } catch (Exception exception) {
            // Malformed JSON or a value of the wrong type ends up here. Any values applied before
            // the failure are kept, and the file is left as the user wrote it.
            FreaPortalGunMod.LOGGER.error("Failed to read lunar config, using defaults", exception);
            return config;
         }

         save(config);
         return config;
      }
   }

   private static void save(LunarPortalConfig config) {
      // Every public field is written, so the file mirrors the full in-memory settings rather than
      // only the keys the user supplied.
      JsonObject root = new JsonObject();
      root.addProperty("enableLunarShot", config.enableLunarShot);
      root.addProperty("restrictToOverworld", config.restrictToOverworld);
      root.addProperty("requireNight", config.requireNight);
      root.addProperty("nightStartTicks", config.nightStartTicks);
      root.addProperty("nightEndTicks", config.nightEndTicks);
      root.addProperty("requireClearWeather", config.requireClearWeather);
      root.addProperty("strictMoonAim", config.strictMoonAim);
      root.addProperty("moonAimDegrees", config.moonAimDegrees);
      root.addProperty("skyTraceDistance", config.skyTraceDistance);
      root.addProperty("moonCoordinateScale", config.moonCoordinateScale);
      root.addProperty("safeSearchRadius", config.safeSearchRadius);
      root.addProperty("fallbackToMoonSpawn", config.fallbackToMoonSpawn);
      root.addProperty("cooldownTicks", config.cooldownTicks);

      try {
         Writer writer = Files.newBufferedWriter(CONFIG_PATH);

         try {
            GSON.toJson(root, writer);
         } catch (Throwable failure) {
            if (writer != null) {
               try {
                  writer.close();
               } catch (Throwable closeFailure) {
                  failure.addSuppressed(closeFailure);
               }
            }

            throw failure;
         }

         if (writer != null) {
            writer.close();
         }
      } catch (IOException exception) {
         // Write failures are logged and not rethrown, so callers go on with the in-memory values.
         FreaPortalGunMod.LOGGER.error("Failed to write lunar config", exception);
      }

   }

   private static boolean getBoolean(JsonObject root, String key, boolean fallback) {
      // A key that is present but can't be read as this type throws, and load's outer catch turns
      // that into the logged fallback.
      return root.has(key) ? root.get(key).getAsBoolean() : fallback;
   }

   private static int getInt(JsonObject root, String key, int fallback) {
      return root.has(key) ? root.get(key).getAsInt() : fallback;
   }

   private static float getFloat(JsonObject root, String key, float fallback) {
      return root.has(key) ? root.get(key).getAsFloat() : fallback;
   }

   private static int clamp(int value, int min, int max) {
      // Bounds are inclusive: clamp(0, 1, 200) is 1 and clamp(250, 1, 200) is 200.
      return Math.max(min, Math.min(max, value));
   }

   private static float clamp(float value, float min, float max) {
      return Math.max(min, Math.min(max, value));
   }

   static {
      // Pretty printing keeps the written file readable for hand editing.
      GSON = (new GsonBuilder()).setPrettyPrinting().create();
      CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("litewers_portal_gun").resolve("lunar_portal.json");
   }
}
