// Stand-in for Minecraft 1.21.1 (particle.DustParticleEffect): coloured dust.
package net.minecraft;

import org.joml.Vector3f;

public record class_2390(Vector3f color, float scale) implements class_2394 {
    @Override
    public String toString() {
        return "minecraft:dust " + color.x() + " " + color.y() + " " + color.z() + " " + scale;
    }
}
