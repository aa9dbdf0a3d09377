// Stand-in for Minecraft 1.21.1 (client.network.ClientPlayerEntity): the client's copy of the
// local player. It shares the server player's abilities, hands and cooldowns, and the launcher
// copies position and rotation over each tick, as if the server had synced them.
package net.minecraft;

public class class_746 extends class_1657 {
    private final class_3222 serverPlayer;

    public class_746(class_638 world, class_3222 serverPlayer) {
        super(world, serverPlayer.getNameString(), serverPlayer.method_31549(), serverPlayer.method_31548(), serverPlayer.method_7357());
        this.serverPlayer = serverPlayer;
        method_5826(serverPlayer.method_5667());
        syncFromServer();
    }

    public class_3222 getServerPlayer() {
        return serverPlayer;
    }

    public void syncFromServer() {
        method_5808(serverPlayer.method_23317(), serverPlayer.method_23318(), serverPlayer.method_23321(),
                serverPlayer.method_36454(), serverPlayer.method_36455());
        method_18799(serverPlayer.method_18798());
    }
}
