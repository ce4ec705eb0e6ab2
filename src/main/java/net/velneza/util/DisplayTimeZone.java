/*
 * Converts times given as Europe/Paris wall-clock values into the display zone chosen in
 * VelneZaConfig, and builds zone labels and formatted strings for that zone. id checks the
 * configured value against PRESETS, zone turns it into a ZoneId, and every conversion reads it
 * again on each call, so a config change applies on the next call. The Paris conversion methods
 * catch parsing failures and fall back to the raw input, to null, or to day index -1 instead of
 * throwing.
 */
package net.velneza.util;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.velneza.config.VelneZaConfig;

/** Presentation-only conversion of Paris wall-clock strings into the selected display zone. */
public final class DisplayTimeZone {
    public static final String DEFAULT_ID = "Europe/Paris";

    public record Preset(String id, String labelFr, String labelEn) {}
    public record ScheduleSlot(int dayIndex, String range) {}
    public record LocalSlot(String date, String time, int dayIndex) {}

    /**
     * Only ids listed here are accepted from configuration, and the first entry is the fallback
     * used by selected.
     */
    public static final List<Preset> PRESETS = List.of(
            new Preset("Europe/Paris", "France", "France"),
            new Preset("Europe/Madrid", "Espagne", "Spain"),
            new Preset("Europe/Brussels", "Belgique", "Belgium"),
            new Preset("Europe/Berlin", "Allemagne", "Germany"),
            new Preset("America/New_York", "USA/Canada - Est", "US/Canada - Eastern"),
            new Preset("America/Chicago", "USA - Centre", "US - Central"),
            new Preset("America/Denver", "USA - Rocheuses", "US - Mountain"),
            new Preset("America/Phoenix", "USA - Arizona", "US - Arizona"),
            new Preset("America/Los_Angeles", "USA - Pacifique", "US - Pacific"),
            new Preset("America/Toronto", "Canada - Toronto", "Canada - Toronto"),
            new Preset("America/Winnipeg", "Canada - Winnipeg", "Canada - Winnipeg"),
            new Preset("America/Edmonton", "Canada - Edmonton", "Canada - Edmonton"),
            new Preset("America/Vancouver", "Canada - Vancouver", "Canada - Vancouver"),
            new Preset("America/Halifax", "Canada - Atlantique", "Canada - Atlantic"),
            new Preset("America/St_Johns", "Canada - Terre-Neuve", "Canada - Newfoundland"));

    private DisplayTimeZone() {}

    public static String id() {
        String configured = VelneZaConfig.get().displayTimeZone;
        // A null value, or any valid zone id not listed in PRESETS, falls back to DEFAULT_ID.
        if (configured != null && PRESETS.stream().anyMatch(p -> p.id().equals(configured))) return configured;
        return DEFAULT_ID;
    }

    public static ZoneId zone() {
        try { return ZoneId.of(id()); } catch (RuntimeException ignored) { return ZoneId.of(DEFAULT_ID); }
    }

    public static Preset selected() {
        return PRESETS.stream().filter(p -> p.id().equals(id())).findFirst().orElse(PRESETS.getFirst());
    }

    public static String selectedLabel(boolean english) {
        Preset preset = selected();
        return english ? preset.labelEn() : preset.labelFr();
    }

    public static String selectedLabelWithOffset(long timestampMs, boolean english) {
        return selectedLabel(english) + " (" + offsetLabel(Instant.ofEpochMilli(timestampMs)) + ")";
    }

    public static String selectedLabelWithCurrentOffset(boolean english) {
        return selectedLabelWithOffset(System.currentTimeMillis(), english);
    }

    public static String offsetLabel(Instant instant) {
        // The offset depends on the instant, so one zone shows different offsets across
        // daylight-saving changes; a null instant means now.
        ZoneOffset offset = zone().getRules().getOffset(instant == null ? Instant.now() : instant);
        String id = offset.getId();
        // Offset ids look like +02:00 or -05:00, giving UTC+02:00 or UTC-05:00; a zero offset has
        // id Z and shows as plain UTC.
        return "Z".equals(id) ? "UTC" : "UTC" + id;
    }

    /**
     * Dates and date-times without an offset are read as Europe/Paris wall-clock values;
     * strings carrying a zone or offset are parsed as such.
     */
    public static Instant instantFromParisWallClock(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String clean = raw.trim();
        try {
            // A bare date is taken as midnight Paris time at the start of that day.
            if (clean.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return LocalDate.parse(clean).atStartOfDay(ZoneId.of(DEFAULT_ID)).toInstant();
            }
            // Accepts a date, a space or T, then a one- or two-digit hour with optional seconds;
            // anything else moves on to the zoned parse.
            Matcher wall = Pattern.compile(
                    "^(\\d{4}-\\d{2}-\\d{2})[ T](\\d{1,2}:\\d{2})(?::(\\d{2}))?$").matcher(clean);
            if (wall.matches()) {
                String second = wall.group(3) == null ? "00" : wall.group(3);
                // A four-character time group means a one-digit hour, so 9:05 becomes 09:05 and,
                // with seconds defaulting to 00, parses as 09:05:00.
                String hourPad = wall.group(2).length() == 4 ? "0" : "";
                return LocalDateTime.parse(wall.group(1) + "T" + hourPad + wall.group(2) + ":" + second)
                        .atZone(ZoneId.of(DEFAULT_ID)).toInstant();
            }
            // Only strings carrying an offset or zone parse here; a failure falls to the
            // Instant.parse retry, and a second failure yields null.
            return ZonedDateTime.parse(clean).toInstant();
        } catch (RuntimeException ignored) {
            // Fall back to a plain ISO instant.
            try { return Instant.parse(clean); } catch (RuntimeException ignoredAgain) { return null; }
        }
    }

    /** Label a Paris-wall-clock payload at the effective instant of the selected display zone. */
    public static String labelForParisWallClock(String raw, boolean english) {
        // A blank or unparseable input labels the offset at the current time instead of failing.
        Instant instant = instantFromParisWallClock(raw);
        return selectedLabelWithOffset(instant == null ? System.currentTimeMillis() : instant.toEpochMilli(), english);
    }

    public static String format(long timestampMs, String pattern, boolean english) {
        Locale locale = english ? Locale.US : Locale.FRANCE;
        return DateTimeFormatter.ofPattern(pattern, locale)
                .withZone(zone()).format(Instant.ofEpochMilli(timestampMs));
    }

    public static ScheduleSlot convertParisRecurring(int dayIndex, String rawRange) {
        // Matches ranges like 20h30-23h or 9:00 – 17:00: each hour needs a colon or h after it,
        // minutes are optional, and the separator may be a hyphen, en dash, em dash or >. Input
        // with no match, such as 9-17, comes back unchanged with its day.
        Matcher matcher = Pattern
                .compile("(\\d{1,2})(?::|h)(\\d{2})?\\s*[-–—>]\\s*(\\d{1,2})(?::|h)(\\d{2})?")
                .matcher(rawRange == null ? "" : rawRange);
        if (!matcher.find()) return new ScheduleSlot(dayIndex, rawRange == null ? "" : rawRange);
        try {
            int startHour = Integer.parseInt(matcher.group(1));
            int startMinute = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
            int endHour = Integer.parseInt(matcher.group(3));
            int endMinute = matcher.group(4) == null ? 0 : Integer.parseInt(matcher.group(4));
            // Anchors the slot in the current Paris week, so the conversion uses the offsets in
            // force now.
            LocalDate monday = LocalDate.now(ZoneId.of(DEFAULT_ID))
                    .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            // dayIndex counts from Monday as 0 and is clamped into 0..6 before picking the date.
            LocalDate date = monday.plusDays(Math.max(0, Math.min(6, dayIndex)));
            ZonedDateTime start = ZonedDateTime.of(date, LocalTime.of(startHour % 24, startMinute), ZoneId.of(DEFAULT_ID));
            // An end at or before the start, or an hour of 24 or more, rolls to the next day:
            // 22:00-01:00 compares 60 <= 1320 and ends at 01:00 the following day, and 20:00-24:00
            // ends at 00:00 the next day.
            LocalDate endDate = (endHour >= 24 || endHour * 60 + endMinute <= startHour * 60 + startMinute)
                    ? date.plusDays(1) : date;
            ZonedDateTime end = ZonedDateTime.of(endDate, LocalTime.of(endHour % 24, endMinute), ZoneId.of(DEFAULT_ID));
            ZonedDateTime shownStart = start.withZoneSameInstant(zone());
            ZonedDateTime shownEnd = end.withZoneSameInstant(zone());
            // The shown day comes from the converted start, Monday 0 to Sunday 6, so a slot moves
            // to a neighbouring day when the zone shift crosses midnight.
            int shownDay = shownStart.getDayOfWeek().getValue() - 1;
            String range = String.format(Locale.ROOT, "%02d:%02d-%02d:%02d",
                    shownStart.getHour(), shownStart.getMinute(), shownEnd.getHour(), shownEnd.getMinute());
            return new ScheduleSlot(shownDay, range);
        } catch (RuntimeException ignored) {
            return new ScheduleSlot(dayIndex, rawRange == null ? "" : rawRange);
        }
    }

    public static LocalSlot convertParisDateTime(String date, String time) {
        try {
            // Normalizes 9h30 to 9:30, then 09:30, then 09:30:00 so ISO_LOCAL_DATE_TIME accepts
            // it; a null time means midnight.
            String normalized = time == null ? "00:00" : time.trim().replace('h', ':');
            if (normalized.matches("\\d:\\d{2}")) normalized = "0" + normalized;
            if (normalized.matches("\\d{1,2}:\\d{2}")) normalized += ":00";
            LocalDateTime local = LocalDateTime.parse(date.trim() + "T" + normalized,
                    DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            ZonedDateTime shown = local.atZone(ZoneId.of(DEFAULT_ID)).withZoneSameInstant(zone());
            return new LocalSlot(shown.toLocalDate().toString(),
                    String.format(Locale.ROOT, "%02d:%02d", shown.getHour(), shown.getMinute()),
                    shown.getDayOfWeek().getValue() - 1);
        } catch (RuntimeException ignored) {
            // A null date throws on trim and lands here too; the inputs come back as given, with
            // day index -1 marking the failed conversion.
            return new LocalSlot(date == null ? "" : date, time == null ? "" : time, -1);
        }
    }

    /** Format a Paris wall-clock calendar value for display in the selected zone. */
    public static String formatParisWallClock(String raw, boolean english) {
        if (raw == null || raw.isBlank()) return raw == null ? "" : raw;
        String clean = raw.trim();
        try {
            if (clean.matches("\\d{4}-\\d{2}-\\d{2}")) {
                LocalDate date = LocalDate.parse(clean);
                // A bare date is only put into the locale's day and month order; no zone shift is
                // applied.
                return date.format(DateTimeFormatter.ofPattern(english ? "MM/dd/yyyy" : "dd/MM/yyyy"));
            }
            Instant instant = instantFromParisWallClock(clean);
            if (instant == null) return clean; // never relabel an unknown timezone as Paris
            ZonedDateTime value = instant.atZone(zone());
            return value.format(DateTimeFormatter.ofPattern(english ? "MM/dd/yyyy HH:mm" : "dd/MM/yyyy HH:mm",
                    english ? Locale.US : Locale.FRANCE));
        } catch (RuntimeException ignored) {
            return clean;
        }
    }
}
