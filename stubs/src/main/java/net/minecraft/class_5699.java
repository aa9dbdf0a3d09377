// Stand-in for Minecraft 1.21.1 (util.dynamic.Codecs): shared codecs.
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_5699 {
    public static final Codec<Integer> field_33442 = Codec.intRange(1, Integer.MAX_VALUE);

    private class_5699() {
    }
}
