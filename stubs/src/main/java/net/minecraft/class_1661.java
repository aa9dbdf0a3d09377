// Stand-in for Minecraft 1.21.1 (entity.player.PlayerInventory): only the two hands.
package net.minecraft;

/**
 * Only two hand slots, unlike the game's full inventory and hotbar.
 */
public class class_1661 {
    private class_1799 mainHand = class_1799.field_8037;
    private class_1799 offHand = class_1799.field_8037;

    public class_1799 get(class_1268 hand) {
        return hand == class_1268.field_5808 ? mainHand : offHand;
    }

    public void set(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }
}
