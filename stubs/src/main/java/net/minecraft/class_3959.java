// Stand-in for Minecraft 1.21.1 (world.RaycastContext): the segment and the shape kind to test.
package net.minecraft;

public class class_3959 {
    private final class_243 start;
    private final class_243 end;
    private final class_3960 shapeType;
    private final class_3726 shapeContext;

    public class_3959(class_243 start, class_243 end, class_3960 shapeType, class_242 fluidHandling, class_1297 entity) {
        this.start = start;
        this.end = end;
        this.shapeType = shapeType;
        this.shapeContext = class_3726.method_16195(entity);
    }

    public class_243 getStart() {
        return start;
    }

    public class_243 getEnd() {
        return end;
    }

    public class_265 getShape(class_2680 state, class_1922 world, class_2338 pos) {
        return shapeType == class_3960.field_17558
                ? state.method_26194(world, pos, shapeContext)
                : state.method_26172(world, pos, shapeContext);
    }

    public enum class_3960 {
        field_17558,
        field_17559
    }

    /** Fluids are not modelled by the stand-in, so every handling ignores them. */
    public enum class_242 {
        field_1348
    }
}
