// Stand-in for GeckoLib (DataTickets): the render data keys the mod reads.
package software.bernie.geckolib.constant;

import net.minecraft.class_811;

public final class DataTickets {
    public static final DataTicket<class_811> ITEM_RENDER_PERSPECTIVE = new DataTicket<>("item_render_perspective", class_811.class);

    private DataTickets() {
    }
}
