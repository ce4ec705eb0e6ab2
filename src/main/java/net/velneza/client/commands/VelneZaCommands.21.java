package net.velneza.client.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.phone.PhoneNumberFormatter;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.session.SessionManager;
import net.velneza.community.CommunityApiClient;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_640;

public class VelneZaCommands {

    /**
     * Guards the fields below as a unit: the cached list, its deadline, the shared pending request
     * and the player the cache belongs to.
     */
    private static final Object ADMIN_COMMUNITY_SUGGEST_LOCK = new Object();
    private static volatile List<AdminCommunitySuggestion> adminCommunitySuggestions = List.of();
    private static volatile CompletableFuture<List<AdminCommunitySuggestion>> adminCommunitySuggestRequest;
    private static volatile long adminCommunitySuggestExpiresAt;
    private static volatile String adminCommunitySuggestActor = "";
    /**
     * expiresAt is an epoch-millisecond deadline. names is an immutable copy.
     */
    private record PhonePlayerSuggestionCache(long expiresAt, List<String> names) {}

    private static CompletableFuture<Suggestions> suggestKnownPhonePlayers(SuggestionsBuilder builder) {
        String query = builder.getRemaining().trim().toLowerCase(Locale.ROOT);
        class_310 mc = class_310.method_1551();
        if (mc.method_1562() != null) {
            for (class_640 entry : mc.method_1562().method_2880())
                builder.suggest(entry.method_2966().getName());
        }
        // Queries shorter than two characters never reach the backend. Only names from the current
        // player list are offered.
        if (query.length() < 2) return builder.buildFuture();
        PhonePlayerSuggestionCache cached = PHONE_PLAYER_SUGGESTIONS.get(query);
        if (cached != null && cached.expiresAt() > System.currentTimeMillis()) {
            cached.names().forEach(builder::suggest);
            return builder.buildFuture();
        }
        CompletableFuture<Suggestions> future = new CompletableFuture<>();
        PhoneSocialClient.get().searchPlayers(query, array -> {
            List<String> names = new ArrayList<>();
            for (JsonElement element : array) {
                if (!element.isJsonObject()) continue;
                String name = jsonString(element.getAsJsonObject(), "username");
                // Drops repeats inside one search response. Names already added from the player
                // list are not compared.
                if (!name.isBlank() && !names.contains(name)) {
                    names.add(name);
                    builder.suggest(name);
                }
            }
            // Only successful searches are cached, for 5 000 ms per trimmed, lower-cased query. A
            // failed search is retried on the next keystroke.
            PHONE_PLAYER_SUGGESTIONS.put(query, new PhonePlayerSuggestionCache(System.currentTimeMillis() + 5_000L, List.copyOf(names)));
            future.complete(builder.build());
        }, error -> future.complete(builder.build()));
        return future;
    }

    private static int listAdminPhoneBlocks(FabricClientCommandSource source) {
        if (!checkGlobalAdminPermission(source)) return 0;
        PhoneSocialClient.get().adminListPhoneBlocks(result -> {
            // A missing or non-array "blocked" field is shown as an empty list with a count of 0.
            JsonArray rows = result.has("blocked") && result.get("blocked").isJsonArray() ? result.getAsJsonArray("blocked") : new JsonArray();
            boolean english = LanguageUtil.isEnglish();
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §d" + (english ? "Globally blocked phones" : "Téléphones bloqués globalement") + " §7— §f" + rows.size()));
            for (JsonElement element : rows) {
                if (!element.isJsonObject()) continue;
                JsonObject row = element.getAsJsonObject();
                String name = jsonString(row, "username");
                // Falls back to the raw UUID when the backend has no username for a blocked
                // player.
                if (name.isBlank()) name = jsonString(row, "player_uuid");
                String number = jsonString(row, "phone_number");
                String reason = jsonString(row, "reason");
                // The number and reason segments are left out entirely when blank.
                source.sendFeedback(class_2561.method_43470("§7• §f" + name + (number.isBlank() ? "" : " §8(" + formatAdminPhoneNumber(number) + ")") + (reason.isBlank() ? "" : " §7— §e" + reason)));
            }
        }, error -> source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + (LanguageUtil.isEnglish() ? "Unable to list phone blocks: " : "Impossible de lister les blocages : ") + error)));
        // Returns 1 as soon as the request is sent. The list arrives later through the callback.
        return 1;
    }

    private static int setAdminPhoneBlock(FabricClientCommandSource source, String player, boolean blocked, String reason) {
        if (!checkGlobalAdminPermission(source)) return 0;
        PhoneSocialClient.get().adminSetPhoneBlock(player, blocked, reason, result -> {
            // Uses the name typed in the command when the response carries no username.
            String name = result.has("username") ? result.get("username").getAsString() : player;
            boolean english = LanguageUtil.isEnglish();
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §a" + name + " " + (blocked
                    ? (english ? "can no longer use VelneZa calls or messages." : "ne peut plus utiliser les appels ni les messages VelneZa.")
                    : (english ? "can use VelneZa calls and messages again." : "peut de nouveau utiliser les appels et les messages VelneZa."))));
        }, error -> source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + (LanguageUtil.isEnglish() ? "Phone block failed: " : "Échec du blocage téléphonique : ") + error)));
        return 1;
    }

    private static String formatAdminPhoneNumber(String value) {
        return PhoneNumberFormatter.format(value);
    }

    /**
     * Every destructive subcommand ends in a literal "confirm", so the bare form cannot execute.
     * "reset" and "reset-progression" run the same handler, as do "delete" and "supp". requires
     * only hides the node; each handler checks admin permission again when it runs.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildCommunityAdminCommand() {
        return ClientCommandManager.literal("community")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("list")
                        .executes(ctx -> listAdminCommunities(ctx.getSource(), ""))
                        .then(ClientCommandManager.argument("filter", StringArgumentType.greedyString())
                                .executes(ctx -> listAdminCommunities(ctx.getSource(), StringArgumentType.getString(ctx, "filter")))))
                .then(ClientCommandManager.literal("owner")
                        .then(ClientCommandManager.argument("community_id", StringArgumentType.word())
                                .suggests((ctx, builder) -> suggestAdminCommunityIds(builder))
                                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                        .suggests((ctx, builder) -> suggestPlayers(builder))
                                        .then(ClientCommandManager.literal("confirm")
                                                .executes(ctx -> changeAdminCommunityOwner(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "community_id"),
                                                        StringArgumentType.getString(ctx, "player")))))))
                .then(communityResetAdminNode("reset"))
                .then(communityIdentityAdminNode("rename", "name"))
                .then(communityIdentityAdminNode("retag", "tag"))
                .then(communityResetAdminNode("reset-progression"))
                .then(ClientCommandManager.literal("missions")
                        .then(ClientCommandManager.literal("reset")
                                .then(ClientCommandManager.literal("all")
                                        .executes(ctx -> resetAllTechnologyMissions(ctx.getSource(), null))
                                        .then(ClientCommandManager.literal("confirm")
                                                .then(ClientCommandManager.argument("operation_id", StringArgumentType.word())
                                                        .executes(ctx -> resetAllTechnologyMissions(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "operation_id"))))))))
                .then(communityDeleteAdminNode("delete"))
                .then(communityDeleteAdminNode("supp"));
    }

    // Without an operation id this is a dry run that reports the count and offers a clickable confirm command.
    private static int resetAllTechnologyMissions(FabricClientCommandSource source, String operationId) {
        if (!checkGlobalAdminPermission(source)) return 0;
        boolean confirm = operationId != null;
        // 36 characters drawn from hex digits and '-' matches the length of UUID.toString(), for
        // example the id built below. Hyphen positions are not checked.
        if (confirm && !operationId.matches("[a-fA-F0-9-]{36}")) {
            source.sendError(class_2561.method_43470("§cIdentifiant de confirmation invalide."));
            return 0;
        }
        CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
        // Feedback is sent from the task passed to execute, never directly from the completion
        // callback.
        api.adminResetTechnologyMissions(confirm, operationId).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            // A missing "communities" key is treated as a failure even when no exception occurred,
            // so error can be null here.
            if (error != null || result == null || !result.has("communities")) {
                source.sendError(class_2561.method_43470("§c[COMM] " + communityAdminError(error)));
                return;
            }
            int count = result.get("communities").getAsInt();
            if (confirm) {
                source.sendFeedback(class_2561.method_43470(adminTr("§a[COMM] Missions technologiques réinitialisées : ", "§a[COMM] Technology missions reset: ") + count + adminTr(" communautés. Technologies, XP et trésoreries conservées.", " communities. Technologies, XP and treasuries preserved.")));
                return;
            }
            // A new random UUID is generated for every dry run. The client keeps no copy of it,
            // and the confirm path only checks its shape before sending it to the backend.
            String operation = UUID.randomUUID().toString();
            source.sendFeedback(class_2561.method_43470(adminTr("§e[COMM] Reset des compteurs de missions de ", "§e[COMM] Reset mission counters for ") + count + adminTr(" communautés. Aucun changement effectué.", " communities. Nothing changed.")));
            source.sendFeedback(class_2561.method_43470(adminTr("§7Les membres restent comptés selon l’effectif réel. ", "§7Member goals still use the current roster. ")));
            String command = "/velneza admin community missions reset all confirm " + operation;
            // The confirm command is attached to this line as a click event, and the same text is
            // printed for copying.
            source.sendFeedback(class_2561.method_43470(adminTr("§c[CONFIRMER LE RESET] §7", "§c[CONFIRM RESET] §7") + command)
                    .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11745, command))));
        }));
        return 1;
    }

    /**
     * field is passed through unchanged to adminUpdateIdentity; this class uses "name" and "tag".
     * value takes the rest of the input and is trimmed before sending.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> communityIdentityAdminNode(String command, String field) {
        return ClientCommandManager.literal(command)
                .then(ClientCommandManager.argument("community_id", StringArgumentType.word())
                        .suggests((ctx, builder) -> suggestAdminCommunityIds(builder))
                        .then(ClientCommandManager.argument("value", StringArgumentType.greedyString())
                                .executes(ctx -> {
                                    FabricClientCommandSource source = ctx.getSource();
                                    if (!checkGlobalAdminPermission(source)) return 0;
                                    String id = StringArgumentType.getString(ctx, "community_id");
                                    String value = StringArgumentType.getString(ctx, "value").trim();
                                    CommunityApiClient api = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl());
                                    // The update needs the community's current revision, so fetch it first.
                                    api.fetchAdminCommunities(id).thenCompose(result -> {
                                        // The lookup passes the id as a filter, which can return
                                        // other communities too. Only a row whose id matches
                                        // exactly supplies the revision.
                                        for (JsonElement element : result.getAsJsonArray("communities")) {
                                            JsonObject row = element.getAsJsonObject();
                                            if (id.equals(row.get("id").getAsString())) return api.adminUpdateIdentity(id, field, value, row.get("revision").getAsLong());
                                        }
                                        // No exact match ends in the error branch with
                                        // "community_not_found" rather than updating blind.
                                        return CompletableFuture.failedFuture(new IllegalArgumentException("community_not_found"));
                                    }).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
                                        if (error != null) {
                                            source.sendError(class_2561.method_43470("§c[COMM] " + communityAdminError(error)));
                                            return;
                                        }
                                        JsonObject community = result.getAsJsonObject("community");
                                        source.sendFeedback(class_2561.method_43470(adminTr("§a[COMM] Identité mise à jour : ", "§a[COMM] Identity updated: ") + community.get("name").getAsString() + " [" + community.get("tag").getAsString() + "]"));
                                        // Forces the next suggestion request to refetch, so the
                                        // new name or tag shows up.
                                        adminCommunitySuggestExpiresAt = 0L;
                                    }));
                                    return 1;
                                })));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> communityResetAdminNode(String name) {
        return ClientCommandManager.literal(name)
                .then(ClientCommandManager.argument("community_id", StringArgumentType.word())
                        .suggests((ctx, builder) -> suggestAdminCommunityIds(builder))
                        .then(ClientCommandManager.literal("confirm")
                                .executes(ctx -> resetAdminCommunity(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "community_id")))));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> communityDeleteAdminNode(String name) {
        return ClientCommandManager.literal(name)
                .then(ClientCommandManager.argument("community_id", StringArgumentType.word())
                        .suggests((ctx, builder) -> suggestAdminCommunityIds(builder))
                        .then(ClientCommandManager.literal("confirm")
                                .executes(ctx -> deleteAdminCommunity(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "community_id")))));
    }

    private record AdminCommunitySuggestion(String id, String name, String tag, String owner, int members) {}

    private static CompletableFuture<Suggestions> suggestAdminCommunityIds(SuggestionsBuilder builder) {
        return loadAdminCommunitySuggestions().handle((rows, error) -> {
            String remaining = builder.getRemainingLowerCase();
            // rows is null only when a joined in-flight request failed. Suggestions then come back
            // empty instead of failing.
            if (rows != null) {
                for (AdminCommunitySuggestion row : rows) {
                    String searchable = (row.id + " " + row.name + " " + row.tag + " " + row.owner).toLowerCase(Locale.ROOT);
                    // An empty input lists every community. Otherwise a row is kept when the id
                    // starts with the input or the input appears anywhere in the id, name, tag or
                    // owner text.
                    if (!remaining.isBlank()
                            && !row.id.toLowerCase(Locale.ROOT).startsWith(remaining)
                            && !searchable.contains(remaining)) continue;
                    String label = row.name + (row.tag.isBlank() ? "" : " [" + row.tag + "]")
                            + " • " + row.owner + " • " + row.members + " members";
                    // Only the id is inserted into the command. The name, tag, owner and member
                    // count appear only in the tooltip.
                    builder.suggest(row.id, class_2561.method_43470(label));
                }
            }
            return builder.build();
        });
    }

    // Cached per authenticated player; a single request is shared while it is in flight.
    private static CompletableFuture<List<AdminCommunitySuggestion>> loadAdminCommunitySuggestions() {
        String actor = String.valueOf(SessionManager.getAuthenticatedPlayerUuid());
        long now = System.currentTimeMillis();
        synchronized (ADMIN_COMMUNITY_SUGGEST_LOCK) {
            // A different actor discards the cached list and stops sharing the pending request, so
            // one account's suggestions are never served to another.
            if (!actor.equals(adminCommunitySuggestActor)) {
                adminCommunitySuggestions = List.of();
                adminCommunitySuggestExpiresAt = 0L;
                adminCommunitySuggestRequest = null;
                adminCommunitySuggestActor = actor;
            }
            if (now < adminCommunitySuggestExpiresAt) {
                return CompletableFuture.completedFuture(adminCommunitySuggestions);
            }
            if (adminCommunitySuggestRequest != null && !adminCommunitySuggestRequest.isDone()) {
                return adminCommunitySuggestRequest;
            }
            CompletableFuture<List<AdminCommunitySuggestion>> request = new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl())
                    .fetchAdminCommunities("")
                    .thenApply(json -> {
                        List<AdminCommunitySuggestion> fresh = new ArrayList<>();
                        // A null body or a missing "communities" key counts as success and yields
                        // an empty list, which is then cached for the full 10 s.
                        JsonArray rows = json != null && json.has("communities")
                                ? json.getAsJsonArray("communities")
                                : new JsonArray();
                        for (JsonElement element : rows) {
                            if (!element.isJsonObject()) continue;
                            JsonObject row = element.getAsJsonObject();
                            String id = jsonString(row, "id");
                            // Rows without an id cannot be suggested and are dropped. The owner
                            // falls back to its UUID, and the member count defaults to 0.
                            if (id.isBlank()) continue;
                            String owner = jsonString(row, "owner_name");
                            if (owner.isBlank()) owner = jsonString(row, "owner_uuid");
                            fresh.add(new AdminCommunitySuggestion(id, jsonString(row, "name"),
                                    jsonString(row, "tag"), owner,
                                    row.has("members_count") ? row.get("members_count").getAsInt() : 0));
                        }
                        return List.copyOf(fresh);
                    });
            adminCommunitySuggestRequest = request;
            request.whenComplete((fresh, error) -> {
                synchronized (ADMIN_COMMUNITY_SUGGEST_LOCK) {
                    if (error == null && fresh != null) {
                        adminCommunitySuggestions = fresh;
                        // A successful list is reused for 10 000 ms. A failure only delays the
                        // next attempt by 2 000 ms, and during that time the previous list,
                        // possibly empty, is served.
                        adminCommunitySuggestExpiresAt = System.currentTimeMillis() + 10_000L;
                    } else {
                        adminCommunitySuggestExpiresAt = System.currentTimeMillis() + 2_000L;
                    }
                    adminCommunitySuggestRequest = null;
                }
            });
            // Callers get the last stored list instead of an exception. Callers that join the
            // shared request above receive the unwrapped future, which can still fail;
            // suggestAdminCommunityIds copes with that through handle.
            return request.exceptionally(error -> adminCommunitySuggestions);
        }
    }

    /**
     * Makes the next load refetch. The cached list and any pending request are left as they are.
     */
    private static void invalidateAdminCommunitySuggestions() {
        synchronized (ADMIN_COMMUNITY_SUGGEST_LOCK) {
            adminCommunitySuggestExpiresAt = 0L;
        }
    }

    /**
     * Returns "" for a null object, a missing key or a JSON null, so callers test with isBlank
     * instead of null checks.
     */
    private static String jsonString(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : "";
    }

    /**
     * An empty filter lists all communities.
     */
    private static int listAdminCommunities(FabricClientCommandSource source, String filter) {
        if (!checkGlobalAdminPermission(source)) return 0;
        new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl()).fetchAdminCommunities(filter).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null || result == null || !result.has("communities")) {
                source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + (LanguageUtil.isEnglish() ? "Unable to list communities: " : "Impossible de lister les communautés : ") + communityAdminError(error)));
                return;
            }
            JsonArray rows = result.getAsJsonArray("communities");
            source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §d" + (LanguageUtil.isEnglish() ? "Communities" : "Communautés") + " §7— §f" + rows.size()));
            for (JsonElement element : rows) {
                JsonObject row = element.getAsJsonObject();
                String id = row.has("id") ? row.get("id").getAsString() : "?";
                String name = row.has("name") ? row.get("name").getAsString() : "?";
                String tag = row.has("tag") ? row.get("tag").getAsString() : "";
                // A missing or JSON-null owner_name falls back to owner_uuid.
                String owner = row.has("owner_name") && !row.get("owner_name").isJsonNull() ? row.get("owner_name").getAsString() : row.get("owner_uuid").getAsString();
                // A missing members_count is shown as 0.
                int members = row.has("members_count") ? row.get("members_count").getAsInt() : 0;
                source.sendFeedback(class_2561.method_43470("§7• §d" + name + (tag.isBlank() ? "" : " §5[" + tag + "]") + " §7— §f" + owner + " §8• §b" + members + " §8• §7ID: §f" + id));
            }
        }));
        return 1;
    }

    private static int changeAdminCommunityOwner(FabricClientCommandSource source, String id, String player) {
        if (!checkGlobalAdminPermission(source)) return 0;
        // Sent before the request so the admin sees progress while the backend works.
        source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §7Changement du propriétaire en cours…"));
        new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl()).adminChangeCommunityOwner(id, player).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            if (error != null) source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §c" + communityAdminError(error)));
            else {
                // Clears the suggestion cache only on success, so owner names in tooltips refresh.
                invalidateAdminCommunitySuggestions();
                source.sendFeedback(class_2561.method_43470("§5[§fVelneZa§5] §a" + (LanguageUtil.isEnglish() ? "Owner changed to " : "Propriétaire remplacé par ") + (result.has("owner_name") ? result.get("owner_name").getAsString() : player) + "."));
            }
        }));
        return 1;
    }

    private static int resetAdminCommunity(FabricClientCommandSource source, String id) {
        if (!checkGlobalAdminPermission(source)) return 0;
        new CommunityApiClient(VelneZaConfig.getResolvedBackendUrl()).adminResetCommunityProgression(id).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            // Only a successful reset clears the suggestion cache.
            if (error == null) invalidateAdminCommunitySuggestions();
            source.sendFeedback(class_2561.method_43470(error == null
                    ? (LanguageUtil.isEnglish() ? "§5[§fVelneZa§5] §aCommunity progression reset; members, chat, market and treasury preserved." : "§5[§fVelneZa§5] §aProgression communautaire réinitialisée ; membres, chat, marché et trésorerie conservés.")
                    : "§5[§fVelneZa§5] §c" + communityAdminError(error)));
        }));
        return 1;
    }

}
