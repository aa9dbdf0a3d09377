/*
 * Names the two portal colours, each with a lowercase id used in per-owner tags and an RGB
 * particle colour; opposite swaps one for the other.
 */
package com.jaltatia.portalgun;

import java.util.UUID;

import org.joml.Vector3f;

public enum PortalColor {
    BLUE("blue", new Vector3f(0.2F, 0.55F, 1.0F)),
    ORANGE("orange", new Vector3f(1.0F, 0.55F, 0.1F));

    private final String id;
    private final Vector3f particleColor;

    PortalColor(String id, Vector3f particleColor) {
        this.id = id;
        this.particleColor = particleColor;
    }

    /**
     * ORANGE gives "acme_portal_gun:orange:" followed by the owner's UUID, so each owner gets one
     * distinct tag per colour.
     */
    public String tagFor(UUID ownerId) {
        return FreaPortalGunMod.MOD_ID + ":" + id + ":" + ownerId;
    }

    public PortalColor opposite() {
        return this == BLUE ? ORANGE : BLUE;
    }

    public Vector3f particleColor() {
        return particleColor;
    }
}
