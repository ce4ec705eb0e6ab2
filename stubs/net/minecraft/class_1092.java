// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_1092 stands in for BakedModelManager: nothing is baked here; a model a mod added through the model
// loading plugin is found by its id (a plain model naming it), any other id is missing.
package net.minecraft;

import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;

public class class_1092 {
    private final class_1087 missing = new class_1087() {
        @Override
        public String toString() {
            return "missing";
        }
    };

    public class_1087 getModel(class_2960 id) {
        if (!ModelLoadingPlugin.STANDIN_ADDED.contains(id)) return missing;
        // A new model object on each call here, where the game returns the one baked model kept
        // for the id.
        return new class_1087() {
            @Override
            public String toString() {
                return id.toString();
            }
        };
    }

    public class_1087 method_4744() {
        return missing;
    }
}
