// Stand-in for Minecraft 1.21.1 (state.property.Property): a named block-state property with a
// fixed list of values.
package net.minecraft;

import java.util.List;

public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected class_2769(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String method_11899() {
        return name;
    }

    public Class<T> method_11902() {
        return type;
    }

    public abstract List<T> method_11898();

    public abstract String method_11901(T value);

    @Override
    public String toString() {
        return name;
    }
}
