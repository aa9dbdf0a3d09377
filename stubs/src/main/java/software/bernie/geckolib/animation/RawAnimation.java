// Stand-in for GeckoLib (RawAnimation): a sequence of named animation stages.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animation) {
        stages.add(new Stage(animation, false));
        return this;
    }

    public RawAnimation thenLoop(String animation) {
        stages.add(new Stage(animation, true));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return stages;
    }

    /**
     * A stage keeps only a loop flag here, where GeckoLib's stage holds a loop type.
     */
    public record Stage(String animationName, boolean loop) {
    }

    @Override
    public String toString() {
        return stages.toString();
    }
}
