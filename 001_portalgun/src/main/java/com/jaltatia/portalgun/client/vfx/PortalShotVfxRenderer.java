/*
 * Each call derives one ShotProfile from a shot's age and travel distance, scaling ribbon and glow
 * sizes and glow alpha down as the shot fades over 9.5 ticks. Colors flicker slightly through a
 * sine of the age, and the travel time grows with distance within fixed bounds.
 */
package com.jaltatia.portalgun.client.vfx;

import net.minecraft.class_243;

/**
 * Computes color, size and alpha profiles for portal shot effects.
 */
public final class PortalShotVfxRenderer {
    private static final double SHOT_LIFETIME_TICKS = 9.5D;
    private static final class_243 BLUE_PRIMARY = new class_243(0.20D, 0.70D, 1.0D);
    private static final class_243 BLUE_ACCENT = new class_243(0.86D, 0.98D, 1.0D);
    private static final class_243 ORANGE_PRIMARY = new class_243(1.0D, 0.60D, 0.12D);
    private static final class_243 ORANGE_ACCENT = new class_243(1.0D, 0.88D, 0.60D);

    private PortalShotVfxRenderer() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static double shotLifetimeTicks() {
        return SHOT_LIFETIME_TICKS;
    }

    public static ShotProfile profile(boolean blue, double age, double distance) {
        double t = clamp(age / SHOT_LIFETIME_TICKS, 0.0D, 1.0D);
        double fade = 1.0D - t;
        // Example: a distance of 26 gives 0.5, which is raised to 2.2; a distance of 260 gives
        // 5.0; anything past 494 is held at 9.5.
        double flightTicks = clamp(distance / 52.0D, 2.2D, SHOT_LIFETIME_TICKS);

        class_243 primaryBase = blue ? BLUE_PRIMARY : ORANGE_PRIMARY;
        class_243 accentBase = blue ? BLUE_ACCENT : ORANGE_ACCENT;

        // Subtle color flicker over the shot's age.
        double flicker = 0.88D + 0.12D * Math.sin(age * 1.25D + (blue ? 0.25D : 1.1D));
        // Flicker spans 0.76 to 1.0, so primary is scaled by 0.9856 to 1.0 and accent by 0.9904 to
        // 1.0.
        class_243 primary = scale(primaryBase, 0.94D + 0.06D * flicker);
        class_243 accent = scale(accentBase, 0.96D + 0.04D * flicker);

        // Ribbon dimensions shrink as the shot fades.
        double tailLength = 0.36D + 1.08D * fade;
        double outerWidth = 0.11D + 0.03D * fade;
        double midWidth = 0.08D + 0.02D * fade;
        double coreWidth = 0.04D + 0.015D * fade;
        double glowRadius = 0.18D + 0.16D * fade;
        double coreRadius = glowRadius * 0.52D;
        // At age 0 with full flicker this is 0.68; coreAlpha below stays 0.92 for the whole life.
        double glowAlpha = (0.44D + 0.24D * fade) * flicker;
        double coreAlpha = 0.92D;

        return new ShotProfile(primary, accent, tailLength, outerWidth, midWidth, coreWidth, glowRadius, coreRadius, glowAlpha, coreAlpha, flightTicks, t, fade);
    }

    /**
     * Each channel is clamped to 0 to 1, so scaling never yields a color component outside that
     * range.
     */
    private static class_243 scale(class_243 color, double factor) {
        return new class_243(
                clamp(color.field_1352 * factor, 0.0D, 1.0D),
                clamp(color.field_1351 * factor, 0.0D, 1.0D),
                clamp(color.field_1350 * factor, 0.0D, 1.0D)
        );
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * normalizedAge runs from 0 to 1 and fade is its complement; flightTicks is independent of
     * age.
     */
    public record ShotProfile(
            class_243 primary,
            class_243 accent,
            double tailLength,
            double outerWidth,
            double midWidth,
            double coreWidth,
            double glowRadius,
            double coreRadius,
            double glowAlpha,
            double coreAlpha,
            double flightTicks,
            double normalizedAge,
            double fade
    ) {
    }
}
