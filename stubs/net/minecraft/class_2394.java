// Stand-in for Minecraft's ParticleEffect (the host game, which can't be had here): a particle to spawn.
package net.minecraft;

/**
 * Has no getType, unlike Minecraft's.
 */
public interface class_2394 {
}
