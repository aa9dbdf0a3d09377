// Stand-in for Minecraft 1.21.1 (client.render.VertexFormats).
package net.minecraft;

public final class class_290 {
    public static final class_293 field_1576 = new class_293("position_color");

    private class_290() {
    }
}
