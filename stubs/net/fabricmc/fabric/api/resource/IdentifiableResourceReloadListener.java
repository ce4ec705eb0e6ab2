// Stand-in for Fabric API's IdentifiableResourceReloadListener: a resource reload listener with an id.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_2960;

/**
 * Unlike Fabric API's, this does not extend the game's resource reloader.
 */
public interface IdentifiableResourceReloadListener {
    class_2960 getFabricId();
}
