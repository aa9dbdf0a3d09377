package com.jaltatia.portalgun.aperture.button;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_2769;
import net.minecraft.class_3726;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

/**
 * Floor button holding only a PRESSED flag. ApertureButtonBlockEntity decides when it is pressed.
 */
public class ApertureButtonBlock extends class_2237 {
    public static final MapCodec<ApertureButtonBlock> CODEC = class_2248.method_54094(ApertureButtonBlock::new);
    public static final class_2746 PRESSED = class_2746.method_11825("pressed");

    /**
     * A full-width plate two sixteenths high, low enough for a cube or a player to step onto.
     */
    private static final class_265 SHAPE = class_2248.method_9541(0.0, 0.0, 0.0, 16.0, 2.0, 16.0);

    public ApertureButtonBlock(class_4970.class_2251 properties) {
        super(properties);
        // Buttons start released. Only ApertureButtonBlockEntity sets PRESSED to true.
        method_9590(this.field_10647.method_11664().method_11657(PRESSED, false));
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(new class_2769[]{PRESSED});
    }

    @Override
    @Nullable
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new ApertureButtonBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        // Detection and the signal source are both handled on the server only.
        return level.field_9236
                ? null
                : method_31618(type, FreaPortalGunMod.APERTURE_BUTTON_BLOCK_ENTITY,
                        (tickLevel, tickPos, tickState, blockEntity) -> ApertureButtonBlockEntity.tickServer(
                                tickLevel,
                                tickPos,
                                tickState,
                                blockEntity));
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    public void method_9536(
            class_2680 state,
            class_1937 level,
            class_2338 pos,
            class_2680 newState,
            boolean movedByPiston) {
        // A PRESSED toggle keeps the same block, so only a real replacement or removal drops the
        // signal source. The block entity is still present until super removes it.
        if (!state.method_27852(newState.method_26204()) && level.method_8321(pos) instanceof ApertureButtonBlockEntity button) {
            button.onDestroyed();
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }
}
