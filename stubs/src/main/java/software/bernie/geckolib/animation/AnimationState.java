// Stand-in for GeckoLib (AnimationState): what a controller's handler and the model see in one
// frame, with the data the renderer attached.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.constant.DataTicket;

public class AnimationState<T> {
    private final T animatable;
    private final Map<DataTicket<?>, Object> data = new HashMap<>();
    private AnimationController<?> controller;

    public AnimationState(T animatable) {
        this.animatable = animatable;
    }

    void setController(AnimationController<?> controller) {
        this.controller = controller;
    }

    public <D> void setData(DataTicket<D> ticket, D value) {
        data.put(ticket, value);
    }

    @SuppressWarnings("unchecked")
    public <D> D getData(DataTicket<D> ticket) {
        return (D) data.get(ticket);
    }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
