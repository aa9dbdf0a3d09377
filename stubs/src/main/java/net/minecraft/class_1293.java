// Stand-in for Minecraft 1.21.1 (entity.effect.StatusEffectInstance): an effect with its
// remaining duration and amplifier.
package net.minecraft;

public class class_1293 {
    private final class_6880<class_1291> type;
    private int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean showParticles;
    private final boolean showIcon;

    public class_1293(class_6880<class_1291> type, int duration, int amplifier, boolean ambient, boolean showParticles, boolean showIcon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.showParticles = showParticles;
        this.showIcon = showIcon;
    }

    public class_1293(class_1293 other) {
        this(other.type, other.duration, other.amplifier, other.ambient, other.showParticles, other.showIcon);
    }

    public class_6880<class_1291> method_5579() {
        return type;
    }

    public boolean method_5592() {
        return showIcon;
    }

    /** Counts the duration down; false once it has run out. */
    boolean tick() {
        // In the game a duration of -1 means infinite, but here it ends on the first tick.
        // Counting down also applies nothing of the effect.
        return --duration > 0;
    }

    @Override
    public String toString() {
        return type + " x" + (amplifier + 1) + " (" + duration + " ticks)";
    }
}
