// Stand-in for GeckoLib's RawAnimation (an animation mod): the names of the animations to play, in
// order, each once or looping.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<String> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(animationName + " (loop)");
        return this;
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }
}
