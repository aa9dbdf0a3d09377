/*
 * Decides whether a look direction points at the moon by comparing it with two candidate moon
 * directions derived from the level's sky angle, accepting only directions above the horizon.
 */
package com.jaltatia.portalgun.lunar;

import net.minecraft.class_243;
import net.minecraft.class_3218;

public final class MoonCelestialModel {
   private MoonCelestialModel() {
   }

   public static boolean isLookingAtMoon(class_3218 level, class_243 lookDirection, float moonAimDegrees) {
      class_243 look = lookDirection.method_1029();
      if (look.method_1027() < 1.0E-6D) {
         return false;
      } else {
         // The aim passes when look and moon direction align to at least the cosine of the allowed
         // angle; 12 degrees needs about 0.978.
         double minAlignment = Math.cos(Math.toRadians(moonAimDegrees));
         class_243[] moonDirections = getMoonDirections(level);
         int count = moonDirections.length;

         for(int i = 0; i < count; ++i) {
            class_243 moonDirection = moonDirections[i];
            if (moonDirection.field_1351 > 0.0D && look.method_1026(moonDirection) >= minAlignment) {
               return true;
            }
         }

         return false;
      }
   }

   // The moon sits opposite the sun; both an east-west and a north-south sky arc are accepted
   private static class_243[] getMoonDirections(class_3218 level) {
      // The result is treated as a fraction of a full turn: at 0.5 both directions point straight
      // up, with a second component of 1, while at 0.25 that component is not above 0 and the moon
      // check fails.
      double sunAngle = level.method_30274(1.0F) * 6.283185307179586D;
      double sin = Math.sin(sunAngle);
      double cos = Math.cos(sunAngle);
      return new class_243[]{(new class_243(sin, -cos, 0.0D)).method_1029(), (new class_243(0.0D, -cos, sin)).method_1029()};
   }
}
