/*
 * Static wrapper that forwards portal-pair lookup and reset for one owner UUID to
 * PortalGunManager.
 */
package com.jaltatia.portalgun.portal;

import com.jaltatia.portalgun.PortalGunManager;
import com.jaltatia.portalgun.PortalPair;

public final class PortalPairRuntime {
    private PortalPairRuntime() {
    }

    public static PortalPair getOrCreate(java.util.UUID ownerId) {
        return PortalGunManager.getPortalPair(ownerId);
    }

    /**
     * Clears the owner's portals through PortalGunManager; this class keeps no state of its own.
     */
    public static void reset(java.util.UUID ownerId) {
        PortalGunManager.resetOwnerPortals(ownerId);
    }
}
