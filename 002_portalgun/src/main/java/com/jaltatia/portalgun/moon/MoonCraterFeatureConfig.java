/*
 * Holds the crater feature's tuning values and the codec that reads them from the data fields
 * min_radius, max_radius, max_depth, giant_chance, giant_radius_bonus and impact_glass_chance. The
 * two chances are rejected outside 0 to 1, and the radius bonus outside 0 to 128.
 * MoonCraterFeature reads these values once per crater.
 */
package com.jaltatia.portalgun.moon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.class_3037;
import net.minecraft.class_5699;

public record MoonCraterFeatureConfig(
        int minRadius,
        int maxRadius,
        int maxDepth,
        float giantChance,
        int giantRadiusBonus,
        float impactGlassChance
) implements class_3037 {
    public static final Codec<MoonCraterFeatureConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            class_5699.field_33442.fieldOf("min_radius").forGetter(MoonCraterFeatureConfig::minRadius),
            class_5699.field_33442.fieldOf("max_radius").forGetter(MoonCraterFeatureConfig::maxRadius),
            class_5699.field_33442.fieldOf("max_depth").forGetter(MoonCraterFeatureConfig::maxDepth),
            Codec.floatRange(0.0F, 1.0F).fieldOf("giant_chance").forGetter(MoonCraterFeatureConfig::giantChance),
            Codec.intRange(0, 128).fieldOf("giant_radius_bonus").forGetter(MoonCraterFeatureConfig::giantRadiusBonus),
            Codec.floatRange(0.0F, 1.0F).fieldOf("impact_glass_chance").forGetter(MoonCraterFeatureConfig::impactGlassChance)
    ).apply(instance, MoonCraterFeatureConfig::new));
}
