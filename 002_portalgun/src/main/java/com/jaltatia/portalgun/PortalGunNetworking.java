/*
 * Sends and receives the portal gun's network packets. Two client requests (blue or orange fire)
 * are checked on the server thread before a portal is placed and the gun's cooldown starts.
 * Server-to-client packets carry the shot and opening effects and keep clients' lunar anchor lists
 * in sync. Each write method has a read method that must take the same fields in the same order.
 */
package com.jaltatia.portalgun;

import com.jaltatia.portalgun.lunar.LunarAnchorSavedData;
import com.jaltatia.portalgun.lunar.LunarPortalConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Channel ids ending in C2S are client requests handled here. Those ending in S2C are sent to
 * clients and decoded by the read method of the same name.
 */
public final class PortalGunNetworking {
    public static final class_2960 FIRE_BLUE_C2S = FreaPortalGunMod.id("fire_blue");
    public static final class_2960 FIRE_ORANGE_C2S = FreaPortalGunMod.id("fire_orange");
    public static final class_2960 SHOT_FX_S2C = FreaPortalGunMod.id("shot_fx");
    public static final class_2960 OPENING_FX_S2C = FreaPortalGunMod.id("opening_fx");
    public static final class_2960 LUNAR_ANCHOR_UPSERT_S2C = FreaPortalGunMod.id("lunar_anchor_upsert");
    public static final class_2960 LUNAR_ANCHOR_REMOVE_S2C = FreaPortalGunMod.id("lunar_anchor_remove");
    public static final class_2960 LUNAR_ANCHOR_BULK_S2C = FreaPortalGunMod.id("lunar_anchor_bulk");

    private PortalGunNetworking() {
    }

    public static void registerPayloadTypes() {
    }

    public static void registerServer() {
        // The packet body is never read, because the colour comes from which channel was used. The
        // work runs through server.execute, so the player and game state are handled on the server
        // thread rather than the network thread.
        ServerPlayNetworking.registerGlobalReceiver(FIRE_BLUE_C2S, (server, player, handler, buf, responseSender) -> server.execute(() -> handleFire(player, PortalColor.BLUE)));
        ServerPlayNetworking.registerGlobalReceiver(FIRE_ORANGE_C2S, (server, player, handler, buf, responseSender) -> server.execute(() -> handleFire(player, PortalColor.ORANGE)));
    }

    /**
     * Requests are dropped silently, with no reply, when the first player check fails, the held
     * item is not the portal gun, or the gun is still on cooldown. The attack animation plays even
     * if placement then fails. The cooldown is set only when placePortal returns true, so a failed
     * shot can be retried at once.
     */
    private static void handleFire(class_3222 player, PortalColor color) {
        if (!player.method_5805()) {
            return;
        }
        class_1799 held = player.method_6047();
        if (!held.method_31574(FreaPortalGunMod.PORTAL_GUN)) {
            return;
        }
        if (player.method_7357().method_7904(FreaPortalGunMod.PORTAL_GUN)) {
            return;
        }
        if (held.method_7909() instanceof PortalGunItem portalGunItem) {
            portalGunItem.triggerAttackAnimation(player, held);
        }
        if (PortalGunManager.placePortal(player, color)) {
            player.method_7357().method_7906(FreaPortalGunMod.PORTAL_GUN, LunarPortalConfig.get().cooldownTicks);
        }
    }

    /**
     * Every player in the level receives the effect, wherever they are. Colour is sent as one
     * boolean that is true only for BLUE, so any other colour reads back as not blue.
     */
    public static void sendShotFx(class_3218 level, class_243 shotStart, class_243 shotEnd, PortalColor color) {
        for (class_3222 target : level.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            writeVec3(buf, shotStart);
            writeVec3(buf, shotEnd);
            buf.writeBoolean(color == PortalColor.BLUE);
            ServerPlayNetworking.send(target, SHOT_FX_S2C, buf);
        }
    }

    public static void sendOpeningFx(class_3218 level, class_243 center, PortalColor color) {
        for (class_3222 target : level.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            writeVec3(buf, center);
            buf.writeBoolean(color == PortalColor.BLUE);
            ServerPlayNetworking.send(target, OPENING_FX_S2C, buf);
        }
    }

    /**
     * Sends a single anchor to one player. The remove packet below carries only the owner UUID, so
     * clients are expected to key anchors by owner.
     */
    public static void sendLunarAnchorUpsert(class_3222 target, LunarAnchorSavedData.AnchorData anchor) {
        class_2540 buf = PacketByteBufs.create();
        AnchorSyncData.fromAnchor(anchor).write(buf);
        ServerPlayNetworking.send(target, LUNAR_ANCHOR_UPSERT_S2C, buf);
    }

    public static void sendLunarAnchorRemove(class_3222 target, UUID ownerId) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(ownerId);
        ServerPlayNetworking.send(target, LUNAR_ANCHOR_REMOVE_S2C, buf);
    }

    /**
     * The layout is a var-int count followed by that many anchor records. An empty collection
     * sends just a count of 0, which reads back as an empty list.
     */
    public static void sendLunarAnchorBulk(class_3222 target, Collection<LunarAnchorSavedData.AnchorData> anchors) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(anchors.size());
        for (LunarAnchorSavedData.AnchorData anchor : anchors) {
            AnchorSyncData.fromAnchor(anchor).write(buf);
        }
        ServerPlayNetworking.send(target, LUNAR_ANCHOR_BULK_S2C, buf);
    }

    public static ShotFxData readShotFx(class_2540 buf) {
        // Java evaluates constructor arguments left to right, so start, end and colour are read in
        // the order sendShotFx wrote them.
        return new ShotFxData(readVec3(buf), readVec3(buf), buf.readBoolean());
    }

    public static OpeningFxData readOpeningFx(class_2540 buf) {
        return new OpeningFxData(readVec3(buf), buf.readBoolean());
    }

    public static AnchorSyncData readLunarAnchorUpsert(class_2540 buf) {
        return AnchorSyncData.read(buf);
    }

    public static UUID readLunarAnchorRemove(class_2540 buf) {
        return buf.method_10790();
    }

    public static List<AnchorSyncData> readLunarAnchorBulk(class_2540 buf) {
        // The count read here sizes the list up front. The loop then reads exactly that many
        // records, with no framing between them.
        int count = buf.method_10816();
        List<AnchorSyncData> anchors = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            anchors.add(AnchorSyncData.read(buf));
        }
        return anchors;
    }

    private static class_243 readVec3(class_2540 buf) {
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * Writes x, y, z as three doubles (24 bytes). This matches the constructor order in readVec3.
     */
    private static void writeVec3(class_2540 buf, class_243 vec) {
        buf.writeDouble(vec.field_1352);
        buf.writeDouble(vec.field_1351);
        buf.writeDouble(vec.field_1350);
    }

    public record ShotFxData(class_243 shotStart, class_243 shotEnd, boolean blue) {
    }

    public record OpeningFxData(class_243 center, boolean blue) {
    }

    /**
     * Turns an anchor into wire-friendly values: the colour becomes its enum name string, and each
     * dimension becomes its identifier. Clients therefore receive the colour as text.
     */
    public record AnchorSyncData(UUID ownerId, String sourceColor, class_2960 sourceDimension, class_243 sourcePos, class_243 sourceAxisW, class_243 sourceAxisH, class_2960 moonDimension, class_243 moonPos, class_243 moonAxisW, class_243 moonAxisH, long createdAt) {
        public static AnchorSyncData fromAnchor(LunarAnchorSavedData.AnchorData anchor) {
            return new AnchorSyncData(anchor.ownerId(), anchor.sourceColor().name(), anchor.sourceDimension().method_29177(), anchor.sourcePos(), anchor.sourceAxisW(), anchor.sourceAxisH(), anchor.moonDimension().method_29177(), anchor.moonPos(), anchor.moonAxisW(), anchor.moonAxisH(), anchor.createdAt());
        }

        /**
         * The field order here is the wire format and must match read field for field. Adding,
         * removing or reordering one field without changing both breaks decoding.
         */
        public void write(class_2540 buf) {
            buf.method_10797(ownerId);
            buf.method_10814(sourceColor);
            buf.method_10812(sourceDimension);
            writeVec3(buf, sourcePos);
            writeVec3(buf, sourceAxisW);
            writeVec3(buf, sourceAxisH);
            buf.method_10812(moonDimension);
            writeVec3(buf, moonPos);
            writeVec3(buf, moonAxisW);
            writeVec3(buf, moonAxisH);
            buf.writeLong(createdAt);
        }

        public static AnchorSyncData read(class_2540 buf) {
            // Arguments are read left to right in the order write used. The colour stays a string,
            // so any conversion back to an enum is left to the caller.
            return new AnchorSyncData(buf.method_10790(), buf.method_19772(), buf.method_10810(), readVec3(buf), readVec3(buf), readVec3(buf), buf.method_10810(), readVec3(buf), readVec3(buf), readVec3(buf), buf.readLong());
        }
    }
}
