/*
 * Creates the three moon world-generation features once as static instances and adds them to the
 * game's feature registry under the litewers_portalgun namespace.
 */
package com.jaltatia.portalgun.moon;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3031;
import net.minecraft.class_3111;
import net.minecraft.class_7923;

public final class MoonFeatureRegistry {
    private static boolean registered = false;

    private MoonFeatureRegistry() {
    }

    public static final class_3031<MoonCraterFeatureConfig> MOON_CRATER = new MoonCraterFeature(MoonCraterFeatureConfig.CODEC);
    public static final class_3031<class_3111> MOON_BOULDER_FIELD = new MoonBoulderFieldFeature(class_3111.field_24893);
    public static final class_3031<class_3111> MOON_OVERHANG = new MoonOverhangFeature(class_3111.field_24893);

    public static void register() {
        // The flag makes repeated calls return early, so each id is registered only once.
        if (registered) {
            return;
        }

        class_2378.method_10230(class_7923.field_41144, moonId("moon_crater"), MOON_CRATER);
        class_2378.method_10230(class_7923.field_41144, moonId("moon_boulder_field"), MOON_BOULDER_FIELD);
        class_2378.method_10230(class_7923.field_41144, moonId("moon_overhang"), MOON_OVERHANG);

        registered = true;
    }

    /**
     * Builds an identifier in the mod's namespace: moonId("moon_crater") names
     * litewers_portalgun:moon_crater.
     */
    public static class_2960 moonId(String path) {
        return class_2960.method_60655("litewers_portalgun", path);
    }
}
