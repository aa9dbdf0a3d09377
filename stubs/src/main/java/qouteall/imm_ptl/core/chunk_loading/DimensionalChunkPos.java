// Stand-in for Immersive Portals (DimensionalChunkPos): a chunk position in a dimension.
package qouteall.imm_ptl.core.chunk_loading;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

public record DimensionalChunkPos(class_5321<class_1937> dimension, int x, int z) {
    public DimensionalChunkPos(class_5321<class_1937> dimension, class_1923 pos) {
        this(dimension, pos.field_9181, pos.field_9180);
    }

    @Override
    public String toString() {
        return dimension.method_29177() + "[" + x + ", " + z + "]";
    }
}
