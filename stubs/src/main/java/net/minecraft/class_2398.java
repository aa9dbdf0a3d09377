// Stand-in for Minecraft 1.21.1 (particle.ParticleTypes): the particles the mod spawns.
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11207 = new class_2400("minecraft:end_rod");
    public static final class_2400 field_11214 = new class_2400("minecraft:portal");
    public static final class_2400 field_22247 = new class_2400("minecraft:white_ash");

    private class_2398() {
    }
}
