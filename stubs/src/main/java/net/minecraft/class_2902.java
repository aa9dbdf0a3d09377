// Stand-in for Minecraft 1.21.1 (world.Heightmap): which blocks count as the surface.
package net.minecraft;

import java.util.function.Predicate;

/**
 * Only two of the game's heightmap types are defined here.
 */
public final class class_2902 {
    private class_2902() {
    }

    public enum class_2903 {
        field_13194(state -> !state.method_26215()),
        field_13203(class_4970.class_4971::method_51366);

        private final Predicate<class_2680> blocks;

        class_2903(Predicate<class_2680> blocks) {
            this.blocks = blocks;
        }

        public Predicate<class_2680> method_16402() {
            return blocks;
        }
    }
}
