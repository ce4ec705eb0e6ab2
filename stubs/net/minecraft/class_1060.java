// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1060 stands in for the texture manager: textures kept by identifier. Dynamic textures get
// the id minecraft:dynamic/<prefix>_<n>.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();
    private final Map<String, Integer> dynamicIds = new HashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) close(old);
    }

    public class_1044 method_4619(class_2960 id) {
        // An unknown id gives null here; the game instead creates and registers a texture loaded
        // from resources.
        return textures.get(id);
    }

    public void method_4615(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) close(old);
    }

    public class_2960 method_4617(String prefix, class_1043 texture) {
        int n = dynamicIds.merge(prefix, 1, Integer::sum);
        class_2960 id = class_2960.method_60656("dynamic/" + prefix + "_" + n);
        method_4616(id, texture);
        return id;
    }

    public CompletableFuture<Void> method_18168(class_2960 id, Executor executor) {
        // Completes at once without loading anything, unlike the game.
        return CompletableFuture.completedFuture(null);
    }

    private static void close(class_1044 texture) {
        // Only image-backed textures are closed here; the game closes every texture it replaces or
        // removes.
        if (texture instanceof class_1043 t) t.close();
    }
}
