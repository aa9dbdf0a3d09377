/*
 * Finds where a moon-side portal can stand for a player: the player's X and Z are mapped into the
 * moon level, then columns are searched outward for a floor PortalGunManager accepts, two empty
 * blocks above it and valid supports on both sides of the portal's width. The height axis points
 * straight up, and the width axis comes from that axis and a normal set opposite to the player's
 * flattened look. If nothing fits near the mapped column and fallbackToMoonSpawn is set, the
 * search runs again around the moon level's method_43126 position. Rings are visited nearest
 * first, and each probed column's chunk is requested before it is read.
 */
package com.jaltatia.portalgun.lunar;

import com.jaltatia.portalgun.FreaPortalGunMod;
import com.jaltatia.portalgun.PortalGunManager;
import com.jaltatia.portalgun.PortalGunManager.PlacementData;
import com.jaltatia.portalgun.PortalGunManager.PortalSupport;

import java.util.Optional;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;

public final class MoonPlacementService {
   private MoonPlacementService() {
   }

   public static Optional<MoonPlacementService.MoonPlacement> resolve(class_3222 player) {
      // With no server or no moon level there is no placement, and the router then reports the
      // shot as handled but failed.
      if (player.field_13995 == null) {
         return Optional.empty();
      } else {
         class_3218 moonLevel = player.field_13995.method_3847(FreaPortalGunMod.MOON_LEVEL);
         if (moonLevel == null) {
            return Optional.empty();
         } else {
            LunarPortalConfig config = LunarPortalConfig.get();
            class_243 axisH = new class_243(0.0D, 1.0D, 0.0D);
            class_243 lookFlat = new class_243(player.method_5720().field_1352, 0.0D, player.method_5720().field_1350);
            // Aiming almost straight up leaves almost no horizontal look, so the direction from
            // method_5735 stands in for it.
            if (lookFlat.method_1027() < 1.0E-6D) {
               lookFlat = class_243.method_24954(player.method_5735().method_10163());
            }

            lookFlat = lookFlat.method_1029();
            class_243 normal = lookFlat.method_1021(-1.0D);
            class_243 axisW = axisH.method_1036(normal).method_1029();
            // Falls back to +X as the width axis if the derived axis comes out degenerate.
            if (axisW.method_1027() < 1.0E-6D) {
               axisW = new class_243(1.0D, 0.0D, 0.0D);
            }

            // With scale 1 the search starts at the player's own column, and Math.max keeps the
            // radius at 8 or more whatever value the config holds.
            int baseX = class_3532.method_15357(player.method_23317() * config.moonCoordinateScale);
            int baseZ = class_3532.method_15357(player.method_23321() * config.moonCoordinateScale);
            int radius = Math.max(8, config.safeSearchRadius);
            PlacementData placement = searchPlacement(moonLevel, baseX, baseZ, axisW, axisH, radius);
            if (placement == null && config.fallbackToMoonSpawn) {
               class_2338 spawn = moonLevel.method_43126();
               // The fallback search uses at least 128 rings, so it can cover more ground than the
               // first search.
               placement = searchPlacement(moonLevel, spawn.method_10263(), spawn.method_10260(), axisW, axisH, Math.max(radius, 128));
            }

            if (placement == null) {
               return Optional.empty();
            } else {
               return Optional.of(new MoonPlacementService.MoonPlacement(moonLevel, placement));
            }
         }
      }
   }

   // Checks the base column, then walks square rings outward from it
   private static PlacementData searchPlacement(class_3218 level, int baseX, int baseZ, class_243 axisW, class_243 axisH, int radius) {
      PlacementData direct = tryPlacementAt(level, baseX, baseZ, axisW, axisH);
      if (direct != null) {
         return direct;
      } else {
         // Ring r visits the 8r columns on the border of a square of side 2r+1: first the full
         // rows at minZ and maxZ, then the columns at minX and maxX without their corners, so no
         // column is tried twice; for r = 1 that is 6 + 2 = 8.
         for(int ring = 1; ring <= radius; ++ring) {
            int minX = baseX - ring;
            int maxX = baseX + ring;
            int minZ = baseZ - ring;
            int maxZ = baseZ + ring;

            int x;
            PlacementData at;
            for(x = minX; x <= maxX; ++x) {
               at = tryPlacementAt(level, x, minZ, axisW, axisH);
               if (at != null) {
                  return at;
               }

               at = tryPlacementAt(level, x, maxZ, axisW, axisH);
               if (at != null) {
                  return at;
               }
            }

            for(int z = minZ + 1; z < maxZ; ++z) {
               at = tryPlacementAt(level, minX, z, axisW, axisH);
               if (at != null) {
                  return at;
               }

               at = tryPlacementAt(level, maxX, z, axisW, axisH);
               if (at != null) {
                  return at;
               }
            }
         }

         return null;
      }
   }

   private static PlacementData tryPlacementAt(class_3218 level, int x, int z, class_243 axisW, class_243 axisH) {
      // The column's chunk is requested through method_8497 before the height and block reads
      // below.
      forceLoadChunk(level, x, z);
      int floorY = level.method_8624(class_2902.class_2903.field_13203, x, z) - 1;
      // Columns whose floor lies at or within one block of the method_31607 value are rejected.
      if (floorY <= level.method_31607() + 1) {
         return null;
      } else {
         class_2338 floor = new class_2338(x, floorY, z);
         if (!PortalGunManager.isValidSupportBlock(level, floor)) {
            return null;
         } else {
            class_2338 feet = floor.method_10084();
            if (isAir(level, feet) && isAir(level, feet.method_10084())) {
               // The centre sits two blocks above the floor, in the middle of the column: for
               // floorY 60 at x 10, z 4 it is (10.5, 62, 4.5).
               class_243 center = new class_243(x + 0.5D, feet.method_10264() + 1.0D, z + 0.5D);
               // Offsetting by 0.51 across the width puts each probe just past the column's edge,
               // e.g. 10.5 ± 0.51 gives 11.01 and 9.99 on X; lowering y 62 by 1.05 lands at 60.95,
               // inside the floor layer, so the supports are the floor blocks on either side.
               class_243 side = axisW.method_1029().method_1021(0.51D);
               class_2338 supportA = class_2338.method_49638(center.method_1019(side).method_1031(0.0D, -1.05D, 0.0D));
               class_2338 supportB = class_2338.method_49638(center.method_1020(side).method_1031(0.0D, -1.05D, 0.0D));
               if (PortalGunManager.isValidSupportBlock(level, supportA) && PortalGunManager.isValidSupportBlock(level, supportB)) {
                  // Each support also needs two empty blocks above it, matching the clearance
                  // checked over the centre column.
                  if (!isVerticalClear(level, supportA.method_10084(), supportA.method_10086(2))) {
                     return null;
                  } else if (!isVerticalClear(level, supportB.method_10084(), supportB.method_10086(2))) {
                     return null;
                  } else {
                     PortalSupport support = new PortalSupport(level.method_27983(), supportA.method_10062(), supportB.method_10062(), true);
                     return new PlacementData(center, axisW, axisH, support);
                  }
               } else {
                  return null;
               }
            } else {
               return null;
            }
         }
      }
   }

   private static boolean isVerticalClear(class_3218 level, class_2338 lower, class_2338 upper) {
      return isAir(level, lower) && isAir(level, upper);
   }

   private static boolean isAir(class_3218 level, class_2338 pos) {
      class_2680 state = level.method_8320(pos);
      return state.method_26215();
   }

   private static void forceLoadChunk(class_3218 level, int x, int z) {
      class_1923 chunkPos = new class_1923(new class_2338(x, 0, z));
      level.method_8497(chunkPos.field_9181, chunkPos.field_9180);
   }

   public record MoonPlacement(class_3218 level, PlacementData placement) {
   }
}
