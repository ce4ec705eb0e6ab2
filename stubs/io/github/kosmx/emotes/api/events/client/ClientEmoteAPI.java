// Stand-in for Emotecraft's ClientEmoteAPI (an emote mod): the emotes loaded on the client. No emote
// files are loaded here, so the list is empty.
package io.github.kosmx.emotes.api.events.client;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.util.Collection;
import java.util.List;

public final class ClientEmoteAPI {
    private ClientEmoteAPI() {
    }

    public static Collection<KeyframeAnimation> clientEmoteList() {
        return List.of();
    }
}
