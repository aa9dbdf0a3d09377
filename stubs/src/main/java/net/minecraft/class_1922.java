// Stand-in for Minecraft 1.21.1 (world.BlockView): read access to blocks, and the block raycast.
package net.minecraft;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);

    class_2586 method_8321(class_2338 pos);

    /**
     * Walks the blocks along the segment in order and returns the first hit on the shape the
     * context asks for (outline or collider); a miss reports the segment's end.
     */
    default class_3965 method_17742(class_3959 context) {
        // Only block shapes are tested; the game also tests the context's fluid shape and keeps
        // the nearer hit.
        class_243 start = context.getStart();
        class_243 end = context.getEnd();
        class_243 delta = end.method_1020(start);
        int x = class_3532.method_15357(start.field_1352);
        int y = class_3532.method_15357(start.field_1351);
        int z = class_3532.method_15357(start.field_1350);
        int endX = class_3532.method_15357(end.field_1352);
        int endY = class_3532.method_15357(end.field_1351);
        int endZ = class_3532.method_15357(end.field_1350);
        int stepX = Double.compare(delta.field_1352, 0.0D);
        int stepY = Double.compare(delta.field_1351, 0.0D);
        int stepZ = Double.compare(delta.field_1350, 0.0D);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta.field_1352);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta.field_1351);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / delta.field_1350);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - start.field_1352 : start.field_1352 - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - start.field_1351 : start.field_1351 - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - start.field_1350 : start.field_1350 - z);
        // Unlike the game, which misses at once when start equals end, the block holding that
        // point is still tested.
        while (true) {
            class_2338 pos = new class_2338(x, y, z);
            class_265 shape = context.getShape(method_8320(pos), this, pos);
            class_3965 hit = shape.method_1092(start, end, pos);
            if (hit != null) {
                return hit;
            }
            if (x == endX && y == endY && z == endZ) {
                break;
            }
            if (tMaxX > 1.0D && tMaxY > 1.0D && tMaxZ > 1.0D) {
                break;
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        class_2350 side = class_2350.method_10147((float) -delta.field_1352, (float) -delta.field_1351, (float) -delta.field_1350);
        return class_3965.method_17778(end, side, class_2338.method_49638(end));
    }
}
