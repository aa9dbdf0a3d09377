// Stand-in for Minecraft 1.21.1 (entity.player.PlayerEntity): a named player with abilities,
// inventory hands and item cooldowns.
package net.minecraft;

public abstract class class_1657 extends class_1309 {
    public static final class_1299<class_1657> PLAYER_TYPE =
            new class_1299<>(null, class_1311.field_17715, class_4048.method_18384(0.6F, 1.8F), 32, 2);

    private final String name;
    protected final class_1656 abilities;
    protected final class_1661 inventory;
    protected final class_1796 itemCooldownManager;

    protected class_1657(class_1937 world, String name, class_1656 abilities, class_1661 inventory, class_1796 cooldowns) {
        super(PLAYER_TYPE, world);
        this.name = name;
        this.abilities = abilities;
        this.inventory = inventory;
        this.itemCooldownManager = cooldowns;
    }

    public String getNameString() {
        return name;
    }

    public class_1656 method_31549() {
        return abilities;
    }

    public class_1661 method_31548() {
        return inventory;
    }

    public class_1796 method_7357() {
        return itemCooldownManager;
    }

    public boolean method_7337() {
        return abilities.field_7477;
    }

    @Override
    public float method_5751() {
        // Fixed at 1.62 for every pose, whereas the game lowers it for sneaking and other poses.
        return 1.62F;
    }

    @Override
    public class_1799 method_5998(class_1268 hand) {
        return inventory.get(hand);
    }

    @Override
    public void method_6122(class_1268 hand, class_1799 stack) {
        inventory.set(hand, stack);
    }

    /** Invulnerable (creative) players take no damage. */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        return !abilities.field_7480 && super.method_5643(source, amount);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    /**
     * Player NBT adds nothing here, so none of the game's inventory, abilities or other player
     * keys are read or written.
     */
    @Override
    protected void method_5749(class_2487 nbt) {
    }

    @Override
    protected void method_5652(class_2487 nbt) {
    }

    @Override
    public String toString() {
        return name;
    }
}
