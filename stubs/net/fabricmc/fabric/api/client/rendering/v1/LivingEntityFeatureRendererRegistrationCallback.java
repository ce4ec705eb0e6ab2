// Stand-in for Fabric API's LivingEntityFeatureRendererRegistrationCallback: fired by the game for
// each living entity renderer it makes, so that mods add feature layers to it.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_3887;
import net.minecraft.class_5617;
import net.minecraft.class_897;

@FunctionalInterface
public interface LivingEntityFeatureRendererRegistrationCallback {
    Event<LivingEntityFeatureRendererRegistrationCallback> EVENT = new Event<>(listeners ->
            (entityType, entityRenderer, registrationHelper, context) -> {
                for (LivingEntityFeatureRendererRegistrationCallback listener : listeners) {
                    listener.registerRenderers(entityType, entityRenderer, registrationHelper, context);
                }
            });

    void registerRenderers(class_1299<? extends class_1309> entityType, class_897<?> entityRenderer,
                           RegistrationHelper registrationHelper, class_5617.class_5618 context);

    /** Adds a feature layer to the renderer being made. */
    @FunctionalInterface
    interface RegistrationHelper {
        void register(class_3887<?, ?> featureRenderer);
    }
}
