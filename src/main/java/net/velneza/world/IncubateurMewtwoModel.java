/*
 * GeckoLib model that returns the same model and texture locations in the velneza namespace for
 * any animatable it is given, and no animation location.
 */
package net.velneza.world;

import net.minecraft.class_2960;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.GeckoLibUtil;

/** GeoModel spécifique pour incubateur_mewtwo_de_laboratoire. */
public class IncubateurMewtwoModel extends GeoModel<IncubateurMewtwoModel.IncubateurAnimatable> {

    private static final class_2960 MODEL_ID = class_2960.method_60655("velneza", "geo/incubateur_mewtwo_de_laboratoire.geo.json");
    private static final class_2960 TEX_ID   = class_2960.method_60655("velneza", "textures/block/incubateur_mewtwo_de_laboratoire.png");

    @Override public class_2960 getModelResource(IncubateurAnimatable animatable)     { return MODEL_ID; }
    @Override public class_2960 getTextureResource(IncubateurAnimatable animatable)   { return TEX_ID; }
    /**
     * A null animation location goes with the animatable below, which registers no controllers.
     */
    @Override public class_2960 getAnimationResource(IncubateurAnimatable animatable) { return null; }

    /** Wrapper minimaliste pour l'incubateur (pas d'animation). */
    public static class IncubateurAnimatable implements GeoAnimatable {
        /**
         * A cache is created per instance and returned unchanged by getAnimatableInstanceCache.
         */
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
        /**
         * The tick is fixed at 0, so any time-based state stays at its start.
         */
        @Override public double getTick(Object itemStack) { return 0; }
    }
}
