/*
 * World-generation feature that builds a closed test room centred on the feature origin and
 * furnishes it with a door, a button and a weighted cube. place first builds the shell with
 * buildRoom. It then overwrites two interior air cells on the first layer above the floor with the
 * door and the button, and marks the button's block entity as changed. Finally it spawns the cube
 * through the generating world, and it always reports success.
 */
package com.jaltatia.portalgun.aperture.chamber;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.aperture.button.ApertureButtonBlockEntity;
import com.jaltatia.portalgun.aperture.cube.ApertureCubeEntity;
import com.jaltatia.portalgun.aperture.cube.CubeType;
import com.mojang.serialization.Codec;

import net.minecraft.class_1936;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3031;
import net.minecraft.class_3111;
import net.minecraft.class_3218;
import net.minecraft.class_5821;

public class TestChamberAlphaFeature extends class_3031<class_3111> {
    public TestChamberAlphaFeature(Codec<class_3111> codec) {
        super(codec);
    }

    @Override
    public boolean method_13151(class_5821<class_3111> context) {
        class_1936 level = context.method_33652();
        class_2338 origin = context.method_33655();

        buildRoom(level, origin, 7, 5, 9);

        class_2338 doorPos = origin.method_10069(0, 1, 3);
        class_2338 buttonPos = origin.method_10069(0, 1, -2);
        level.method_8652(doorPos, FreaPortalGunMod.APERTURE_DOOR.method_9564(), 3);
        level.method_8652(buttonPos, FreaPortalGunMod.APERTURE_BUTTON.method_9564(), 3);
        if (level.method_8321(buttonPos) instanceof ApertureButtonBlockEntity button) {
            // The check skips this step when no button block entity exists at that position.
            button.method_5431();
        }

        // The cube belongs to the server level behind the world being written, which during chunk
        // generation is a generation region, and is added through that world.
        class_3218 serverLevel = context.method_33652().method_8410();
        // The cube stands at the bottom centre of the cell one block further along -z than the
        // button, beside it rather than on it.
        ApertureCubeEntity cube = ApertureCubeEntity.create(serverLevel, CubeType.WEIGHTED, class_243.method_24955(origin.method_10069(0, 1, -3)));
        level.method_8649(cube);

        return true;
    }

    /**
     * Covers a (2*halfX+1) by (2*halfZ+1) footprint, with floor at y 0, ceiling at y height, walls
     * on the outer ring below that, and air inside; with 7, 5, 9 that is 15 by 19 columns of 6
     * blocks, leaving air at y 1 to 4.
     */
    private static void buildRoom(class_1936 level, class_2338 origin, int halfX, int height, int halfZ) {
        class_2680 floor = FreaPortalGunMod.COMPACT_REGOLITH.method_9564();
        class_2680 wall = class_2246.field_10153.method_9564();
        class_2680 ceiling = class_2246.field_10360.method_9564();

        for (int x = -halfX; x <= halfX; x++) {
            for (int z = -halfZ; z <= halfZ; z++) {
                level.method_8652(origin.method_10069(x, 0, z), floor, 3);
                for (int y = 1; y <= height; y++) {
                    boolean edge = x == -halfX || x == halfX || z == -halfZ || z == halfZ;
                    class_2338 pos = origin.method_10069(x, y, z);
                    // The ceiling test comes before the edge test, so the top layer also covers
                    // the wall ring.
                    if (y == height) {
                        level.method_8652(pos, ceiling, 3);
                    } else if (edge) {
                        level.method_8652(pos, wall, 3);
                    } else {
                        level.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                    }
                }
            }
        }
    }
}
