// Stand-in for Minecraft's MessageSignatureData (the host game, which can't be had here): the signature of a
// chat message, equal to another with the same bytes.
package net.minecraft;

import java.util.Arrays;

public final class class_7469 {
    private final byte[] data;

    public class_7469(byte[] data) {
        // Accepts any length here; the game's signature requires 256 bytes.
        this.data = data.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_7469 other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
