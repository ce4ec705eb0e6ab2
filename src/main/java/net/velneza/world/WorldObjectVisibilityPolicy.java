/*
 * Hides the generic model for null objects or ones flagged invisible.
 */
package net.velneza.world;

final class WorldObjectVisibilityPolicy {
    private WorldObjectVisibilityPolicy() {}

    static boolean hidesGenericModel(WorldObjectData object) {
        return object == null || object.isInvisible;
    }
}
