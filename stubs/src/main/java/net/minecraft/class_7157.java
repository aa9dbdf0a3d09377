// Stand-in for Minecraft 1.21.1 (command.CommandRegistryAccess): the stand-in's registries are
// static, so it carries nothing.
package net.minecraft;

public final class class_7157 {
    public static final class_7157 INSTANCE = new class_7157();

    private class_7157() {
    }
}
