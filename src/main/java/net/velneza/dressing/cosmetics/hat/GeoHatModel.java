package net.velneza.dressing.cosmetics.hat;

import net.minecraft.class_2960;

import software.bernie.geckolib.model.GeoModel;

public final class GeoHatModel extends GeoModel<GeoHatAnimatable> {
    static final GeoHatModel INSTANCE = new GeoHatModel();

    private GeoHatModel() {
    }

    @Override
    public class_2960 getModelResource(GeoHatAnimatable animatable) {
        // These paths must match the ones GeoHatRenderer.isAvailable checks, or hats silently fall
        // back to the other renderers. For example, "pika_hat" gives
        // "velneza:geo/hats/pika_hat.geo.json".
        return class_2960.method_60655("velneza", "geo/hats/" + animatable.getId() + ".geo.json");
    }

    @Override
    public class_2960 getTextureResource(GeoHatAnimatable animatable) {
        return class_2960.method_60655("velneza", "textures/cosmetic/hat/" + animatable.getId() + ".png");
    }

    @Override
    public class_2960 getAnimationResource(GeoHatAnimatable animatable) {
        return null;
    }
}
