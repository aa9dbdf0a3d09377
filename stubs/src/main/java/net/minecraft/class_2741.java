// Stand-in for Minecraft 1.21.1 (state.property.Properties): the shared vanilla properties.
package net.minecraft;

public final class class_2741 {
    public static final class_2746 field_12484 = class_2746.method_11825("powered");
    public static final class_2746 field_12537 = class_2746.method_11825("open");
    /**
     * Values follow class_2350's declaration order, where the game lists north, east, south, west.
     */
    public static final class_2753 field_12481 = class_2753.method_11844("facing", direction -> !direction.method_10166().method_10178());

    private class_2741() {
    }
}
