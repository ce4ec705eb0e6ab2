// Stand-in for GeckoLib's GeoModel (an animation mod): where an animatable's model, texture and
// animation files are. No animation file is read here, so no animation is found by name.
package software.bernie.geckolib.model;

import net.minecraft.class_2960;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.Animation;

public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract class_2960 getModelResource(T animatable);

    public abstract class_2960 getTextureResource(T animatable);

    public abstract class_2960 getAnimationResource(T animatable);

    public Animation getAnimation(T animatable, String name) {
        return null;
    }
}
