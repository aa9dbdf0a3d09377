/*
 * Entry point for a moon shot that hands off to MoonShotRouter; handled says whether
 * MoonShotDetector accepted the shot, and success says whether a portal was then placed.
 */
package com.jaltatia.portalgun.lunar;

import com.jaltatia.portalgun.PortalColor;

import net.minecraft.class_3222;

public final class LunarShotService {
   private LunarShotService() {
   }

   public static LunarShotService.MoonShotResult tryCreateLunarShot(class_3222 player, PortalColor color) {
      return MoonShotRouter.tryHandle(player, color);
   }

   public record MoonShotResult(boolean handled, boolean success) {
      public static LunarShotService.MoonShotResult notHandled() {
         return new LunarShotService.MoonShotResult(false, false);
      }
   }
}
