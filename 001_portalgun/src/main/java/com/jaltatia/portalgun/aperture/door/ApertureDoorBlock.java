/*
 * Defines a door block with an OPEN property and a horizontal FACING property, backed by a block
 * entity that ticks only on the server and decides when the door opens and closes. On placement,
 * FACING is set opposite to the direction the placement context reports, and rotation and
 * mirroring remap it. While closed, the door's shape is a thin, full-height slab through the
 * block's centre, and while open the shape is empty. When the block is replaced by a different
 * block, it marks SignalPropagationService dirty for the server level before the base removal
 * logic runs.
 */
package com.jaltatia.portalgun.aperture.door;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.aperture.logic.SignalPropagationService;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2415;
import net.minecraft.class_2464;
import net.minecraft.class_2470;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3726;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

public class ApertureDoorBlock extends class_2237 {
	public static final MapCodec<ApertureDoorBlock> CODEC = class_2237.method_54094(ApertureDoorBlock::new);
	public static final class_2746 OPEN = class_2741.field_12537;
	public static final class_2753 FACING = class_2383.field_11177;
	/**
	 * Coordinates are in sixteenths of a block: 7..9 on z gives a 2-unit-thick slab centred in the
	 * block, spanning the full width on x and the full height; the east-west box is the same slab
	 * turned onto the other horizontal axis.
	 */
	private static final class_265 CLOSED_NORTH_SOUTH = class_2237.method_9541(0.0, 0.0, 7.0, 16.0, 16.0, 9.0);
	private static final class_265 CLOSED_EAST_WEST = class_2237.method_9541(7.0, 0.0, 0.0, 9.0, 16.0, 16.0);

	public ApertureDoorBlock(class_4970.class_2251 properties) {
		super(properties);
		// The default state is closed and facing north; placement replaces FACING through
		// method_9605.
		this.method_9590(this.field_10647.method_11664().method_11657(OPEN, false).method_11657(FACING, class_2350.field_11043));
	}

	protected MapCodec<? extends class_2237> method_53969() {
		return CODEC;
	}

	@Nullable
	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new ApertureDoorBlockEntity(pos, state);
	}

	@Nullable
	public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
		// A client-side level gets no ticker, so opening and closing are decided only by the
		// server tick; the helper is given both the requested type and APERTURE_DOOR_BLOCK_ENTITY
		// to match.
		return level.field_9236
			? null
			: method_31618(type, FreaPortalGunMod.APERTURE_DOOR_BLOCK_ENTITY, (tickLevel, tickPos, tickState, tickBlockEntity) -> ApertureDoorBlockEntity.tickServer(tickLevel, tickPos, tickState, tickBlockEntity));
	}

	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(new class_2769[]{OPEN, FACING});
	}

	@Nullable
	public class_2680 method_9605(class_1750 context) {
		// Stores the opposite of the context's direction; for example, a context direction of
		// south gives FACING north.
		return this.method_9564().method_11657(FACING, context.method_8042().method_10153());
	}

	public class_2680 method_9598(class_2680 state, class_2470 rotation) {
		return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
	}

	public class_2680 method_9569(class_2680 state, class_2415 mirror) {
		// Mirroring is turned into a rotation derived from the current FACING and then applied
		// through method_9598, so both paths share one remapping.
		return this.method_9598(state, mirror.method_10345(state.method_11654(FACING)));
	}

	public class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
		// An open door has an empty shape; method_9530 returns this same result, so both shapes
		// vanish together.
		if (state.method_11654(OPEN)) {
			return class_259.method_1073();
		}

		// North or south facing (the z axis) uses the slab that spans x; east or west facing uses
		// the slab that spans z.
		return state.method_11654(FACING).method_10166() == class_2350.class_2351.field_11051 ? CLOSED_NORTH_SOUTH : CLOSED_EAST_WEST;
	}

	public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
		return this.method_9549(state, level, pos, context);
	}

	public class_2464 method_9604(class_2680 state) {
		return class_2464.field_11458;
	}

	@Override
	public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
		// Only a server level is notified, and only when the block itself changes; a same-block
		// state change such as toggling OPEN does not mark the network dirty.
		if (level instanceof class_3218 serverLevel && !state.method_27852(newState.method_26204())) {
			SignalPropagationService.markDirty(serverLevel);
		}

		super.method_9536(state, level, pos, newState, movedByPiston);
	}
}
