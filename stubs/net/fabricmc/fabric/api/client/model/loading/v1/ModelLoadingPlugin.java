// Stand-in for Fabric API's ModelLoadingPlugin: a mod's hook that names extra models to load. The plugin is
// asked at once for its models; their ids are kept as the models loaded (the stand-in model manager finds them).
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2960;

@FunctionalInterface
public interface ModelLoadingPlugin {
    /** The ids of the models the registered plugins added. */
    Set<class_2960> STANDIN_ADDED = ConcurrentHashMap.newKeySet();

    void onInitializeModelLoader(Context pluginContext);

    static void register(ModelLoadingPlugin plugin) {
        plugin.onInitializeModelLoader(ids -> STANDIN_ADDED.addAll(java.util.List.of(ids)));
    }

    interface Context {
        void addModels(class_2960... ids);
    }
}
