// Stand-in for Minecraft 1.21.1 (particle.SimpleParticleType): a particle with no parameters.
package net.minecraft;

public final class class_2400 implements class_2394 {
    private final String name;

    class_2400(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
