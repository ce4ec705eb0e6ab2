// Stand-in for Minecraft's ClampedModelPredicateProvider (the host game, which can't be had here):
// a value of an item that picks among its model's overrides.
package net.minecraft;

@FunctionalInterface
public interface class_6395 {
    float unclampedCall(class_1799 stack, class_638 world, class_1309 entity, int seed);
}
