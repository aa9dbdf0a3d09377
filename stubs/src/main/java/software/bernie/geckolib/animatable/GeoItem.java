// Stand-in for GeckoLib (GeoItem): an animated item. Each stack gets an instance id; a trigger
// from the server starts the named triggerable animation on that instance's controller.
package software.bernie.geckolib.animatable;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_3218;

import software.bernie.geckolib.animatable.client.GeoRenderProvider;

public interface GeoItem extends SingletonGeoAnimatable {
    Map<class_1799, Long> STACK_IDS = new WeakHashMap<>();
    AtomicLong NEXT_ID = new AtomicLong();

    static long getOrAssignId(class_1799 stack, class_3218 world) {
        return STACK_IDS.computeIfAbsent(stack, s -> NEXT_ID.getAndIncrement());
    }

    /** The stack's id, or -1 when it has none yet. */
    static long getId(class_1799 stack) {
        return STACK_IDS.getOrDefault(stack, -1L);
    }

    default boolean isPerspectiveAware() {
        return false;
    }

    void createGeoRenderer(Consumer<GeoRenderProvider> consumer);

    default void triggerAnim(class_1297 relatedEntity, long instanceId, String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(instanceId).tryTriggerAnimation(controllerName, animName);
    }
}
