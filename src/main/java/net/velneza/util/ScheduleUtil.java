package net.velneza.util;

import java.util.Calendar;
import java.util.Locale;

public class ScheduleUtil {

    /**
     * Calcule la disponibilité globale d'un Leader de Gym à l'instant T.
     * @param manualGymAvailable Paramètre de secours manuel (true/false/null)
     * @param hasActiveAbsence Vrai si le Leader a une absence validée en cours
     * @param scheduleStr La chaîne de caractères des horaires
     * @return Vrai si le leader est joignable en jeu
     */
    public static boolean isAvailable(Boolean manualGymAvailable, boolean hasActiveAbsence, String scheduleStr) {
        // 1. La primauté absolue va au réglage manuel de secours
        if (manualGymAvailable != null) return manualGymAvailable;

        // 2. Si le Leader a une absence validée en cours, on le marque HS
        if (hasActiveAbsence) return false;

        // 3. Sinon, on déduit sa disponibilité pure par rapport à son agenda hebdomadaire
        return isScheduleActiveNow(scheduleStr);
    }

    /**
     * Vérifie si une absence signalée manuellement est actuellement active.
     * @param signaled Vrai si l'absence est signalée
     * @param startTime Timestamp de début de signalement
     * @param endTime Timestamp de retour prévisionnel
     * @return Vrai si le leader de gym est HS (hors-service)
     */
    public static boolean isSignaledAbsenceActive(boolean signaled, long startTime, long endTime) {
        // An absence that is not signaled is never active.
        if (!signaled) return false;

        long now = System.currentTimeMillis();
        // The window needs a start above zero and an end after it, and both bounds are inclusive.
        // Otherwise the absence is not active.
        if (startTime > 0 && endTime > startTime) {
            return now >= startTime && now <= endTime;
        }
        return false;
    }

    /**
     * Parse les plages horaires du champ schedule (ex: "Lun 14-18, Mer 20-22")
     * et vérifie si l'heure locale actuelle se situe dans les créneaux d'aujourd'hui.
     * @param scheduleStr Le texte des horaires
     * @return Vrai si le leader de gym est en ligne à l'instant T
     */
    public static boolean isScheduleActiveNow(String scheduleStr) {
        // Si vide ou "None"/"Aucun", on considère qu'il n'a pas défini de restrictions horaires
        if (scheduleStr == null || scheduleStr.trim().isEmpty() ||
                "None".equalsIgnoreCase(scheduleStr) || "Aucun".equalsIgnoreCase(scheduleStr)) {
            return true;
        }

        // "Now" is taken in the JVM's default time zone.
        Calendar cal = Calendar.getInstance();
        int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK); // 1=Dimanche, 2=Lundi ... 7=Samedi
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMinute = cal.get(Calendar.MINUTE);

        // On convertit l'heure actuelle en nombre décimal (ex: 14h30 = 14.5)
        double currentDecimalTime = currentHour + (currentMinute / 60.0);

        // On traduit le jour Java actuel dans l'index de la grille (0 = Lundi, 1 = Mardi ... 6 = Dimanche)
        int currentDayIdx = (currentDayOfWeek == Calendar.SUNDAY) ? 6 : currentDayOfWeek - 2;

        // Only commas separate slots, so "Lun 14-18 Mer 20-22" is read as a single slot.
        String[] slots = scheduleStr.split(",\\s*");
        boolean dayDeclaredInSchedule = false;
        boolean timeMatched = false;

        for (String slot : slots) {
            String trimmed = slot.trim().toLowerCase(Locale.ROOT);
            if (trimmed.isEmpty()) continue;

            // Vérification du jour de la semaine (ex: "lun ...", "mar ...")
            int dayIdx = parseDayIndex(trimmed);
            // A slot without a recognised day name applies to every day.
            if (dayIdx != -1) {
                dayDeclaredInSchedule = true;
                if (dayIdx != currentDayIdx) continue; // Pas le bon jour
            }

            // On isole la partie horaire du reste du texte
            String timePart = trimmed.replaceAll("^(lundi|mardi|mercredi|jeudi|vendredi|samedi|dimanche|monday|tuesday|wednesday|thursday|friday|saturday|sunday|lun|mar|mer|jeu|ven|sam|dim|mon|tue|wed|thu|fri|sat|sun)[:\\s]*", "").trim();

            // The day alternation above lists full names before abbreviations, so "lundi 14-18"
            // loses the whole word. Matching "lun" alone would leave "di", and the time would then
            // fail to parse.
            if (timePart.isEmpty()) {
                // Si l'utilisateur a juste mis "Lun" sans heure, on suppose qu'il est dispo toute la journée
                if (dayIdx == currentDayIdx) {
                    timeMatched = true;
                    break;
                }
            } else {
                // The first matching slot ends the scan.
                if (isTimeInPart(timePart, currentDecimalTime)) {
                    timeMatched = true;
                    break;
                }
            }
        }

        // Qu'un jour ait été spécifié ou non, le résultat dépend de la correspondance horaire.
        if (dayDeclaredInSchedule) {
            return timeMatched;
        } else {
            return timeMatched;
        }
    }

    /**
     * Prefix match, so any word starting with "mar" counts as Tuesday. Returns 0 for Monday
     * through 6 for Sunday, or -1 if nothing matches, the same grid as today's index.
     */
    private static int parseDayIndex(String text) {
        if (text.startsWith("monday") || text.startsWith("lundi") || text.startsWith("mon") || text.startsWith("lun")) return 0;
        if (text.startsWith("tuesday") || text.startsWith("mardi") || text.startsWith("tue") || text.startsWith("mar")) return 1;
        if (text.startsWith("wednesday") || text.startsWith("mercredi") || text.startsWith("wed") || text.startsWith("mer")) return 2;
        if (text.startsWith("thursday") || text.startsWith("jeudi") || text.startsWith("thu") || text.startsWith("jeu")) return 3;
        if (text.startsWith("friday") || text.startsWith("vendredi") || text.startsWith("fri") || text.startsWith("ven")) return 4;
        if (text.startsWith("saturday") || text.startsWith("samedi") || text.startsWith("sat") || text.startsWith("sam")) return 5;
        if (text.startsWith("sunday") || text.startsWith("dimanche") || text.startsWith("sun") || text.startsWith("dim")) return 6;
        return -1;
    }

    /**
     * Ranges are split on "-". A slot with more than one dash falls through to the single-time
     * parse, which then fails.
     */
    private static boolean isTimeInPart(String timePart, double currentDec) {
        // Plage stricte (ex: "14-18", "14h-18h", "9:30-10:30")
        if (timePart.contains("-")) {
            String[] parts = timePart.split("-");
            if (parts.length == 2) {
                double start = parseDecimalTime(parts[0]);
                double end = parseDecimalTime(parts[1]);
                // A range counts until half an hour past its end, so "14-18" is active from 14:00
                // to 18:29.
                if (start >= 0 && end >= 0) {
                    end += 0.5; // Une demi-heure de marge ajoutée après l'heure de fin
                    return currentDec >= start && currentDec < end;
                }
            }
        }

        // Créneau unique (une seule heure, ex: "14", "16h", "22:00") : valable une demi-heure
        double slotTime = parseDecimalTime(timePart);
        if (slotTime >= 0) {
            // "16h" covers 16:00 to 16:29.
            double slotEnd = slotTime + 0.5;
            return currentDec >= slotTime && currentDec < slotEnd;
        }

        return false;
    }

    /**
     * "h" becomes ":", so "9h30" gives 9.5 and "14h" gives 14, since split drops the trailing
     * empty field. Unparsable text returns -1, which callers treat as no match. Hours are not
     * range-checked.
     */
    private static double parseDecimalTime(String str) {
        try {
            String cleaned = str.trim().toLowerCase(Locale.ROOT).replace("h", ":").replace(" ", "");
            if (cleaned.contains(":")) {
                String[] h = cleaned.split(":");
                int hour = Integer.parseInt(h[0]);
                int min = h.length > 1 ? Integer.parseInt(h[1]) : 0;
                return hour + (min / 60.0);
            }
            int hour = Integer.parseInt(cleaned);
            return (double) hour;
        } catch (Exception e) {
            return -1;
        }
    }
}
