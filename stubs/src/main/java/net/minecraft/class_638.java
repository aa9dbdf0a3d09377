// Stand-in for Minecraft 1.21.1 (client.world.ClientWorld): the client's view of the level the
// player is in. It reads the server level's storage directly instead of receiving packets.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_638 extends class_1937 {
    public class_638(Storage storage) {
        super(storage, true);
    }

    public Iterable<class_1297> method_18112() {
        return getEntityList();
    }

    @Override
    public MinecraftServer method_8503() {
        return null;
    }
}
