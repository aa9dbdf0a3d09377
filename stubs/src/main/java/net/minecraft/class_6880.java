// Stand-in for Minecraft 1.21.1 (registry.entry.RegistryEntry): a direct reference to a value.
package net.minecraft;

public record class_6880<T>(T value) {

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
