/*
 * Scatters 5 to 11 rough basalt boulders across one chunk during world generation. Each boulder
 * picks a random column and is centred on that column's top block, so about half of it sits below
 * the surface. It is filled as an ellipsoid of a single block type, cracked basalt about a third
 * of the time. Every block is kept inside the origin's chunk and above the world's bottom layer.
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

public class MoonBoulderFieldFeature extends class_3031<class_3111> {
    public MoonBoulderFieldFeature(Codec<class_3111> codec) {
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
        // Shifting right and then left by 4 rounds down to a multiple of 16, negatives included: x
        // = -7 gives -16, so the chunk spans -16 to -1.
        int chunkMinZ = (origin.method_10260() >> 4) << 4;
        int chunkMaxX = chunkMinX + 15;
        int chunkMaxZ = chunkMinZ + 15;

        // Both bounds are inclusive here and in the later draws, so 5 to 11 boulders are
        // attempted.
        int boulders = class_3532.method_15395(random, 5, 11);
        int placed = 0;

        class_2680 basalt = FreaPortalGunMod.MOON_BASALT.method_9564();
        class_2680 cracked = FreaPortalGunMod.CRACKED_BASALT.method_9564();
        int minY = world.method_31607();
        for (int i = 0; i < boulders; i++) {
            int x = class_3532.method_15395(random, chunkMinX, chunkMaxX);
            int z = class_3532.method_15395(random, chunkMinZ, chunkMaxZ);
            // The heightmap gives the first free Y in the column, so minus one is its top block,
            // which becomes the boulder's centre.
            int y = world.method_8624(class_2902.class_2903.field_13194, x, z) - 1;
            // Columns within 5 of the world bottom are skipped and do not count toward the result.
            if (y <= minY + 5) {
                continue;
            }

            int rx = class_3532.method_15395(random, 1, 4);
            int ry = class_3532.method_15395(random, 1, 3);
            int rz = class_3532.method_15395(random, 1, 4);

            class_2680 block = random.method_43057() < 0.33F ? cracked : basalt;
            for (int dx = -rx; dx <= rx; dx++) {
                for (int dy = -ry; dy <= ry; dy++) {
                    for (int dz = -rz; dz <= rz; dz++) {
                        // Skip positions outside the ellipsoid.
                        double nx = dx / (double) rx;
                        double ny = dy / (double) ry;
                        double nz = dz / (double) rz;
                        // Example: with rx = 2 and ry = 1, offset (1, 1, 0) scores 0.25 + 1 = 1.25
                        // and is left out.
                        if (nx * nx + ny * ny + nz * nz > 1.0) {
                            continue;
                        }

                        mutable.method_10103(x + dx, y + dy, z + dz);
                        if (mutable.method_10264() <= minY || mutable.method_10263() < chunkMinX || mutable.method_10263() > chunkMaxX
                                || mutable.method_10260() < chunkMinZ || mutable.method_10260() > chunkMaxZ) {
                            continue;
                        }

                        world.method_8652(mutable, block, 2);
                    }
                }
            }
            // A boulder counts even if all its blocks were clipped, so the method returns true
            // once any column passes the height check.
            placed++;
        }

        return placed > 0;
    }
}
