// Stand-in for Minecraft 1.21.1 (entity.data.DataTracker): an entity's synced values. Client and
// server share the entity here, so a set is seen at once.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A set only stores the value, while the game also marks it dirty and notifies the entity.
 */
public class class_2945 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Map<Integer, Object> values;

    private class_2945(Map<Integer, Object> values) {
        this.values = values;
    }

    /**
     * Ignores entityClass, so ids come from one global counter rather than being numbered per
     * class as in the game.
     */
    public static <T> class_2940<T> method_12791(Class<? extends class_1297> entityClass, class_2941<T> handler) {
        return new class_2940<>(NEXT_ID.getAndIncrement(), handler);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> data) {
        if (!values.containsKey(data.id())) {
            throw new IllegalArgumentException("Data value id not registered: " + data.id());
        }
        return (T) values.get(data.id());
    }

    public <T> void method_12778(class_2940<T> data, T value) {
        if (!values.containsKey(data.id())) {
            throw new IllegalArgumentException("Data value id not registered: " + data.id());
        }
        values.put(data.id(), value);
    }

    public static class class_9222 {
        private final Map<Integer, Object> values = new HashMap<>();

        public class_9222(class_1297 entity) {
        }

        public <T> class_9222 method_56912(class_2940<T> data, T value) {
            if (values.containsKey(data.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + data.id());
            }
            values.put(data.id(), value);
            return this;
        }

        public class_2945 method_56913() {
            return new class_2945(values);
        }
    }
}
