/*
 * Converts between epoch milliseconds and text for auction scheduling: it parses "yyyy-MM-dd
 * HH:mm" input in a zone, formats values back for inputs and labels, and builds countdowns.
 * parseViewerLocal and inputValue both use DisplayTimeZone.zone(), so a value round-trips at
 * minute precision while the selected zone stays the same.
 */
package net.velneza.auction;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.velneza.util.DisplayTimeZone;

public final class AuctionTimeUtil {
    private static final DateTimeFormatter INPUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT);

    private AuctionTimeUtil() {}

    /**
     * Returns null for blank or unparseable input.
     */
    public static Long parseViewerLocal(String raw) {
        return parseLocal(raw, DisplayTimeZone.zone());
    }

    public static Long parseLocal(String raw, ZoneId zone) {
        if (raw == null || raw.isBlank()) return null;
        try {
            // In a daylight-saving gap, atZone moves the time later by the gap's length, and in an
            // overlap it takes the earlier offset.
            return LocalDateTime.parse(raw.trim(), INPUT).atZone(zone).toInstant().toEpochMilli();
        } catch (DateTimeException ignored) {
            return null;
        }
    }

    public static String inputValue(long timestampMs) {
        // Seconds and milliseconds are dropped.
        return INPUT.withZone(DisplayTimeZone.zone()).format(Instant.ofEpochMilli(timestampMs));
    }

    public static String localLabel(long timestampMs, boolean english) {
        String pattern = english ? "EEE MM/dd/yyyy HH:mm" : "EEE dd/MM/yyyy HH:mm";
        return DisplayTimeZone.format(timestampMs, pattern, english) + " — " + DisplayTimeZone.selectedLabelWithOffset(timestampMs, english);
    }

    public static String utcLabel(long timestampMs) {
        return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm 'UTC'", Locale.ROOT)
                .withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(timestampMs));
    }

    public static int isoWeekday(long timestampMs, ZoneId zone) {
        // Returns 1 for Monday through 7 for Sunday.
        return Instant.ofEpochMilli(timestampMs).atZone(zone).getDayOfWeek().getValue();
    }

    public static String countdown(long targetMs, long nowMs, boolean english) {
        // Remaining time rounded up to whole seconds
        long total = Math.max(0L, (targetMs - nowMs + 999L) / 1000L);
        // For example, a target 90,061,500 ms ahead gives 90,062 seconds, which prints "1d 01:01"
        // in English. A past target clamps to "00:00:00".
        long days = total / 86_400L;
        long hours = (total % 86_400L) / 3_600L;
        long minutes = (total % 3_600L) / 60L;
        long seconds = total % 60L;
        if (days > 0L) return days + (english ? "d " : "j ") + String.format(Locale.ROOT, "%02d:%02d", hours, minutes);
        return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds);
    }
}
