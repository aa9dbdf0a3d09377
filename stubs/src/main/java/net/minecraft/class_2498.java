// Stand-in for Minecraft 1.21.1 (sound.BlockSoundGroup): named only.
package net.minecraft;

public final class class_2498 {
    public static final class_2498 field_11544 = new class_2498("stone");
    public static final class_2498 field_11529 = new class_2498("gravel");
    public static final class_2498 field_11533 = new class_2498("metal");
    public static final class_2498 field_11537 = new class_2498("glass");
    public static final class_2498 field_22143 = new class_2498("basalt");
    public static final class_2498 field_22150 = new class_2498("netherite_block");
    public static final class_2498 field_24119 = new class_2498("chain");
    public static final class_2498 field_27202 = new class_2498("tuff");

    /**
     * Minecraft's groups hold volume, pitch and sound events; here there is only a label.
     */
    private final String name;

    private class_2498(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
