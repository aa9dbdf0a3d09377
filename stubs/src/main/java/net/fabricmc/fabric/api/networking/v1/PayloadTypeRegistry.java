// Stand-in for Fabric API (PayloadTypeRegistry): the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> PLAY_C2S = new PayloadTypeRegistry<>("play C2S");
    private static final PayloadTypeRegistry<class_9129> PLAY_S2C = new PayloadTypeRegistry<>("play S2C");

    private final String name;
    private final Map<class_8710.class_9154<?>, class_9139<? super B, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return PLAY_C2S;
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return PLAY_S2C;
    }

    /**
     * Returns nothing here; Fabric API returns the registered id and codec as one pair.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id, codec) != null) {
            throw new IllegalArgumentException("Packet type " + id.id() + " is already registered for " + name);
        }
    }

    /** The codec of a registered type; an unregistered type cannot be sent. */
    @SuppressWarnings("unchecked")
    public <T extends class_8710> class_9139<? super B, T> get(class_8710.class_9154<T> id) {
        class_9139<? super B, ?> codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Packet type " + id.id() + " is not registered for " + name);
        }
        return (class_9139<? super B, T>) codec;
    }

    public boolean contains(class_8710.class_9154<?> id) {
        return codecs.containsKey(id);
    }
}
