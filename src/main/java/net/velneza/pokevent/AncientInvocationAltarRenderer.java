/*
 * Keeps one shared GeckoLib object renderer for the altar animatable, created on first use and
 * backed by a new AncientInvocationAltarModel.
 */
package net.velneza.pokevent;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

public class AncientInvocationAltarRenderer extends GeoObjectRenderer<AncientInvocationAltarModel.AltarAnimatable> {

    private static AncientInvocationAltarRenderer INSTANCE;

    /**
     * Creates the instance on the first call with no locking, then returns the same object on
     * every later call.
     */
    public static AncientInvocationAltarRenderer get() {
        if (INSTANCE == null) INSTANCE = new AncientInvocationAltarRenderer();
        return INSTANCE;
    }

    public AncientInvocationAltarRenderer() {
        super(new AncientInvocationAltarModel());
    }
}
