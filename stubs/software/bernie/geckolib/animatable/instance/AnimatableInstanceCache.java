// Stand-in for GeckoLib's AnimatableInstanceCache (an animation mod): the animation state kept for
// an animatable; no animation runs here, so it only knows its owner.
package software.bernie.geckolib.animatable.instance;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableInstanceCache {
    private final GeoAnimatable animatable;

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }
}
