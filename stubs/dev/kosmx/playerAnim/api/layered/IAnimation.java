// Stand-in for playerAnimator's IAnimation (a player animation mod): a layer of a player's animation.
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
    void tick();
}
