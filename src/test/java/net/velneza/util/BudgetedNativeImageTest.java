/*
 * Checks the KiB accounting of BudgetedNativeImage. Decoding a strip adds its size to a shared
 * pending count, and the size check on the header can refuse an image before any decoding.
 */
package net.velneza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import net.minecraft.class_1011;
import org.junit.jupiter.api.Test;

/** A quiz sprite strip of 2 frames: charged while decoded, released when the texture takes it. */
class BudgetedNativeImageTest {
    @Test
    void decodedStripIsChargedUntilTransferred() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 128, BufferedImage.TYPE_INT_ARGB), "png", png);
        // pendingKiB is a shared count, so the test compares against its value before reading.
        long before = BudgetedNativeImage.pendingKiB();
        BudgetedNativeImage strip = BudgetedNativeImage.read(() -> new ByteArrayInputStream(png.toByteArray()), 2);
        // 64 × 128 pixels at 4 bytes each is 32768 bytes, which is the 32 KiB added.
        assertEquals(before + 32, BudgetedNativeImage.pendingKiB());
        class_1011 image = strip.transfer();
        assertEquals(128, image.method_4323());
        strip.close();
        // Transfer followed by close brings the count back to its starting value.
        assertEquals(before, BudgetedNativeImage.pendingKiB());
    }

    @Test
    void headerPastTheFrameLimitIsRefusedBeforeDecoding() {
        byte[] header = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R',
                0, 0, 0x20, 0, 0, 0, 0x20, 0};
        // Only these header bytes are supplied, so the refusal comes before any pixel data is
        // read.
        IOException refused = assertThrows(IOException.class,
                () -> BudgetedNativeImage.read(() -> new ByteArrayInputStream(header), 2));
        assertTrue(refused.getMessage().startsWith("image too large"));
    }
}
