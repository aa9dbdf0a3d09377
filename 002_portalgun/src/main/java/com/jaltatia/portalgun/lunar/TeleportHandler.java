/*
 * Links two live portals into a pair: each is pointed at the other's dimension and origin, and
 * their rotations are adjusted to connect. Both then get teleporting on, no scale change, no fused
 * view and no mergeable rendering, before syncing to clients next tick.
 */
package com.jaltatia.portalgun.lunar;

import com.jaltatia.portalgun.PortalGunManager;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.portal.PortalManipulation;

public final class TeleportHandler {
	private TeleportHandler() {
	}

	public static void connectBidirectional(Portal a, Portal b) {
		// Does nothing if either portal is null or method_5805 returns false for it.
		if (a == null || b == null || !a.method_5805() || !b.method_5805()) {
			return;
		}

		PortalGunManager.preloadPortalPair(a, b);
		PortalAPI.setPortalTransformation(a, b.method_37908().method_27983(), b.getOriginPos(), null, 1.0D);
		PortalAPI.setPortalTransformation(b, a.method_37908().method_27983(), a.getOriginPos(), null, 1.0D);
		PortalManipulation.adjustRotationToConnect(a, b);

		a.setTeleportable(true);
		b.setTeleportable(true);
		a.setTeleportChangesScale(false);
		b.setTeleportChangesScale(false);
		a.setFuseView(false);
		b.setFuseView(false);
		a.renderingMergable = false;
		b.renderingMergable = false;
		a.disableDefaultAnimation();
		b.disableDefaultAnimation();
		a.reloadAndSyncToClientNextTick();
		b.reloadAndSyncToClientNextTick();
	}
}
