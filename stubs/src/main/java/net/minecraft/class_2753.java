// Stand-in for Minecraft 1.21.1 (state.property.DirectionProperty).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class class_2753 extends class_2754<class_2350> {
    private class_2753(String name, List<class_2350> values) {
        super(name, class_2350.class, values);
    }

    public static class_2753 method_11844(String name, Predicate<class_2350> filter) {
        List<class_2350> values = new ArrayList<>();
        for (class_2350 direction : class_2350.values()) {
            if (filter.test(direction)) {
                values.add(direction);
            }
        }
        // A filter that matches no direction gives a property with no values, where the game's
        // enum property throws IllegalArgumentException.
        return new class_2753(name, values);
    }
}
