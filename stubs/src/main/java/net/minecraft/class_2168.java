// Stand-in for Minecraft 1.21.1 (server.command.ServerCommandSource): who runs a command, where,
// with which permission level; feedback goes to the player as chat, or to the console.
package net.minecraft;

import java.util.function.Supplier;

public class class_2168 {
    private final class_3218 world;
    private final class_243 position;
    private final class_3222 player;
    private final int permissionLevel;

    public class_2168(class_3218 world, class_243 position, class_3222 player, int permissionLevel) {
        this.world = world;
        this.position = position;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public class_3218 method_9225() {
        return world;
    }

    public class_243 method_9222() {
        return position;
    }

    public class_3222 method_44023() {
        return player;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        // broadcastToOps is ignored; the game also relays such feedback to operators.
        class_2561 text = feedback.get();
        if (player != null) {
            player.method_43496(text);
        } else {
            System.out.println("[server] " + text.getString());
        }
    }

    public void method_9213(class_2561 message) {
        // Errors go out as plain feedback, uncoloured unlike the game.
        method_9226(() -> message, false);
    }
}
