// Stand-in for Minecraft 1.21.1 (client.render.BufferRenderer): "draws" a built buffer by adding
// its vertices to a running count that a render pass reads.
package net.minecraft;

public final class class_286 {
    private static int drawnVertices;

    private class_286() {
    }

    public static void method_43433(class_9801 buffer) {
        drawnVertices += buffer.vertexCount();
    }

    /** The vertices drawn since the last call. */
    public static int takeDrawnVertices() {
        int drawn = drawnVertices;
        drawnVertices = 0;
        return drawn;
    }
}
