/*
 * Builds a one-line chat message, in English or French, announcing a trainer defeat from a JSON
 * payload. Every field read goes through lenient helpers that turn a null payload, a missing key
 * or an unreadable value into an empty string or zero, so any payload still yields a message.
 */
package net.velneza.safari;

import com.google.gson.JsonObject;

import java.util.Locale;

final class TrainerDefeatMessageFormatter {

    private TrainerDefeatMessageFormatter() {
    }

    static String format(JsonObject payload, boolean english) {
        boolean wild = "WILD".equalsIgnoreCase(string(payload, "event_kind"));
        // A missing, zero or negative tier is raised to 1.
        int tier = Math.max(1, integer(payload, "tier"));
        String trainer = english
                ? (wild ? "Wild Trainer" : "Safari Trainer")
                : (wild ? "Dresseur Wild" : "Dresseur Safari");
        String reason = string(payload, "loss_reason");
        // "loss_lwrc" is read as a decimal when present; otherwise "loss_lwrc_units" is taken as
        // millionths, so 2500000 units becomes 2.5 LWRC.
        double lost = payload != null && payload.has("loss_lwrc")
                ? decimal(payload, "loss_lwrc")
                : number(payload, "loss_lwrc_units") / 1_000_000.0d;
        int pokedollars = integer(payload, "loss_pokedollars");
        String suffix;
        // The amount is shown only for reason "APPLIED" with a positive loss. APPLIED with a zero
        // loss, an unknown reason or a missing one all fall through to the insufficient-balance
        // text.
        if ("APPLIED".equals(reason) && lost > 0.0d) {
            // Locale.ROOT fixes '.' as the decimal point and ',' as the grouping separator, so
            // 12345 Pokédollars prints as 12,345 in both languages; the § codes are chat
            // formatting codes.
            suffix = english
                    ? String.format(Locale.ROOT, "you lost §c%.6f LWRC §8(≈$%,d Pokédollars)§f.", lost, pokedollars)
                    : String.format(Locale.ROOT, "vous avez perdu §c%.6f LWRC §8(≈%,d$ Pokédollars)§f.", lost, pokedollars);
        } else if ("PRICE_UNAVAILABLE".equals(reason)) {
            suffix = english ? "no LWRC lost §8(LWRC price unavailable)§f." : "aucun LWRC perdu §8(cours LWRC indisponible)§f.";
        } else {
            suffix = english ? "no LWRC lost §8(insufficient LWRC balance)§f." : "aucun LWRC perdu §8(solde LWRC insuffisant)§f.";
        }
        return (english ? "§5[§fVelneZa§5] §cDefeat against a " : "§5[§fVelneZa§5] §cDéfaite contre un ")
                + trainer + " §7(Tier " + tier + ") §8— §f" + suffix;
    }

    private static String string(JsonObject value, String key) {
        try {
            return value != null && value.has(key) ? value.get(key).getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    private static int integer(JsonObject value, String key) {
        return (int) number(value, key);
    }

    private static long number(JsonObject value, String key) {
        try {
            return value != null && value.has(key) ? value.get(key).getAsLong() : 0L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static double decimal(JsonObject value, String key) {
        try {
            return value != null && value.has(key) ? value.get(key).getAsDouble() : 0.0d;
        } catch (Exception ignored) {
            return 0.0d;
        }
    }
}
