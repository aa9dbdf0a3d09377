// Stand-in for Minecraft 1.21.1 (entity.MovementType).
package net.minecraft;

public enum class_1313 {
}
