// Stand-in for Minecraft 1.21.1 (client.option.GameOptions): the two mouse keys.
package net.minecraft;

public class class_315 {
    public final class_304 field_1886 = new class_304("key.attack");
    public final class_304 field_1904 = new class_304("key.use");
}
