// Stand-in for Minecraft 1.21.1 (client.render.block.BlockRenderManager): draws a block state as a
// cube of six quads into the solid layer, and keeps how many vertices it drew for each block.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;

public class class_776 {
    private final Map<class_2960, Integer> drawnVertices = new LinkedHashMap<>();

    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        if (state.method_26217() != class_2464.field_11458) {
            return;
        }
        class_4588 consumer = vertexConsumers.getBuffer(class_1921.method_23577());
        Matrix4f pose = matrices.method_23760().method_23761();
        for (class_2350 face : class_2350.values()) {
            for (int corner = 0; corner < 4; corner++) {
                consumer.method_22918(pose, 0.5F + face.method_10148() * 0.5F, 0.5F + face.method_10164() * 0.5F, 0.5F + face.method_10165() * 0.5F)
                        .method_1336(255, 255, 255, 255).method_22913(0.0F, 0.0F).method_22922(overlay).method_60803(light)
                        .method_22914(face.method_10148(), face.method_10164(), face.method_10165());
            }
        }
        drawnVertices.merge(class_7923.field_41175.method_10221(state.method_26204()), class_2350.values().length * 4, Integer::sum);
    }

    /** The vertices drawn so far, by block id. */
    public Map<class_2960, Integer> getDrawnVertices() {
        return drawnVertices;
    }
}
