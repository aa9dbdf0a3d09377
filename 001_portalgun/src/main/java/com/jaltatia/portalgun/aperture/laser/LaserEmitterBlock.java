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
import net.minecraft.class_2753;
import net.minecraft.class_2769;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

/**
 * Fires a beam out of its FACING side; LaserBeamRuntime traces it on every server tick.
 */
public class LaserEmitterBlock extends class_2237 {
	public static final MapCodec<LaserEmitterBlock> CODEC = class_2237.method_54094(LaserEmitterBlock::new);
	public static final class_2753 FACING = class_2383.field_11177;

	public LaserEmitterBlock(class_4970.class_2251 properties) {
		super(properties);
		// The default state has a fixed facing; placement overrides it.
		this.method_9590(this.field_10647.method_11664().method_11657(FACING, class_2350.field_11043));
	}

	@Override
	protected MapCodec<? extends class_2237> method_53969() {
		return CODEC;
	}

	@Nullable
	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new LaserEmitterBlockEntity(pos, state);
	}

	/**
	 * Only the logical server gets a ticker; beams and catcher power are decided on the server.
	 */
	@Nullable
	@Override
	public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
		return level.field_9236
			? null
			: method_31618(type, FreaPortalGunMod.LASER_EMITTER_BLOCK_ENTITY, (tickLevel, tickPos, tickState, tickBlockEntity) -> LaserEmitterBlockEntity.tickServer(tickLevel, tickPos, tickState, tickBlockEntity));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(new class_2769[]{FACING});
	}

	/**
	 * Faces the way the player looks, so the beam fires away from the player who placed it.
	 */
	@Nullable
	@Override
	public class_2680 method_9605(class_1750 context) {
		return this.method_9564().method_11657(FACING, context.method_8042());
	}

	@Override
	public class_2464 method_9604(class_2680 state) {
		return class_2464.field_11458;
	}
}
