/*
 * World-generation feature that lays out an open-topped laser arena around the feature origin. It
 * adds a door, a laser emitter, a laser catcher and a companion cube. place builds the floor, the
 * walls and two pillars with buildArena, then sets the door and the two laser blocks on the first
 * layer above the floor. Last, it spawns the cube through the generating world, and it always
 * reports success.
 */
package com.jaltatia.portalgun.aperture.chamber;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.aperture.cube.ApertureCubeEntity;
import com.jaltatia.portalgun.aperture.cube.CubeType;
import com.jaltatia.portalgun.aperture.laser.LaserCatcherBlock;
import com.jaltatia.portalgun.aperture.laser.LaserEmitterBlock;
import com.mojang.serialization.Codec;

import net.minecraft.class_1936;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3031;
import net.minecraft.class_3111;
import net.minecraft.class_3218;
import net.minecraft.class_5821;

public class TestChamberBetaFeature extends class_3031<class_3111> {
    public TestChamberBetaFeature(Codec<class_3111> codec) {
        super(codec);
    }

    @Override
    public boolean method_13151(class_5821<class_3111> context) {
        class_1936 level = context.method_33652();
        class_2338 origin = context.method_33655();

        buildArena(level, origin, 10, 5, 10);

        class_2338 doorPos = origin.method_10069(0, 1, 4);
        class_2338 emitterPos = origin.method_10069(-5, 1, 0);
        class_2338 catcherPos = origin.method_10069(5, 1, 0);

        level.method_8652(doorPos, FreaPortalGunMod.APERTURE_DOOR.method_9564(), 3);
        // The emitter at x -5 and the catcher at x 5 share the row z 0 and are turned to face each
        // other, with nine air cells between them.
        level.method_8652(emitterPos, FreaPortalGunMod.LASER_EMITTER.method_9564().method_11657(LaserEmitterBlock.FACING, class_2350.field_11034), 3);
        level.method_8652(catcherPos, FreaPortalGunMod.LASER_CATCHER.method_9564().method_11657(LaserCatcherBlock.FACING, class_2350.field_11039), 3);

        // The cube belongs to the server level behind the world being written, which during chunk
        // generation is a generation region, and is added through that world.
        class_3218 serverLevel = context.method_33652().method_8410();
        // The cube sits two blocks along -z from the origin, off the row between the emitter and
        // the catcher.
        ApertureCubeEntity cube = ApertureCubeEntity.create(serverLevel, CubeType.COMPANION, class_243.method_24955(origin.method_10069(0, 1, -2)));
        level.method_8649(cube);

        return true;
    }

    /**
     * There is no ceiling: each column gets floor at y 0 and then wall or air up to y height, so
     * 10, 5, 10 gives a 21 by 21 footprint inside walls 5 high.
     */
    private static void buildArena(class_1936 level, class_2338 origin, int halfX, int height, int halfZ) {
        class_2680 floor = FreaPortalGunMod.MOON_REGOLITH.method_9564();
        class_2680 wall = class_2246.field_10085.method_9564();

        for (int x = -halfX; x <= halfX; x++) {
            for (int z = -halfZ; z <= halfZ; z++) {
                level.method_8652(origin.method_10069(x, 0, z), floor, 3);
                for (int y = 1; y <= height; y++) {
                    boolean edge = x == -halfX || x == halfX || z == -halfZ || z == halfZ;
                    class_2338 pos = origin.method_10069(x, y, z);
                    if (edge) {
                        level.method_8652(pos, wall, 3);
                    } else {
                        level.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                    }
                }
            }
        }

        // These are two 3-high pillars at x -2 and 2, one block in from the wall at z -halfZ; they
        // run after the fill loop so its air pass does not erase them.
        for (int y = 1; y <= 3; y++) {
            level.method_8652(origin.method_10069(-2, y, -halfZ + 1), class_2246.field_10360.method_9564(), 3);
            level.method_8652(origin.method_10069(2, y, -halfZ + 1), class_2246.field_10360.method_9564(), 3);
        }
    }
}
