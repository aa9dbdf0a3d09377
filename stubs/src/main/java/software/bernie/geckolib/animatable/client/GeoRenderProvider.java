// Stand-in for GeckoLib (GeoRenderProvider): hands out an item's renderer. The provider of an
// animated item is the one its createGeoRenderer gives, asked for once.
package software.bernie.geckolib.animatable.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_756;

import software.bernie.geckolib.animatable.GeoItem;

public interface GeoRenderProvider {
    GeoRenderProvider DEFAULT = new GeoRenderProvider() {
    };
    Map<class_1792, GeoRenderProvider> PROVIDERS = new HashMap<>();

    default class_756 getGeoItemRenderer() {
        return null;
    }

    static GeoRenderProvider of(class_1792 item) {
        return PROVIDERS.computeIfAbsent(item, key -> {
            GeoRenderProvider[] provider = {DEFAULT};
            if (key instanceof GeoItem geoItem) {
                geoItem.createGeoRenderer(given -> provider[0] = given);
            }
            return provider[0];
        });
    }
}
