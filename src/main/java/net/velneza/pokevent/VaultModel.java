/*
 * Supplies GeckoLib with one fixed geometry file and texture for a vault object, with no animation
 * resource, and defines the animatable type it draws. That animatable has an instance cache,
 * registers no animation controllers and reports a tick fixed at zero, so the model stays static.
 */
package net.velneza.pokevent;

import net.minecraft.class_2960;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.GeckoLibUtil;

// ─── Modèle du Vault (GeckoLib) ───────────────────────────────────────────────

public class VaultModel extends GeoModel<VaultModel.VaultAnimatable> {

    /**
     * Both resource ids live under the "velneza" namespace and are returned for every animatable
     * instance, so all vaults share one model and texture.
     */
    private static final class_2960 MODEL_ID =
            class_2960.method_60655("velneza", "geo/vault.geo.json");
    private static final class_2960 TEX_ID =
            class_2960.method_60655("velneza", "textures/block/vault.png");

    @Override public class_2960 getModelResource(VaultAnimatable animatable)     { return MODEL_ID; }
    @Override public class_2960 getTextureResource(VaultAnimatable animatable)   { return TEX_ID; }
    /**
     * No animation resource is given, in line with the animatable registering no controllers.
     */
    @Override public class_2960 getAnimationResource(VaultAnimatable animatable) { return null; }

    public static class VaultAnimatable implements GeoAnimatable {
        /**
         * Each instance builds its own cache, passing itself as the owner.
         */
        private final AnimatableInstanceCache cache =
                GeckoLibUtil.createInstanceCache(this);
        @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
        @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
        /**
         * A constant tick of 0 means animation time never advances for this object.
         */
        @Override public double getTick(Object item) { return 0; }
    }
}
