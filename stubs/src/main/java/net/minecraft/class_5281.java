// Stand-in for Minecraft 1.21.1 (world.StructureWorldAccess): the world a feature writes into,
// with ServerWorldAccess's toServerWorld.
package net.minecraft;

public interface class_5281 extends class_1936 {
    class_3218 method_8410();
}
