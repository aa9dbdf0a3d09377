package com.jaltatia.portalgun;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * One owner's blue and orange portals. Either slot may be null while that colour is not placed.
 */
public final class PortalPair {
    private Portal blue;
    private Portal orange;

    public Portal get(PortalColor color) {
        return color == PortalColor.BLUE ? blue : orange;
    }

    public Portal getBlue() {
        return blue;
    }

    public Portal getOrange() {
        return orange;
    }

    public void set(PortalColor color, Portal portal) {
        if (color == PortalColor.BLUE) {
            blue = portal;
        } else {
            orange = portal;
        }
    }
}
