// Stand-in for Minecraft 1.21.1 (world.gen.feature.Feature): generates something into a world at
// an origin, from a config decoded with the feature's codec.
package net.minecraft;

import com.mojang.serialization.Codec;

public abstract class class_3031<FC extends class_3037> {
    private final Codec<FC> codec;

    public class_3031(Codec<FC> codec) {
        this.codec = codec;
    }

    public Codec<FC> getCodec() {
        return codec;
    }

    public abstract boolean method_13151(class_5821<FC> context);

    public boolean generateIfValid(FC config, class_5281 world, class_5819 random, class_2338 origin) {
        return method_13151(new class_5821<>(world, random, origin, config));
    }
}
