// Stand-in for Simple Voice Chat's ClientStaticAudioChannel (a voice chat mod's API): plays voice
// without a position.
package de.maxhenkel.voicechat.api.audiochannel;

public interface ClientStaticAudioChannel {
    void play(short[] rawAudio);
}
