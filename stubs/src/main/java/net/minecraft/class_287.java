// Stand-in for Minecraft 1.21.1 (client.render.BufferBuilder): counts the vertices it is given.
package net.minecraft;

public class class_287 implements class_4588 {
    private int vertices;

    @Override
    public class_4588 method_22912(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        return this;
    }

    @Override
    public class_4588 method_22922(int overlay) {
        return this;
    }

    @Override
    public class_4588 method_60803(int light) {
        return this;
    }

    @Override
    public class_4588 method_22914(float x, float y, float z) {
        return this;
    }

    /**
     * An empty builder gives a zero-vertex buffer here, where the game's end throws
     * IllegalStateException.
     */
    public class_9801 method_60800() {
        return new class_9801(vertices);
    }
}
