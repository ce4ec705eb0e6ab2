// Stand-in for playerAnimator's KeyframeAnimation (a player animation mod): an emote's keyframes and
// the extra data (name, uuid...) read from its file.
package dev.kosmx.playerAnim.core.data;

import java.util.HashMap;
import java.util.Map;

public final class KeyframeAnimation {
    public final Map<String, Object> extraData = new HashMap<>();
}
