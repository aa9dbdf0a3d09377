// Stand-in for GeckoLib (SingletonGeoAnimatable): animatables whose server-side triggers reach
// clients. The stand-in's client is in the same process, so registering only marks them.
package software.bernie.geckolib.animatable;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public interface SingletonGeoAnimatable extends GeoAnimatable {
    Set<GeoAnimatable> SYNCED = Collections.newSetFromMap(new IdentityHashMap<>());

    static void registerSyncedAnimatable(GeoAnimatable animatable) {
        SYNCED.add(animatable);
    }
}
