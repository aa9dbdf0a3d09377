package com.jaltatia.portalgun.aperture.cube;

/**
 * Saved and synced by ordinal, so constants must keep their order.
 */
public enum CubeType {
	WEIGHTED,
	COMPANION;

	private static final CubeType[] VALUES = values();

	/**
	 * An id outside the known ordinals decodes to WEIGHTED, the default type.
	 */
	public static CubeType byId(int id) {
		if (id < 0 || id >= VALUES.length) {
			return WEIGHTED;
		}
		return VALUES[id];
	}
}
