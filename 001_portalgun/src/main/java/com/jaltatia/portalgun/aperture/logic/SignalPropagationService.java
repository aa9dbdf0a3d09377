/*
 * Keeps per-dimension signal state in static maps: registered sources, the doors and cables
 * powered by the last recompute, and dimensions waiting for a recompute. Source and cable changes
 * are mirrored into ApertureSignalGraphSavedData and only mark their dimension dirty. tick later
 * recomputes each dirty dimension once by flood-filling from powered sources through adjacent
 * cables. That pass switches cable POWERED states and records adjacent doors, which isDoorPowered
 * reports. The maps are emptied on server start and stop.
 */
package com.jaltatia.portalgun.aperture.logic;

import com.jaltatia.portalgun.aperture.door.ApertureDoorBlock;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class SignalPropagationService {
    /**
     * Latest type and powered flag per source position; only powered entries seed a recompute.
     */
    private static final Map<class_5321<class_1937>, Map<class_2338, SourceState>> SOURCES = new HashMap<>();
    /**
     * Result of the last recompute; its sets are refilled in place rather than replaced.
     */
    private static final Map<class_5321<class_1937>, Set<class_2338>> POWERED_DOORS = new HashMap<>();
    /**
     * Kept so updateCables can diff against the previous result and write only cables whose state
     * changes.
     */
    private static final Map<class_5321<class_1937>, Set<class_2338>> POWERED_CABLES = new HashMap<>();
    /**
     * A set, so any number of markDirty calls before a tick yield one recompute per dimension.
     */
    private static final Set<class_5321<class_1937>> DIRTY_DIMENSIONS = new HashSet<>();

    private SignalPropagationService() {
    }

    public static void onServerStarted(MinecraftServer server) {
        // Static fields outlive a single server, so state from a previous world is dropped before
        // the new one runs.
        SOURCES.clear();
        POWERED_DOORS.clear();
        POWERED_CABLES.clear();
        DIRTY_DIMENSIONS.clear();

        // Load the persisted signal graph.
        ApertureSignalGraphSavedData.get(server);
    }

    public static void onServerStopping() {
        SOURCES.clear();
        POWERED_DOORS.clear();
        POWERED_CABLES.clear();
        DIRTY_DIMENSIONS.clear();
    }

    public static void setSourcePowered(class_3218 level, class_2338 sourcePos, SignalNodeType type, boolean powered) {
        Map<class_2338, SourceState> sources = SOURCES.computeIfAbsent(level.method_27983(), dimension -> new HashMap<>());
        class_2338 key = sourcePos.method_10062();
        SourceState previous = sources.get(key);
        // Example: reporting a source as powered twice in a row makes the second call return here,
        // with no saved-data write and no recompute.
        if (previous != null && previous.type == type && previous.powered == powered) {
            return;
        }

        sources.put(key, new SourceState(type, powered));
        if (level.method_8503() != null) {
            ApertureSignalGraphSavedData.get(level.method_8503()).setNode(level.method_27983(), key, type, powered);
        }
        markDirty(level);
    }

    public static void removeSource(class_3218 level, class_2338 sourcePos) {
        Map<class_2338, SourceState> sources = SOURCES.get(level.method_27983());
        if (sources != null) {
            // A missing entry is fine; the removal is still persisted and the dimension still
            // marked dirty.
            sources.remove(sourcePos);
        }

        if (level.method_8503() != null) {
            ApertureSignalGraphSavedData.get(level.method_8503()).removeNode(level.method_27983(), sourcePos);
        }
        markDirty(level);
    }

    public static void onCablePlaced(class_3218 level, class_2338 pos) {
        if (level.method_8503() != null) {
            // Cables are saved as unpowered CABLE nodes but never added to SOURCES, so they carry
            // a signal only when the flood fill reaches them.
            ApertureSignalGraphSavedData.get(level.method_8503()).setNode(level.method_27983(), pos, SignalNodeType.CABLE, false);
        }
        markDirty(level);
    }

    public static void onCableRemoved(class_3218 level, class_2338 pos) {
        if (level.method_8503() != null) {
            ApertureSignalGraphSavedData.get(level.method_8503()).removeNode(level.method_27983(), pos);
        }
        markDirty(level);
    }

    public static boolean isDoorPowered(class_3218 level, class_2338 doorPos) {
        Set<class_2338> poweredDoors = POWERED_DOORS.get(level.method_27983());
        // False for a dimension that was never recomputed; otherwise gives the last tick's result,
        // not changes still pending in DIRTY_DIMENSIONS.
        return poweredDoors != null && poweredDoors.contains(doorPos);
    }

    public static void markDirty(class_3218 level) {
        DIRTY_DIMENSIONS.add(level.method_27983());
    }

    public static void tick(MinecraftServer server) {
        if (DIRTY_DIMENSIONS.isEmpty()) {
            return;
        }

        // The set is copied and cleared first, so markDirty calls made while recomputing land in a
        // fresh set for the next tick instead of changing the set being iterated.
        Set<class_5321<class_1937>> toRecompute = new HashSet<>(DIRTY_DIMENSIONS);
        DIRTY_DIMENSIONS.clear();

        for (class_5321<class_1937> dimension : toRecompute) {
            class_3218 level = server.method_3847(dimension);
            // A dimension with no level is skipped and its dirty flag is dropped.
            if (level == null) {
                continue;
            }
            recompute(level);
        }
    }

    private static void recompute(class_3218 level) {
        Map<class_2338, SourceState> sources = SOURCES.computeIfAbsent(level.method_27983(), dimension -> new HashMap<>());
        Set<class_2338> previousCables = POWERED_CABLES.computeIfAbsent(level.method_27983(), dimension -> new HashSet<>());
        Set<class_2338> previousDoors = POWERED_DOORS.computeIfAbsent(level.method_27983(), dimension -> new HashSet<>());

        Set<class_2338> nextCables = new HashSet<>();
        Set<class_2338> nextDoors = new HashSet<>();
        ArrayDeque<class_2338> queue = new ArrayDeque<>();
        Set<class_2338> visited = new HashSet<>();

        // Only powered sources seed the queue, and each is marked visited.
        for (Map.Entry<class_2338, SourceState> entry : sources.entrySet()) {
            if (!entry.getValue().powered) {
                continue;
            }

            class_2338 sourcePos = entry.getKey();
            if (visited.add(sourcePos)) {
                queue.add(sourcePos);
            }
        }

        // Flood-fill through adjacent cables; doors next to the powered network are powered.
        while (!queue.isEmpty()) {
            class_2338 cursor = queue.poll();
            // Every value of class_2350 is checked. Cable neighbours are queued once and marked
            // powered, door neighbours are recorded but not expanded, and other blocks end the
            // walk. Example: source A beside cable B beside door C gives cables {B} and doors {C};
            // B's neighbour A is neither, so it is ignored.
            for (class_2350 direction : class_2350.values()) {
                class_2338 neighbor = cursor.method_10093(direction);
                class_2680 state = level.method_8320(neighbor);

                if (state.method_26204() instanceof ApertureCableBlock) {
                    if (visited.add(neighbor)) {
                        queue.add(neighbor);
                    }
                    // Added even when already visited; the set removes duplicates.
                    nextCables.add(neighbor.method_10062());
                    continue;
                }

                if (state.method_26204() instanceof ApertureDoorBlock) {
                    nextDoors.add(neighbor.method_10062());
                }
            }
        }

        // Cables are switched first; the door result then replaces the previous set in place, so
        // POWERED_DOORS sees it without a new put.
        updateCables(level, previousCables, nextCables);

        previousDoors.clear();
        previousDoors.addAll(nextDoors);
    }

    /**
     * Example: previous {B, D} and next {B, E} disable D, enable E and leave B untouched.
     * Positions that no longer hold a cable, or are already in the target state, are skipped so no
     * needless write is made.
     */
    private static void updateCables(class_3218 level, Set<class_2338> previous, Set<class_2338> next) {
        Set<class_2338> toDisable = new HashSet<>(previous);
        toDisable.removeAll(next);

        Set<class_2338> toEnable = new HashSet<>(next);
        toEnable.removeAll(previous);

        for (class_2338 pos : toDisable) {
            class_2680 state = level.method_8320(pos);
            if (!(state.method_26204() instanceof ApertureCableBlock)) {
                continue;
            }
            if (!state.method_11654(ApertureCableBlock.POWERED)) {
                continue;
            }
            level.method_8652(pos, state.method_11657(ApertureCableBlock.POWERED, false), 3);
        }

        for (class_2338 pos : toEnable) {
            class_2680 state = level.method_8320(pos);
            if (!(state.method_26204() instanceof ApertureCableBlock)) {
                continue;
            }
            if (state.method_11654(ApertureCableBlock.POWERED)) {
                continue;
            }
            level.method_8652(pos, state.method_11657(ApertureCableBlock.POWERED, true), 3);
        }

        // Refilled in place because previous is the set held in POWERED_CABLES.
        previous.clear();
        previous.addAll(next);
    }

    private record SourceState(SignalNodeType type, boolean powered) {
    }
}
