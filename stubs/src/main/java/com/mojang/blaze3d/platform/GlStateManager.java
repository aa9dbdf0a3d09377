// Stand-in for Mojang's Blaze3D (com.mojang.blaze3d.platform.GlStateManager): only the blend
// factors that callers name.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    public enum class_4535 {
        SRC_ALPHA
    }

    public enum class_4534 {
        ONE
    }
}
