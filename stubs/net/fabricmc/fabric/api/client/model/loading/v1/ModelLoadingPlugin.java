// Stand-in for Fabric API's ModelLoadingPlugin: a mod's hook that names extra models to load. No
// model is loaded here, so registering one does nothing.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.class_2960;

@FunctionalInterface
public interface ModelLoadingPlugin {
    void onInitializeModelLoader(Context pluginContext);

    static void register(ModelLoadingPlugin plugin) {
    }

    interface Context {
        void addModels(class_2960... ids);
    }
}
