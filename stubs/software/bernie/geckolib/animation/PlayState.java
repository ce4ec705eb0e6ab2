// Stand-in for GeckoLib's PlayState (an animation mod): whether a controller keeps playing.
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE,
    STOP
}
