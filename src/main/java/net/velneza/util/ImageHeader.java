/*
 * Checks that a stream starts like a PNG and reads the width and height from its header, without
 * decoding the image.
 */
package net.velneza.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Image size from the first bytes of a PNG, without decoding it. */
public final class ImageHeader {
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    private static final int IHDR = 0x49484452;

    private ImageHeader() {}

    /**
     * Reads 24 bytes: the signature, then the IHDR chunk's length and type, width and height. Any
     * other start, or a side of 0 or past 2^31 - 1, throws.
     */
    public static int[] dimensions(InputStream in) throws IOException {
        byte[] header = in.readNBytes(24);
        ByteBuffer view = ByteBuffer.wrap(header);
        // readNBytes returns fewer than 24 bytes on a short stream. The length test comes first so
        // that Arrays.equals and getInt never read past the end. The chunk type at offset 12 must
        // equal IHDR.
        if (header.length < 24 || !Arrays.equals(header, 0, 8, PNG_SIGNATURE, 0, 8) || view.getInt(12) != IHDR)
            throw new IOException("not a PNG image");
        int width = view.getInt(16), height = view.getInt(20);
        // ByteBuffer reads big-endian ints by default, so a side with the top bit set comes out
        // negative and is refused along with zero.
        if (width <= 0 || height <= 0) throw new IOException("invalid PNG size " + width + "x" + height);
        return new int[]{width, height};
    }
}
