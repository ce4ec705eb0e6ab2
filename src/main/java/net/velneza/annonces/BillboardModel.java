/*
 * Supplies GeckoLib with a fixed geometry and texture under the "velneza" namespace and no
 * animation file, for a billboard object that never animates. BillboardAnimatable is the
 * animatable type it is bound to: it keeps its own instance cache, registers no controllers and
 * reports a constant tick.
 */
package net.velneza.annonces;

import net.minecraft.class_2960;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.GeckoLibUtil;

public class BillboardModel extends GeoModel<BillboardModel.BillboardAnimatable> {

    private static final class_2960 MODEL_ID =
            class_2960.method_60655("velneza", "geo/billboard.geo.json");
    private static final class_2960 TEX_ID =
            class_2960.method_60655("velneza", "textures/block/billboard.png");

    @Override
    public class_2960 getModelResource(BillboardAnimatable animatable) {
        return MODEL_ID;
    }

    @Override
    public class_2960 getTextureResource(BillboardAnimatable animatable) {
        return TEX_ID;
    }

    /**
     * No animation resource exists, so null is returned and BillboardAnimatable registers no
     * controllers to use one.
     */
    @Override
    public class_2960 getAnimationResource(BillboardAnimatable animatable) {
        // Pas de fichier d'animation
        return null;
    }

    public static class BillboardAnimatable implements GeoAnimatable {

        /**
         * Created once per animatable instance and returned unchanged by
         * getAnimatableInstanceCache.
         */
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // Aucun contrôleur enregistré : pas d'animation
        }

        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }

        /**
         * Always 0, which fits a model with no animations.
         */
        public double getTick(Object itemStack) {
            return 0;
        }
    }
}
