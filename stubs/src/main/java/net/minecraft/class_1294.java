// Stand-in for Minecraft 1.21.1 (entity.effect.StatusEffects): the effects the mod applies.
package net.minecraft;

public final class class_1294 {
    public static final class_6880<class_1291> field_5913 = new class_6880<>(new class_1291("minecraft:jump_boost"));
    public static final class_6880<class_1291> field_5906 = new class_6880<>(new class_1291("minecraft:slow_falling"));

    private class_1294() {
    }
}
