// Stand-in for a class of Minecraft (the host game, which can't be had here): only the members the mod uses.
// class_2540 stands in for PacketByteBuf: a byte buffer that payload codecs write and read (ints
// big-endian, UUIDs as two longs, strings as a length-prefixed UTF-8 run).
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class class_2540 {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    private void ensure(int more) {
        if (writerIndex + more > bytes.length) bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + more));
    }

    private void need(int n) {
        if (readerIndex + n > writerIndex) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + ")");
    }

    public class_2540 method_53002(int value) {
        ensure(4);
        for (int i = 3; i >= 0; i--) bytes[writerIndex++] = (byte) (value >>> (i * 8));
        return this;
    }

    public int readInt() {
        need(4);
        int value = 0;
        for (int i = 0; i < 4; i++) value = (value << 8) | (bytes[readerIndex++] & 0xFF);
        return value;
    }

    private void writeLong(long value) {
        method_53002((int) (value >>> 32));
        method_53002((int) value);
    }

    private long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public class_2540 method_10797(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }

    public class_2540 method_10814(String value) {
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        // The length goes out as a four-byte int here; Minecraft writes it as a VarInt and caps
        // strings at 32767 characters by default.
        method_53002(utf8.length);
        ensure(utf8.length);
        System.arraycopy(utf8, 0, bytes, writerIndex, utf8.length);
        writerIndex += utf8.length;
        return this;
    }

    public String method_19772() {
        int length = readInt();
        if (length < 0) throw new IllegalStateException("Negative string length " + length);
        need(length);
        String value = new String(bytes, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        return value;
    }
}
