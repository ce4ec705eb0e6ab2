// Stand-in for playerAnimator's KeyframeAnimationPlayer (a player animation mod): plays an emote's
// keyframes from a tick; here it only counts the ticks.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation animation;
    private int tick;

    public KeyframeAnimationPlayer(KeyframeAnimation animation, int startTick) {
        this.animation = animation;
        this.tick = startTick;
    }

    @Override
    public void tick() {
        tick++;
    }
}
