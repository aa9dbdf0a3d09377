// Stand-in for Minecraft 1.21.1 (server.world.ServerWorld): the server's level, which ticks its
// time, block-entity tickers and entities, and keeps the level's saved data.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 implements class_5281 {
    private final MinecraftServer server;
    private final class_26 persistentStateManager;

    public class_3218(MinecraftServer server, Storage storage, Path dataDir) {
        super(storage, false);
        this.server = server;
        this.persistentStateManager = new class_26(dataDir);
    }

    @Override
    public MinecraftServer method_8503() {
        return server;
    }

    @Override
    public class_3218 method_8410() {
        return this;
    }

    public class_26 method_17983() {
        return persistentStateManager;
    }

    public Iterable<class_1297> method_27909() {
        return getEntityList();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<class_3222> method_18456() {
        return (List<class_3222>) super.method_18456();
    }

    /** Nobody watches particles in the stand-in. Returns how many players they were sent to. */
    public <T extends class_2394> int method_14199(T particle, double x, double y, double z, int count,
                                                    double deltaX, double deltaY, double deltaZ, double speed) {
        return method_18456().size();
    }

    /**
     * One game tick of this level: the clock advances, then every block-entity ticker runs, then
     * every entity ticks. Entities removed meanwhile are skipped.
     */
    public void tick() {
        storage.time++;
        storage.timeOfDay++;
        for (class_2586 blockEntity : getBlockEntities()) {
            if (!blockEntity.isRemoved()) {
                blockEntity.tickIn(this);
            }
        }
        for (class_1297 entity : new ArrayList<>(getEntityList())) {
            if (!entity.method_31481() && entity.method_37908() == this) {
                entity.method_5773();
            }
        }
    }
}
