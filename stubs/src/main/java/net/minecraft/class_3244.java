// Stand-in for Minecraft 1.21.1 (server.network.ServerPlayNetworkHandler): the connection of one
// player; the stand-in has no socket, only the player.
package net.minecraft;

public class class_3244 {
    public final class_3222 field_14140;

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }
}
