// Stand-in for GeckoLib's AnimatableManager (an animation mod): where an animatable registers its
// animation controllers.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AnimatableManager {
    private AnimatableManager() {
    }

    public static final class ControllerRegistrar {
        private final List<AnimationController<?>> controllers = new ArrayList<>();

        public ControllerRegistrar add(AnimationController<?>... added) {
            Collections.addAll(controllers, added);
            return this;
        }
    }
}
