/*
 * Decodes an image only after reserving its pixel memory, at 4 bytes a pixel, in a counter shared
 * by all instances, and gives the reservation back when the image leaves this wrapper. read opens
 * the source once to get the PNG size through ImageHeader and checks it against the per-frame
 * pixel limit. It then charges the counter and opens the source again to decode. transfer and
 * close both call release, which zeroes charged, so the counter is lowered only once per image.
 */
package net.velneza.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1011;

/**
 * A decoded image counted against one memory budget shared by every decoder. The size is read
 * from the PNG header before decoding, so an image that would pass the budget is refused without
 * allocating it. The charge lasts until the image is transferred or closed.
 */
public final class BudgetedNativeImage implements AutoCloseable {
    /** Opens the encoded image. It is opened twice: once for the header, once to decode. */
    @FunctionalInterface
    public interface Source {
        InputStream open() throws IOException;
    }

    /**
     * Decoded images not yet handed over may hold at most 256 MiB together.
     */
    private static final long BUDGET_BYTES = 256L * 1024L * 1024L;
    /**
     * 4096 × 4096 pixels per frame, 64 MiB at 4 bytes a pixel.
     */
    private static final long MAX_FRAME_PIXELS = 4096L * 4096L;
    /**
     * Sum of the charges of all instances not yet transferred or closed, plus the reservations of
     * reads still decoding.
     */
    private static final AtomicLong PENDING_BYTES = new AtomicLong();

    private class_1011 image;
    private long charged;

    private BudgetedNativeImage(class_1011 image, long charged) { this.image = image; this.charged = charged; }

    public static BudgetedNativeImage read(Source source) throws IOException { return read(source, 1); }

    /**
     * frames is the number of frames the image holds (a strip of 2 sprites passes 2), so it may
     * have that many times the pixels of one frame.
     */
    public static BudgetedNativeImage read(Source source, int frames) throws IOException {
        int[] size;
        try (InputStream in = source.open()) { size = ImageHeader.dimensions(in); }
        long pixels = (long) size[0] * size[1];
        // Example: frames 2 allows 2 × 4096 × 4096 = 33,554,432 pixels, so a 4096 × 8192 strip
        // passes and is charged 134,217,728 bytes (128 MiB).
        if (pixels > MAX_FRAME_PIXELS * frames)
            throw new IOException("image too large: " + size[0] + "x" + size[1]);
        long bytes = pixels * 4L;
        // Charged first, so concurrent reads can't pass the budget together.
        if (PENDING_BYTES.addAndGet(bytes) > BUDGET_BYTES) {
            PENDING_BYTES.addAndGet(-bytes);
            throw new IOException("image decode budget exhausted");
        }
        try (InputStream in = source.open()) {
            return new BudgetedNativeImage(class_1011.method_4309(in), bytes);
        } catch (Throwable error) {
            // A failed decode gives back the reservation before the error propagates, so no charge
            // stays behind for an image that was never made.
            PENDING_BYTES.addAndGet(-bytes);
            throw error;
        }
    }

    /** Borrowed: still owned by this object, and freed by close(). Null once transferred or closed. */
    public synchronized class_1011 image() { return image; }

    /** Hands the image to the caller, who must free it; close() then does nothing. */
    public synchronized class_1011 transfer() {
        class_1011 owned = image;
        image = null;
        release();
        return owned;
    }

    @Override
    public synchronized void close() {
        if (image != null) image.close();
        image = null;
        release();
    }

    private void release() {
        PENDING_BYTES.addAndGet(-charged);
        // Zeroed so a later close or transfer subtracts nothing more.
        charged = 0L;
    }

    /** Memory held by images decoded and not yet transferred or closed. */
    public static long pendingKiB() { return PENDING_BYTES.get() / 1024L; }
}
