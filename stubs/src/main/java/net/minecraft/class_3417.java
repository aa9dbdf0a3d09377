// Stand-in for Minecraft 1.21.1 (sound.SoundEvents): the vanilla sounds the mod plays.
package net.minecraft;

/**
 * Defines only four of the game's sounds.
 */
public final class class_3417 {
    public static final class_3414 field_14791 = register("block.stone_button.click_on");
    public static final class_3414 field_14954 = register("block.stone_button.click_off");
    public static final class_3414 field_15082 = register("block.iron_door.open");
    public static final class_3414 field_15131 = register("block.iron_door.close");

    private class_3417() {
    }

    private static class_3414 register(String path) {
        class_2960 id = class_2960.method_60654(path);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }
}
