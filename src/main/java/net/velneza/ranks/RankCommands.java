/*
 * Registers client commands that open the rank and warp library screens, and intercepts typed kit
 * commands whose token names a grade plus a period. tryHandleGradeKitCommand maps a token such as
 * 'trainerdaily' to a tier through GRADE_ALIASES and calls claimGradeKit. claimGradeKit checks
 * progression and tier locally, then calls RankApi.claimKit and prints the reward list or a
 * message for the returned error. tryBlockUnsupportedPaidMonthlyKit answers two monthly tokens
 * with a notice instead. Screens open after a 100 ms delay, and only if no other screen has taken
 * over meanwhile.
 */
package net.velneza.ranks;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class RankCommands {
    private RankCommands() {}

    /**
     * Maps a grade prefix, left once the daily or monthly suffix is stripped, to its tier from 0
     * to 7.
     */
    private static final Map<String, Integer> GRADE_ALIASES = gradeAliases();

    /**
     * Checked before suffix parsing, so these tokens are never claimed as grade kits whatever the
     * alias table contains; they are returned as not handled.
     */
    private static final Set<String> SERVER_PAID_KITS = Set.of(
        "shiningdaily", "brilliantdaily", "brillantdaily",
        "stellardaily", "stellarmonthly",
        "prismaticdaily", "prismaticmonthly"
    );
    /**
     * Matched only after the exact verb 'kit', not 'kits', by tryBlockUnsupportedPaidMonthlyKit.
     */
    private static final Set<String> UNSUPPORTED_PAID_MONTHLY_KITS = Set.of(
        "shiningmonthly", "brilliantmonthly"
    );

    /**
     * 'grade' and 'rank' open the same screen, and 'warplibrary' and 'wl' share the library
     * screen; each handler returns 1.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        dispatcher.register(ClientCommandManager.literal("grade").executes(ctx -> openRank()));
        dispatcher.register(ClientCommandManager.literal("rank").executes(ctx -> openRank()));
        dispatcher.register(ClientCommandManager.literal("warplibrary").executes(ctx -> openLibrary()));
        dispatcher.register(ClientCommandManager.literal("wl").executes(ctx -> openLibrary()));
    }

    /**
     * Returns true only when it takes over the command; false leaves the command for other
     * handling. Example: '/Kit TrainerDaily' normalizes to 'kit trainerdaily' and splits into two
     * parts. Dropping 'daily' leaves 'trainer', which maps to tier 1, so claimGradeKit(1, "daily")
     * runs.
     */
    public static boolean tryHandleGradeKitCommand(String command) {
        String normalized = normalizeCommand(command);
        // Exactly two words are required, so 'kit trainerdaily extra' is not handled.
        String[] parts = normalized.split("\\s+");
        if (parts.length != 2 || (!"kit".equals(parts[0]) && !"kits".equals(parts[0]))) {
            return false;
        }

        String token = parts[1];
        if (SERVER_PAID_KITS.contains(token)) {
            return false;
        }

        String type;
        String alias;
        // 'daily' is tested first; a token with neither suffix, such as 'trainer' alone, is not
        // handled.
        if (token.endsWith("daily")) {
            type = "daily";
            alias = token.substring(0, token.length() - "daily".length());
        } else if (token.endsWith("monthly")) {
            type = "monthly";
            alias = token.substring(0, token.length() - "monthly".length());
        } else {
            return false;
        }

        // 'starter' and 'str' map to tier 0, so 'kit starterdaily' is handled here and then
        // refused inside claimGradeKit.
        Integer tier = GRADE_ALIASES.get(alias);
        if (tier == null) {
            return false;
        }

        claimGradeKit(tier, type);
        return true;
    }

    /**
     * Returns true for 'kit shiningmonthly' or 'kit brilliantmonthly' even when field_1724 is null
     * and no notice prints, so the command is still consumed.
     */
    public static boolean tryBlockUnsupportedPaidMonthlyKit(String command) {
        String[] parts = normalizeCommand(command).split("\\s+");
        if (parts.length != 2 || !"kit".equals(parts[0]) || !UNSUPPORTED_PAID_MONTHLY_KITS.contains(parts[1])) {
            return false;
        }

        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            boolean english = LanguageUtil.isEnglish();
            client.field_1724.method_7353(class_2561.method_43470(english
                ? "§c[VelneZa] Shining and Brilliant do not have a monthly kit. Their paid kit is daily only."
                : "§c[VelneZa] Shining et Brilliant n'ont pas de kit mensuel. Leur kit payant est uniquement journalier."), false);
        }
        return true;
    }

    /**
     * Null becomes empty, which splits into a single part and fails both handlers' length check;
     * the leading slash is optional and whitespace after it is trimmed.
     */
    private static String normalizeCommand(String command) {
        String normalized = command == null ? "" : command.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1).trim();
        }
        return normalized;
    }

    /**
     * Returns 0 only when field_1724 is null, otherwise 1, whether the claim was refused locally
     * or sent. The reply is handled in the callback, which checks field_1724 again because it may
     * have become null while the request was in flight.
     */
    private static int claimGradeKit(int expectedTier, String type) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return 0;

        boolean english = LanguageUtil.isEnglish();
        // Progression is checked before the tier, so players for whom
        // SessionManager.isProgressionAllowed() is false see that message even at tier 0.
        if (!SessionManager.isProgressionAllowed()) {
            client.field_1724.method_7353(class_2561.method_43470(english
                ? "§c[Grades] Grade rewards are disabled outside the official server."
                : "§c[Grades] Les récompenses de Grade sont désactivées hors du serveur officiel."), false);
            return 1;
        }
        if (expectedTier == 0) {
            client.field_1724.method_7353(class_2561.method_43470(english
                ? "§c[Grades] Grade kits are available from Trainer I."
                : "§c[Grades] Les kits de Grade sont disponibles à partir de Dresseur I."), false);
            return 1;
        }

        client.field_1724.method_7353(class_2561.method_43470(english
            ? "§7[Grades] Claiming your Grade kit…"
            : "§7[Grades] Réclamation de votre kit de Grade…"), false);

        RankApi.claimKit(type, expectedTier, json -> {
            if (client.field_1724 == null) return;
            // A missing success field counts as failure, and error defaults to 'network_error'
            // when the reply has none.
            boolean success = json.has("success") && json.get("success").getAsBoolean();
            String error = json.has("error") ? json.get("error").getAsString() : "network_error";

            if (success) {
                // Tier and kit type from the reply override the requested values and fall back to
                // them when absent.
                int tier = json.has("grade_tier") ? json.get("grade_tier").getAsInt() : expectedTier;
                String kitType = json.has("kit_type") ? json.get("kit_type").getAsString() : type;
                boolean isMonthly = "monthly".equalsIgnoreCase(kitType);
                
                String gradeNameFr = getGradeNameFr(tier);
                String gradeNameEn = getGradeNameEn(tier);
                String roman = RankPromotionEffects.toRoman(tier);
                String gradeLabel = (english ? gradeNameEn : gradeNameFr) + " " + roman;

                String header = english 
                    ? "§b§l[VelneZa Kit] §a" + (isMonthly ? "Monthly" : "Daily") + " Grade Kit (" + gradeLabel + ") redeemed:"
                    : "§b§l[Kit VelneZa] §aKit " + (isMonthly ? "Mensuel" : "Journalier") + " de Grade (" + gradeLabel + ") récupéré :";
                client.field_1724.method_7353(class_2561.method_43470(header), false);
                
                // A missing or non-array rewards field is treated as empty, so only the header
                // prints. Entries of type rank_case are counted into one closing line rather than
                // listed; three such entries print 'Rank Case x3'.
                JsonArray rewards = json.has("rewards") && json.get("rewards").isJsonArray() ? json.getAsJsonArray("rewards") : new JsonArray();
                int casesCount = 0;
                for (JsonElement element : rewards) {
                    if (!element.isJsonObject()) continue;
                    JsonObject r = element.getAsJsonObject();
                    String rType = r.has("type") ? r.get("type").getAsString() : "";
                    if ("rank_case".equalsIgnoreCase(rType)) {
                        casesCount++;
                    } else {
                        // In English, name_en is read and name is the fallback when name_en is
                        // missing or blank. Entries left without a name are skipped, and a
                        // quantity of 1 or less shows no multiplier.
                        String name = r.has(english ? "name_en" : "name") ? r.get(english ? "name_en" : "name").getAsString() : "";
                        if (name.isBlank() && r.has("name")) name = r.get("name").getAsString();
                        int qty = r.has("quantity") ? r.get("quantity").getAsInt() : 1;
                        if (!name.isBlank()) {
                            client.field_1724.method_7353(class_2561.method_43470(
                                " §7• §f" + name + (qty > 1 ? " §7x" + qty : "")), false);
                        }
                    }
                }
                if (casesCount > 0) {
                    client.field_1724.method_7353(class_2561.method_43470(
                        " §7• §f" + (english ? "Rank Case" : "Caisse de Rang") + " §7x" + casesCount), false);
                }
            } else if ("grade_kit_tier_mismatch".equals(error)) {
                client.field_1724.method_7353(class_2561.method_43470(english
                        ? "§c[Grades] This command does not match your current Grade."
                        : "§c[Grades] Cette commande ne correspond pas à votre Grade actuel."), false);
            } else if ("grade_kit_cooldown".equals(error)) {
                // Remaining time is clamped at zero, so with a missing or past
                // next_available_at_ms the duration suffix is left off.
                long nextAt = json.has("next_available_at_ms") ? json.get("next_available_at_ms").getAsLong() : 0L;
                long remaining = Math.max(0L, nextAt - System.currentTimeMillis());
                String durationStr = remaining > 0 ? " §7(" + formatDuration(remaining, english) + ")" : "";
                client.field_1724.method_7353(class_2561.method_43470(english
                        ? "§c§l[VelneZa Kit] §fThis Grade kit is still on cooldown." + durationStr
                        : "§c§l[Kit VelneZa] §fCe kit de Grade est encore en recharge." + durationStr), false);
            } else if ("grade_kit_locked".equals(error)) {
                client.field_1724.method_7353(class_2561.method_43470(english
                    ? "§c[Grades] Grade kits are available from Trainer I."
                    : "§c[Grades] Les kits de Grade sont disponibles à partir de Dresseur I."), false);
            } else {
                client.field_1724.method_7353(class_2561.method_43470((english
                    ? "§c[Grades] Unable to claim the kit: "
                    : "§c[Grades] Impossible de réclamer le kit : ") + error), false);
            }
        });
        return 1;
    }

    /**
     * Tiers 1 to 7 have names; 0 and any out-of-range value fall back to Starter.
     */
    public static String getGradeNameFr(int tier) {
        return switch (tier) {
            case 1 -> "Dresseur";
            case 2 -> "Explorateur";
            case 3 -> "Ranger";
            case 4 -> "Architecte";
            case 5 -> "Expert";
            case 6 -> "Virtuose";
            case 7 -> "Mythique";
            default -> "Starter";
        };
    }

    /**
     * Uses the same tier numbering and Starter fallback as getGradeNameFr.
     */
    public static String getGradeNameEn(int tier) {
        return switch (tier) {
            case 1 -> "Trainer";
            case 2 -> "Explorer";
            case 3 -> "Ranger";
            case 4 -> "Architect";
            case 5 -> "Expert";
            case 6 -> "Virtuoso";
            case 7 -> "Mythic";
            default -> "Starter";
        };
    }

    /**
     * Rounds up at each step: milliseconds to whole minutes (at least 1), then to hours from 60
     * minutes or to days from 1,440. Example: 90,000 ms gives 2 min. 3,700,000 ms gives 62
     * minutes, which rounds up to 2 h. 86,400,000 ms gives 1,440 minutes, hence 1 day(s).
     */
    private static String formatDuration(long millis, boolean english) {
        long minutes = Math.max(1L, (millis + 59_999L) / 60_000L);
        if (minutes >= 1_440L) {
            long days = (minutes + 1_440L - 1L) / 1_440L;
            return days + (english ? " day(s)" : " jour(s)");
        }
        if (minutes >= 60L) {
            long hours = (minutes + 59L) / 60L;
            return hours + " h";
        }
        return minutes + " min";
    }

    /**
     * Each tier gets its French and English names plus a three-letter short form, all lowercase to
     * match the normalized command. A repeated alias would keep the later tier. Map.copyOf returns
     * an unmodifiable copy whose iteration order is not the insertion order.
     */
    private static Map<String, Integer> gradeAliases() {
        Map<String, Integer> aliases = new LinkedHashMap<>();
        addAliases(aliases, 0, "starter", "str");
        addAliases(aliases, 1, "dresseur", "trainer", "trn");
        addAliases(aliases, 2, "explorateur", "explorer", "exp");
        addAliases(aliases, 3, "ranger", "rng");
        addAliases(aliases, 4, "architecte", "architect", "arc");
        addAliases(aliases, 5, "expert", "xpt");
        addAliases(aliases, 6, "virtuose", "virtuoso", "vir");
        addAliases(aliases, 7, "mythique", "mythic", "myt");
        return Map.copyOf(aliases);
    }

    private static void addAliases(Map<String, Integer> aliases, int tier, String... names) {
        for (String name : names) {
            aliases.put(name, tier);
        }
    }

    private static int openRank() {
        openRankScreen();
        return 1;
    }

    public static void openRankScreen() {
        openDeferred(new RankProgressionScreen());
    }

    private static int openLibrary() {
        openWarpLibraryScreen();
        return 1;
    }

    public static void openWarpLibraryScreen() {
        openDeferred(new WarpLibraryScreen(null, 0));
    }

    /**
     * Captures the current field_1755 screen, then after 100 ms queues the switch through
     * client.execute. The destination is built at call time but opens only if field_1724 still
     * exists and field_1755 is null or still the captured screen. A screen opened during the delay
     * is therefore not replaced.
     */
    private static void openDeferred(class_437 destination) {
        class_310 client = class_310.method_1551();
        class_437 sourceScreen = client.field_1755;
        CompletableFuture.delayedExecutor(100L, TimeUnit.MILLISECONDS).execute(() -> client.execute(() -> {
            if (client.field_1724 == null) {
                return;
            }
            if (client.field_1755 == null || client.field_1755 == sourceScreen) {
                client.method_1507(destination);
            }
        }));
    }
}
