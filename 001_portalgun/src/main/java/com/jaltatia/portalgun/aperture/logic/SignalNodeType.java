/*
 * Kinds of signal node; ApertureSignalGraphSavedData saves them by name.
 */
package com.jaltatia.portalgun.aperture.logic;

public enum SignalNodeType {
    BUTTON,
    CATCHER,
    DOOR,
    CABLE
}
