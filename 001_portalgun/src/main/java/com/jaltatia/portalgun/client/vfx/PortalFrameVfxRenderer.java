/*
 * Computes per-frame style values for a portal's frame from its age, a time value and the color
 * side, and returns them as a FrameProfile. Three rim colors are sampled from a drifting two-step
 * gradient and blended with fixed base colors. An eased opening progress scales alpha and
 * thickness, while a sine pulse keyed to the portal's method_5628 value varies thickness.
 */
package com.jaltatia.portalgun.client.vfx;

import net.minecraft.class_243;
import net.minecraft.class_3532;

import qouteall.imm_ptl.core.portal.Portal;

public final class PortalFrameVfxRenderer {
    private static final class_243 BLUE_BASE_PRIMARY = new class_243(0.16D, 0.62D, 1.0D);
    private static final class_243 BLUE_BASE_ACCENT = new class_243(0.78D, 0.95D, 1.0D);
    private static final class_243 ORANGE_BASE_PRIMARY = new class_243(1.0D, 0.56D, 0.09D);
    private static final class_243 ORANGE_BASE_ACCENT = new class_243(1.0D, 0.87D, 0.52D);
    private static final double FRAME_OPEN_TICKS = 8.0D;

    private PortalFrameVfxRenderer() {
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * Thickness is capped at 60% of the smaller of outerWidth and outerHeight, so very small
     * frames stay within their size.
     */
    public static FrameProfile profile(Portal portal, boolean bluePortal, double time, float tickDelta, double outerWidth, double outerHeight) {
        class_243 basePrimary = bluePortal ? BLUE_BASE_PRIMARY : ORANGE_BASE_PRIMARY;
        class_243 baseAccent = bluePortal ? BLUE_BASE_ACCENT : ORANGE_BASE_ACCENT;

        // Portal "opening" animation progress (0 -> 1 over a few ticks).
        double open = class_3532.method_15350((portal.field_6012 + tickDelta) / FRAME_OPEN_TICKS, 0.0D, 1.0D);
        // Example: with field_6012 at 2 and tickDelta 0 the raw progress is 0.25, which eases to 1
        // - 0.75³ ≈ 0.578, giving openAlpha ≈ 0.68 and opening ≈ 0.42; from age 8 on, open is 1.
        open = 1.0D - Math.pow(1.0D - open, 3.0D); // ease-out cubic
        double opening = 1.0D - open;
        double openAlpha = 0.25D + 0.75D * open;

        // Pulse stays between 0.44 and 1.0; adding the method_5628 term means portals with
        // different values pulse out of step.
        double pulse = 0.72D + 0.28D * Math.sin(time * 0.17D + portal.method_5628() * 0.81D);
        double chromaPhase = time * 0.085D + portal.method_5628() * 0.19D;
        // The offsets 0, 1.35 and 2.55 sample three different points of the same moving gradient.
        class_243 flowA = animatedRimColor(bluePortal, chromaPhase, 0.0D);
        class_243 flowB = animatedRimColor(bluePortal, chromaPhase, 1.35D);
        class_243 flowC = animatedRimColor(bluePortal, chromaPhase, 2.55D);

        // Blend the base colors with the animated rim gradient.
        class_243 primary = mixColor(basePrimary, flowA, 0.62D);
        class_243 accent = mixColor(baseAccent, flowB, 0.66D);
        class_243 hot = mixColor(flowC, new class_243(1.0D, 1.0D, 1.0D), 0.34D);

        // With pulse 1 and open 1 the thickness is 0.069; with open 0 it is scaled down to 72% of
        // that.
        double thickness = 0.055D + 0.014D * pulse;
        thickness *= 0.72D + 0.28D * open;
        thickness = Math.min(thickness, Math.min(outerWidth, outerHeight) * 0.60D);
        return new FrameProfile(primary, accent, hot, thickness, openAlpha, opening, pulse, chromaPhase);
    }

    /**
     * t1 moves between the first two colors and t2 adds at most 72% of the third; the second sine
     * runs at 1.41 times the phase for blue and 1.37 for orange, so the two waves drift apart.
     */
    private static class_243 animatedRimColor(boolean bluePortal, double phase, double offset) {
        if (bluePortal) {
            class_243 c1 = new class_243(0.09D, 0.50D, 1.0D);
            class_243 c2 = new class_243(0.20D, 0.86D, 1.0D);
            class_243 c3 = new class_243(0.82D, 0.99D, 1.0D);
            double t1 = 0.5D + 0.5D * Math.sin(phase + offset);
            double t2 = 0.5D + 0.5D * Math.sin(phase * 1.41D + offset + 1.18D);
            return mixColor(mixColor(c1, c2, t1), c3, t2 * 0.72D);
        }

        class_243 c1 = new class_243(0.98D, 0.42D, 0.04D);
        class_243 c2 = new class_243(1.0D, 0.64D, 0.16D);
        class_243 c3 = new class_243(1.0D, 0.88D, 0.58D);
        double t1 = 0.5D + 0.5D * Math.sin(phase + offset);
        double t2 = 0.5D + 0.5D * Math.sin(phase * 1.37D + offset + 1.04D);
        return mixColor(mixColor(c1, c2, t1), c3, t2 * 0.72D);
    }

    /**
     * t is clamped to 0 to 1 as a float, so t = 0 returns a and t = 1 returns b, and each channel
     * is interpolated linearly.
     */
    private static class_243 mixColor(class_243 a, class_243 b, double t) {
        double k = class_3532.method_15363((float) t, 0.0F, 1.0F);
        return new class_243(
                a.field_1352 + (b.field_1352 - a.field_1352) * k,
                a.field_1351 + (b.field_1351 - a.field_1351) * k,
                a.field_1350 + (b.field_1350 - a.field_1350) * k
        );
    }

    public record FrameProfile(
            class_243 primary,
            class_243 accent,
            class_243 hot,
            double thickness,
            double openAlpha,
            double opening,
            double pulse,
            double chromaPhase
    ) {
    }
}
