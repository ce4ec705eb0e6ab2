// Stand-in for Emotecraft's EmotePlayer (an emote mod): an emote being played from a tick; here it
// only counts the ticks and runs until its owner drops it.
package io.github.kosmx.emotes.main.emotePlay;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.function.Consumer;

public class EmotePlayer {
    private final KeyframeAnimation data;
    private final Consumer<Object> listener;
    private int tick;

    public EmotePlayer(KeyframeAnimation data, Consumer<Object> listener, int tick) {
        this.data = data;
        this.listener = listener;
        this.tick = tick;
    }

    public KeyframeAnimation getData() {
        return data;
    }

    public boolean isRunning() {
        return true;
    }

    public void tick() {
        tick++;
    }
}
