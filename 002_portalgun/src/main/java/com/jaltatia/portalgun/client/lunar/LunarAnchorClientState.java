/*
 * Holds the client's copy of lunar anchors in one static map keyed by owner UUID, so each owner
 * has at most one anchor. fromSyncData turns sync data into ClientAnchor records. These are stored
 * one at a time with upsert and remove, or all at once with replaceAll, and clear empties the map.
 */
package com.jaltatia.portalgun.client.lunar;

import com.jaltatia.portalgun.PortalColor;
import com.jaltatia.portalgun.PortalGunNetworking;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public final class LunarAnchorClientState {
	/**
	 * LinkedHashMap keeps first-insertion order, and upserting an existing owner replaces its
	 * value without moving its position.
	 */
	private static final Map<UUID, ClientAnchor> ANCHORS = new LinkedHashMap<>();

	private LunarAnchorClientState() {
	}

	public static void clear() {
		ANCHORS.clear();
	}

	public static void upsert(ClientAnchor anchor) {
		ANCHORS.put(anchor.ownerId(), anchor);
	}

	public static void remove(UUID ownerId) {
		ANCHORS.remove(ownerId);
	}

	/**
	 * Clearing first drops owners missing from the collection; if two anchors share an owner, the
	 * later one wins.
	 */
	public static void replaceAll(Collection<ClientAnchor> anchors) {
		ANCHORS.clear();

		for (ClientAnchor anchor : anchors) {
			ANCHORS.put(anchor.ownerId(), anchor);
		}
	}

	/**
	 * Nothing is caught here, so a color name that valueOf rejects throws to the caller.
	 */
	public static ClientAnchor fromSyncData(PortalGunNetworking.AnchorSyncData data) {
		class_5321<class_1937> sourceDimension = class_5321.method_29179(class_7924.field_41223, data.sourceDimension());
		class_5321<class_1937> moonDimension = class_5321.method_29179(class_7924.field_41223, data.moonDimension());

		return new ClientAnchor(
			data.ownerId(),
			PortalColor.valueOf(data.sourceColor()),
			sourceDimension,
			data.sourcePos(),
			data.sourceAxisW(),
			data.sourceAxisH(),
			moonDimension,
			data.moonPos(),
			data.moonAxisW(),
			data.moonAxisH(),
			data.createdAt()
		);
	}

	public record ClientAnchor(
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
	}
}
