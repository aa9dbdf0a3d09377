/*
 * Defines the portal gun's network traffic on top of Fabric's networking API: two empty
 * client-to-server fire requests and five server-to-client payloads for shot effects, opening
 * effects and lunar anchor sync. registerPayloadTypes registers each payload type with its codec,
 * and registerServer then attaches receivers for the two fire requests, which rely on those
 * registrations. Each fire request is moved onto the server thread and passed through handleFire
 * to PortalPlacementService. The send helpers build payloads from server-side data, converting
 * stored anchors to AnchorSyncData, and each codec writes and reads its fields in one fixed order.
 */
package com.jaltatia.portalgun;

import com.jaltatia.portalgun.lunar.LunarPortalConfig;
import com.jaltatia.portalgun.portal.PortalPlacementService;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PortalGunNetworking {
    private PortalGunNetworking() {}

    /**
     * Registration is split by direction: the two fire payloads go to playC2S and the other five
     * to playS2C. Call this before registerServer, because Fabric can only attach a receiver to a
     * payload type that is already registered.
     */
    public static void registerPayloadTypes() {
        PayloadTypeRegistry.playC2S().register(FireBlueC2SPayload.TYPE, FireBlueC2SPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(FireOrangeC2SPayload.TYPE, FireOrangeC2SPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ShotFxS2CPayload.TYPE, ShotFxS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OpeningFxS2CPayload.TYPE, OpeningFxS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(LunarAnchorUpsertS2CPayload.TYPE, LunarAnchorUpsertS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(LunarAnchorRemoveS2CPayload.TYPE, LunarAnchorRemoveS2CPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(LunarAnchorBulkS2CPayload.TYPE, LunarAnchorBulkS2CPayload.CODEC);
    }

    public static void registerServer() {
        // The receiver ignores the empty payload and uses context.server().execute to run
        // handleFire on the server thread, since Fabric invokes play receivers off that thread.
        // The color comes from which payload type arrived, not from payload data.
        ServerPlayNetworking.registerGlobalReceiver(FireBlueC2SPayload.TYPE, (payload, context) -> context.server().execute(() -> handleFire(context.player(), PortalColor.BLUE)));

        ServerPlayNetworking.registerGlobalReceiver(FireOrangeC2SPayload.TYPE, (payload, context) -> context.server().execute(() -> handleFire(context.player(), PortalColor.ORANGE)));
    }

    /**
     * Returns silently when any check fails, so a rejected request sends nothing back to the
     * client. The checks run in order: the player's method_5805 state, the stack from method_6047
     * matched against PORTAL_GUN, then method_7904 on the same method_7357 object that receives
     * cooldownTicks after a successful shot.
     */
    private static void handleFire(net.minecraft.class_3222 player, PortalColor color) {
        if (!player.method_5805()) {
            return;
        }
        net.minecraft.class_1799 held = player.method_6047();
        if (!held.method_31574(FreaPortalGunMod.PORTAL_GUN)) {
            return;
        }
        if (player.method_7357().method_7904(FreaPortalGunMod.PORTAL_GUN)) {
            return;
        }

        // The attack animation plays whenever the checks pass, even if placement then fails. The
        // pattern match skips it when the held item is not a PortalGunItem instance.
        if (held.method_7909() instanceof PortalGunItem portalGunItem) {
            portalGunItem.triggerAttackAnimation(player, held);
        }

        // The cooldown is applied only when placePortal returns true, so a missed shot can be
        // retried at once. The length is read from LunarPortalConfig.get() on every successful
        // shot, so a changed config applies from the next shot.
        if (PortalPlacementService.placePortal(player, color)) {
            player.method_7357().method_7906(FreaPortalGunMod.PORTAL_GUN, LunarPortalConfig.get().cooldownTicks);
        }
    }

    /**
     * Broadcasts to every player in the given level returned by method_18456, not only to nearby
     * ones. Color is flattened to a boolean: BLUE gives true and any other color, e.g. ORANGE,
     * gives false, so the client can tell only two colors apart.
     */
    public static void sendShotFx(net.minecraft.class_3218 level, net.minecraft.class_243 shotStart, net.minecraft.class_243 shotEnd, PortalColor color) {
        ShotFxS2CPayload payload = new ShotFxS2CPayload(shotStart, shotEnd, color == PortalColor.BLUE);
        for (net.minecraft.class_3222 target : level.method_18456()) {
            ServerPlayNetworking.send(target, payload);
        }
    }

    /**
     * Uses the same broadcast and color encoding as sendShotFx, with one center point instead of a
     * start and an end.
     */
    public static void sendOpeningFx(net.minecraft.class_3218 level, net.minecraft.class_243 center, PortalColor color) {
        OpeningFxS2CPayload payload = new OpeningFxS2CPayload(center, color == PortalColor.BLUE);
        for (net.minecraft.class_3222 target : level.method_18456()) {
            ServerPlayNetworking.send(target, payload);
        }
    }

    /**
     * Sends one anchor to one player after converting it through AnchorSyncData.fromAnchor. The
     * remove payload below names an anchor only by ownerId, so that field is what ties an upsert
     * to a later removal.
     */
    public static void sendLunarAnchorUpsert(net.minecraft.class_3222 target, com.jaltatia.portalgun.lunar.LunarAnchorSavedData.AnchorData anchor) {
        ServerPlayNetworking.send(target, new LunarAnchorUpsertS2CPayload(AnchorSyncData.fromAnchor(anchor)));
    }

    public static void sendLunarAnchorRemove(net.minecraft.class_3222 target, java.util.UUID ownerId) {
        ServerPlayNetworking.send(target, new LunarAnchorRemoveS2CPayload(ownerId));
    }

    /**
     * Converts each anchor into a list presized to the collection's size and sends them all in one
     * payload. An empty collection still sends a payload, carrying a count of zero.
     */
    public static void sendLunarAnchorBulk(net.minecraft.class_3222 target, java.util.Collection<com.jaltatia.portalgun.lunar.LunarAnchorSavedData.AnchorData> anchors) {
        java.util.List<AnchorSyncData> payloadAnchors = new java.util.ArrayList<>(anchors.size());
        for (com.jaltatia.portalgun.lunar.LunarAnchorSavedData.AnchorData anchor : anchors) {
            payloadAnchors.add(AnchorSyncData.fromAnchor(anchor));
        }
        ServerPlayNetworking.send(target, new LunarAnchorBulkS2CPayload(payloadAnchors));
    }

    /**
     * Has no fields, so the request's whole meaning lies in its type id, fire_blue; registerServer
     * maps it to PortalColor.BLUE.
     */
    public record FireBlueC2SPayload() implements class_8710 {
        public static final class_8710.class_9154<FireBlueC2SPayload> TYPE = new class_8710.class_9154(FreaPortalGunMod.id("fire_blue"));
        public static final class_9139<class_9129, FireBlueC2SPayload> CODEC = class_9139.method_56431(new FireBlueC2SPayload());

        public class_8710.class_9154<FireBlueC2SPayload> method_56479() {
            return TYPE;
        }
    }

    /**
     * Mirrors FireBlueC2SPayload under the fire_orange id; registerServer maps it to
     * PortalColor.ORANGE.
     */
    public record FireOrangeC2SPayload() implements class_8710 {
        public static final class_8710.class_9154<FireOrangeC2SPayload> TYPE = new class_8710.class_9154(FreaPortalGunMod.id("fire_orange"));
        public static final class_9139<class_9129, FireOrangeC2SPayload> CODEC = class_9139.method_56431(new FireOrangeC2SPayload());

        public class_8710.class_9154<FireOrangeC2SPayload> method_56479() {
            return TYPE;
        }
    }

    /**
     * Wire layout is shotStart, shotEnd, then blue. read must consume values in exactly the order
     * write produces them, or every later field is misread.
     */
    public record ShotFxS2CPayload(net.minecraft.class_243 shotStart, net.minecraft.class_243 shotEnd, boolean blue) implements class_8710 {
        public static final class_8710.class_9154<ShotFxS2CPayload> TYPE = new class_8710.class_9154(FreaPortalGunMod.id("shot_fx"));
        public static final class_9139<class_9129, ShotFxS2CPayload> CODEC = class_9139.method_56437((buf, payload) -> payload.write(buf), ShotFxS2CPayload::read);

        private static ShotFxS2CPayload read(class_9129 buf) {
            net.minecraft.class_243 start = buf.method_52996();
            net.minecraft.class_243 end = buf.method_52996();
            boolean blue = buf.readBoolean();
            return new ShotFxS2CPayload(start, end, blue);
        }

        private void write(class_9129 buf) {
            buf.method_52955(shotStart);
            buf.method_52955(shotEnd);
            buf.method_52964(blue);
        }

        public class_8710.class_9154<ShotFxS2CPayload> method_56479() {
            return TYPE;
        }
    }

    /**
     * Wire layout is center followed by blue, with read and write kept in the same order.
     */
    public record OpeningFxS2CPayload(net.minecraft.class_243 center, boolean blue) implements class_8710 {
        public static final class_8710.class_9154<OpeningFxS2CPayload> TYPE = new class_8710.class_9154(FreaPortalGunMod.id("opening_fx"));
        public static final class_9139<class_9129, OpeningFxS2CPayload> CODEC = class_9139.method_56437((buf, payload) -> payload.write(buf), OpeningFxS2CPayload::read);

        private static OpeningFxS2CPayload read(class_9129 buf) {
            net.minecraft.class_243 center = buf.method_52996();
            boolean blue = buf.readBoolean();
            return new OpeningFxS2CPayload(center, blue);
        }

        private void write(class_9129 buf) {
            buf.method_52955(center);
            buf.method_52964(blue);
        }

        public class_8710.class_9154<OpeningFxS2CPayload> method_56479() {
            return TYPE;
        }
    }

    /**
     * Wraps a single AnchorSyncData and delegates both directions to its read and write, so its
     * layout changes whenever AnchorSyncData's does.
     */
    public record LunarAnchorUpsertS2CPayload(AnchorSyncData anchor) implements class_8710 {
        public static final class_8710.class_9154<LunarAnchorUpsertS2CPayload> TYPE = new class_8710.class_9154(FreaPortalGunMod.id("lunar_anchor_upsert"));
        public static final class_9139<class_9129, LunarAnchorUpsertS2CPayload> CODEC = class_9139.method_56437((buf, payload) -> payload.write(buf), LunarAnchorUpsertS2CPayload::read);

        private static LunarAnchorUpsertS2CPayload read(class_9129 buf) {
            return new LunarAnchorUpsertS2CPayload(AnchorSyncData.read(buf));
        }

        private void write(class_9129 buf) {
            anchor.write(buf);
        }

        public class_8710.class_9154<LunarAnchorUpsertS2CPayload> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries only the owner's UUID, written with method_10797 and read back with method_10790.
     */
    public record LunarAnchorRemoveS2CPayload(java.util.UUID ownerId) implements class_8710 {
        public static final class_8710.class_9154<LunarAnchorRemoveS2CPayload> TYPE = new class_8710.class_9154(FreaPortalGunMod.id("lunar_anchor_remove"));
        public static final class_9139<class_9129, LunarAnchorRemoveS2CPayload> CODEC = class_9139.method_56437((buf, payload) -> payload.write(buf), LunarAnchorRemoveS2CPayload::read);

        private static LunarAnchorRemoveS2CPayload read(class_9129 buf) {
            return new LunarAnchorRemoveS2CPayload(buf.method_10790());
        }

        private void write(class_9129 buf) {
            buf.method_10797(ownerId);
        }

        public class_8710.class_9154<LunarAnchorRemoveS2CPayload> method_56479() {
            return TYPE;
        }
    }

    public record LunarAnchorBulkS2CPayload(List<AnchorSyncData> anchors) implements class_8710 {
        public static final class_8710.class_9154<LunarAnchorBulkS2CPayload> TYPE = new class_8710.class_9154(FreaPortalGunMod.id("lunar_anchor_bulk"));
        public static final class_9139<class_9129, LunarAnchorBulkS2CPayload> CODEC = class_9139.method_56437((buf, payload) -> payload.write(buf), LunarAnchorBulkS2CPayload::read);

        /**
         * Reads the count that write puts first, then exactly that many AnchorSyncData entries
         * into a list presized to that count.
         */
        private static LunarAnchorBulkS2CPayload read(class_9129 buf) {
            int count = buf.method_10816();
            List<AnchorSyncData> anchors = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                anchors.add(AnchorSyncData.read(buf));
            }
            return new LunarAnchorBulkS2CPayload(anchors);
        }

        /**
         * The count prefix must precede the entries, since read has no other way to know how many
         * to consume.
         */
        private void write(class_9129 buf) {
            buf.method_10804(anchors.size());
            for (AnchorSyncData anchor : anchors) {
                anchor.write(buf);
            }
        }

        public class_8710.class_9154<LunarAnchorBulkS2CPayload> method_56479() {
            return TYPE;
        }
    }

    /**
     * Network form of a stored anchor: the color travels as its enum constant name and both
     * dimensions as the identifier from method_29177, so every component is a value the buffer can
     * write directly. createdAt is passed through unchanged.
     */
    public record AnchorSyncData(
            java.util.UUID ownerId,
            String sourceColor,
            net.minecraft.class_2960 sourceDimension,
            net.minecraft.class_243 sourcePos,
            net.minecraft.class_243 sourceAxisW,
            net.minecraft.class_243 sourceAxisH,
            net.minecraft.class_2960 moonDimension,
            net.minecraft.class_243 moonPos,
            net.minecraft.class_243 moonAxisW,
            net.minecraft.class_243 moonAxisH,
            long createdAt
    ) {
        public static AnchorSyncData fromAnchor(com.jaltatia.portalgun.lunar.LunarAnchorSavedData.AnchorData anchor) {
            return new AnchorSyncData(
                    anchor.ownerId(),
                    anchor.sourceColor().name(),
                    anchor.sourceDimension().method_29177(),
                    anchor.sourcePos(),
                    anchor.sourceAxisW(),
                    anchor.sourceAxisH(),
                    anchor.moonDimension().method_29177(),
                    anchor.moonPos(),
                    anchor.moonAxisW(),
                    anchor.moonAxisH(),
                    anchor.createdAt()
            );
        }

        /**
         * Field order here must match write exactly: UUID, color string, source dimension id,
         * three source vectors, moon dimension id, three moon vectors, then createdAt as a long.
         * Adding a field means changing both methods at the same position.
         */
        public static AnchorSyncData read(class_9129 buf) {
            return new AnchorSyncData(
                    buf.method_10790(),
                    buf.method_19772(),
                    buf.method_10810(),
                    buf.method_52996(),
                    buf.method_52996(),
                    buf.method_52996(),
                    buf.method_10810(),
                    buf.method_52996(),
                    buf.method_52996(),
                    buf.method_52996(),
                    buf.readLong()
            );
        }

        public void write(class_9129 buf) {
            buf.method_10797(ownerId);
            buf.method_10814(sourceColor);
            buf.method_10812(sourceDimension);
            buf.method_52955(sourcePos);
            buf.method_52955(sourceAxisW);
            buf.method_52955(sourceAxisH);
            buf.method_10812(moonDimension);
            buf.method_52955(moonPos);
            buf.method_52955(moonAxisW);
            buf.method_52955(moonAxisH);
            buf.method_52974(createdAt);
        }
    }
}
