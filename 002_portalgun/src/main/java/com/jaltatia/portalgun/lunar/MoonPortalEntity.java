/*
 * Spawns a portal at a given center and axes that points back into its own dimension. It is tagged
 * with the owner's color tag plus a lunar suffix and starts non-teleportable. A null from
 * createSurfacePortal is returned without spawning anything.
 */
package com.jaltatia.portalgun.lunar;

import com.jaltatia.portalgun.PortalColor;
import com.jaltatia.portalgun.PortalGunManager;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;

import qouteall.imm_ptl.core.portal.Portal;

public final class MoonPortalEntity {
	private MoonPortalEntity() {
	}

	public static Portal spawn(class_3218 level, UUID ownerId, PortalColor color, class_243 center, class_243 axisW, class_243 axisH) {
		PortalGunManager.PlacementData placement = new PortalGunManager.PlacementData(
			center,
			axisW,
			axisH,
			PortalGunManager.airSupport(level.method_27983(), class_2338.method_49638(center))
		);

		Portal portal = PortalGunManager.createSurfacePortal(level, placement);
		if (portal == null) {
			return null;
		}

		portal.portalTag = color.tagFor(ownerId) + ":lunar";
		portal.setDestinationDimension(level.method_27983());
		portal.setDestination(center);
		// The destination is the portal's own dimension and center, so teleporting is switched off
		// here.
		portal.setTeleportable(false);
		portal.setTeleportChangesScale(false);
		portal.setFuseView(false);
		portal.renderingMergable = false;
		portal.setCrossPortalCollisionEnabled(true);
		portal.disableDefaultAnimation();
		level.method_8649(portal);
		return portal;
	}
}
