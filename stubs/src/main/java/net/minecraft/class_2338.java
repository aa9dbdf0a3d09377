// Stand-in for Minecraft 1.21.1 (util.math.BlockPos): a block position, packed into a long as the
// game does (26 bits x, 26 bits z, 12 bits y).
package net.minecraft;

public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public class_2338(class_2382 pos) {
        this(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    public static long method_10064(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static class_2338 method_10092(long packed) {
        int x = (int) (packed >> 38);
        int y = (int) (packed << 52 >> 52);
        int z = (int) (packed << 26 >> 38);
        return new class_2338(x, y, z);
    }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338(class_3532.method_15357(x), class_3532.method_15357(y), class_3532.method_15357(z));
    }

    public static class_2338 method_49638(class_2374 pos) {
        return method_49637(pos.method_10216(), pos.method_10214(), pos.method_10215());
    }

    public long method_10063() {
        return method_10064(method_10263(), method_10264(), method_10260());
    }

    /**
     * Always makes a new position, even for a zero offset, where the game's BlockPos returns
     * itself.
     */
    public class_2338 method_10069(int dx, int dy, int dz) {
        return new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    public class_2338 method_10084() {
        return method_10086(1);
    }

    public class_2338 method_10086(int distance) {
        return method_10069(0, distance, 0);
    }

    public class_2338 method_10074() {
        return method_10069(0, -1, 0);
    }

    public class_2338 method_10093(class_2350 direction) {
        class_2382 v = direction.method_10163();
        return method_10069(v.method_10263(), v.method_10264(), v.method_10260());
    }

    public class_2338 method_10062() {
        return this;
    }

    /** Mutable position for loops; the world copies it before keeping it. */
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        public class_2339 method_10103(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public class_2339 method_33098(int y) {
            this.y = y;
            return this;
        }

        @Override
        public class_2338 method_10062() {
            return new class_2338(x, y, z);
        }
    }
}
