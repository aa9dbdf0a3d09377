// Stand-in for GeckoLib (GeoItemRenderer): draws an animated item through its model.
package software.bernie.geckolib.renderer;

import net.minecraft.class_756;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.model.GeoModel;

public class GeoItemRenderer<T extends net.minecraft.class_1792 & GeoItem> extends class_756 {
    protected final GeoModel<T> model;

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }
}
