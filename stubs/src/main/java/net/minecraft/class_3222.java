// Stand-in for Minecraft 1.21.1 (server.network.ServerPlayerEntity): a player on the server, with
// its game mode; messages sent to it are printed as chat.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    public final class_3244 field_13987;
    private boolean creative;

    public class_3222(MinecraftServer server, class_3218 world, String name) {
        super(world, name, new class_1656(), new class_1661(), new class_1796());
        this.field_13995 = server;
        this.field_13987 = new class_3244(this);
    }

    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    /** Survival or creative: creative players fly, cannot be hurt, and use no items up. */
    public void setCreative(boolean creative) {
        this.creative = creative;
        abilities.field_7477 = creative;
        abilities.field_7480 = creative;
        abilities.field_7478 = creative;
        if (!creative) {
            abilities.field_7479 = false;
        }
    }

    public boolean isCreativeMode() {
        return creative;
    }

    public void method_43496(class_2561 message) {
        System.out.println("[chat] " + message.getString());
    }

    @Override
    public void method_5773() {
        super.method_5773();
        itemCooldownManager.method_7903();
    }
}
