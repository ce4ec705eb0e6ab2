// Stand-in for playerAnimator's AnimationApplier (a player animation mod): applies a player's
// animation stack to its model; nothing is drawn here.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.layered.AnimationStack;

public class AnimationApplier {
    private final AnimationStack stack;

    public AnimationApplier(AnimationStack stack) {
        this.stack = stack;
    }
}
