// Stand-in for Emotecraft's IEmotePlayerEntity (an emote mod): an entity that can play emotes.
package io.github.kosmx.emotes.executor.emotePlayer;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3d;
import io.github.kosmx.emotes.main.emotePlay.EmotePlayer;

import java.util.UUID;

public interface IEmotePlayerEntity {
    void emotecraft$playEmote(KeyframeAnimation emote, int tick, boolean isForced);

    EmotePlayer emotecraft$getEmote();

    void stopEmote(UUID emoteId);

    void stopEmote();

    boolean emotecraft$isNotStanding();

    Vec3d emotecraft$emotesGetPos();

    Vec3d emotecraft$getPrevPos();

    float emotecraft$getBodyYaw();

    float emotecraft$getViewYaw();

    void emotecraft$setBodyYaw(float yaw);

    void emoteTick();

    boolean emotecraft$isForcedEmote();

    UUID emotes_getUUID();
}
