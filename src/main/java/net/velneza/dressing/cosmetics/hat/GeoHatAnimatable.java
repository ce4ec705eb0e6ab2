/*
 * Holds one hat id and a GeckoLib instance cache so the hat renderer can keep one animatable per
 * id; it registers no animation controllers.
 */
package net.velneza.dressing.cosmetics.hat;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class GeoHatAnimatable implements GeoAnimatable {
    private final String id;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    GeoHatAnimatable(String id) {
        this.id = id;
    }

    String getId() {
        return id;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public double getTick(Object animatable) {
        // Animation time comes from the wall clock rather than the argument, at one tick per 50
        // ms, so 1000 ms gives 20.0 ticks.
        return System.currentTimeMillis() / 50.0;
    }
}
