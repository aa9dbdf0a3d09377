// Stand-in for Minecraft 1.21.1 (item.Items): only the empty item.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = class_2378.method_10230(class_7923.field_41178, class_2960.method_60654("air"), new class_1792(new class_1792.class_1793()));

    private class_1802() {
    }

    static void bootstrap() {
    }
}
