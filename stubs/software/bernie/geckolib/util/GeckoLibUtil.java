// Stand-in for GeckoLib's GeckoLibUtil (an animation mod): makes an animatable's cache.
package software.bernie.geckolib.util;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {
    }

    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        return new AnimatableInstanceCache(animatable);
    }
}
