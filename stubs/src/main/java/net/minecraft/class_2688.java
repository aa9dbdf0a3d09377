// Stand-in for Minecraft 1.21.1 (state.State): an immutable set of property values of an owner;
// with() returns the sibling state that the owner's state manager built.
package net.minecraft;

import java.util.Map;
import java.util.stream.Collectors;

public abstract class class_2688<O, S> {
    protected final O owner;
    private final Map<class_2769<?>, Comparable<?>> values;
    private Map<String, S> siblings;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    void setSiblings(Map<String, S> siblings) {
        this.siblings = siblings;
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.method_11902().cast(value);
    }

    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.method_11898().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<class_2769<?>, Comparable<?>> changed = new java.util.LinkedHashMap<>(values);
        changed.put(property, value);
        // The copy keeps the property order of values, so the key text lists properties in the
        // same order as key(values); Minecraft reads neighbouring states from a prebuilt table
        // instead.
        return siblings.get(key(changed));
    }

    public Map<class_2769<?>, Comparable<?>> method_11656() {
        return values;
    }

    static String key(Map<class_2769<?>, Comparable<?>> values) {
        return values.entrySet().stream()
                .map(e -> e.getKey().method_11899() + "=" + e.getValue())
                .collect(Collectors.joining(","));
    }

    @Override
    public String toString() {
        return owner + (values.isEmpty() ? "" : "[" + key(values) + "]");
    }
}
