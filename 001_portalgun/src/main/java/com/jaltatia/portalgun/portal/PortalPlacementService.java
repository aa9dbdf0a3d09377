/*
 * Static wrapper that forwards a player's request to place a portal of one color to
 * PortalGunManager.
 */
package com.jaltatia.portalgun.portal;

import com.jaltatia.portalgun.PortalColor;
import com.jaltatia.portalgun.PortalGunManager;

import net.minecraft.class_3222;

public final class PortalPlacementService {
    private PortalPlacementService() {
    }

    /**
     * Returns the manager's boolean result unchanged.
     */
    public static boolean placePortal(class_3222 player, PortalColor color) {
        return PortalGunManager.placePortal(player, color);
    }
}
