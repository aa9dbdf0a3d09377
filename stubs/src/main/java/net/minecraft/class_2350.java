// Stand-in for Minecraft 1.21.1 (util.math.Direction): the six block faces, in the game's order.
package net.minecraft;

import java.util.Iterator;
import java.util.List;

public enum class_2350 {
    field_11033(0, -1, 0, "down"),
    field_11036(0, 1, 0, "up"),
    field_11043(0, 0, -1, "north"),
    field_11035(0, 0, 1, "south"),
    field_11039(-1, 0, 0, "west"),
    field_11034(1, 0, 0, "east");

    private final class_2382 vector;
    private final String name;

    class_2350(int x, int y, int z, String name) {
        this.vector = new class_2382(x, y, z);
        this.name = name;
    }

    public class_2382 method_10163() {
        return vector;
    }

    public int method_10148() {
        return vector.method_10263();
    }

    public int method_10164() {
        return vector.method_10264();
    }

    public int method_10165() {
        return vector.method_10260();
    }

    public class_2350 method_10153() {
        return switch (this) {
            case field_11033 -> field_11036;
            case field_11036 -> field_11033;
            case field_11043 -> field_11035;
            case field_11035 -> field_11043;
            case field_11039 -> field_11034;
            case field_11034 -> field_11039;
        };
    }

    public class_2351 method_10166() {
        return vector.method_10263() != 0 ? class_2351.field_11048 : vector.method_10264() != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }

    /** Clockwise when seen from above; vertical directions have no horizontal turn. */
    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /** The direction whose vector points most along (x, y, z). */
    public static class_2350 method_10147(float x, float y, float z) {
        class_2350 best = field_11043;
        // Starting below every dot product makes a zero vector give down, the first constant; the
        // game's Direction starts at Float.MIN_VALUE, so a zero vector gives north there.
        float bestDot = Float.NEGATIVE_INFINITY;
        for (class_2350 direction : values()) {
            float dot = x * direction.method_10148() + y * direction.method_10164() + z * direction.method_10165();
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    /** Horizontal direction for a yaw in degrees (0 = south, 90 = west). */
    public static class_2350 method_10150(double yaw) {
        int index = class_3532.method_15357(yaw / 90.0D + 0.5D) & 3;
        return new class_2350[] {field_11035, field_11039, field_11043, field_11034}[index];
    }

    @Override
    public String toString() {
        return name;
    }

    public enum class_2351 {
        field_11048("x"),
        field_11052("y"),
        field_11051("z");

        private final String name;

        class_2351(String name) {
            this.name = name;
        }

        public boolean method_10178() {
            return this == field_11052;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Only the horizontal group is here; the game's Direction.Type also has a vertical one.
     */
    public enum class_2353 implements Iterable<class_2350> {
        field_11062(List.of(field_11043, field_11034, field_11035, field_11039));

        private final List<class_2350> directions;

        class_2353(List<class_2350> directions) {
            this.directions = directions;
        }

        @Override
        public Iterator<class_2350> iterator() {
            return directions.iterator();
        }
    }
}
