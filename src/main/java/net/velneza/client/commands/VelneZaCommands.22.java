package net.velneza.client.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.context.CommandContext;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.VelneZaMod;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.community.CommunityApiClient;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/**
 * Client-side command handlers. Admin handlers send their request to the backend and report the
 * reply as chat feedback, mostly bilingual English or French.
 */
public class VelneZaCommands {

    private static int deleteAdminCommunity(FabricClientCommandSource source, String id) {
        // Returns 0 without contacting the backend when the permission check fails. The same guard
        // opens every admin command below.
        if (!checkGlobalAdminPermission(source)) return 0;

        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
        // whenComplete runs on whatever thread completes the request, so execute hands the work to
        // the client thread before any feedback is sent or suggestion state is touched.
        api.adminDeleteCommunity(id).whenComplete((r, e) -> class_310.method_1551().execute(() -> {
            if (e == null) {
                // Cached admin community suggestions are cleared only after a confirmed delete, so
                // a failed delete keeps the current list.
                invalidateAdminCommunitySuggestions();
            }

            source.sendFeedback(class_2561.method_43470(e == null
                ? LanguageUtil.isEnglish()
                    ? "§5[§fVelneZa§5] §aCommunity deleted; administrative audit preserved."
                    : "§5[§fVelneZa§5] §aCommunauté supprimée ; audit administratif conservé."
                : "§5[§fVelneZa§5] §c" + communityAdminError(e)));
        }));

        // Returns 1 as soon as the request is dispatched, before the backend answers, so success
        // here does not mean the deletion succeeded. The real outcome arrives later as chat
        // feedback.
        return 1;
    }

    /** Returns the message of the innermost cause of the given error. */
    private static String communityAdminError(Throwable error) {
        if (error == null) {
            return "unknown_error";
        }

        Throwable current = error;
        // Walks down to the deepest cause so the backend's own message is shown rather than the
        // wrapper that the future adds. A null message prints as the text "null" because of
        // String.valueOf.
        while (current.getCause() != null) {
            current = current.getCause();
        }

        return String.valueOf(current.getMessage());
    }

    private static int listBlockedMessages(FabricClientCommandSource source, String player, int page) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());

        api.fetchBlockedMessages(player, page).whenComplete((r, e) -> class_310.method_1551().execute(() -> {
            if (e != null || r == null || !r.has("rows")) {
                source.sendFeedback(class_2561.method_43470("§c[VelneZa] " + (LanguageUtil.isEnglish()
                    ? "Unable to load blocked messages."
                    : "Impossible de charger les messages bloqués.")));
                return;
            }

            // If "page" or "pages" is absent, the requested page and a single page are shown
            // instead.
            int currentPage = r.has("page") ? r.get("page").getAsInt() : page;
            int pages = r.has("pages") ? r.get("pages").getAsInt() : 1;
            boolean english = LanguageUtil.isEnglish();
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §d" + (english ? "Blocked messages" : "Messages bloqués") + " §7— §f" + currentPage + "/" + pages));

            for (JsonElement element : r.getAsJsonArray("rows")) {
                JsonObject obj = element.getAsJsonObject();
                String id = obj.has("id") ? obj.get("id").getAsString() : "";
                String username = obj.has("username") ? obj.get("username").getAsString() : "?";
                String scope = obj.has("scope") ? obj.get("scope").getAsString() : "?";
                String rule = obj.has("matched_rule") ? obj.get("matched_rule").getAsString() : "?";
                String severity = obj.has("severity") ? obj.get("severity").getAsString() : "?";
                // Only the first 8 characters of the id are shown. The click action still carries
                // the full id. An empty id leaves an empty, unclickable-looking link.
                String shortId = id.substring(0, Math.min(8, id.length()));
                class_2561 line = class_2561.method_43470("§7• §b" + username + " §8[" + scope + " · " + severity + "] §c" + rule + " §7— ")
                    .method_10852(class_2561.method_43470("§f§n" + shortId).method_27694(style -> style
                        .method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza admin player-msg-blocked show " + id))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(
                            english ? "Click to inspect this incident" : "Cliquer pour inspecter cet incident")))));
                source.sendFeedback(line);
            }
        }));

        return 1;
    }

    private static int showBlockedMessage(FabricClientCommandSource source, String id) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());

        api.fetchBlockedMessage(id).whenComplete((row, e) -> class_310.method_1551().execute(() -> {
            if (e != null || row == null || row.has("error")) {
                source.sendFeedback(class_2561.method_43470("§c[VelneZa] " + (LanguageUtil.isEnglish()
                    ? "Incident not found."
                    : "Incident introuvable.")));
                return;
            }

            String username = row.has("username") ? row.get("username").getAsString() : "?";
            String scope = row.has("scope") ? row.get("scope").getAsString() : "?";
            String sourceName = row.has("source") ? row.get("source").getAsString() : "?";
            String matchedRule = row.has("matched_rule") ? row.get("matched_rule").getAsString() : "?";
            // Falls back to the matched rule text when the row has no separate rule id.
            String ruleId = row.has("rule_id") ? row.get("rule_id").getAsString() : matchedRule;
            String severity = row.has("severity") ? row.get("severity").getAsString() : "?";
            String excerpt = row.has("content_excerpt") ? row.get("content_excerpt").getAsString() : "";
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §f" + username + " §7· " + scope + " · " + sourceName));
            boolean english = LanguageUtil.isEnglish();
            source.sendFeedback(class_2561.method_43470("§7" + (english ? "Rule: " : "Règle : ") + "§c" + ruleId + " §8(" + severity + " · " + matchedRule + ")"));
            source.sendFeedback(class_2561.method_43470("§7" + (english ? "Message: " : "Message : ") + "§f" + excerpt));
        }));

        return 1;
    }

    private static int adminMuteLwChat(FabricClientCommandSource source, String player, int hours, String reason) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
        api.adminMuteLwChat(player, hours, reason).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null || result == null || result.has("error")) {
                // Wraps a backend "error" field in an exception so both transport failures and
                // server refusals are reported through communityAdminError. A null body is
                // reported as "empty_response".
                Throwable cause = error != null ? error : new RuntimeException(result == null ? "empty_response" : result.get("error").getAsString());
                source.sendFeedback(class_2561.method_43470("§c[VelneZa] " + communityAdminError(cause)));
                return;
            }
            JsonObject target = result.getAsJsonObject("target");
            JsonObject mute = result.getAsJsonObject("mute");
            String name = target.has("username") ? target.get("username").getAsString() : player;
            // When "extended" is missing, the mute counts as applied. The note about a longer
            // existing sanction appears only when the server explicitly sends false.
            boolean extended = !result.has("extended") || result.get("extended").getAsBoolean();
            source.sendFeedback(class_2561.method_43470(
                "§5[§fVelneZa§5] §a" + name + " §fest mute LW pendant §e" + hours + " h§f."
                    + (extended ? "" : " §7(Une sanction existante reste plus longue.)")
            ));
            if (mute != null) {
                source.sendFeedback(class_2561.method_43470("§7Expiration : §f" + moderationDate(mute, "expires_at_ms") + " §8· §7reste §f" + moderationDuration(mute.has("remaining_ms") ? mute.get("remaining_ms").getAsLong() : 0L)));
            }
        }));
        return 1;
    }

    private static int adminUnmuteLwChat(FabricClientCommandSource source, String player, String reason) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
        api.adminUnmuteLwChat(player, reason).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null || result == null || result.has("error")) {
                Throwable cause = error != null ? error : new RuntimeException(result == null ? "empty_response" : result.get("error").getAsString());
                source.sendFeedback(class_2561.method_43470("§c[VelneZa] " + communityAdminError(cause)));
                return;
            }
            String name = result.getAsJsonObject("target").get("username").getAsString();
            int revoked = result.has("revoked") ? result.get("revoked").getAsInt() : 0;
            // The singular wording is used only when exactly one sanction was revoked. Zero takes
            // the plural form.
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §a" + name + " est demute LW. §7(" + revoked + (revoked == 1 ? " sanction révoquée)" : " sanctions révoquées)")));
        }));
        return 1;
    }

    private static int showLwChatMuteStatus(FabricClientCommandSource source, String player) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
        api.fetchLwChatMuteStatus(player).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null || result == null || !result.has("target")) {
                source.sendFeedback(class_2561.method_43470("§c[VelneZa] Statut de modération indisponible."));
                return;
            }
            String name = result.getAsJsonObject("target").get("username").getAsString();
            JsonObject mute = result.getAsJsonObject("mute");
            // A mute is treated as active only when "active" is present and true.
            boolean active = mute.has("active") && mute.get("active").getAsBoolean();
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §f" + name + " §7— " + (active ? "§cMUTE" : "§aAucun mute actif")));
            if (active) {
                source.sendFeedback(class_2561.method_43470("§7Source : §f" + jsonString(mute, "source") + " §8· §7Raison : §f" + jsonString(mute, "reason") + " §8· §7Expiration : §f" + moderationDate(mute, "expires_at_ms") + " §8· §7Reste : §f" + moderationDuration(mute.has("remaining_ms") ? mute.get("remaining_ms").getAsLong() : 0L)));
            }
            // Sanction history is optional. It is listed only when the field exists and is an
            // array.
            if (result.has("sanctions") && result.get("sanctions").isJsonArray()) {
                for (JsonElement element : result.getAsJsonArray("sanctions")) {
                    JsonObject row = element.getAsJsonObject();
                    source.sendFeedback(class_2561.method_43470("§8• §7" + jsonString(row, "source") + " §f" + jsonString(row, "admin_name") + " §8· §7" + jsonString(row, "reason") + " §8· §7" + moderationDate(row, "starts_at_ms") + " → " + moderationDate(row, "expires_at_ms")));
                }
            }
        }));
        return 1;
    }

    private static int listLwChatMutes(FabricClientCommandSource source) {
        if (!checkGlobalAdminPermission(source)) return 0;
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
        api.fetchActiveLwChatMutes().whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null || result == null || !result.has("rows")) {
                source.sendFeedback(class_2561.method_43470("§c[VelneZa] Liste des mutes indisponible."));
                return;
            }
            JsonArray rows = result.getAsJsonArray("rows");
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §dMutes LW actifs §7— §f" + rows.size()));
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                String admin = jsonString(row, "admin_name");
                // A blank admin name is shown as "Système", covering sanctions not issued by a
                // person.
                if (admin.isBlank()) admin = "Système";
                source.sendFeedback(class_2561.method_43470("§7• §b" + jsonString(row, "username") + " §8[" + jsonString(row, "source") + "] §f" + moderationDuration(row.get("remaining_ms").getAsLong()) + " §8· §7Admin : §f" + admin + " §8· §7Raison : §f" + jsonString(row, "reason") + " §8· §7" + moderationDate(row, "starts_at_ms") + " → " + moderationDate(row, "expires_at_ms")));
            }
        }));
        return 1;
    }

    // Rounds up to the next whole minute.
    private static String moderationDuration(long milliseconds) {
        // Adding 59 999 before the division makes any partial minute count as a full one: 61 000
        // ms becomes 2 min, while exactly 60 000 ms stays 1 min. Zero or negative input gives "0
        // min". 3 660 000 ms is 61 min and prints "1 h 1 min".
        long minutes = Math.max(0L, (milliseconds + 59_999L) / 60_000L);
        long hours = minutes / 60L;
        long remainingMinutes = minutes % 60L;
        if (hours > 0L && remainingMinutes > 0L) return hours + " h " + remainingMinutes + " min";
        if (hours > 0L) return hours + " h";
        return remainingMinutes + " min";
    }

    private static String moderationDate(JsonObject row, String field) {
        try {
            // Any missing field, non-numeric value or format failure becomes "?". The time is
            // shown in the machine's default time zone, so two admins can see different clock
            // times for the same instant.
            return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss").format(Instant.ofEpochMilli(row.get(field).getAsLong()).atZone(ZoneId.systemDefault()));
        } catch (RuntimeException ignored) {
            return "?";
        }
    }

    // --- HELPER POUR RÉPONDRE A UNE DEMANDE ---
    private static void executeRespondParticipation(FabricClientCommandSource source, String requestId, String status) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        boolean isEn = LanguageUtil.isEnglish();

        // Feedback local immédiat
        source.sendFeedback(class_2561.method_43470(isEn ? "§e⌛ Sending response to server..." : "§e⌛ Envoi de la réponse au serveur..."));

        // Envoi API
        VelneZaMod.getArenaApiClient()
            .respondToRequest(requestId, status.toUpperCase())
            .thenAccept(res -> {
                mc.execute(() -> {
                    // An empty JSON object counts as a failure, the same as a null result.
                    if (res != null && !res.entrySet().isEmpty()) { // Vérifie si la réponse n'est pas vide
                        // Only "ACCEPTED", in any case, is reported as accepted. Every other
                        // status is reported as a refusal.
                        String msg = "ACCEPTED".equalsIgnoreCase(status) 
                            ? (isEn ? "§a✓ Participation request accepted!" : "§a✓ Demande de participation acceptée !")
                            : (isEn ? "§a✓ Participation request refused!" : "§a✓ Demande de participation refusée !");
                        mc.field_1724.method_7353(class_2561.method_43470(msg), false);
                        mc.field_1724.method_5783(class_3417.field_14627, 1.0f, 1.0f);
                    } else {
                        mc.field_1724.method_7353(class_2561.method_43470(isEn ? "§c✕ Error sending response to server." : "§c✕ Erreur lors de l'envoi de la réponse."), false);
                        mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 1.0f);
                    }
                });
            });
    }

    public static int executeBoostSummary(CommandContext<FabricClientCommandSource> ctx) {
        FabricClientCommandSource src = ctx.getSource();
        boolean en = LanguageUtil.isEnglish();
        PhoneState state = PhoneDataManager.getState();
        
        src.sendFeedback(class_2561.method_43470("§6§m-----------------------------------------"));
        src.sendFeedback(class_2561.method_43470(en ? "§6§l           ✦ ACTIVE BOOSTS ✦" : "§6§l           ✦ VOS BOOSTS ACTIFS ✦"));
        src.sendFeedback(class_2561.method_43470("§6§m-----------------------------------------"));

        boolean hasAny = false;

        if (state != null) {
            // A boost counts as active only if it multiplies by more than 1.0 and still has time
            // left. A ×1.0 boost or an expired one is silently skipped. The same rule applies to
            // the three checks below.
            if (state.activeBoost != null && state.activeBoost.multiplier > 1.0 && state.activeBoost.seconds_left > 0) {
                hasAny = true;
                // Locale.ROOT keeps the decimal point as "." whatever the player's locale, so ×1.5
                // never renders as ×1,5.
                src.sendFeedback(class_2561.method_43470(String.format(Locale.ROOT,
                        en ? " §a⚡ Personal XP Boost: §e×%.1f §7(%s left)" : " §a⚡ Boost XP Personnel : §e×%.1f §7(%s restant)",
                        state.activeBoost.multiplier,
                        formatBoostDuration(state.activeBoost.seconds_left))));
            }

            if (state.globalBoost != null && state.globalBoost.multiplier > 1.0 && state.globalBoost.seconds_left > 0) {
                hasAny = true;
                // The "by" suffix is omitted when no activator name is present or it is blank.
                String by = state.globalBoost.activated_by == null || state.globalBoost.activated_by.isBlank()
                        ? ""
                        : " §8(" + (en ? "by " : "par ") + state.globalBoost.activated_by + ")";
                src.sendFeedback(class_2561.method_43470(String.format(Locale.ROOT,
                        en ? " §b🌐 Global XP Boost: §e×%.1f §7(%s left)%s" : " §b🌐 Boost XP Global : §e×%.1f §7(%s restant)%s",
                        state.globalBoost.multiplier,
                        formatBoostDuration(state.globalBoost.seconds_left),
                        by)));
            }

            if (state.trainerPersonalBoost != null && state.trainerPersonalBoost.multiplier > 1.0 && state.trainerPersonalBoost.seconds_left > 0) {
                hasAny = true;
                String scopeName = formatTrainerScopeName(state.trainerPersonalBoost.scope, en);
                src.sendFeedback(class_2561.method_43470(String.format(Locale.ROOT,
                        en ? " §d♟ Personal Trainer Spawn Boost (%s): §e×%.1f §7(%s left)" : " §d♟ Boost Spawn Dresseurs Personnel (%s) : §e×%.1f §7(%s restant)",
                        scopeName,
                        state.trainerPersonalBoost.multiplier,
                        formatBoostDuration(state.trainerPersonalBoost.seconds_left))));
            }

            if (state.trainerGlobalBoost != null && state.trainerGlobalBoost.multiplier > 1.0 && state.trainerGlobalBoost.seconds_left > 0) {
                hasAny = true;
                String scopeName = formatTrainerScopeName(state.trainerGlobalBoost.scope, en);
                String by = state.trainerGlobalBoost.activated_by == null || state.trainerGlobalBoost.activated_by.isBlank()
                        ? ""
                        : " §8(" + (en ? "by " : "par ") + state.trainerGlobalBoost.activated_by + ")";
                src.sendFeedback(class_2561.method_43470(String.format(Locale.ROOT,
                        en ? " §e⚔ Global Trainer Spawn Boost (%s): §e×%.1f §7(%s left)%s" : " §e⚔ Boost Spawn Dresseurs Global (%s) : §e×%.1f §7(%s restant)%s",
                        scopeName,
                        state.trainerGlobalBoost.multiplier,
                        formatBoostDuration(state.trainerGlobalBoost.seconds_left),
                        by)));
            }
        }

        // The explanatory note about trainer boosts is printed only when at least one boost line
        // was shown.
        if (!hasAny) {
            src.sendFeedback(class_2561.method_43470(en ? " §7No active boost at the moment." : " §7Aucun boost actif actuellement."));
        } else {
            src.sendFeedback(class_2561.method_43470(" "));
            src.sendFeedback(class_2561.method_43470(en ? " §8ℹ Trainer boosts accelerate NPC spawn cycles. They do not multiply battle rewards." : " §8ℹ Les boosts de dresseurs accélèrent le rythme d'apparition des PNJ et ne multiplient pas les gains de combat."));
        }
        src.sendFeedback(class_2561.method_43470("§6§m-----------------------------------------"));
        return 1;
    }

    private static String formatBoostDuration(int seconds) {
        // Negative input is clamped to 0, and leftover seconds are dropped rather than rounded.
        // For example, 3 725 s prints "1h02", 125 s prints "02min" and 59 s prints "00min".
        int safeSeconds = Math.max(0, seconds);
        int hours = safeSeconds / 3600;
        int minutes = (safeSeconds % 3600) / 60;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%dh%02d", hours, minutes);
        }
        return String.format(Locale.ROOT, "%02dmin", minutes);
    }

    private static String formatTrainerScopeName(String scope, boolean en) {
        // A null scope means the boost applies everywhere.
        if (scope == null) return en ? "All" : "Tous";
        // Matching is case-insensitive. Any value other than WILD or SAFARI, including unknown
        // ones, is shown as covering both.
        return switch (scope.toUpperCase()) {
            case "WILD" -> "Wild";
            case "SAFARI" -> "Safari";
            default -> en ? "Safari & Wild" : "Safari & Wild";
        };
    }

}
