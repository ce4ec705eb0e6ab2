// Stand-in for Simple Voice Chat's OpusDecoder (a voice chat mod's API): decompresses received
// voice frames.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {
    short[] decode(byte[] data);

    void close();
}
