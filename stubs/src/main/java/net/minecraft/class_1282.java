// Stand-in for Minecraft 1.21.1 (entity.damage.DamageSource): named only.
package net.minecraft;

public record class_1282(String name) {
}
