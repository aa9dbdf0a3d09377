/*
 * Computes the color, radii and alphas of a portal-opening burst from its age, over a 20-tick
 * life. The burst grows quickly at first and slows down, while every alpha falls linearly to zero.
 */
package com.jaltatia.portalgun.client.vfx;

import net.minecraft.class_243;

public final class PortalOpenVfxRenderer {
    private static final double OPENING_LIFETIME_TICKS = 20.0D;
    private static final class_243 BLUE_PRIMARY = new class_243(0.22D, 0.74D, 1.0D);
    private static final class_243 BLUE_ACCENT = new class_243(0.90D, 0.99D, 1.0D);
    private static final class_243 ORANGE_PRIMARY = new class_243(1.0D, 0.60D, 0.14D);
    private static final class_243 ORANGE_ACCENT = new class_243(1.0D, 0.91D, 0.64D);

    private PortalOpenVfxRenderer() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static double openingLifetimeTicks() {
        return OPENING_LIFETIME_TICKS;
    }

    public static OpeningProfile profile(boolean blue, double age) {
        // Negative ages clamp to 0 and ages past 20 ticks clamp to 1, so the profile holds at its
        // final values.
        double t = clamp(age / OPENING_LIFETIME_TICKS, 0.0D, 1.0D);
        double fade = 1.0D - t;

        class_243 primary = blue ? BLUE_PRIMARY : ORANGE_PRIMARY;
        class_243 accent = blue ? BLUE_ACCENT : ORANGE_ACCENT;

        // Radius goes from 0.42 at age 0 to 3.47 at age 20; at age 10, fade 0.5 gives 0.42 + 0.75
        // × 3.05 ≈ 2.71.
        double burstRadius = 0.42D + (1.0D - fade * fade) * 3.05D;
        double innerRadius = burstRadius * 0.62D;
        double rimOuter = burstRadius * 0.94D;

        // All three alphas reach zero together when fade hits 0.
        double primaryAlpha = 0.34D * fade;
        double accentAlpha = 0.58D * fade;
        double rimAlpha = 0.46D * fade;

        return new OpeningProfile(primary, accent, burstRadius, innerRadius, rimOuter, primaryAlpha, accentAlpha, rimAlpha, t, fade);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record OpeningProfile(
            class_243 primary,
            class_243 accent,
            double burstRadius,
            double innerRadius,
            double rimOuterRadius,
            double primaryAlpha,
            double accentAlpha,
            double rimAlpha,
            double normalizedAge,
            double fade
    ) {
    }
}
