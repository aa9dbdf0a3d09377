// Stand-in for Fabric API (ClientPlayNetworking): client-side payload receivers, and sending to
// the server as the local player.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_8710.class_9154<?>, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playS2C().contains(type)) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for play S2C");
        }
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** Sends as the local player; nothing is sent while no player is in a world. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void send(T payload) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        class_8710.class_9154<T> type = (class_8710.class_9154<T>) payload.method_56479();
        T received = ServerPlayNetworking.roundTrip(PayloadTypeRegistry.playC2S().get(type), payload);
        ServerPlayNetworking.deliver(client.field_1724.getServerPlayer(), type, received);
    }

    /** Hands a payload from the server to the local client, if it is the player it was sent to. */
    @SuppressWarnings("unchecked")
    public static <T extends class_8710> void deliver(class_3222 target, class_8710.class_9154<T> type, T payload) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1724.getServerPlayer() != target) {
            return;
        }
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(type);
        if (handler != null) {
            handler.receive(payload, new Context(client, client.field_1724, ClientPlayNetworking::send));
        }
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_310 client, class_746 player, PacketSender responseSender) {
    }
}
