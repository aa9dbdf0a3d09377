/*
 * Turns a shot into a moon portal: MoonShotDetector decides whether it is a moon shot at all,
 * MoonPlacementService finds a spot, and PortalGunManager places the portal there.
 */
package com.jaltatia.portalgun.lunar;

import com.jaltatia.portalgun.PortalColor;
import com.jaltatia.portalgun.PortalGunManager;

import java.util.Optional;

import net.minecraft.class_3222;

public final class MoonShotRouter {
   private MoonShotRouter() {
   }

   public static LunarShotService.MoonShotResult tryHandle(class_3222 player, PortalColor color) {
      if (!MoonShotDetector.isMoonShot(player)) {
         return LunarShotService.MoonShotResult.notHandled();
      } else {
         Optional<MoonPlacementService.MoonPlacement> moonPlacement = MoonPlacementService.resolve(player);
         if (moonPlacement.isEmpty()) {
            // Accepted as a moon shot but with no spot found, so it is reported as handled yet
            // unsuccessful.
            return new LunarShotService.MoonShotResult(true, false);
         } else {
            MoonPlacementService.MoonPlacement placement = moonPlacement.get();
            boolean success = PortalGunManager.placePortalAt(player, color, placement.level(), placement.placement(), true);
            return new LunarShotService.MoonShotResult(true, success);
         }
      }
   }
}
