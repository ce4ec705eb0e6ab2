// Stand-in for Simple Voice Chat's VoicechatPlugin (a voice chat mod's API): an entry point the
// voice chat mod calls.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {
    String getPluginId();

    void initialize(VoicechatApi api);

    void registerEvents(EventRegistration registration);
}
