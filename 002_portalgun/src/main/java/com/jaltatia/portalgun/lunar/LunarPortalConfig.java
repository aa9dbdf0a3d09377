/*
 * Loads lunar shot settings from a JSON file in the Fabric config directory and keeps one shared
 * instance. get loads lazily on first use, and initialize reloads on demand. Both go through load,
 * which starts from the field defaults, overrides them with keys present in the file, clamps
 * numeric settings to fixed ranges and writes the result back. Failures to create the directory or
 * read the file are logged.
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
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path CONFIG_PATH = FabricLoader.getInstance()
		.getConfigDir()
		.resolve("litewers_portal_gun")
		.resolve("lunar_portal.json");

	private static LunarPortalConfig instance;

	/**
	 * These initial values are the defaults kept when the file is missing or unreadable, or lacks
	 * a key.
	 */
	public boolean enableLunarShot = true;
	public boolean requireNight = true;
	public boolean requireClearWeather = true;
	public boolean requireLookingUp = true;
	public int skyTraceDistance = 192;
	public float moonCoordinateScale = 1.0F;
	public int safeSearchRadius = 48;
	public boolean fallbackToMoonSpawn = true;
	public int cooldownTicks = 8;
	public boolean restrictToOverworld = true;

	private LunarPortalConfig() {
	}

	/**
	 * Replaces any instance already loaded, so calling it again picks up edits to the file.
	 */
	public static void initialize() {
		instance = load();
	}

	public static LunarPortalConfig get() {
		if (instance == null) {
			instance = load();
		}

		return instance;
	}

	/**
	 * If the directory can't be created, defaults are returned without writing. A missing file, or
	 * one that parses to null such as an empty file, gets the defaults written out.
	 */
	private static LunarPortalConfig load() {
		LunarPortalConfig config = new LunarPortalConfig();

		try {
			Files.createDirectories(CONFIG_PATH.getParent());
		} catch (IOException exception) {
			FreaPortalGunMod.LOGGER.error("Failed to create lunar config directory", exception);
			return config;
		}

		if (!Files.exists(CONFIG_PATH)) {
			save(config);
			return config;
		}

		try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
			JsonObject root = GSON.fromJson(reader, JsonObject.class);
			if (root == null) {
				save(config);
				return config;
			}

			// A value the getAs calls can't convert throws mid-way. Keys read before it keep their
			// file values and later keys keep defaults, since config is returned as it stands.
			config.enableLunarShot = getBoolean(root, "enableLunarShot", config.enableLunarShot);
			config.requireNight = getBoolean(root, "requireNight", config.requireNight);
			config.requireClearWeather = getBoolean(root, "requireClearWeather", config.requireClearWeather);
			config.requireLookingUp = getBoolean(root, "requireLookingUp", config.requireLookingUp);
			// Out-of-range numbers are clamped, not rejected: skyTraceDistance 1000 becomes 512
			// and cooldownTicks 0 becomes 1.
			config.skyTraceDistance = clamp(getInt(root, "skyTraceDistance", config.skyTraceDistance), 64, 512);
			config.moonCoordinateScale = clamp(getFloat(root, "moonCoordinateScale", config.moonCoordinateScale), 0.125F, 16.0F);
			config.safeSearchRadius = clamp(getInt(root, "safeSearchRadius", config.safeSearchRadius), 8, 128);
			config.fallbackToMoonSpawn = getBoolean(root, "fallbackToMoonSpawn", config.fallbackToMoonSpawn);
			config.cooldownTicks = clamp(getInt(root, "cooldownTicks", config.cooldownTicks), 1, 200);
			config.restrictToOverworld = getBoolean(root, "restrictToOverworld", config.restrictToOverworld);
		} catch (Exception exception) {
			// The file is left as the user wrote it.
			FreaPortalGunMod.LOGGER.error("Failed to read lunar config, using defaults", exception);
			return config;
		}

		// Saving after every read writes clamped values and any missing keys back to the file.
		save(config);
		return config;
	}

	/**
	 * Rewrites the whole file from every field; a write failure is only logged, and the in-memory
	 * config still stands.
	 */
	private static void save(LunarPortalConfig config) {
		JsonObject root = new JsonObject();
		root.addProperty("enableLunarShot", config.enableLunarShot);
		root.addProperty("requireNight", config.requireNight);
		root.addProperty("requireClearWeather", config.requireClearWeather);
		root.addProperty("requireLookingUp", config.requireLookingUp);
		root.addProperty("skyTraceDistance", config.skyTraceDistance);
		root.addProperty("moonCoordinateScale", config.moonCoordinateScale);
		root.addProperty("safeSearchRadius", config.safeSearchRadius);
		root.addProperty("fallbackToMoonSpawn", config.fallbackToMoonSpawn);
		root.addProperty("cooldownTicks", config.cooldownTicks);
		root.addProperty("restrictToOverworld", config.restrictToOverworld);

		try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
			GSON.toJson(root, writer);
		} catch (IOException exception) {
			FreaPortalGunMod.LOGGER.error("Failed to write lunar config", exception);
		}
	}

	/**
	 * A missing key falls back to the given value; a present key goes through Gson's getAs
	 * conversion, which throws on values it can't convert, JSON null included.
	 */
	private static boolean getBoolean(JsonObject root, String key, boolean fallback) {
		return root.has(key) ? root.get(key).getAsBoolean() : fallback;
	}

	private static int getInt(JsonObject root, String key, int fallback) {
		return root.has(key) ? root.get(key).getAsInt() : fallback;
	}

	private static float getFloat(JsonObject root, String key, float fallback) {
		return root.has(key) ? root.get(key).getAsFloat() : fallback;
	}

	/**
	 * Math.min caps at max and Math.max lifts to min, so with 8 and 128 a radius of 200 gives 128
	 * and -5 gives 8.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}
}
