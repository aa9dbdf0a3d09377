// Stand-in for Minecraft 1.21.1 (entity.EntityDimensions): an entity's width and height.
package net.minecraft;

public record class_4048(float width, float height, boolean fixed) {
    public static class_4048 method_18385(float width, float height) {
        return new class_4048(width, height, true);
    }

    public static class_4048 method_18384(float width, float height) {
        return new class_4048(width, height, false);
    }
}
