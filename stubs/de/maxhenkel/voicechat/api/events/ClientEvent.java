// Stand-in for Simple Voice Chat's ClientEvent (a voice chat mod's API): an event on the client,
// with the client API.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public interface ClientEvent extends Event {
    VoicechatClientApi getVoicechat();
}
