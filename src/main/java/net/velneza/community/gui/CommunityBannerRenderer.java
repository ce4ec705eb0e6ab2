/*
 * Draws encoded banners at any square size: draw asks scaled for a size-specific pixel array,
 * which on a miss asks pixels for the 64x64 array decoded by CommunityBannerCodec and resizes it
 * with scale. Both lookups are cached in access-ordered LinkedHashMaps that drop their least
 * recently used entry beyond 64 and 192 entries, each guarded by its own lock. clear empties both,
 * which the editor calls after saving so new data is decoded.
 */
package net.velneza.community.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.velneza.community.CommunityBannerCodec;
import net.minecraft.class_332;

public final class CommunityBannerRenderer {
    /**
     * Serves both as the banner's side length in scale and as the cap of CACHE.
     */
    private static final int LIMIT = 64;
    private static final int SCALED_LIMIT = 192;
    record CacheKey(String data, int accent) {}
    record ScaledKey(String data, int accent, int size) {}
    private static final Map<CacheKey, int[]> CACHE =
            new LinkedHashMap<>(64, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<CacheKey, int[]> eldest) { return size() > LIMIT; }
            };

    private static final Map<ScaledKey, int[]> SCALED =
            new LinkedHashMap<>(SCALED_LIMIT, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<ScaledKey, int[]> eldest) { return size() > SCALED_LIMIT; }
            };

    private CommunityBannerRenderer() {}

    public static void draw(class_332 context, String data, int x, int y, int size, int accent) {
        int drawSize = Math.max(1, size);
        int[] scaled = scaled(data, accent, drawSize);
        context.method_25294(x, y, x + size, y + size, 0x66000000);
        for (int dy = 0; dy < drawSize; dy++)
            for (int dx = 0; dx < drawSize; dx++) {
                int color = scaled[dy * drawSize + dx];
                if ((color >>> 24) != 0) context.method_25294(x + dx, y + dy, x + dx + 1, y + dy + 1, color);
            }
        context.method_49601(x, y, size, size, 0xAAFFFFFF);
    }

    /**
     * Each output cell averages its block of source pixels: alpha is the plain mean, colour
     * channels are alpha-weighted so transparent pixels add no tint. At size 32 a cell covers 2x2
     * source pixels; at 128 the max keeps each block one pixel wide, so every source pixel repeats
     * twice. A block whose alpha sums to 0 stays 0.
     */
    static int[] scale(int[] full, int size) {
        int drawSize = Math.max(1, size);
        int[] out = new int[drawSize * drawSize];
        for (int dy = 0; dy < drawSize; dy++) {
            int y0 = (int) ((long) dy * LIMIT / drawSize);
            int y1 = Math.max(y0 + 1, (int) ((long) (dy + 1) * LIMIT / drawSize));
            for (int dx = 0; dx < drawSize; dx++) {
                int x0 = (int) ((long) dx * LIMIT / drawSize);
                int x1 = Math.max(x0 + 1, (int) ((long) (dx + 1) * LIMIT / drawSize));
                long a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int sy = y0; sy < y1 && sy < LIMIT; sy++)
                    for (int sx = x0; sx < x1 && sx < LIMIT; sx++) {
                        int color = full[sy * LIMIT + sx];
                        int alpha = color >>> 24;
                        n++; a += alpha; r += (long) ((color >> 16) & 255) * alpha;
                        g += (long) ((color >> 8) & 255) * alpha; b += (long) (color & 255) * alpha;
                    }
                if (n != 0 && a != 0)
                    out[dy * drawSize + dx] = (((int) (a / n) << 24)
                            | ((int) (r / a) << 16) | ((int) (g / a) << 8) | (int) (b / a));
            }
        }
        return out;
    }

    private static int[] scaled(String data, int accent, int size) {
        ScaledKey key = new ScaledKey(data == null ? "" : data, accent, size);
        // Lookup and insert are separate locked steps; two threads missing together both compute
        // the same array and the later put wins.
        synchronized (SCALED) { int[] known = SCALED.get(key); if (known != null) return known; }
        int[] out = scale(pixels(data, accent), size);
        synchronized (SCALED) { SCALED.put(key, out); }
        return out;
    }

    private static int[] pixels(String data, int accent) {
        CacheKey key = new CacheKey(data == null ? "" : data, accent);
        synchronized (CACHE) { int[] known = CACHE.get(key); if (known != null) return known; }
        int[] full = CommunityBannerCodec.decode(data, accent);
        synchronized (CACHE) { CACHE.put(key, full); }
        return full;
    }

    public static void clear() {
        synchronized (CACHE) { CACHE.clear(); }
        synchronized (SCALED) { SCALED.clear(); }
    }
}
