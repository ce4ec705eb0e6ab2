/*
 * Gives GeckoLib a fixed geometry file and texture for the altar, together with an animatable that
 * never animates. Every animatable gets the same two resource ids, and the animation resource is
 * null. AltarAnimatable registers no controllers and reports a tick of 0, so the model is always
 * drawn in its rest pose. AncientInvocationAltarRenderer builds its model from this class.
 */
package net.velneza.pokevent;

import net.minecraft.class_2960;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.GeckoLibUtil;

public class AncientInvocationAltarModel extends GeoModel<AncientInvocationAltarModel.AltarAnimatable> {

    private static final class_2960 MODEL_ID =
            class_2960.method_60655("velneza", "geo/ancient_invocation_altar.geo.json");
    private static final class_2960 TEX_ID =
            class_2960.method_60655("velneza", "textures/block/ancient_invocation_altar.png");

    /**
     * Both ids are built once as static constants, so every altar instance shares the same
     * geometry and texture.
     */
    @Override public class_2960 getModelResource   (AltarAnimatable animatable) { return MODEL_ID; }
    @Override public class_2960 getTextureResource (AltarAnimatable animatable) { return TEX_ID; }
    @Override public class_2960 getAnimationResource(AltarAnimatable animatable) {
        // Aucune animation définie.
        return null;
    }

    public static class AltarAnimatable implements GeoAnimatable {
        /**
         * Each AltarAnimatable gets its own cache, created from itself when the object is
         * constructed.
         */
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) { /* aucune anim */ }
        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
        /**
         * A constant tick of 0 keeps any time-based animation state at its start.
         */
        @Override public double getTick(Object object) { return 0; }
    }
}
