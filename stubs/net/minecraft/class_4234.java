// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_4234 stands in for an audio stream: its format and its decoded bytes, read in chunks.
package net.minecraft;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import javax.sound.sampled.AudioFormat;

public interface class_4234 extends Closeable {
    AudioFormat method_19719();

    ByteBuffer method_19720(int size) throws IOException;
}
