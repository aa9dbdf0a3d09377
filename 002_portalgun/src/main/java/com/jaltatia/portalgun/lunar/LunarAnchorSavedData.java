/*
 * Stores each player's lunar anchor in the world's persistent data, keyed by owner UUID, and
 * converts anchors to and from NBT. get obtains the shared instance from the storage of
 * server.method_30002(), passing the no-argument constructor for a fresh instance and load for a
 * stored one. put and remove call method_80 after changing the map, while getAll and get only read
 * it. method_75 writes the anchors list that load reads back.
 */
package com.jaltatia.portalgun.lunar;

import com.jaltatia.portalgun.PortalColor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2520;
import net.minecraft.class_26;
import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.class_5321;
import net.minecraft.class_7225;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class LunarAnchorSavedData extends class_18 {
	/**
	 * Storage key the anchors are saved under; changing it leaves previously saved anchors unread.
	 */
	private static final String DATA_ID = "litewers_portal_gun_lunar_anchors";

	private final Map<UUID, AnchorData> anchors = new LinkedHashMap<>();

	public static LunarAnchorSavedData get(MinecraftServer server) {
		class_26 storage = server.method_30002().method_17983();
		return storage.method_17924(
			new class_18.class_8645<>(LunarAnchorSavedData::new, LunarAnchorSavedData::load, class_4284.field_19212),
			DATA_ID
		);
	}

	/**
	 * Entries that are not compounds, or that fromTag turns into null, are dropped, so one bad
	 * entry doesn't stop the rest from loading.
	 */
	public static LunarAnchorSavedData load(class_2487 tag, class_7225.class_7874 registries) {
		LunarAnchorSavedData data = new LunarAnchorSavedData();
		class_2499 list = tag.method_10554("anchors", 10);

		for (class_2520 element : list) {
			if (element instanceof class_2487 compound) {
				AnchorData anchor = AnchorData.fromTag(compound);
				if (anchor != null) {
					data.anchors.put(anchor.ownerId(), anchor);
				}
			}
		}

		return data;
	}

	/**
	 * Returns the map's live values view in insertion order, not a copy.
	 */
	public Collection<AnchorData> getAll() {
		return anchors.values();
	}

	public Optional<AnchorData> get(UUID ownerId) {
		return Optional.ofNullable(anchors.get(ownerId));
	}

	/**
	 * Replaces any anchor the owner already had, since the map keys on ownerId, and always calls
	 * method_80.
	 */
	public void put(AnchorData data) {
		anchors.put(data.ownerId(), data);
		this.method_80();
	}

	/**
	 * method_80 runs only when an anchor was actually removed, so removing an unknown owner
	 * changes nothing.
	 */
	public void remove(UUID ownerId) {
		if (anchors.remove(ownerId) != null) {
			this.method_80();
		}
	}

	/**
	 * Writes every anchor as a compound into a fresh list under the anchors key, the same key load
	 * reads.
	 */
	@Override
	public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
		class_2499 list = new class_2499();

		for (AnchorData anchor : anchors.values()) {
			list.add(anchor.toTag());
		}

		tag.method_10566("anchors", list);
		return tag;
	}

	/**
	 * One owner's anchor: a portal color, a dimension, a position and two axis vectors for both
	 * the source side and the moon side, plus a creation time.
	 */
	public record AnchorData(
		UUID ownerId,
		PortalColor sourceColor,
		class_5321<class_1937> sourceDimension,
		class_243 sourcePos,
		class_243 sourceAxisW,
		class_243 sourceAxisH,
		class_5321<class_1937> moonDimension,
		class_243 moonPos,
		class_243 moonAxisW,
		class_243 moonAxisH,
		long createdAt
	) {
		public class_2487 toTag() {
			class_2487 tag = new class_2487();
			tag.method_25927("owner", ownerId);
			tag.method_10582("source_color", sourceColor.name());
			tag.method_10582("source_dimension", sourceDimension.method_29177().toString());
			writeVec3(tag, "source_pos", sourcePos);
			writeVec3(tag, "source_axis_w", sourceAxisW);
			writeVec3(tag, "source_axis_h", sourceAxisH);

			tag.method_10582("moon_dimension", moonDimension.method_29177().toString());
			writeVec3(tag, "moon_pos", moonPos);
			writeVec3(tag, "moon_axis_w", moonAxisW);
			writeVec3(tag, "moon_axis_h", moonAxisH);
			tag.method_10544("created_at", createdAt);
			return tag;
		}

		/**
		 * Reads the keys toTag writes. Any exception, such as an unknown color name, is swallowed
		 * and yields null, which load skips.
		 */
		public static AnchorData fromTag(class_2487 tag) {
			try {
				UUID ownerId = tag.method_25926("owner");
				PortalColor sourceColor = PortalColor.valueOf(tag.method_10558("source_color"));
				class_5321<class_1937> sourceDimension = class_5321.method_29179(
					class_7924.field_41223,
					class_2960.method_60654(tag.method_10558("source_dimension"))
				);
				class_5321<class_1937> moonDimension = class_5321.method_29179(
					class_7924.field_41223,
					class_2960.method_60654(tag.method_10558("moon_dimension"))
				);

				class_243 sourcePos = readVec3(tag, "source_pos");
				class_243 sourceAxisW = readVec3(tag, "source_axis_w");
				class_243 sourceAxisH = readVec3(tag, "source_axis_h");
				class_243 moonPos = readVec3(tag, "moon_pos");
				class_243 moonAxisW = readVec3(tag, "moon_axis_w");
				class_243 moonAxisH = readVec3(tag, "moon_axis_h");
				long createdAt = tag.method_10537("created_at");

				return new AnchorData(
					ownerId,
					sourceColor,
					sourceDimension,
					sourcePos,
					sourceAxisW,
					sourceAxisH,
					moonDimension,
					moonPos,
					moonAxisW,
					moonAxisH,
					createdAt
				);
			} catch (Exception ignored) {
				return null;
			}
		}

		/**
		 * Stores a vector as a nested compound with x, y and z entries under the given key;
		 * readVec3 reads the same layout.
		 */
		private static void writeVec3(class_2487 tag, String key, class_243 value) {
			class_2487 vec = new class_2487();
			vec.method_10549("x", value.field_1352);
			vec.method_10549("y", value.field_1351);
			vec.method_10549("z", value.field_1350);
			tag.method_10566(key, vec);
		}

		private static class_243 readVec3(class_2487 tag, String key) {
			class_2487 vec = tag.method_10562(key);
			return new class_243(vec.method_10574("x"), vec.method_10574("y"), vec.method_10574("z"));
		}
	}
}
