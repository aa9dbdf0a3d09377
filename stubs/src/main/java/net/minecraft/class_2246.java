// Stand-in for Minecraft 1.21.1 (block.Blocks): the vanilla blocks that the mod, its data and the
// launcher's flat worlds name.
package net.minecraft;

/**
 * Registers only these nine blocks, where the game's Blocks registers every vanilla block.
 */
public final class class_2246 {
    public static final class_2248 field_10124 = register("air", new class_2248(class_4970.class_2251.method_9637().method_26250()));
    public static final class_2248 field_10340 = register("stone", new class_2248(class_4970.class_2251.method_9637().method_9629(1.5F, 6.0F)));
    public static final class_2248 field_10566 = register("dirt", new class_2248(class_4970.class_2251.method_9637().method_9629(0.5F, 0.5F).method_9626(class_2498.field_11529)));
    public static final class_2248 field_10219 = register("grass_block", new class_2248(class_4970.class_2251.method_9637().method_9629(0.6F, 0.6F).method_9626(class_2498.field_11529)));
    public static final class_2248 field_9987 = register("bedrock", new class_2248(class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.0F)));
    public static final class_2248 field_10499 = register("barrier", new class_2248(class_4970.class_2251.method_9637().method_9629(-1.0F, 3600000.8F).method_22488()));
    public static final class_2248 field_10085 = register("iron_block", new class_2248(class_4970.class_2251.method_9637().method_9629(5.0F, 6.0F).method_9626(class_2498.field_11533)));
    public static final class_2248 field_10153 = register("quartz_block", new class_2248(class_4970.class_2251.method_9637().method_9629(0.8F, 0.8F)));
    public static final class_2248 field_10360 = register("smooth_stone", new class_2248(class_4970.class_2251.method_9637().method_9629(2.0F, 6.0F)));

    private class_2246() {
    }

    private static class_2248 register(String path, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60654(path), block);
    }

    /** Loads this class, so the blocks are in the registry. */
    static void bootstrap() {
    }
}
