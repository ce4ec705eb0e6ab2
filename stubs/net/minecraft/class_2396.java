// Stand-in for Minecraft's ParticleType (the host game, which can't be had here): a kind of particle.
package net.minecraft;

public class class_2396<T extends class_2394> {
}
