// Stand-in for Minecraft 1.21.1 (util.shape.VoxelShape): a block-local shape made of boxes, with
// the ray test the world's raycast needs.
package net.minecraft;

import java.util.List;

public final class class_265 {
    private final List<class_238> boxes;

    class_265(List<class_238> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean method_1110() {
        return boxes.isEmpty();
    }

    public List<class_238> method_1090() {
        return boxes;
    }

    /** The shape's largest coordinate on an axis; negative infinity for an empty shape. */
    public double method_1105(class_2350.class_2351 axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (class_238 box : boxes) {
            max = Math.max(max, switch (axis) {
                case field_11048 -> box.field_1320;
                case field_11052 -> box.field_1325;
                case field_11051 -> box.field_1324;
            });
        }
        return max;
    }

    /**
     * The first point where the segment from start to end enters this shape placed at pos, with
     * the face it enters through; null on a miss.
     */
    public class_3965 method_1092(class_243 start, class_243 end, class_2338 pos) {
        class_3965 best = null;
        double bestT = Double.POSITIVE_INFINITY;
        class_243 delta = end.method_1020(start);
        for (class_238 local : boxes) {
            class_238 box = local.method_989(pos.method_10263(), pos.method_10264(), pos.method_10260());
            double[] hit = RayBox.intersect(start, delta, box);
            if (hit != null && hit[0] < bestT) {
                bestT = hit[0];
                class_243 point = start.method_1019(delta.method_1021(hit[0]));
                best = new class_3965(point, class_2350.values()[(int) hit[1]], pos, false);
            }
        }
        return best;
    }

    /** Slab test of a segment against a box: entry fraction and the entered face's ordinal. */
    static final class RayBox {
        private RayBox() {
        }

        static double[] intersect(class_243 start, class_243 delta, class_238 box) {
            double tMin = 0.0D;
            double tMax = 1.0D;
            int face = -1;
            double[] s = {start.field_1352, start.field_1351, start.field_1350};
            double[] d = {delta.field_1352, delta.field_1351, delta.field_1350};
            double[] lo = {box.field_1323, box.field_1322, box.field_1321};
            double[] hi = {box.field_1320, box.field_1325, box.field_1324};
            // Faces entered when moving positive / negative along x, y, z.
            class_2350[] minFace = {class_2350.field_11039, class_2350.field_11033, class_2350.field_11043};
            class_2350[] maxFace = {class_2350.field_11034, class_2350.field_11036, class_2350.field_11035};
            for (int axis = 0; axis < 3; axis++) {
                if (Math.abs(d[axis]) < 1.0E-12D) {
                    if (s[axis] < lo[axis] || s[axis] > hi[axis]) {
                        return null;
                    }
                    continue;
                }
                double t1 = (lo[axis] - s[axis]) / d[axis];
                double t2 = (hi[axis] - s[axis]) / d[axis];
                class_2350 enter = d[axis] > 0 ? minFace[axis] : maxFace[axis];
                double near = Math.min(t1, t2);
                double far = Math.max(t1, t2);
                if (near > tMin) {
                    tMin = near;
                    face = enter.ordinal();
                }
                tMax = Math.min(tMax, far);
                if (tMin > tMax) {
                    return null;
                }
            }
            if (face < 0) {
                // The segment starts inside the box: report the face opposite the motion.
                double ax = Math.abs(d[0]);
                double ay = Math.abs(d[1]);
                double az = Math.abs(d[2]);
                int axis = ax >= ay && ax >= az ? 0 : ay >= az ? 1 : 2;
                face = (d[axis] > 0 ? minFace[axis] : maxFace[axis]).ordinal();
            }
            return new double[] {tMin, face};
        }
    }
}
