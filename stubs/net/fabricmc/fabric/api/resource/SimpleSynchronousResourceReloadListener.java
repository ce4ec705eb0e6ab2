// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener: a listener told, on the game's
// thread, that the resources were (re)loaded.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_3300;

public interface SimpleSynchronousResourceReloadListener extends IdentifiableResourceReloadListener {
    /** Called with the resource manager after each resource reload. */
    void method_14491(class_3300 manager);
}
