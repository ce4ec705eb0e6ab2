package net.velneza.client.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.quest.EphemeralActivityTracker;
import net.velneza.client.quest.EphemeralQuestAdminApi;
import net.velneza.client.quest.EphemeralQuestAdminScreen;
import net.velneza.dressing.api.AdminCatalogCache;
import net.velneza.dressing.api.DressingApiClient;
import net.velneza.dressing.gui.AdminCosmeticScreen;
import net.velneza.ranks.RankApi;
import net.velneza.ranks.RankDisplayCache;
import net.velneza.speaker.SpeakerApi;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * These are client-side builders and handlers for the VelneZa admin subcommands. Every handler
 * re-checks global admin permission and reports server results asynchronously. adminTr takes the
 * French text first and the English text second.
 */
public class VelneZaCommands {

    // ─── Speaker world list ────────────────────────────────────────────────────

    private static int listWorldSpeakers(FabricClientCommandSource src, boolean includeInactive) {
        // The requires filter on the node only decides whether the command is offered. This check
        // runs again at execution time and returns 0 before any request is sent.
        if (!checkGlobalAdminPermission(src)) return 0;
        SpeakerApi.worldList(includeInactive, response -> {
            // A response without a "success" field counts as a failure, just like an explicit
            // false.
            if (!response.has("success") || !response.get("success").getAsBoolean()) {
                src.sendError(class_2561.method_43470("[VelneZa] " + (response.has("error") ? response.get("error").getAsString() : "WORLD_SPEAKER_LIST_FAILED")));
                return;
            }
            // A missing or non-array "speakers" value becomes an empty array, so the header
            // reports 0 and no rows follow.
            JsonArray rows = response.has("speakers") && response.get("speakers").isJsonArray()
                    ? response.getAsJsonArray("speakers") : new JsonArray();
            // The count is rows.size(), so it includes entries that the loop below skips because
            // they are not objects.
            src.sendFeedback(class_2561.method_43470((LanguageUtil.isEnglish() ? "§b[VelneZa] World speakers: " : "§b[VelneZa] Enceintes monde : ") + rows.size()));
            for (JsonElement element : rows) {
                if (!element.isJsonObject()) continue;
                JsonObject row = element.getAsJsonObject();
                String id = row.has("speaker_id") ? row.get("speaker_id").getAsString() : "?";
                // An absent or JSON-null world name falls back to "World Speaker". An absent
                // status is shown as "STOPPED".
                String name = row.has("world_name") && !row.get("world_name").isJsonNull() ? row.get("world_name").getAsString() : "World Speaker";
                String status = row.has("status") ? row.get("status").getAsString() : "STOPPED";
                src.sendFeedback(class_2561.method_43470(
                        "§7- §f" + name + " §8[§b" + id + "§8] §7" + status + " " + (LanguageUtil.isEnglish() ? "§8— remove accepts this ID or the exact name" : "§8— remove accepte cet ID ou le nom exact")));
            }
        });
        // The speaker list arrives later through the callback, so 1 only means the request was
        // issued, not that it succeeded.
        return 1;
    }

    // ─── Ranks admin commands ──────────────────────────────────────────────────

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildRanksAdminCommand() {
        return ClientCommandManager.literal("ranks")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("community-exception")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .then(ClientCommandManager.argument("state", StringArgumentType.word())
                                        .suggests((ctx, builder) -> class_2172.method_9265(
                                                List.of("on", "off"), builder))
                                        .executes(ctx -> {
                                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                            String target = StringArgumentType.getString(ctx, "player");
                                            // Locale.ROOT keeps the lowercasing independent of the
                                            // user's locale, so "ON" and "On" are accepted as
                                            // well.
                                            String rawState = StringArgumentType.getString(ctx, "state").toLowerCase(Locale.ROOT);
                                            // A word argument accepts any token, and the on/off
                                            // suggestions are only hints, so other values are
                                            // rejected here.
                                            if (!rawState.equals("on") && !rawState.equals("off")) {
                                                ctx.getSource().sendError(class_2561.method_43470(adminTr(
                                                        "§cÉtat attendu : on ou off.",
                                                        "§cExpected state: on or off.")));
                                                return 0;
                                            }
                                            boolean grant = rawState.equals("on");
                                            RankApi.setCommunityException(target, grant, response -> {
                                                if (!response.has("success") || !response.get("success").getAsBoolean()) {
                                                    String error = response.has("error") ? response.get("error").getAsString() : "network_error";
                                                    ctx.getSource().sendError(class_2561.method_43470(adminTr(
                                                            "§c[Grades] Échec : " + error,
                                                            "§c[Grades] Failed: " + error)));
                                                    return;
                                                }
                                                ctx.getSource().sendFeedback(class_2561.method_43470(adminTr(
                                                        "§a[Grades] Exception de création de communauté "
                                                                + (grant ? "accordée à " : "retirée à ") + target + ".",
                                                        "§a[Grades] Community creation exception "
                                                                + (grant ? "granted to " : "removed from ") + target + ".")));
                                            });
                                            return 1;
                                        }))));
    }

    /**
     * Running bare "rank" only prints usage. The actual change requires the "set <player> <tier>"
     * form.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildRankAdminCommand() {
        return ClientCommandManager.literal("rank")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .executes(ctx -> {
                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                    ctx.getSource().sendFeedback(class_2561.method_43470(adminTr(
                            "§6[Grades] Usage : §e/velneza admin rank set <joueur> <0-7>",
                            "§6[Grades] Usage: §e/velneza admin rank set <player> <0-7>")));
                    return 1;
                })
                .then(ClientCommandManager.literal("set")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .then(ClientCommandManager.argument("tier", IntegerArgumentType.integer(0, 7))
                                        .suggests((ctx, builder) -> class_2172.method_9265(
                                                List.of("0", "1", "2", "3", "4", "5", "6", "7"), builder))
                                        .executes(ctx -> {
                                            FabricClientCommandSource src = ctx.getSource();
                                            if (!checkGlobalAdminPermission(src)) return 0;
                                            String target = StringArgumentType.getString(ctx, "player");
                                            // The integer(0, 7) argument makes Brigadier reject
                                            // out-of-range tiers while parsing, so tier is always
                                            // between 0 and 7 here.
                                            int tier = IntegerArgumentType.getInteger(ctx, "tier");
                                            // A new random ID is built for every execution, for
                                            // example "rank-admin:" followed by a UUID, so two
                                            // runs of the same command never share an ID.
                                            String requestId = "rank-admin:" + UUID.randomUUID();
                                            src.sendFeedback(class_2561.method_43470(adminTr(
                                                    "§7[Grades] Mise à jour du rang de §e" + target + "§7…",
                                                    "§7[Grades] Updating §e" + target + "§7's Grade…")));
                                            RankApi.setAdminTier(target, tier, requestId, response -> {
                                                if (!response.has("success") || !response.get("success").getAsBoolean()) {
                                                    String error = response.has("error") ? response.get("error").getAsString() : "network_error";
                                                    src.sendError(class_2561.method_43470(adminTr(
                                                            "§c[Grades] Modification refusée : " + error,
                                                            "§c[Grades] Update rejected: " + error)));
                                                    return;
                                                }
                                                // The name and tier reported by the server take
                                                // priority over what was typed. The typed values are
                                                // used only when the fields are absent.
                                                String resolvedName = response.has("player_name")
                                                        ? response.get("player_name").getAsString() : target;
                                                int resolvedTier = response.has("tier")
                                                        ? response.get("tier").getAsInt() : tier;
                                                // A missing "changed" field is read as false, so the
                                                // message then reports that the player was already
                                                // at this Grade.
                                                boolean changed = response.has("changed") && response.get("changed").getAsBoolean();
                                                // The rank display cache is cleared only after a
                                                // successful update. Failed requests return above
                                                // and leave it untouched.
                                                RankDisplayCache.invalidateNow();
                                                String message = adminTr(
                                                        "§a[Grades] Rang de §f" + resolvedName + "§a réglé sur §e" + resolvedTier
                                                                + (changed ? "§a." : "§7 (déjà à ce rang)."),
                                                        "§a[Grades] §f" + resolvedName + "§a's Grade is now §e" + resolvedTier
                                                                + (changed ? "§a." : "§7 (already at this Grade)."));
                                                src.sendFeedback(class_2561.method_43470(message));
                                            });
                                            return 1;
                                        }))));
    }

    /**
     * All eph-quest subcommands share the node-level admin requirement. Each executing handler
     * also checks permission again before it acts.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildEphemeralQuestAdminCommand() {
        return ClientCommandManager.literal("eph-quest")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("list")
                        .executes(ctx -> openEphemeralQuestList(ctx.getSource(), localPlayerName()))
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .executes(ctx -> openEphemeralQuestList(
                                        ctx.getSource(), StringArgumentType.getString(ctx, "player")))))
                .then(ClientCommandManager.literal("diagnose")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .executes(ctx -> diagnoseEphemeralQuests(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "player")))))
                .then(buildEphemeralQuestResetAction())
                .then(buildEphemeralQuestAction("reroll"))
                .then(buildEphemeralQuestAction("completed"));
    }

    private static int openEphemeralQuestList(FabricClientCommandSource src, String playerName) {
        if (!checkGlobalAdminPermission(src)) return 0;
        // This catches the empty name from localPlayerName as well as a null or whitespace-only
        // name.
        if (playerName == null || playerName.isBlank()) {
            src.sendError(class_2561.method_43470(adminTr(
                    "§c[Admin] Joueur introuvable.", "§c[Admin] Player unavailable.")));
            return 0;
        }
        EphemeralQuestAdminScreen.openDeferred(playerName);
        return 1;
    }

    /**
     * The diagnose command prints one summary line, then Safari metrics, then up to 8 recent
     * events, and finally the local tracker state when it applies. It returns 1 as soon as the
     * request is issued.
     */
    private static int diagnoseEphemeralQuests(FabricClientCommandSource src, String playerName) {
        if (!checkGlobalAdminPermission(src)) return 0;
        src.sendFeedback(class_2561.method_43470(adminTr(
                "§7[Quêtes] Diagnostic de §e" + playerName + "§7…",
                "§7[Quests] Diagnosing §e" + playerName + "§7…")));
        EphemeralQuestAdminApi.diagnose(playerName, response -> {
            // Missing or non-object sections are replaced with empty objects, so every lookup
            // below falls back to its default value instead of failing.
            JsonObject player = response.has("player") && response.get("player").isJsonObject()
                    ? response.getAsJsonObject("player") : new JsonObject();
            JsonObject session = response.has("session") && response.get("session").isJsonObject()
                    ? response.getAsJsonObject("session") : new JsonObject();
            JsonObject context = response.has("context") && response.get("context").isJsonObject()
                    ? response.getAsJsonObject("context") : new JsonObject();
            String name = player.has("username") ? player.get("username").getAsString() : playerName;
            boolean freshSession = session.has("fresh") && session.get("fresh").getAsBoolean();
            String activity = context.has("activity") ? context.get("activity").getAsString() : "";
            boolean freshContext = context.has("fresh") && context.get("fresh").getAsBoolean();
            int huntAssignments = response.has("safari_hunt_assignments")
                    && response.get("safari_hunt_assignments").isJsonArray()
                    ? response.getAsJsonArray("safari_hunt_assignments").size() : 0;
            src.sendFeedback(class_2561.method_43470("§5[VelneZa] §f" + name
                    + " §8— §7session=" + (freshSession ? "§avalide" : "§cinvalide/ancienne")
                    + " §7context=" + (freshContext ? "§a" : "§c") + (activity.isBlank() ? "aucun" : activity)
                    + " §7quêtes Safari Hunt=§e" + huntAssignments));
            // Metric rows without a "total" field show 0. Non-object rows are skipped.
            if (response.has("safari_metrics") && response.get("safari_metrics").isJsonArray()) {
                for (JsonElement value : response.getAsJsonArray("safari_metrics")) {
                    if (!value.isJsonObject()) continue;
                    JsonObject row = value.getAsJsonObject();
                    src.sendFeedback(class_2561.method_43470("§7• métrique §f" + jsonString(row, "metric_key")
                            + " §8= §e" + (row.has("total") ? row.get("total").getAsLong() : 0L)));
                }
            }
            if (response.has("recent_events") && response.get("recent_events").isJsonArray()) {
                int shown = 0;
                for (JsonElement value : response.getAsJsonArray("recent_events")) {
                    // At most 8 events are printed. The counter only increases for JSON objects,
                    // because the isJsonObject test short-circuits first, so non-object entries do
                    // not use up the quota. For example, with 12 object events, events 1–8 are
                    // shown and 9–12 are skipped, though the loop still walks to the end.
                    if (!value.isJsonObject() || shown++ >= 8) continue;
                    JsonObject row = value.getAsJsonObject();
                    String reason = jsonString(row, "reason");
                    src.sendFeedback(class_2561.method_43470("§8• §f" + jsonString(row, "event_type")
                            + " §7→ §b" + jsonString(row, "disposition")
                            + (reason.isBlank() ? "" : " §8(" + reason + ")")));
                }
            }
            class_310 client = class_310.method_1551();
            // The local tracker snapshot is added only when the diagnosed name matches the local
            // player, compared case-insensitively.
            if (client.field_1724 != null && name.equalsIgnoreCase(client.field_1724.method_5477().getString())) {
                JsonObject local = EphemeralActivityTracker.diagnosticSnapshot();
                src.sendFeedback(class_2561.method_43470("§7• client local : attente=§e"
                        + local.get("pending_events").getAsInt() + " §7dernier=§f"
                        + jsonString(local, "last_delivery_disposition")
                        + (jsonString(local, "last_delivery_reason").isBlank()
                        ? "" : " §8(" + jsonString(local, "last_delivery_reason") + ")")));
            }
        }, error -> src.sendError(class_2561.method_43470(adminTr(
                "§c[Quêtes] Diagnostic impossible : " + error,
                "§c[Quests] Diagnostics failed: " + error))));
        return 1;
    }

    /**
     * Returns the local player's name, or "" when no player is loaded.
     */
    private static String localPlayerName() {
        class_310 client = class_310.method_1551();
        return client.field_1724 == null ? "" : client.field_1724.method_5477().getString();
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildEphemeralQuestResetAction() {
        // The literal "all" is not an integer, so "reset all <player>" and "reset <slot> <player>"
        // never compete for the same input.
        return ClientCommandManager.literal("reset")
                .then(ClientCommandManager.literal("all")
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    String playerName = StringArgumentType.getString(ctx, "player");
                                    executeEphemeralQuestResetAll(ctx.getSource(), playerName);
                                    return 1;
                                })))
                .then(ClientCommandManager.argument("slot", IntegerArgumentType.integer(1, 8))
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    int slot = IntegerArgumentType.getInteger(ctx, "slot");
                                    // Resetting a single slot goes through the same mutateSlot
                                    // call as the other slot actions, with "reset" passed as the
                                    // action.
                                    executeEphemeralQuestAction(ctx.getSource(), StringArgumentType.getString(ctx, "player"), slot, "reset");
                                    return 1;
                                })));
    }

    /**
     * The literal name is passed unchanged as the action string, so each subcommand's name is
     * exactly the action sent to mutateSlot.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildEphemeralQuestAction(String action) {
        return ClientCommandManager.literal(action)
                .then(ClientCommandManager.argument("slot", IntegerArgumentType.integer(1, 8))
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestPlayers(builder))
                                .executes(ctx -> {
                                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                                    int slot = IntegerArgumentType.getInteger(ctx, "slot");
                                    String playerName = StringArgumentType.getString(ctx, "player");
                                    executeEphemeralQuestAction(ctx.getSource(), playerName, slot, action);
                                    return 1;
                                })));
    }

    /**
     * The progress line is sent before the request. Success and failure are reported later through
     * the callbacks.
     */
    private static void executeEphemeralQuestAction(FabricClientCommandSource src, String playerName, int slot, String action) {
        src.sendFeedback(class_2561.method_43470(adminTr(
                "§7[Admin] Modification de la quête éphémère §b#" + slot + "§7 de §e" + playerName + "§7…",
                "§7[Admin] Updating ephemeral quest §b#" + slot + "§7 for §e" + playerName + "§7…")));
        EphemeralQuestAdminApi.mutateSlot(playerName, slot, action,
                response -> src.sendFeedback(class_2561.method_43470(adminTr(
                        "§a[Admin] Quête #" + slot + " mise à jour pour " + playerName + ".",
                        "§a[Admin] Quest #" + slot + " updated for " + playerName + "."))),
                error -> src.sendError(class_2561.method_43470(adminTr(
                        "§c[Admin] Échec : " + error, "§c[Admin] Failed: " + error))));
    }

    /**
     * Resets every ephemeral quest slot of the player. The response reports how many were reset
     * and how many were kept because they were already claimed.
     */
    private static void executeEphemeralQuestResetAll(FabricClientCommandSource src, String playerName) {
        src.sendFeedback(class_2561.method_43470(adminTr(
                "§7[Admin] Réinitialisation sécurisée des quêtes éphémères de §e" + playerName + "§7…",
                "§7[Admin] Safely resetting §e" + playerName + "§7's ephemeral quests…")));
        EphemeralQuestAdminApi.resetAll(playerName,
                response -> {
                    // Missing counts default to 0. The "already claimed" suffix appears only when
                    // at least one quest was skipped.
                    int resetCount = response.has("reset_count") ? response.get("reset_count").getAsInt() : 0;
                    int claimedCount = response.has("skipped_claimed")
                            ? response.get("skipped_claimed").getAsInt() : 0;
                    src.sendFeedback(class_2561.method_43470(adminTr(
                            "§a[Admin] " + resetCount + " quête(s) réinitialisée(s) pour " + playerName
                                    + (claimedCount > 0
                                    ? " §7(" + claimedCount + " déjà réclamée(s), conservée(s))" : ""),
                            "§a[Admin] Reset " + resetCount + " quest(s) for " + playerName
                                    + (claimedCount > 0
                                    ? " §7(" + claimedCount + " already claimed, preserved)" : ""))));
                },
                error -> src.sendError(class_2561.method_43470(adminTr(
                        "§c[Admin] Échec : " + error, "§c[Admin] Failed: " + error))));
    }

    // ─── Admin cosmetics ──────────────────────────────────────────────────────

    private static int openCosmeticsAdminMenu(FabricClientCommandSource src) {
        if (!checkGlobalAdminPermission(src)) return 0;
        AdminCosmeticScreen.openDeferred();
        return 1;
    }

    /**
     * Unlocks a cosmetic for a player. It resolves the UUID first, waits for the cosmetic catalog,
     * and then sends the unlock request.
     */
    private static void executeDressingGive(FabricClientCommandSource src, String targetPlayersName, String itemIdInput) {
        class_310 mc = class_310.method_1551();
        // Without a local player, this method returns without sending any feedback.
        if (mc.field_1724 == null) return;

        String uuid = resolvePlayerUuid(mc, targetPlayersName);
        // A null UUID means the name could not be resolved, and nothing is requested in that case.
        if (uuid == null) {
            src.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cJoueur introuvable en ligne : " + targetPlayersName));
            return;
        }

        AdminCatalogCache.get(AdminCatalogCache.Kind.COSMETIC).thenAccept(items -> {
            // The item ID is resolved only after the cosmetic catalog future completes, so the
            // lookup always runs after that fetch has finished.
            String finalItemId = resolveDressingItemId(itemIdInput);
            // CompletableFuture callbacks may run off the client thread, so chat feedback is
            // queued onto the Minecraft client thread through execute instead of being sent from
            // the callback.
            mc.execute(() -> {
                src.sendFeedback(class_2561.method_43470(adminTr("§7[Admin] Déblocage du cosmétique §b" + finalItemId + "§7 pour §e" + targetPlayersName + "§7...", "§7[Admin] Unlocking cosmetic §b" + finalItemId + "§7 for §e" + targetPlayersName + "§7...")));
            });

            DressingApiClient.getInstance().unlockItem(uuid, targetPlayersName, finalItemId).thenAccept(ok -> {
                // The unlock result is also handed back to the client thread before touching chat.
                // The failure branch is only reached when ok is false.
                mc.execute(() -> {
                    if (ok) {
                        src.sendFeedback(class_2561.method_43470(adminTr("§8[§cVelneza§8] §aCosmétique §b" + finalItemId + "§a débloqué pour §e" + targetPlayersName + "§a.", "§8[§cVelneza§8] §aCosmetic §b" + finalItemId + "§a unlocked for §e" + targetPlayersName + "§a.")));
                    } else {
                        src.sendFeedback(class_2561.method_43470(adminTr("§8[§cVelneza§8] §cÉchec du déblocage. Vérifiez l'ID : " + finalItemId, "§8[§cVelneza§8] §cUnlock failed. Check ID: " + finalItemId)));
                    }
                });
            });
        });
    }

}
