// Stand-in for Minecraft 1.21.1 (network.RegistryByteBuf): a packet buffer that may name registry
// entries; the stand-in's registries are static, so it needs nothing more.
package net.minecraft;

import io.netty.buffer.ByteBuf;

public class class_9129 extends class_2540 {
    public class_9129(ByteBuf buf) {
        super(buf);
    }
}
