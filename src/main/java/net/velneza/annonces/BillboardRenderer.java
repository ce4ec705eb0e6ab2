/*
 * Renders BillboardAnimatable objects through GeckoLib using a BillboardModel, with one shared
 * instance created lazily by get().
 */
package net.velneza.annonces;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

public class BillboardRenderer extends GeoObjectRenderer<BillboardModel.BillboardAnimatable> {

    private static BillboardRenderer INSTANCE;

    public static BillboardRenderer get() {
        if (INSTANCE == null) INSTANCE = new BillboardRenderer();
        return INSTANCE;
    }

    public BillboardRenderer() {
        super(new BillboardModel());
    }
}
