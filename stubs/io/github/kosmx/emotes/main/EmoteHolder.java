// Stand-in for Emotecraft's EmoteHolder (an emote mod): starts an emote on an entity.
package io.github.kosmx.emotes.main;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import io.github.kosmx.emotes.executor.emotePlayer.IEmotePlayerEntity;

public final class EmoteHolder {
    private EmoteHolder() {
    }

    public static boolean playEmote(KeyframeAnimation emote, IEmotePlayerEntity player) {
        player.emotecraft$playEmote(emote, 0, false);
        // Always reports success here, while Emotecraft can refuse an emote and return false.
        return true;
    }
}
