// Stand-in for GeckoLib's AnimationController (an animation mod): a named controller whose handler
// picks the animation to play; nothing is animated here.
package software.bernie.geckolib.animation;

public class AnimationController<T> {
    private final T animatable;
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> stateHandler;
    private CustomKeyframeHandler<T> customInstructionKeyframeHandler;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        // The handler is only kept, never called; GeckoLib calls it on each animation pass to
        // choose the animation.
        this.stateHandler = stateHandler;
    }

    public AnimationController<T> setCustomInstructionKeyframeHandler(CustomKeyframeHandler<T> handler) {
        this.customInstructionKeyframeHandler = handler;
        return this;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<T> {
        PlayState handle(AnimationState<T> state);
    }

    @FunctionalInterface
    public interface CustomKeyframeHandler<T> {
        void handle(Object event);
    }
}
