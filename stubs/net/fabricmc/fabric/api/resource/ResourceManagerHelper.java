// Stand-in for Fabric API's ResourceManagerHelper: where mods register resource reload listeners.
// No resources are reloaded here, so the listeners are kept and never called.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_3264;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new ConcurrentHashMap<>();

    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, ignored -> new ResourceManagerHelper());
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        listeners.add(listener);
    }
}
