// Stand-in for Mojang's Blaze3D (com.mojang.blaze3d.platform.GlStateManager): the blend factors,
// kept as state.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private static class_4535 blendSource = class_4535.SRC_ALPHA;
    private static class_4534 blendDestination = class_4534.ONE_MINUS_SRC_ALPHA;

    private GlStateManager() {
    }

    public static void blendFunc(class_4535 source, class_4534 destination) {
        blendSource = source;
        blendDestination = destination;
    }

    public enum class_4535 {
        SRC_ALPHA,
        ONE
    }

    public enum class_4534 {
        ONE,
        ONE_MINUS_SRC_ALPHA
    }
}
