// Stand-in for Minecraft 1.21.1 (client.texture.SpriteAtlasTexture).
package net.minecraft;

/**
 * Only the block atlas id is defined here, and no atlas can be built from this class.
 */
public final class class_1059 {
    public static final class_2960 field_5275 = class_2960.method_60654("textures/atlas/blocks.png");

    private class_1059() {
    }
}
