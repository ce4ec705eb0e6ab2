// Stand-in for GeckoLib's GeoObjectRenderer (an animation mod): draws an animatable from its model;
// nothing is drawn here.
package software.bernie.geckolib.renderer;

import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class GeoObjectRenderer<T extends GeoAnimatable> {
    private final GeoModel<T> model;

    public GeoObjectRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public void render(class_4587 poseStack, T animatable, class_4597 bufferSource, class_1921 renderType,
                       class_4588 buffer, int packedLight, float partialTick) {
    }
}
