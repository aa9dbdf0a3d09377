/*
 * Builds one rock arch of basalt and cracked basalt starting at the feature origin. It picks a
 * random compass direction, a length of 10 to 22 steps and an arch height of 6 to 12. Walking the
 * line step by step, it raises each point along a half sine wave and places a small ball of rock
 * around it, thicker in the middle of the span. Whole steps and single blocks outside the origin's
 * chunk are skipped.
 */
package com.jaltatia.portalgun.moon;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.mojang.serialization.Codec;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3031;
import net.minecraft.class_3111;
import net.minecraft.class_3532;
import net.minecraft.class_5281;
import net.minecraft.class_5819;
import net.minecraft.class_5821;

public class MoonOverhangFeature extends class_3031<class_3111> {
    public MoonOverhangFeature(Codec<class_3111> codec) {
        super(codec);
    }

    @Override
    public boolean method_13151(class_5821<class_3111> context) {
        class_5281 world = context.method_33652();
        class_5819 random = context.method_33654();
        class_2338 origin = context.method_33655();
        class_2338.class_2339 mutable = new class_2338.class_2339();

        // Placement is confined to the chunk containing the origin.
        int chunkMinX = (origin.method_10263() >> 4) << 4;
        int chunkMinZ = (origin.method_10260() >> 4) << 4;
        int chunkMaxX = chunkMinX + 15;
        int chunkMaxZ = chunkMinZ + 15;

        int startY = world.method_8624(class_2902.class_2903.field_13194, origin.method_10263(), origin.method_10260()) - 1;
        // Origins within 10 of the world bottom produce no arch.
        if (startY <= world.method_31607() + 10) {
            return false;
        }

        // The angle is uniform over a full turn, so dirX and dirZ form a unit vector in any
        // direction.
        double angle = random.method_43058() * Math.PI * 2.0D;
        double dirX = Math.cos(angle);
        double dirZ = Math.sin(angle);
        int length = class_3532.method_15395(random, 10, 22);
        int arcHeight = class_3532.method_15395(random, 6, 12);

        int placed = 0;
        class_2680 basalt = FreaPortalGunMod.MOON_BASALT.method_9564();
        class_2680 cracked = FreaPortalGunMod.CRACKED_BASALT.method_9564();

        // Walk along a straight line, raising the path into an arch.
        for (int step = 0; step <= length; step++) {
            // length is at least 10, so t runs from 0 to 1 without dividing by zero.
            double t = (double) step / length;
            int x = class_3532.method_15357(origin.method_10263() + dirX * step);
            int z = class_3532.method_15357(origin.method_10260() + dirZ * step);
            if (x < chunkMinX || x > chunkMaxX || z < chunkMinZ || z > chunkMaxZ) {
                continue;
            }

            int localSurface = world.method_8624(class_2902.class_2903.field_13194, x, z) - 1;
            // Example: arcHeight 10 puts the midpoint step (t = 0.5) 10 above startY and both ends
            // at startY. Each point still stays at least 2 above its own column's top block.
            int y = Math.max(localSurface + 2, startY + (int) Math.round(Math.sin(t * Math.PI) * arcHeight));
            // The ball grows to radius 2 only between 20% and 80% of the way along, so the ends
            // taper.
            int radius = t > 0.2 && t < 0.8 ? 2 : 1;

            for (int dx = -radius; dx <= radius; dx++) {
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // The +1 slack keeps more edge blocks: with radius 1, every offset except
                        // the eight corners (which sum to 3) passes, giving 19 blocks per step.
                        if (dx * dx + dy * dy + dz * dz > radius * radius + 1) {
                            continue;
                        }

                        mutable.method_10103(x + dx, y + dy, z + dz);
                        if (mutable.method_10263() < chunkMinX || mutable.method_10263() > chunkMaxX
                                || mutable.method_10260() < chunkMinZ || mutable.method_10260() > chunkMaxZ) {
                            continue;
                        }

                        // Each block draws its own type, so about 22% of the rock is cracked.
                        class_2680 state = random.method_43057() < 0.22F ? cracked : basalt;
                        world.method_8652(mutable, state, 2);
                        placed++;
                    }
                }
            }
        }

        // placed counts single block writes, including ones that overwrite blocks from
        // neighbouring steps.
        return placed > 0;
    }
}
