// Stand-in for Minecraft 1.21.1 (client.MinecraftClient): the client's world, player, options and
// task queue; each client tick runs the queued tasks, then Fabric's end tick event.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 implements Executor {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public final class_315 field_1690 = new class_315();
    public class_437 field_1755;
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        int pending = tasks.size();
        for (int i = 0; i < pending; i++) {
            tasks.poll().run();
        }
        if (field_1724 != null) {
            field_1724.syncFromServer();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
