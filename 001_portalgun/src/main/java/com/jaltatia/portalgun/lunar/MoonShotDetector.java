/*
 * Decides whether a shot counts as a moon shot by applying gates in order: the feature is enabled,
 * the level key equals class_1937.field_25179, the time falls in the night window, the weather is
 * clear if required, the sky trace is unobstructed, and finally the aim check, which is skipped
 * when strictMoonAim is off. The first gate that fails returns false.
 */
package com.jaltatia.portalgun.lunar;

import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;

public final class MoonShotDetector {
   private MoonShotDetector() {
   }

   public static boolean isMoonShot(class_3222 player) {
      LunarPortalConfig config = LunarPortalConfig.get();
      if (!config.enableLunarShot) {
         return false;
      } else {
         class_3218 level = player.method_51469();
         boolean isOverworld = level.method_27983().equals(class_1937.field_25179);
         if (!isOverworld) {
            return false;
         } else if (config.requireNight && !isNightWindow(level.method_8532(), config.nightStartTicks, config.nightEndTicks)) {
            return false;
         } else if (config.requireClearWeather && (level.method_8419() || level.method_8546())) {
            return false;
         } else if (!isSkyTraceClear(player, config.skyTraceDistance)) {
            return false;
         } else if (!config.strictMoonAim) {
            return true;
         } else {
            return MoonCelestialModel.isLookingAtMoon(level, player.method_5720(), config.moonAimDegrees);
         }
      }
   }

   private static boolean isSkyTraceClear(class_3222 player, int distance) {
      class_243 eye = player.method_33571();
      // The trace runs skyTraceDistance blocks from the eye along the look, 256 by default, and
      // passes only when its result type is field_1333.
      class_243 end = eye.method_1019(player.method_5720().method_1021(distance));
      class_3959 context = new class_3959(eye, end, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player);
      return player.method_37908().method_17742(context).method_17783() == class_239.class_240.field_1333;
   }

   // Supports windows that wrap past midnight (start > end)
   private static boolean isNightWindow(long dayTime, int nightStartTicks, int nightEndTicks) {
      // floorMod keeps negative day times in range, so -1000 becomes 23000; with start 22000 and
      // end 2000, tick 500 counts as night through the second test.
      int ticks = (int)Math.floorMod(dayTime, 24000L);
      if (nightStartTicks <= nightEndTicks) {
         return ticks >= nightStartTicks && ticks <= nightEndTicks;
      } else {
         return ticks >= nightStartTicks || ticks <= nightEndTicks;
      }
   }
}
