// Stand-in for Fabric API (ServerPlayNetworking): server-side payload receivers, and sending to a
// player. A payload goes through its codec into a buffer and back out, then to the receiver the
// local client registered; the client is in the same process, so it arrives at once.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playC2S().contains(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for play C2S");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void send(class_3222 player, T payload) {
        class_8710.class_9154<T> type = (class_8710.class_9154<T>) payload.method_56479();
        T received = roundTrip(PayloadTypeRegistry.playS2C().get(type), payload);
        ClientPlayNetworking.deliver(player, type, received);
    }

    /** Called for a payload the client sent: decoded, then handed to the server receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void deliver(class_3222 player, class_8710.class_9154<T> type, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(type);
        if (handler != null) {
            handler.receive(payload, new Context(player.field_13995, player, reply -> send(player, reply)));
        }
    }

    /** Encodes the payload into a fresh buffer and decodes it again, as the wire would. */
    public static <T extends class_8710> T roundTrip(class_9139<? super class_9129, T> codec, T payload) {
        class_9129 buf = new class_9129(Unpooled.buffer());
        codec.encode(buf, payload);
        T decoded = codec.decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.method_56479().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        return decoded;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(MinecraftServer server, class_3222 player, PacketSender responseSender) {
    }
}
