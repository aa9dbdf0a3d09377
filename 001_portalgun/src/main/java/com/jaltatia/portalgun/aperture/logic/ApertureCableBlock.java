/*
 * A cable block with a boolean POWERED property that SignalPropagationService sets when the cable
 * is reached from a powered source, and whose two power methods report 12 while it is set. Placing
 * or removing the block registers or drops its node in the saved signal graph, and neighbour
 * changes request a network recompute. Each cable also gets an ApertureCableBlockEntity that
 * requests a recompute periodically on the server side.
 */
package com.jaltatia.portalgun.aperture.logic;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3726;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

public class ApertureCableBlock extends class_2237 {
    public static final MapCodec<ApertureCableBlock> CODEC = class_2248.method_54094(ApertureCableBlock::new);
    public static final class_2746 POWERED = class_2741.field_12484;

    /**
     * Centred box from 2 to 14 on every axis, returned as the shape whatever the state.
     */
    private static final class_265 SHAPE = class_2248.method_9541(2.0, 2.0, 2.0, 14.0, 14.0, 14.0);

    public ApertureCableBlock(class_4970.class_2251 properties) {
        super(properties);
        // Cables start with POWERED false; only SignalPropagationService.updateCables turns it on.
        method_9590(this.field_10647.method_11664().method_11657(POWERED, false));
    }

    @Override
    protected MapCodec<? extends class_2237> method_53969() {
        return CODEC;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // POWERED must be registered here because the constructor, the power methods and
        // updateCables all read or set it on every cable state.
        builder.method_11667(new class_2769[]{POWERED});
    }

    @Override
    @Nullable
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new ApertureCableBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        // No ticker when level.field_9236 is set; otherwise each tick goes to tickServer, which
        // itself returns early for levels that are not class_3218.
        return level.field_9236
                ? null
                : method_31618(type, FreaPortalGunMod.APERTURE_CABLE_BLOCK_ENTITY,
                        (tickLevel, tickPos, tickState, blockEntity) -> ApertureCableBlockEntity.tickServer(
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
    public void method_9615(
            class_2680 state,
            class_1937 level,
            class_2338 pos,
            class_2680 oldState,
            boolean movedByPiston) {
        super.method_9615(state, level, pos, oldState, movedByPiston);
        // Only runs when the previous block differed, so POWERED toggles written by updateCables,
        // which keep the same block, do not register the cable again.
        if (level instanceof class_3218 serverLevel && !state.method_27852(oldState.method_26204())) {
            SignalPropagationService.onCablePlaced(serverLevel, pos);
        }
    }

    @Override
    public void method_9536(
            class_2680 state,
            class_1937 level,
            class_2338 pos,
            class_2680 newState,
            boolean movedByPiston) {
        // Same-block replacements such as POWERED toggles skip this, so the saved node survives
        // power changes; the removal is recorded before the superclass handling runs.
        if (level instanceof class_3218 serverLevel && !state.method_27852(newState.method_26204())) {
            SignalPropagationService.onCableRemoved(serverLevel, pos);
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void method_9612(
            class_2680 state,
            class_1937 level,
            class_2338 pos,
            class_2248 block,
            class_2338 fromPos,
            boolean isMoving) {
        super.method_9612(state, level, pos, block, fromPos, isMoving);
        // A neighbour change only flags the dimension; the recompute itself happens on the next
        // SignalPropagationService.tick.
        if (level instanceof class_3218 serverLevel) {
            SignalPropagationService.markDirty(serverLevel);
        }
    }

    @Override
    public boolean method_9506(class_2680 state) {
        return true;
    }

    @Override
    public int method_9524(class_2680 state, class_1922 level, class_2338 pos, class_2350 direction) {
        // The direction is ignored, so a powered cable reports 12 on every side and 0 when
        // unpowered.
        return state.method_11654(POWERED) ? 12 : 0;
    }

    @Override
    public int method_9603(class_2680 state, class_1922 level, class_2338 pos, class_2350 direction) {
        // Delegates so both power queries give the same value.
        return method_9524(state, level, pos, direction);
    }
}
