// Stand-in for playerAnimator's IAnimatedPlayer (a player animation mod): a player that carries an
// animation stack.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import net.minecraft.class_2960;

public interface IAnimatedPlayer {
    AnimationStack getAnimationStack();

    AnimationApplier playerAnimator_getAnimation();

    IAnimation playerAnimator_getAnimation(class_2960 id);

    IAnimation playerAnimator_setAnimation(class_2960 id, IAnimation animation);
}
