package net.velneza.client.gui;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class LeagueProfileScreen extends class_437 {

    /**
     * Turns a comma-separated schedule into display lines: one line per weekday from Monday to
     * Sunday, then dated and unparsed entries in input order.
     */
    public static List<String> formatSchedule(String scheduleStr, boolean isEn) {
        List<String> result = new java.util.ArrayList<>();
        // Null, blank, "None" or "Aucun" give one placeholder line in the chosen language.
        if (scheduleStr == null || scheduleStr.trim().isEmpty() || "None".equalsIgnoreCase(scheduleStr) || "Aucun".equalsIgnoreCase(scheduleStr)) {
            result.add(isEn ? "No schedule declared" : "Aucun créneau déclaré");
            return result;
        }

        String[] frDays = {"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"};
        String[] enDays = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
        java.util.List<String>[] groupedHours = new java.util.List[7];
        for (int i = 0; i < 7; i++) {
            groupedHours[i] = new java.util.ArrayList<>();
        }
        java.util.List<String> unrecognized = new java.util.ArrayList<>();

        String[] slots = scheduleStr.split(",\\s*");
        for (String s : slots) {
            s = s.trim();
            if (s.isEmpty()) continue;

            // Dated slot "yyyy-MM-dd HH:mm-HH:mm", given in Paris time
            java.util.regex.Pattern weeklyPattern = java.util.regex.Pattern.compile("^(\\d{4}-\\d{2}-\\d{2})\\s+(\\d{1,2}:\\d{2})\\s*[-–—>]\\s*(\\d{1,2}:\\d{2})$");
            java.util.regex.Matcher weeklyMatcher = weeklyPattern.matcher(s);
            // Dated slots skip weekday grouping and land in the trailing list. Start and end are
            // converted separately, and only the start's date is shown.
            if (weeklyMatcher.matches()) {
                net.velneza.util.DisplayTimeZone.LocalSlot start = net.velneza.util.DisplayTimeZone.convertParisDateTime(weeklyMatcher.group(1), weeklyMatcher.group(2));
                net.velneza.util.DisplayTimeZone.LocalSlot end = net.velneza.util.DisplayTimeZone.convertParisDateTime(weeklyMatcher.group(1), weeklyMatcher.group(3));
                unrecognized.add(start.date() + " : " + start.time() + "-" + end.time());
                continue;
            }

            int dayIdx = -1;
            String rest = "";
            String lower = s.toLowerCase();

            // Full day names must be tested before their three-letter prefixes; otherwise "monday
            // 10:00" would match "mon" and leave "day 10:00" as the hours.
            if (lower.startsWith("monday")) { dayIdx = 0; rest = s.substring(6); }
            else if (lower.startsWith("tuesday")) { dayIdx = 1; rest = s.substring(7); }
            else if (lower.startsWith("wednesday")) { dayIdx = 2; rest = s.substring(9); }
            else if (lower.startsWith("thursday")) { dayIdx = 3; rest = s.substring(8); }
            else if (lower.startsWith("friday")) { dayIdx = 4; rest = s.substring(6); }
            else if (lower.startsWith("saturday")) { dayIdx = 5; rest = s.substring(8); }
            else if (lower.startsWith("sunday")) { dayIdx = 6; rest = s.substring(6); }
            else if (lower.startsWith("lundi")) { dayIdx = 0; rest = s.substring(5); }
            else if (lower.startsWith("mardi")) { dayIdx = 1; rest = s.substring(5); }
            else if (lower.startsWith("mercredi")) { dayIdx = 2; rest = s.substring(8); }
            else if (lower.startsWith("jeudi")) { dayIdx = 3; rest = s.substring(5); }
            else if (lower.startsWith("vendredi")) { dayIdx = 4; rest = s.substring(8); }
            else if (lower.startsWith("samedi")) { dayIdx = 5; rest = s.substring(6); }
            else if (lower.startsWith("dimanche")) { dayIdx = 6; rest = s.substring(8); }
            else if (lower.startsWith("mon")) { dayIdx = 0; rest = s.substring(3); }
            else if (lower.startsWith("tue")) { dayIdx = 1; rest = s.substring(3); }
            else if (lower.startsWith("wed")) { dayIdx = 2; rest = s.substring(3); }
            else if (lower.startsWith("thu")) { dayIdx = 3; rest = s.substring(3); }
            else if (lower.startsWith("fri")) { dayIdx = 4; rest = s.substring(3); }
            else if (lower.startsWith("sat")) { dayIdx = 5; rest = s.substring(3); }
            else if (lower.startsWith("sun")) { dayIdx = 6; rest = s.substring(3); }
            else if (lower.startsWith("lun")) { dayIdx = 0; rest = s.substring(3); }
            else if (lower.startsWith("mar")) { dayIdx = 1; rest = s.substring(3); }
            else if (lower.startsWith("mer")) { dayIdx = 2; rest = s.substring(3); }
            else if (lower.startsWith("jeu")) { dayIdx = 3; rest = s.substring(3); }
            else if (lower.startsWith("ven")) { dayIdx = 4; rest = s.substring(3); }
            else if (lower.startsWith("sam")) { dayIdx = 5; rest = s.substring(3); }
            else if (lower.startsWith("dim")) { dayIdx = 6; rest = s.substring(3); }

            if (dayIdx != -1) {
                // Drops the separator after the day, so "Lundi: 18:00-20:00" yields "18:00-20:00".
                rest = rest.replaceAll("^[:\\s]+", "").trim();
                net.velneza.util.DisplayTimeZone.ScheduleSlot converted = net.velneza.util.DisplayTimeZone.convertParisRecurring(dayIdx, rest);
                // Grouping uses the day index returned by the conversion, not the one parsed from
                // the text.
                dayIdx = converted.dayIndex();
                rest = converted.range();
                groupedHours[dayIdx].add(rest);
            } else {
                unrecognized.add(s);
            }
        }

        for (int i = 0; i < 7; i++) {
            if (!groupedHours[i].isEmpty()) {
                String dayName = isEn ? enDays[i] : frDays[i];
                // Several slots on one day share a line, joined with " | " in input order.
                String hoursJoined = String.join(" | ", groupedHours[i]);
                result.add(dayName + " : " + hoursJoined);
            }
        }

        result.addAll(unrecognized);
        return result;
    }

    public static int getWrappedScheduleLinesCount(class_327 tr, String scheduleStr, boolean isEn, int maxW) {
        java.util.List<String> rawSchedule = formatSchedule(scheduleStr, isEn);
        int count = 0;
        for (String s : rawSchedule) {
            // Splits at the first colon, which follows the day name in grouped lines. The
            // placeholder has no colon and is counted as is.
            int colonIdx = s.indexOf(':');
            if (colonIdx > 0) {
                String day = s.substring(0, colonIdx).trim();
                String hours = s.substring(colonIdx + 1).trim();
                if (hours.startsWith(":")) hours = hours.substring(1).trim();
                // Counts lines for the text with § colour codes (gold day, white separator, grey
                // hours), so the count reflects the styled string, not the plain one.
                String fullText = "§6• " + day + " §f: §7" + hours;
                count += tr.method_1728(net.minecraft.class_2561.method_43470(fullText), maxW).size();
            } else {
                count += tr.method_1728(net.minecraft.class_2561.method_43470(s), maxW).size();
            }
        }
        return count;
    }

    /**
     * Returns the first type, in array order, found anywhere in the id. For example,
     * "arena_vol_normal" gives "vol". Null or no match gives null.
     */
    public static String getOfficialArenaType(String id) {
        if (id == null) return null;
        // Locale.ROOT keeps the lowercasing independent of the user's locale.
        String lowerId = id.toLowerCase(java.util.Locale.ROOT);
        String[] types = {"pierre", "sol", "roche", "plante", "vol", "normal", "insect", "poison", "dragon"};
        for (String type : types) {
            if (lowerId.contains(type)) return type;
        }
        return null;
    }

}
