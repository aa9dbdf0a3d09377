/*
 * Holds the two test-chamber features, created once when the class loads, and registers them in
 * the built-in feature registry as test_chamber_alpha and test_chamber_beta. A static flag makes
 * register a no-op after its first call.
 */
package com.jaltatia.portalgun.aperture.chamber;

import com.jaltatia.portalgun.FreaPortalGunMod;

import net.minecraft.class_2378;
import net.minecraft.class_3031;
import net.minecraft.class_3111;
import net.minecraft.class_7923;

public final class ApertureChamberFeatureRegistry {
    private static boolean registered;

    public static final class_3031<class_3111> TEST_CHAMBER_ALPHA = new TestChamberAlphaFeature(class_3111.field_24893);
    public static final class_3031<class_3111> TEST_CHAMBER_BETA = new TestChamberBetaFeature(class_3111.field_24893);

    private ApertureChamberFeatureRegistry() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        class_2378.method_10230(class_7923.field_41144, FreaPortalGunMod.id("test_chamber_alpha"), TEST_CHAMBER_ALPHA);
        class_2378.method_10230(class_7923.field_41144, FreaPortalGunMod.id("test_chamber_beta"), TEST_CHAMBER_BETA);
        registered = true;
    }
}
