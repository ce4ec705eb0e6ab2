/*
 * Renders the incubator animatable through a new IncubateurMewtwoModel. get() creates one shared
 * instance on its first call and returns it afterwards, while the public constructor still allows
 * separate instances.
 */
package net.velneza.world;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

/** Renderer GeckoLib pour incubateur_mewtwo_de_laboratoire. */
public class IncubateurMewtwoRenderer extends GeoObjectRenderer<IncubateurMewtwoModel.IncubateurAnimatable> {

    private static IncubateurMewtwoRenderer INSTANCE;

    public static IncubateurMewtwoRenderer get() {
        if (INSTANCE == null) INSTANCE = new IncubateurMewtwoRenderer();
        return INSTANCE;
    }

    public IncubateurMewtwoRenderer() {
        super(new IncubateurMewtwoModel());
    }
}
