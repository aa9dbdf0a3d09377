/*
 * Spawns an ApertureCubeEntity of this item's fixed type beside the clicked block face, on the
 * server only, and uses up one item unless the user is in creative mode.
 */
package com.jaltatia.portalgun.aperture.cube;

import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1838;
import net.minecraft.class_243;
import net.minecraft.class_3218;

public class CubePlacerItem extends class_1792 {
	private final CubeType cubeType;

	public CubePlacerItem(class_1792.class_1793 properties, CubeType cubeType) {
		super(properties);
		this.cubeType = cubeType;
	}

	@Override
	public class_1269 method_7884(class_1838 context) {
		if (!(context.method_8045() instanceof class_3218 level)) {
			return class_1269.field_5812;
		}
		// Bottom center of the neighbouring block, raised 0.01; clicking the top of (4, 64, 7)
		// gives (4.5, 65.01, 7.5).
		class_243 spawnPos = class_243.method_24955(context.method_8037().method_10093(context.method_8038()))
			.method_1031(0.0, 0.01, 0.0);
		ApertureCubeEntity cube = ApertureCubeEntity.create(level, cubeType, spawnPos);
		if (!level.method_8649(cube)) {
			return class_1269.field_5814;
		}
		if (context.method_8036() == null || !context.method_8036().method_31549().field_7477) {
			context.method_8041().method_7934(1);
		}
		return class_1269.field_21466;
	}
}
