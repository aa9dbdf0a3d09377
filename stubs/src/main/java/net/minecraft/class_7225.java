// Stand-in for Minecraft 1.21.1 (registry.RegistryWrapper): the registry lookup handed to NBT
// readers and writers. The stand-in's registries are static, so the lookup carries nothing.
package net.minecraft;

public interface class_7225<T> {
    interface class_7874 {
        class_7874 INSTANCE = new class_7874() {
        };
    }
}
