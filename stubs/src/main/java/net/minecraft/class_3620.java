// Stand-in for Minecraft 1.21.1 (block.MapColor): named map colours.
package net.minecraft;

/**
 * Holds only a colour, without the game's colour id or shade lookups.
 */
public final class class_3620 {
    public static final class_3620 field_16008 = new class_3620(0x000000);
    public static final class_3620 field_15987 = new class_3620(0xD87F33);
    public static final class_3620 field_15993 = new class_3620(0x999999);
    public static final class_3620 field_16005 = new class_3620(0xA7A7A7);
    public static final class_3620 field_16009 = new class_3620(0x191919);
    public static final class_3620 field_16020 = new class_3620(0x993333);
    public static final class_3620 field_16024 = new class_3620(0x6699D8);
    public static final class_3620 field_16025 = new class_3620(0xFFFCF5);

    public final int color;

    private class_3620(int color) {
        this.color = color;
    }
}
