// Stand-in for Minecraft 1.21.1 (world.World): a level that stores block states, block entities
// and entities in memory over flat layers, with time of day and weather. The server level and the
// client's view of it share one Storage, as if every change had been synced at once.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_1936, AutoCloseable {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, class_2960.method_60654("overworld"));

    public final boolean field_9236;
    protected final Storage storage;

    protected class_1937(Storage storage, boolean isClient) {
        this.storage = storage;
        this.field_9236 = isClient;
    }

    /** What a level is made of: its height range and flat layers, and what is in it. */
    public static final class Storage {
        final class_5321<class_1937> key;
        final int bottomY;
        final int height;
        final List<class_2680> layers;
        final Long fixedTime;
        final Map<Long, class_2680> blocks = new HashMap<>();
        final Map<Long, class_2586> blockEntities = new LinkedHashMap<>();
        final Map<Integer, class_1297> entities = new LinkedHashMap<>();
        final Map<class_1923, int[]> worldgenSurface = new HashMap<>();
        int highestSetY = Integer.MIN_VALUE;
        long time;
        long timeOfDay;
        boolean raining;
        boolean thundering;

        /** Layers are listed from the bottom of the level upwards. */
        public Storage(class_5321<class_1937> key, int bottomY, int height, List<class_2680> layers, Long fixedTime) {
            this.key = key;
            this.bottomY = bottomY;
            this.height = height;
            this.layers = List.copyOf(layers);
            this.fixedTime = fixedTime;
        }
    }

    public class_5321<class_1937> method_27983() {
        return storage.key;
    }

    public Storage getStorage() {
        return storage;
    }

    // Time and weather

    public long method_8510() {
        return storage.time;
    }

    public long method_8532() {
        return storage.fixedTime != null ? storage.fixedTime : storage.timeOfDay;
    }

    public void setTime(long time) {
        storage.time = time;
    }

    public void setTimeOfDay(long timeOfDay) {
        storage.timeOfDay = timeOfDay;
    }

    public boolean method_8419() {
        return storage.raining;
    }

    public boolean method_8546() {
        return storage.raining && storage.thundering;
    }

    public void setWeather(boolean raining, boolean thundering) {
        storage.raining = raining;
        storage.thundering = thundering;
    }

    /** Fraction of a full turn of the sun: 0 at noon (6000), 0.5 at midnight (18000). */
    public float method_30274(float tickDelta) {
        double days = (method_8532() + tickDelta) / 24000.0D - 0.25D;
        return (float) (days - Math.floor(days));
    }

    public float method_8442(float tickDelta) {
        return method_30274(tickDelta) * (float) (Math.PI * 2.0D);
    }

    /** Night runs from dusk at 13000 to dawn at 23000 in each day. */
    public boolean method_23886() {
        long dayTime = Math.floorMod(method_8532(), 24000L);
        return dayTime >= 13000L && dayTime < 23000L;
    }

    // Blocks

    @Override
    public int method_31607() {
        return storage.bottomY;
    }

    @Override
    public int method_31600() {
        return storage.bottomY + storage.height;
    }

    public boolean isOutOfHeightLimit(int y) {
        return y < method_31607() || y >= method_31600();
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = storage.blocks.get(pos.method_10063());
        if (state != null) {
            return state;
        }
        int layer = pos.method_10264() - storage.bottomY;
        return layer >= 0 && layer < storage.layers.size() ? storage.layers.get(layer) : class_2246.field_10124.method_9564();
    }

    /**
     * Sets a state. Flag 1 sends neighbour updates; flag 2 (client sync) needs nothing here. The
     * old state hears it was replaced and the new one that it was added; a block with a block
     * entity gets one.
     */
    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        pos = pos.method_10062();
        if (isOutOfHeightLimit(pos.method_10264())) {
            return false;
        }
        class_2680 old = method_8320(pos);
        if (old == state) {
            return false;
        }
        putBlock(pos, state);
        if (!field_9236) {
            old.method_26197(this, pos, state, false);
            state.method_26182(this, pos, old, false);
        }
        if (state.method_26204() instanceof class_2343 provider) {
            class_2586 existing = storage.blockEntities.get(pos.method_10063());
            if (existing == null || !existing.method_11017().supports(state)) {
                class_2586 created = provider.method_10123(pos, state);
                if (created != null) {
                    addBlockEntity(created);
                }
            } else {
                existing.setCachedState(state);
            }
        }
        if ((flags & 1) != 0) {
            updateNeighbors(pos, state.method_26204());
        }
        return true;
    }

    private void putBlock(class_2338 pos, class_2680 state) {
        storage.blocks.put(pos.method_10063(), state);
        storage.highestSetY = Math.max(storage.highestSetY, pos.method_10264());
    }

    /** Puts a saved state back as a chunk load does: no callbacks, a fresh block entity. */
    public void loadBlock(class_2338 pos, class_2680 state) {
        putBlock(pos, state);
        if (state.method_26204() instanceof class_2343 provider) {
            class_2586 created = provider.method_10123(pos, state);
            if (created != null) {
                addBlockEntity(created);
            }
        }
    }

    /** The positions whose state was set, with the state set there. */
    public Map<class_2338, class_2680> getChangedBlocks() {
        Map<class_2338, class_2680> changed = new LinkedHashMap<>();
        storage.blocks.forEach((packed, state) -> changed.put(class_2338.method_10092(packed), state));
        return changed;
    }

    public void updateNeighbors(class_2338 pos, class_2248 sourceBlock) {
        for (class_2350 direction : class_2350.values()) {
            class_2338 neighbor = pos.method_10093(direction);
            method_8320(neighbor).method_26181(this, neighbor, sourceBlock, pos, false);
        }
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return storage.blockEntities.get(pos.method_10063());
    }

    public void addBlockEntity(class_2586 blockEntity) {
        class_2586 old = storage.blockEntities.put(blockEntity.method_11016().method_10063(), blockEntity);
        if (old != null && old != blockEntity) {
            old.markRemoved();
        }
        blockEntity.setWorld(this);
    }

    public void removeBlockEntity(class_2338 pos) {
        class_2586 removed = storage.blockEntities.remove(pos.method_10063());
        if (removed != null) {
            removed.markRemoved();
        }
    }

    public List<class_2586> getBlockEntities() {
        return new ArrayList<>(storage.blockEntities.values());
    }

    /**
     * The y just above the highest block that the heightmap counts in the column. As in the game,
     * a chunk fills its world-generation surface for all its columns at the first read and keeps
     * it when blocks change; the other heightmap follows the blocks.
     */
    @Override
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        if (heightmap != class_2902.class_2903.field_13194) {
            return liveHeight(heightmap.method_16402(), x, z);
        }
        int[] surface = storage.worldgenSurface.computeIfAbsent(new class_1923(x >> 4, z >> 4), chunk -> {
            int[] columns = new int[256];
            for (int i = 0; i < 256; i++) {
                columns[i] = liveHeight(heightmap.method_16402(), (chunk.field_9181 << 4) + (i & 15), (chunk.field_9180 << 4) + (i >> 4));
            }
            return columns;
        });
        return surface[(x & 15) + ((z & 15) << 4)];
    }

    private int liveHeight(Predicate<class_2680> counts, int x, int z) {
        for (int y = highestStoredY(); y >= method_31607(); y--) {
            if (counts.test(method_8320(new class_2338(x, y, z)))) {
                return y + 1;
            }
        }
        return method_31607();
    }

    private int highestStoredY() {
        int top = Math.max(storage.bottomY + storage.layers.size() - 1, storage.highestSetY);
        return Math.min(top, method_31600() - 1);
    }

    /** Open to the sky: no opaque block at or above the position. */
    @Override
    public boolean method_8311(class_2338 pos) {
        for (int y = highestStoredY(); y >= pos.method_10264(); y--) {
            if (method_8320(new class_2338(pos.method_10263(), y, pos.method_10260())).method_26225()) {
                return false;
            }
        }
        return true;
    }

    public class_2338 method_43126() {
        return new class_2338(0, method_8624(class_2902.class_2903.field_13203, 0, 0), 0);
    }

    public class_2818 method_8497(int chunkX, int chunkZ) {
        return new class_2818(new class_1923(chunkX, chunkZ));
    }

    // Entities

    @Override
    public boolean method_8649(class_1297 entity) {
        if (entity.method_31481()) {
            return false;
        }
        entity.setWorld(this);
        storage.entities.put(entity.method_5628(), entity);
        return true;
    }

    /** Called by an entity that is removed, so the level forgets it. */
    public void onEntityRemoved(class_1297 entity) {
        storage.entities.remove(entity.method_5628(), entity);
    }

    public class_1297 method_8469(int id) {
        return storage.entities.get(id);
    }

    /** A copy, so callers may spawn or remove entities while walking it. */
    public List<class_1297> getEntityList() {
        return new ArrayList<>(storage.entities.values());
    }

    @Override
    public List<class_1297> method_8333(class_1297 except, class_238 box, Predicate<? super class_1297> predicate) {
        List<class_1297> found = new ArrayList<>();
        for (class_1297 entity : storage.entities.values()) {
            if (entity != except && entity.method_5829().method_994(box) && (predicate == null || predicate.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : storage.entities.values()) {
            if (type.isInstance(entity) && entity.method_5829().method_994(box)) {
                T typed = type.cast(entity);
                if (predicate == null || predicate.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    public List<? extends class_1657> method_18456() {
        List<class_1657> players = new ArrayList<>();
        for (class_1297 entity : storage.entities.values()) {
            if (entity instanceof class_1657 player) {
                players.add(player);
            }
        }
        return players;
    }

    /** The nearest player within maxDistance (any distance when negative). */
    public class_1657 method_18459(double x, double y, double z, double maxDistance, boolean ignoreCreative) {
        class_1657 nearest = null;
        double best = Double.MAX_VALUE;
        for (class_1657 player : method_18456()) {
            if (player.method_7325() || (ignoreCreative && player.method_7337())) {
                continue;
            }
            double distance = player.method_19538().method_1025(new class_243(x, y, z));
            if ((maxDistance < 0.0D || distance < maxDistance * maxDistance) && distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    // Sounds and damage

    public void method_43128(class_1657 except, double x, double y, double z, class_3414 sound, class_3419 category, float volume, float pitch) {
        String line = String.format(java.util.Locale.ROOT, "%s at (%.2f, %.2f, %.2f)", sound.method_14833(), x, y, z);
        System.out.println("[sound] " + line);
    }

    @Override
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
        method_43128(except, pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D, sound, category, volume, pitch);
    }

    public class_8109 method_48963() {
        return class_8109.INSTANCE;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + method_27983().method_29177() + "]";
    }
}
