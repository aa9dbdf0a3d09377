// Stand-in for Minecraft 1.21.1 (server.MinecraftServer): holds the levels, players, commands and
// a task queue, and runs game ticks as the game does: queued tasks, each level, then Fabric's end
// tick event. Everything runs on the thread that made the server.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5321;

public class MinecraftServer implements Executor {
    private final Thread serverThread = Thread.currentThread();
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final class_3324 playerManager;
    private final class_2170 commandManager = new class_2170();
    private int ticks;

    public MinecraftServer(int viewDistance) {
        this.playerManager = new class_3324(viewDistance);
    }

    public void addWorld(class_3218 world) {
        worlds.put(world.method_27983(), world);
    }

    public Iterable<class_3218> method_3738() {
        return worlds.values();
    }

    public Collection<class_3218> getWorldList() {
        return worlds.values();
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    public int method_3780() {
        return ticks;
    }

    public boolean method_18854() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues the task for the next tick, as the game's server thread executor does. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        ticks++;
        int pending = tasks.size();
        for (int i = 0; i < pending; i++) {
            tasks.poll().run();
        }
        for (class_3218 world : worlds.values()) {
            world.tick();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Writes every level's dirty saved data. */
    public void saveAll() {
        for (class_3218 world : worlds.values()) {
            world.method_17983().method_125();
        }
    }
}
