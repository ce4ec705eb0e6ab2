// Stand-in for Simple Voice Chat's ClientEntityAudioChannel (a voice chat mod's API): plays voice
// from an entity, heard up to a distance.
package de.maxhenkel.voicechat.api.audiochannel;

public interface ClientEntityAudioChannel {
    void setDistance(float distance);

    void play(short[] rawAudio);
}
