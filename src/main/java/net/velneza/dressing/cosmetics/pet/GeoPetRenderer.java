/*
 * Renders pets through the single shared GeoPetModel, which picks files from each animatable's id.
 */
package net.velneza.dressing.cosmetics.pet;

import software.bernie.geckolib.renderer.GeoObjectRenderer;

public class GeoPetRenderer extends GeoObjectRenderer<GeoPetAnimatable> {
    public GeoPetRenderer(String id) {
        super(GeoPetModel.INSTANCE);
    }
}
