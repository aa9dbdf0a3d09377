/*
 * Persists the signal graph as saved data: a map from dimension and position to node type and
 * powered flag, written as a list of compound tags under a schema version.
 * SignalPropagationService writes through setNode and removeNode, which mark the data for saving.
 * load rebuilds the map, returning an empty graph for a schema below 1 and skipping entries that
 * fail to parse.
 */
package com.jaltatia.portalgun.aperture.logic;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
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

public final class ApertureSignalGraphSavedData extends class_18 {
    /**
     * Storage key; changing it leaves existing saved graphs unread.
     */
    private static final String DATA_ID = "litewers_portal_gun_aperture_signal_graph";
    private static final int CURRENT_SCHEMA = 1;

    /**
     * New instances come from the constructor and existing ones from load.
     */
    private static final class_18.class_8645<ApertureSignalGraphSavedData> FACTORY = new class_18.class_8645<>(
            ApertureSignalGraphSavedData::new,
            ApertureSignalGraphSavedData::load,
            class_4284.field_19212);

    private int schemaVersion = CURRENT_SCHEMA;
    private final Map<NodeKey, NodeState> nodes = new HashMap<>();

    /**
     * Looks the data up in the storage of server.method_30002(), so one instance covers every
     * dimension, kept apart by the dimension in each NodeKey.
     */
    public static ApertureSignalGraphSavedData get(MinecraftServer server) {
        class_26 storage = server.method_30002().method_17983();
        return storage.method_17924(FACTORY, DATA_ID);
    }

    public static ApertureSignalGraphSavedData load(class_2487 tag, class_7225.class_7874 registries) {
        ApertureSignalGraphSavedData data = new ApertureSignalGraphSavedData();
        data.schemaVersion = tag.method_10550("schema_version");
        // Example: a stored schema_version of 0 returns an empty graph with the version reset to
        // 1, so the next save writes schema 1.
        if (data.schemaVersion < 1) {
            // Data from older or missing schemas is dropped.
            data.nodes.clear();
            data.schemaVersion = CURRENT_SCHEMA;
            return data;
        }

        class_2499 list = tag.method_10554("nodes", 10);
        for (class_2520 entry : list) {
            // Entries that are not compound tags are skipped.
            if (!(entry instanceof class_2487 nodeTag)) {
                continue;
            }

            // A bad dimension id, or a type name with no matching SignalNodeType constant, throws
            // here and drops only that entry; for a duplicate key the last entry read wins.
            try {
                class_5321<class_1937> levelKey = class_5321.method_29179(
                        class_7924.field_41223,
                        class_2960.method_60654(nodeTag.method_10558("dimension")));
                // method_75 packs the position into one long with method_10063, and it is unpacked
                // here.
                class_2338 pos = class_2338.method_10092(nodeTag.method_10537("pos"));
                SignalNodeType type = SignalNodeType.valueOf(nodeTag.method_10558("type"));
                boolean powered = nodeTag.method_10577("powered");
                data.nodes.put(new NodeKey(levelKey, pos), new NodeState(type, powered));
            } catch (Exception ignored) {
                // Ignore malformed entries and continue loading valid data.
            }
        }

        return data;
    }

    /**
     * Overwrites any node at the same dimension and position, and marks the data for saving even
     * when the value is unchanged.
     */
    public void setNode(class_5321<class_1937> dimension, class_2338 pos, SignalNodeType type, boolean powered) {
        nodes.put(new NodeKey(dimension, pos.method_10062()), new NodeState(type, powered));
        method_80();
    }

    public void removeNode(class_5321<class_1937> dimension, class_2338 pos) {
        // Data is marked for saving only when a node was actually removed.
        if (nodes.remove(new NodeKey(dimension, pos.method_10062())) != null) {
            method_80();
        }
    }

    @Override
    public class_2487 method_75(class_2487 tag, class_7225.class_7874 registries) {
        // Writes each node under the keys load reads: dimension id string, packed position, type
        // name and powered flag.
        tag.method_10569("schema_version", schemaVersion);

        class_2499 list = new class_2499();
        for (Map.Entry<NodeKey, NodeState> entry : nodes.entrySet()) {
            NodeKey key = entry.getKey();
            NodeState state = entry.getValue();

            class_2487 nodeTag = new class_2487();
            nodeTag.method_10582("dimension", key.dimension.method_29177().toString());
            nodeTag.method_10544("pos", key.pos.method_10063());
            // Saved by enum name, so renaming a SignalNodeType constant makes load drop those
            // entries.
            nodeTag.method_10582("type", state.type.name());
            nodeTag.method_10556("powered", state.powered);
            list.add(nodeTag);
        }

        tag.method_10566("nodes", list);
        return tag;
    }

    /**
     * Records compare by value, so an equal dimension and position map to one entry.
     */
    private record NodeKey(class_5321<class_1937> dimension, class_2338 pos) {
    }

    private record NodeState(SignalNodeType type, boolean powered) {
    }
}
