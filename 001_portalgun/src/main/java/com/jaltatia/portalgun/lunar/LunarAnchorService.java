/*
 * Static facade that forwards anchor creation, the per-owner existence check and the per-server
 * tick to LunarAnchorManager, returning its answers unchanged.
 */
package com.jaltatia.portalgun.lunar;

import com.jaltatia.portalgun.PortalColor;

import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class LunarAnchorService {
   /**
    * Private so the class is used only through its static forwarding methods.
    */
   private LunarAnchorService() {
   }

   public static boolean createOrUpdate(class_3222 player, PortalColor sourceColor, class_243 shotEnd) {
      return LunarAnchorManager.createOrUpdateLunarAnchor(player, sourceColor, shotEnd);
   }

   public static boolean has(UUID ownerId) {
      return LunarAnchorManager.hasAnchor(ownerId);
   }

   public static void tick(MinecraftServer server) {
      LunarAnchorManager.tick(server);
   }
}
