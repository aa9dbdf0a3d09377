// Stand-in for Minecraft 1.21.1 (util.BlockRotation): quarter turns about the vertical axis.
package net.minecraft;

/**
 * Only no turn and a half turn exist here; the game's BlockRotation also has both quarter turns.
 */
public enum class_2470 {
    field_11467(0),
    field_11464(2);

    private final int quarterTurns;

    class_2470(int quarterTurns) {
        this.quarterTurns = quarterTurns;
    }

    public class_2350 method_10503(class_2350 direction) {
        if (direction.method_10166().method_10178()) {
            return direction;
        }
        class_2350 result = direction;
        for (int i = 0; i < quarterTurns; i++) {
            result = result.method_10170();
        }
        return result;
    }
}
