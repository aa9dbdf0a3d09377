// Stand-in for Minecraft 1.21.1 (item.BlockItem): places its block where the player clicked.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
        BLOCK_ITEMS.put(block, this);
    }

    /**
     * On the server: the block's placement state goes next to the clicked face (or into the
     * clicked block when that is air), with neighbour updates, and one item is used up unless the
     * player is creative. The client's view shares the server's storage, so it places nothing.
     */
    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1750 placement = new class_1750(context);
        class_1937 world = context.method_8045();
        class_2338 pos = placement.method_8037();
        if (!world.method_8320(pos).method_26215() || world.isOutOfHeightLimit(pos.method_10264())) {
            return class_1269.field_5814;
        }
        class_2680 state = block.method_9605(placement);
        if (state == null) {
            return class_1269.field_5814;
        }
        if (world.field_9236) {
            return class_1269.field_5812;
        }
        world.method_8652(pos, state, 3);
        class_1657 player = context.method_8036();
        if (player == null || !player.method_31549().field_7477) {
            context.method_8041().method_7934(1);
        }
        return class_1269.field_21466;
    }
}
