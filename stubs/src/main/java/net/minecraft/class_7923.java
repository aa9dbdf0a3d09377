// Stand-in for Minecraft 1.21.1 (registry.Registries): the game's static registries, holding the
// vanilla entries that the mod and the launcher name.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_2248> field_41175 = new class_7922<>(class_7924.field_41254, class_2960.method_60654("air"));
    public static final class_7922<class_1792> field_41178 = new class_7922<>(class_7924.field_41197, class_2960.method_60654("air"));
    public static final class_7922<class_1299<?>> field_41177 = new class_7922<>(class_7924.field_41266, class_2960.method_60654("pig"));
    public static final class_2378<class_2591<?>> field_41181 = new class_2378<>(class_7924.field_41255);
    public static final class_2378<class_3031<?>> field_41144 = new class_2378<>(class_7924.field_41267);
    public static final class_2378<class_3414> field_41172 = new class_2378<>(class_7924.field_41225);
    public static final class_2378<class_1761> field_44687 = new class_2378<>(class_7924.field_44688);

    static {
        // The stub fills the block and item registries when this class loads, while the game fills
        // them in its bootstrap step instead.
        class_2246.bootstrap();
        class_1802.bootstrap();
    }

    private class_7923() {
    }
}
