// Stand-in for Minecraft's SimpleParticleType (the host game, which can't be had here): a kind of particle
// that needs no parameters, and so is its own effect.
package net.minecraft;

public class class_2400 extends class_2396<class_2400> implements class_2394 {
}
