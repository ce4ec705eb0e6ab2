// Stand-in for Simple Voice Chat's VoicechatApi (a voice chat mod's API): the API handed to a
// plugin.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {
}
