package com.jaltatia.portalgun.aperture.laser;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1750;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_2769;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

/**
 * A full block, so a beam stops on it. POWERED is set by LaserCatcherBlockEntity.setBeamPowered and
 * reaches doors through the signal network, not through redstone.
 */
public class LaserCatcherBlock extends class_2237 {
	public static final MapCodec<LaserCatcherBlock> CODEC = class_2237.method_54094(LaserCatcherBlock::new);
	public static final class_2753 FACING = class_2383.field_11177;
	public static final class_2746 POWERED = class_2741.field_12484;

	public LaserCatcherBlock(class_4970.class_2251 properties) {
		super(properties);
		// The default state is unpowered with a fixed facing; placement overrides the facing.
		this.method_9590(this.field_10647.method_11664().method_11657(POWERED, false).method_11657(FACING, class_2350.field_11043));
	}

	@Override
	protected MapCodec<? extends class_2237> method_53969() {
		return CODEC;
	}

	@Nullable
	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new LaserCatcherBlockEntity(pos, state);
	}

	/**
	 * Only the logical server gets a ticker; the catcher's signal source is kept on the server.
	 */
	@Nullable
	@Override
	public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
		return level.field_9236
			? null
			: method_31618(type, FreaPortalGunMod.LASER_CATCHER_BLOCK_ENTITY, (tickLevel, tickPos, tickState, tickBlockEntity) -> LaserCatcherBlockEntity.tickServer(tickLevel, tickPos, tickState, tickBlockEntity));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(new class_2769[]{FACING, POWERED});
	}

	/**
	 * Faces back toward the player who placed it, as the chamber's catcher faces back toward its
	 * emitter.
	 */
	@Nullable
	@Override
	public class_2680 method_9605(class_1750 context) {
		return this.method_9564().method_11657(FACING, context.method_8042().method_10153());
	}

	@Override
	public class_2464 method_9604(class_2680 state) {
		return class_2464.field_11458;
	}

	@Override
	public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
		// Toggling POWERED or FACING keeps the same block, so only a real replacement or removal
		// drops the signal source. The block entity is still present until super removes it.
		if (!state.method_27852(newState.method_26204()) && level.method_8321(pos) instanceof LaserCatcherBlockEntity catcher) {
			catcher.onDestroyed();
		}

		super.method_9536(state, level, pos, newState, movedByPiston);
	}
}
