// Stand-in for GeckoLib's AnimationState (an animation mod): what a controller's handler sets the
// animation on.
package software.bernie.geckolib.animation;

public class AnimationState<T> {
    private final T animatable;
    private RawAnimation animation;

    public AnimationState(T animatable) {
        this.animatable = animatable;
    }

    public PlayState setAndContinue(RawAnimation animation) {
        this.animation = animation;
        return PlayState.CONTINUE;
    }
}
