// Stand-in for Simple Voice Chat's OpusEncoder (a voice chat mod's API): compresses microphone
// frames.
package de.maxhenkel.voicechat.api.opus;

public interface OpusEncoder {
    byte[] encode(short[] rawAudio);

    void close();
}
