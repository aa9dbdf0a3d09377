// The launcher's "show" lines: portals, entities, the player, or one block, as plain text.
package net.fabricmc.loader.impl.launch;

import java.util.Locale;

import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import qouteall.imm_ptl.core.api.PortalAPI;
import qouteall.imm_ptl.core.chunk_loading.ChunkLoader;
import qouteall.imm_ptl.core.portal.Portal;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;

final class Inspect {
    private Inspect() {
    }

    static void show(MinecraftServer server, class_3222 player, String[] words) {
        switch (words[1]) {
            case "portals" -> portals(server);
            case "entities" -> entities(server);
            case "player" -> player(player);
            case "block" -> block(player != null ? player.method_51469() : server.method_30002(), Levels.pos(words, 2));
            default -> System.out.println("[launcher] show portals|entities|player|block <x> <y> <z>");
        }
    }

    private static void portals(MinecraftServer server) {
        int count = 0;
        for (class_3218 world : server.getWorldList()) {
            for (class_1297 entity : world.getEntityList()) {
                if (entity instanceof Portal portal) {
                    count++;
                    System.out.println("portal " + portal.portalTag + " dim=" + world.method_27983().method_29177()
                            + " origin=" + vec(portal.getOriginPos()) + " axisW=" + vec(portal.getAxisW()) + " axisH=" + vec(portal.getAxisH())
                            + " dest=" + (portal.getDestDim() == null ? "none" : portal.getDestDim().method_29177()) + " " + vec(portal.getDestPos())
                            + " teleportable=" + portal.isTeleportable());
                }
            }
        }
        System.out.println(count + " portal(s)");
    }

    private static void entities(MinecraftServer server) {
        for (class_3218 world : server.getWorldList()) {
            for (class_1297 entity : world.getEntityList()) {
                if (entity instanceof Portal || entity instanceof class_1657) {
                    continue;
                }
                class_2487 data = entity.method_5647(new class_2487());
                for (String key : new String[] {"Pos", "Motion", "Yaw", "Pitch", "UUID", "NoGravity", "Air"}) {
                    data.method_10551(key);
                }
                System.out.println("entity " + entity + " dim=" + world.method_27983().method_29177()
                        + " velocity=" + vec(entity.method_18798()) + " onGround=" + entity.method_24828() + " data=" + data);
            }
        }
    }

    private static void player(class_3222 player) {
        if (player == null) {
            System.out.println("no player");
            return;
        }
        class_1799 held = player.method_6047();
        System.out.println("player " + player.getNameString() + " dim=" + player.method_37908().method_27983().method_29177()
                + " pos=" + vec(player.method_19538()) + " yaw=" + player.method_36454() + " pitch=" + player.method_36455()
                + " mode=" + (player.isCreativeMode() ? "creative" : "survival"));
        System.out.println("  holding " + (held.method_7960() ? "nothing" : held.method_7909() + " x" + held.method_7947())
                + " cooldown=" + (held.method_7960() ? 0 : player.method_7357().getRemainingTicks(held.method_7909())));
        System.out.println("  air=" + player.method_5669() + " health=" + player.method_6032());
        StringBuilder effects = new StringBuilder("  effects:");
        for (class_1293 effect : player.method_6026()) {
            effects.append(' ').append(effect);
        }
        System.out.println(effects);
        for (ChunkLoader loader : PortalAPI.getChunkLoaders(player)) {
            System.out.println("  chunk loader " + loader.center() + " radius " + loader.radius());
        }
        if (!held.method_7960() && held.method_7909() instanceof GeoItem geoItem && GeoItem.getId(held) >= 0) {
            AnimatableManager<?> manager = geoItem.getAnimatableInstanceCache().getManagerForId(GeoItem.getId(held));
            for (AnimationController<?> controller : manager.getAnimationControllers().values()) {
                System.out.println("  animation " + controller.getName() + " triggered=" + controller.getTriggeredAnimation());
            }
        }
    }

    private static void block(class_3218 world, class_2338 pos) {
        class_2586 blockEntity = world.method_8321(pos);
        System.out.println("block " + pos + " " + world.method_8320(pos)
                + (blockEntity == null ? "" : " entity=" + blockEntity.createNbt()));
    }

    static String vec(class_243 v) {
        return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", v.field_1352, v.field_1351, v.field_1350);
    }
}
