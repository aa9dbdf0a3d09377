// Stand-in for GeckoLib (AnimationController): picks the animation to play each frame through its
// handler, unless a triggered animation is playing.
package software.bernie.geckolib.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final AnimationStateHandler<T> handler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private RawAnimation currentAnimation;
    private String triggeredAnimation;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) {
            return false;
        }
        triggeredAnimation = animName;
        currentAnimation = animation;
        return true;
    }

    /** The last triggered animation's name, or null if none was triggered. */
    public String getTriggeredAnimation() {
        return triggeredAnimation;
    }

    public RawAnimation getCurrentRawAnimation() {
        return currentAnimation;
    }

    void setAnimation(RawAnimation animation) {
        this.currentAnimation = animation;
    }

    /**
     * One frame: a triggered animation keeps playing until the frame after it was shown, then
     * the handler chooses again.
     */
    public PlayState process(AnimationState<T> state) {
        if (triggeredAnimation != null) {
            triggeredAnimation = null;
            return PlayState.CONTINUE;
        }
        state.setController(this);
        return handler.handle(state);
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
