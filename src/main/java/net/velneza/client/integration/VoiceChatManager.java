/*
 * Called each tick; the voice chat sync runs only when voicechat is loaded, and the JourneyMap
 * sync always runs.
 */
package net.velneza.client.integration;

import net.fabricmc.loader.api.FabricLoader;

public class VoiceChatManager {
    public static void tick() {
        if (FabricLoader.getInstance().isModLoaded("voicechat")) {
            VoiceChatManagerImpl.tick();
        }
        JourneyMapManager.tick();
    }
}
