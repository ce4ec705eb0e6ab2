// Stand-in for Simple Voice Chat's VoicechatClientApi (a voice chat mod's API): the client's
// microphone state, codecs and audio channels.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.audiochannel.ClientEntityAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.ClientStaticAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;

import java.util.UUID;

public interface VoicechatClientApi extends VoicechatApi {
    boolean isMuted();

    boolean isDisabled();

    boolean isDisconnected();

    OpusEncoder createEncoder();

    OpusDecoder createDecoder();

    ClientStaticAudioChannel createStaticAudioChannel(UUID id);

    ClientEntityAudioChannel createEntityAudioChannel(UUID entity);
}
