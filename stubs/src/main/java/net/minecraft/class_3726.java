// Stand-in for Minecraft 1.21.1 (block.ShapeContext): who is asking for a shape. No shape in the
// stand-in depends on the asker, so one context serves every caller.
package net.minecraft;

public final class class_3726 {
    private static final class_3726 ABSENT = new class_3726();

    private class_3726() {
    }

    public static class_3726 method_16194() {
        return ABSENT;
    }

    public static class_3726 method_16195(class_1297 entity) {
        return ABSENT;
    }
}
