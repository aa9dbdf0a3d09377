// Stand-in for Minecraft 1.21.1 (block.AbstractBlock): the overridable behaviour of a block and of
// its states, with the game's defaults (a full solid cube that emits no power).
package net.minecraft;

import com.mojang.serialization.MapCodec;

import java.util.Map;

public abstract class class_4970 {
    protected final class_2251 settings;

    protected class_4970(class_2251 settings) {
        this.settings = settings;
    }

    protected abstract MapCodec<? extends class_2248> method_53969();

    protected static <B extends class_2248> MapCodec<B> method_54094(java.util.function.Function<class_2251, B> factory) {
        // Decodes no fields, so every decode builds the block from fresh default settings, while
        // the game's codec reads the block's settings.
        return MapCodec.unit(() -> factory.apply(class_2251.method_9637()));
    }

    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        // Air settings give an empty shape here, but the game's default is always a full cube and
        // air blocks override it.
        return settings.air ? class_259.method_1073() : class_259.method_1077();
    }

    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return settings.collidable ? state.method_26172(world, pos, context) : class_259.method_1073();
    }

    protected class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state;
    }

    protected class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state;
    }

    protected boolean method_9506(class_2680 state) {
        return false;
    }

    protected int method_9524(class_2680 state, class_1922 world, class_2338 pos, class_2350 direction) {
        return 0;
    }

    protected int method_9603(class_2680 state, class_1922 world, class_2338 pos, class_2350 direction) {
        return 0;
    }

    protected void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {
    }

    /** Drops the block entity when the block itself changes, as the game does. */
    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (state.method_31709() && !state.method_27852(newState.method_26204())) {
            world.removeBlockEntity(pos);
        }
    }

    protected void method_9612(class_2680 state, class_1937 world, class_2338 pos, class_2248 sourceBlock, class_2338 sourcePos, boolean notify) {
    }

    /** AbstractBlock.Settings: the block's material-like settings. */
    public static class class_2251 {
        class_3620 mapColor = class_3620.field_16008;
        float hardness;
        float resistance;
        class_2498 sounds = class_2498.field_11544;
        boolean opaque = true;
        boolean collidable = true;
        boolean air;

        public static class_2251 method_9637() {
            return new class_2251();
        }

        public class_2251 method_31710(class_3620 color) {
            this.mapColor = color;
            return this;
        }

        /**
         * A negative resistance is stored as given, while the game clamps it to zero.
         */
        public class_2251 method_9629(float hardness, float resistance) {
            this.hardness = hardness;
            this.resistance = resistance;
            return this;
        }

        public class_2251 method_9626(class_2498 sounds) {
            this.sounds = sounds;
            return this;
        }

        public class_2251 method_22488() {
            this.opaque = false;
            return this;
        }

        /**
         * Also turns off collision and opacity here, while the game's air setting only marks the
         * block as air, and those two are set separately.
         */
        public class_2251 method_26250() {
            this.air = true;
            this.collidable = false;
            this.opaque = false;
            return this;
        }
    }

    /** AbstractBlock.AbstractBlockState: a block with property values, asking its block. */
    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
            super(block, values);
        }

        public class_2248 method_26204() {
            return owner;
        }

        public boolean method_27852(class_2248 block) {
            return owner == block;
        }

        public boolean method_26215() {
            return owner.settings.air;
        }

        public boolean method_31709() {
            return owner instanceof class_2343;
        }

        public class_265 method_26172(class_1922 world, class_2338 pos, class_3726 context) {
            return owner.method_9530(asBlockState(), world, pos, context);
        }

        public class_265 method_26194(class_1922 world, class_2338 pos, class_3726 context) {
            return owner.method_9549(asBlockState(), world, pos, context);
        }

        public class_265 method_26220(class_1922 world, class_2338 pos) {
            return method_26194(world, pos, class_3726.method_16194());
        }

        /** Whether the block stops movement: it has a collision shape. */
        public boolean method_51366() {
            return !method_26215() && !method_26220(class_2189.field_9768, class_2338.field_10980).method_1110();
        }

        public boolean method_26225() {
            return owner.settings.opaque && !method_26215();
        }

        public class_2464 method_26217() {
            return owner.method_9604(asBlockState());
        }

        public void method_26182(class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {
            owner.method_9615(asBlockState(), world, pos, oldState, notify);
        }

        public void method_26197(class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
            owner.method_9536(asBlockState(), world, pos, newState, moved);
        }

        public void method_26181(class_1937 world, class_2338 pos, class_2248 sourceBlock, class_2338 sourcePos, boolean notify) {
            owner.method_9612(asBlockState(), world, pos, sourceBlock, sourcePos, notify);
        }

        protected abstract class_2680 asBlockState();
    }
}
