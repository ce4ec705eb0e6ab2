// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4228 stands in for the Ogg Vorbis stream decoder. The format (channels, sample rate) is read
// from the stream's identification header; no audio is decoded here, so reads find no samples.
package net.minecraft;

import it.unimi.dsi.fastutil.floats.FloatConsumer;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public class class_4228 implements class_4234 {
    private final InputStream input;
    private final AudioFormat field_18908;
    private long field_51456;

    public class_4228(InputStream input) throws IOException {
        this.input = input;
        DataInputStream in = new DataInputStream(input);
        byte[] page = new byte[27];
        in.readFully(page);
        if (page[0] != 'O' || page[1] != 'g' || page[2] != 'g' || page[3] != 'S') throw new IOException("Not an Ogg stream");
        in.skipNBytes(page[26] & 0xFF);
        byte[] id = new byte[16];
        in.readFully(id);
        if (id[0] != 1 || !"vorbis".equals(new String(id, 1, 6, java.nio.charset.StandardCharsets.US_ASCII)))
            throw new IOException("Not a Vorbis stream");
        int channels = id[11] & 0xFF;
        int rate = (id[12] & 0xFF) | (id[13] & 0xFF) << 8 | (id[14] & 0xFF) << 16 | (id[15] & 0xFF) << 24;
        field_18908 = new AudioFormat(rate, 16, channels, true, false);
    }

    @Override
    public AudioFormat method_19719() {
        return field_18908;
    }

    /**
     * Always false here, and the buffer read below is always empty, unlike Minecraft's decoder,
     * which decodes the Vorbis packets into PCM samples.
     */
    public boolean method_59758(FloatConsumer consumer) throws IOException {
        return false;
    }

    @Override
    public ByteBuffer method_19720(int size) throws IOException {
        return ByteBuffer.allocate(0);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }
}
