/*
 * Maps a pet's id to the geometry, texture and animation files GeckoLib loads for it, all in the
 * velneza namespace. A single shared INSTANCE serves every pet, and GeoPetAnimatable also queries
 * it to learn which animation names exist. Whether an animation file exists is memoized in a
 * static map that clearResourceCache empties.
 */
package net.velneza.dressing.cosmetics.pet;

import software.bernie.geckolib.model.GeoModel;

public class GeoPetModel extends GeoModel<GeoPetAnimatable> {
    public static final GeoPetModel INSTANCE = new GeoPetModel();
    /**
     * Stores false results too, so a missing file is looked up only once until the cache is
     * cleared; because it is static, every instance shares it.
     */
    private static final java.util.Map<net.minecraft.class_2960, Boolean> resourceCache = new java.util.HashMap<>();

    static void clearResourceCache() { resourceCache.clear(); }

    private boolean resourceExists(net.minecraft.class_2960 id) {
        return resourceCache.computeIfAbsent(id, rid ->
            net.minecraft.class_310.method_1551().method_1478().method_14486(rid).isPresent()
        );
    }

    @Override
    public net.minecraft.class_2960 getModelResource(GeoPetAnimatable animatable) {
        // Dropping _shiny lets shiny variants reuse their base geometry file.
        String idSource = animatable.getId().replace("_shiny", "");
        if (idSource.startsWith("cobblemon_")) {
            return net.minecraft.class_2960.method_60655("velneza", "geo/cobblemon/" + idSource.replace("cobblemon_", "") + ".geo.json");
        }
        return net.minecraft.class_2960.method_60655("velneza", "geo/pets/" + idSource + ".geo.json");
    }

    @Override
    public net.minecraft.class_2960 getTextureResource(GeoPetAnimatable animatable) {
        // Unlike the model and animation paths, _shiny is kept here, so cobblemon_pikachu_shiny
        // maps to textures/cosmetic/pet/cobblemon/pikachu_shiny.png and each shiny pet uses its
        // own texture.
        String idRaw = animatable.getId();
        if (idRaw.startsWith("cobblemon_")) {
            return net.minecraft.class_2960.method_60655("velneza", "textures/cosmetic/pet/cobblemon/" + idRaw.replace("cobblemon_", "") + ".png");
        }
        return net.minecraft.class_2960.method_60655("velneza", "textures/cosmetic/pet/pets/" + idRaw + ".png");
    }

    @Override
    public net.minecraft.class_2960 getAnimationResource(GeoPetAnimatable animatable) {
        String idSource = animatable.getId().replace("_shiny", "");
        net.minecraft.class_2960 animId;

        if (idSource.startsWith("cobblemon_")) {
            animId = net.minecraft.class_2960.method_60655("velneza", "animations/cobblemon/" + idSource.replace("cobblemon_", "") + ".animation.json");
        } else {
            animId = net.minecraft.class_2960.method_60655("velneza", "animations/pets/" + idSource + ".animation.json");
        }

        // Returns null when no file exists, which GeoPetAnimatable mirrors by registering no
        // controller.
        if (resourceExists(animId)) return animId;
        return null;
    }
}
