// Stand-in for Minecraft 1.21.1 (entity.damage.DamageSources).
package net.minecraft;

public final class class_8109 {
    /**
     * One shared instance here; the game builds damage sources per world.
     */
    static final class_8109 INSTANCE = new class_8109();
    private static final class_1282 DROWN = new class_1282("drown");

    private class_8109() {
    }

    public class_1282 method_48824() {
        return DROWN;
    }
}
