// Stand-in for Minecraft 1.21.1 (world.PersistentState): saved data of a world, written as NBT
// when dirty.
package net.minecraft;

import java.util.function.Supplier;

public abstract class class_18 {
    private boolean dirty;

    public abstract class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries);

    public void method_80() {
        this.dirty = true;
    }

    public void method_78(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean method_79() {
        return dirty;
    }

    public record class_8645<T extends class_18>(Supplier<T> constructor, Deserializer<T> deserializer, class_4284 type) {
    }

    /** Reads saved data back from the NBT that method_75 wrote. */
    @FunctionalInterface
    public interface Deserializer<T> {
        T read(class_2487 nbt, class_7225.class_7874 registries);
    }
}
