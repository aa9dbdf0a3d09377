/*
 * Carves one bowl-shaped crater around the feature origin, sized by a MoonCraterFeatureConfig. A
 * random radius, which a giant crater enlarges, and a random depth are fixed first. Each column
 * inside the radius is then hollowed, deeper toward the centre, and floored with basalt or compact
 * regolith. Columns just past the edge get a rim. Giant craters may also get a disc of impact
 * glass at the centre, and every write stays inside the origin's chunk.
 */
package com.jaltatia.portalgun.moon;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.mojang.serialization.Codec;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3031;
import net.minecraft.class_3532;
import net.minecraft.class_5281;
import net.minecraft.class_5819;
import net.minecraft.class_5821;

public class MoonCraterFeature extends class_3031<MoonCraterFeatureConfig> {
    public MoonCraterFeature(Codec<MoonCraterFeatureConfig> codec) {
        super(codec);
    }

    @Override
    public boolean method_13151(class_5821<MoonCraterFeatureConfig> context) {
        class_5281 world = context.method_33652();
        class_5819 random = context.method_33654();
        class_2338 origin = context.method_33655();
        MoonCraterFeatureConfig config = context.method_33656();

        // Placement is confined to the chunk containing the origin.
        int chunkMinX = (origin.method_10263() >> 4) << 4;
        int chunkMinZ = (origin.method_10260() >> 4) << 4;
        int chunkMaxX = chunkMinX + 15;
        int chunkMaxZ = chunkMinZ + 15;

        // Both min_radius and max_radius can be drawn; a giant crater then adds giant_radius_bonus
        // on top.
        int radius = class_3532.method_15395(random, config.minRadius(), config.maxRadius());
        boolean giant = random.method_43057() < config.giantChance();
        if (giant) {
            radius += config.giantRadiusBonus();
        }

        // The depth factor runs from 0.65 up to just below 1.2, so max_depth 10 yields 6 to 11
        // after truncation, and the result is never below 2.
        int depth = Math.max(2, (int) (config.maxDepth() * (0.65F + random.method_43057() * 0.55F)));
        int centerSurfaceY = world.method_8624(class_2902.class_2903.field_13194, origin.method_10263(), origin.method_10260()) - 1;
        // If the centre surface is within 8 of the world bottom, nothing is carved and the feature
        // reports failure.
        if (centerSurfaceY <= world.method_31607() + 8) {
            return false;
        }

        int minY = world.method_31607();
        class_2338.class_2339 mutable = new class_2338.class_2339();

        class_2680 regolith = FreaPortalGunMod.MOON_REGOLITH.method_9564();
        class_2680 compact = FreaPortalGunMod.COMPACT_REGOLITH.method_9564();
        class_2680 basalt = FreaPortalGunMod.MOON_BASALT.method_9564();
        class_2680 glass = FreaPortalGunMod.IMPACT_GLASS.method_9564();

        int affected = 0;
        // Columns between radius + 1.3 and this outer bound pass the circle test but match neither
        // branch below, so nothing is written there.
        int outer = radius + 3;
        for (int dx = -outer; dx <= outer; dx++) {
            for (int dz = -outer; dz <= outer; dz++) {
                double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
                if (dist > outer) {
                    continue;
                }

                int x = origin.method_10263() + dx;
                int z = origin.method_10260() + dz;
                if (x < chunkMinX || x > chunkMaxX || z < chunkMinZ || z > chunkMaxZ) {
                    continue;
                }

                int columnSurfaceY = world.method_8624(class_2902.class_2903.field_13194, x, z) - 1;
                if (columnSurfaceY <= minY + 8) {
                    continue;
                }
                // Skip columns far above or below the crater center.
                if (Math.abs(columnSurfaceY - centerSurfaceY) > 8) {
                    continue;
                }

                if (dist <= radius) {
                    // Carve a bowl that is deepest at the center.
                    double norm = dist / radius;
                    // Example: with depth 10 and radius 8, a column at distance 4 has norm 0.5,
                    // and 0.5^1.65 is about 0.32, so 3 blocks are removed. At the centre
                    // carveDepth equals depth, and near the edge it is at least 1.
                    int carveDepth = Math.max(1, (int) (depth * Math.pow(1.0 - norm, 1.65)));
                    // The floor never goes lower than two above the world bottom.
                    int basinY = Math.max(minY + 2, columnSurfaceY - carveDepth);

                    // Blocks from the surface down to just above basinY become air; basinY itself
                    // is then overwritten as the floor.
                    for (int y = columnSurfaceY; y > basinY; y--) {
                        mutable.method_10103(x, y, z);
                        world.method_8652(mutable, class_2246.field_10124.method_9564(), 2);
                    }

                    mutable.method_10103(x, basinY, z);
                    // Columns within 78% of the radius get a basalt floor; the outer ring gets
                    // compact regolith.
                    if (dist <= radius * 0.78) {
                        world.method_8652(mutable, basalt, 2);
                    } else {
                        world.method_8652(mutable, compact, 2);
                    }

                    // About one in ten floor columns within 65% of the radius gets a loose
                    // regolith block on top, placed only if that spot is air.
                    if (random.method_43057() < 0.10F && dist <= radius * 0.65) {
                        mutable.method_10103(x, basinY + 1, z);
                        if (world.method_8320(mutable).method_26215()) {
                            world.method_8652(mutable, regolith, 2);
                        }
                    }

                    affected++;
                } else if (dist <= radius + 1.3) {
                    // Raised rim just outside the crater.
                    int rimY = columnSurfaceY + (dist <= radius + 0.55 ? 1 : 0);
                    mutable.method_10103(x, rimY, z);
                    if (world.method_8320(mutable).method_26215()) {
                        world.method_8652(mutable, compact, 2);
                    }
                    affected++;
                }
            }
        }

        if (giant && random.method_43057() <= config.impactGlassChance()) {
            // At the centre column carveDepth equals depth, so this Y is one above that column's
            // floor, the lowest carved layer.
            int centerBasinY = Math.max(minY + 2, centerSurfaceY - depth + 1);
            // Example: radius 24 gives a glass disc of radius 3, and any crater smaller than 24
            // gets radius 2.
            int glassRadius = Math.max(2, radius / 8);
            for (int dx = -glassRadius; dx <= glassRadius; dx++) {
                for (int dz = -glassRadius; dz <= glassRadius; dz++) {
                    if (dx * dx + dz * dz > glassRadius * glassRadius) {
                        continue;
                    }

                    int x = origin.method_10263() + dx;
                    int z = origin.method_10260() + dz;
                    if (x < chunkMinX || x > chunkMaxX || z < chunkMinZ || z > chunkMaxZ) {
                        continue;
                    }

                    mutable.method_10103(x, centerBasinY, z);
                    // Glass replaces whatever is at these positions, unlike the rim and the
                    // regolith scatter.
                    world.method_8652(mutable, glass, 2);
                }
            }
        }

        // Only bowl and rim columns are counted, so the glass disc never changes the result.
        return affected > 0;
    }
}
