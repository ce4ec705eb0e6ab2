// Stand-in for GeckoLib's Animation (an animation mod): one named animation of a model's file.
package software.bernie.geckolib.animation;

public record Animation(String name) {
}
