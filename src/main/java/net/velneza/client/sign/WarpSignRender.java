/*
 * Replaces the displayed lines of a sign text object with colored labels. The four lines are read
 * as plain strings, and WarpSignMarkerParser.allOf drives three passes: two-line warp markers,
 * then the first library marker, then the first community marker. Any line left untouched gets the
 * single-line label from WarpSigns.labelOf. Results are kept per original object until they
 * expire, and invalidateCache drops them all when a fetched library label arrives.
 */
package net.velneza.client.sign;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1767;
import net.minecraft.class_2561;
import net.minecraft.class_5251;
import net.minecraft.class_8242;

/**
 * Client-side presentation for warp signs.
 *
 * Marker lines are shown as cleaner labels such as {@code TP : Name}. Only the
 * visible text changes; the original sign text is left untouched.
 */
public final class WarpSignRender {
    private WarpSignRender() {
    }

    private static final int WARP_COLOR = class_1767.field_7945.method_16357();

    private record CachedRender(Object value, long expiresAtMs) {
    }

    private static final Map<class_8242, CachedRender> CACHE = new WeakHashMap<>();
    /**
     * Sentinel for an unchanged result; storing the original as its own value would keep the weak
     * key strongly reachable.
     */
    private static final Object NO_WARP = new Object();

    public static class_8242 transform(class_8242 original) {
        if (original == null) return null;
        long now = System.currentTimeMillis();
        CachedRender cached = CACHE.get(original);
        if (cached != null && cached.expiresAtMs() > now) {
            return cached.value() == NO_WARP ? original : (class_8242) cached.value();
        }
        if (cached != null) CACHE.remove(original);
        class_8242 out = original;
        String[] lines = new String[4];
        boolean[] transformed = new boolean[4];
        boolean cacheable = true;
        // Stays at Long.MAX_VALUE unless a library marker sets it, so other results remain until
        // invalidateCache runs or the key is collected.
        long cacheUntil = Long.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            class_2561 line = original.method_49859(i, false);
            lines[i] = line == null ? "" : line.getString();
        }
        for (WarpSignMarkerParser.Marker marker : WarpSignMarkerParser.allOf(lines)) {
            // Single-line warp markers fall through to the labelOf pass.
            if (marker.kind() != WarpSignMarkerParser.Kind.WARP || marker.lineCount() != 2) continue;
            int firstLine = marker.startLine();
            String firstRaw = lines[firstLine].trim();
            // Counts the name characters written on the first line after the three-character
            // prefix, so the split follows the sign, e.g. "<w:spa" and "wn>" show "TP : Spa" and
            // "wn".
            int firstLength = Math.max(0, firstRaw.length() - 3);
            String visibleToken = WarpSigns.capitalize(marker.warpName());
            String firstToken = visibleToken.substring(0, Math.min(firstLength, visibleToken.length()));
            String secondToken = visibleToken.substring(Math.min(firstLength, visibleToken.length()));
            out = colored(out, firstLine, "TP : " + firstToken);
            out = colored(out, firstLine + 1, secondToken);
            transformed[firstLine] = true;
            transformed[firstLine + 1] = true;
        }
        for (WarpSignMarkerParser.Marker marker : WarpSignMarkerParser.allOf(lines)) {
            if (marker.kind() != WarpSignMarkerParser.Kind.LIBRARY) continue;
            WarpLibrarySignLabelCache.Label label = WarpLibrarySignLabelCache.resolve(marker);
            out = colored(out, 0, "WarpLibrary :");
            out = colored(out, 1, label.libraryName());
            out = colored(out, 2, "By " + label.ownerName());
            transformed[2] = true;
            transformed[1] = true;
            transformed[0] = true;
            for (int line = marker.startLine(); line < marker.startLine() + marker.lineCount(); line++) {
                if (line >= 3 && line < 4) {
                    out = colored(out, line, "");
                    transformed[line] = true;
                }
            }
            // A placeholder label limits how long the entry lives, so the sign asks the label
            // cache again; an already expired label is not cached.
            cacheable = label.expiresAtMs() > now;
            cacheUntil = label.expiresAtMs();
            break;
        }
        for (WarpSignMarkerParser.Marker marker : WarpSignMarkerParser.allOf(lines)) {
            if (marker.kind() != WarpSignMarkerParser.Kind.COMMUNITY_LIBRARY) continue;
            out = colored(out, 0, "WLC :");
            out = colored(out, 1, marker.communityTag());
            // Row 0 is shown when the marker omits one.
            out = colored(out, 2, "Ligne " + marker.libraryRow());
            transformed[2] = true;
            transformed[1] = true;
            transformed[0] = true;
            cacheable = true;
            break;
        }
        for (int i = 0; i < 4; i++) {
            if (transformed[i]) continue;
            String label = WarpSigns.labelOf(lines[i]);
            if (label != null) out = colored(out, i, label);
        }
        if (cacheable) CACHE.put(original, new CachedRender(out == original ? NO_WARP : out, cacheUntil));
        return out;
    }

    public static void invalidateCache() {
        CACHE.clear();
    }

    private static class_8242 colored(class_8242 text, int line, String value) {
        return text.method_49857(
                line,
                class_2561.method_43470(value).method_27694(style -> style.method_27703(class_5251.method_27717(WARP_COLOR)))
        );
    }
}
