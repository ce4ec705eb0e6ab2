package net.velneza.client.commands;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.VelneZaMod;
import net.velneza.arena.ArenaDefinition;
import net.velneza.client.carddex.CardDexData;
import net.velneza.client.carddex.CardDexModIntegration;
import net.velneza.client.carddex.CardDexNetworkClient;
import net.velneza.client.gui.LeagueTournamentScreen;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.leaderboard.EventBracketScreen;
import net.velneza.network.BackendSync;
import net.velneza.tournament.TournamentManager;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public class VelneZaCommands {

    /**
     * An empty backend URL is shown as "non résolu". The HTTP status appears only when it is
     * positive, and the error line only when the error is not blank.
     */
    private static void showAdminDiagnosticDetails(FabricClientCommandSource source,
                                                   ClientAdminPermissions.Snapshot permission) {
        String backend = ClientAdminPermissions.backendBaseUrl();
        int httpStatus = ClientAdminPermissions.lastHttpStatus();
        String error = ClientAdminPermissions.lastError();
        source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §7État : §f"
                + permission.status() + " §8| §7Session : "
                + (permission.loggedIn() ? "§aactive" : "§cinactive")));
        source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §7Droits : §fglobal="
                + permission.canGlobalAdmin() + ", pokeevent=" + permission.canPokeventAdmin()
                + ", werewolf=" + permission.canWerewolfAdmin()
                + ", parcours=" + permission.canManageParcours()
                + ", eventMaker=" + permission.canEventMaker()));
        source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §7Backend : §f"
                + (backend.isEmpty() ? "non résolu" : backend)
                + (httpStatus > 0 ? " §8| §7HTTP §f" + httpStatus : "")));
        if (!error.isBlank()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §7Dernière erreur : §c" + error));
        }
    }

    /**
     * Returns null unless the trimmed body starts with "{" and ends with "}". Arrays, plain text
     * or error pages are rejected without being parsed, and any parse failure also gives null.
     */
    private static JsonObject parseSafe(String body) {
        if (body == null) return null;
        String trimmed = body.trim();
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}")) return null;
        try {
            return JsonParser.parseString(trimmed).getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns 1 as soon as the lookup starts. Success or failure is reported later through
     * feedback on the client thread.
     */
    private static int setArenaActiveStatus(FabricClientCommandSource source, String arenaName, boolean active) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return 0;

        mc.field_1724.method_5845().replace("-", "").toLowerCase();

        source.sendFeedback(class_2561.method_43470("§e[Arène] Recherche de l'arène '" + arenaName + "'... (Statut demandé : " + (active ? "ACTIVE" : "INACTIVE") + ")"));

        // Récupération des arènes à distance
        VelneZaMod.getArenaApiClient().fetchOwnedArenas().thenAccept(ownedArenas -> {
            // On cherche l'arène possédée par le joueur qui correspond au nom ou à l'ID
            ArenaDefinition targetArena = null;
            for (ArenaDefinition a : ownedArenas) {
                // The first owned arena whose name matches case-insensitively, or whose id
                // matches, wins. Only arenas returned by fetchOwnedArenas are searched.
                if ((a.name != null && a.name.equalsIgnoreCase(arenaName)) || a.matchesId(arenaName)) {
                    targetArena = a;
                    break;
                }
            }

            final ArenaDefinition arena = targetArena;
            mc.execute(() -> {
                if (arena != null) {
                    // The flag is changed on the local object before the save. It is set on the
                    // client thread.
                    arena.active = active;

                    // Sauvegarde de l'arène sur le serveur
                    VelneZaMod.getArenaApiClient().saveArena(arena).thenAccept(success -> {
                        mc.execute(() -> {
                            if (success) {
                                source.sendFeedback(class_2561.method_43470("§a[Arène] L'arène '" + arena.name + "' est maintenant " + (active ? "§aACTIVE (Disponible)" : "§cINACTIVE (Fermée)") + "."));
                            } else {
                                source.sendFeedback(class_2561.method_43470("§c[Arène] Échec de la modification du statut de l'arène."));
                            }
                        });
                    });
                } else {
                    source.sendFeedback(class_2561.method_43470("§c[Arène] Aucune arène trouvée avec le nom ou l'ID '" + arenaName + "' (ou vous n'en êtes pas le propriétaire)."));
                }
            });
        }).exceptionally(ex -> {
            mc.execute(() -> source.sendFeedback(class_2561.method_43470("§c[Arène] Erreur lors de la communication avec le serveur.")));
            return null;
        });

        return 1;
    }

    private static void executeAddCardCommand(FabricClientCommandSource source, String collectionName, String rarity, int sortOrder) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        class_1799 stack = mc.field_1724.method_6047();
        if (stack.method_7960()) {
            source.sendFeedback(class_2561.method_43470("§c[CardDex] Erreur : Vous devez tenir un item en main !"));
            return;
        }

        // On extrait le template_id de l'OnyxCard si elle existe, sinon fallback de secours
        String templateId = "";
        try {
            class_9279 comp = stack.method_57824(class_9334.field_49628);
            if (comp != null) {
                class_2487 nbt = comp.method_57461();
                if (nbt.method_10545("OnyxCard")) {
                    class_2487 card = nbt.method_10562("OnyxCard");
                    if (card.method_10545("template_id")) {
                        templateId = card.method_10558("template_id");
                    }
                }
            }
        } catch (Throwable ignored) {}

        // This fallback is used when the item has no OnyxCard template_id or when it was empty.
        if (templateId.isEmpty()) {
            templateId = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        }
        String displayName = class_124.method_539(stack.method_7964().getString());

        // Shorthands are mapped: c, uc/pc, r, e, l, s. Any other value is passed on lowercased and
        // unchanged, so "Mythic" is sent as "mythic".
        String normRarity = rarity.toLowerCase();
        if (normRarity.equals("c")) normRarity = "common";
        if (normRarity.equals("uc") || normRarity.equals("pc")) normRarity = "uncommon";
        if (normRarity.equals("r")) normRarity = "rare";
        if (normRarity.equals("e")) normRarity = "epic";
        if (normRarity.equals("l")) normRarity = "legendary";
        if (normRarity.equals("s")) normRarity = "shiny";

        final String finalTemplateId = templateId;
        source.sendFeedback(class_2561.method_43470("§e[CardDex] Ajout de la carte en cours..."));

        CardDexNetworkClient.addTemplate(
                collectionName,
                finalTemplateId,
                displayName, // name par défaut
                displayName,
                normRarity,
                sortOrder,
                success -> {
                    mc.execute(() -> {
                        if (success) {
                            source.sendFeedback(class_2561.method_43470("§a[CardDex] Carte \"" + displayName + "\" (" + finalTemplateId + ") ajoutée à la collection \"" + collectionName + "\" avec succès !"));
                            // The dex is refreshed only when the open collection name equals the
                            // target exactly, case included.
                            if (CardDexData.getCurrentCollection().equals(collectionName)) {
                                CardDexModIntegration.refreshDex();
                            }
                        } else {
                            source.sendFeedback(class_2561.method_43470("§c[CardDex] Échec de l'ajout de la carte."));
                        }
                    });
                }
        );
    }

    /**
     * Each tournament subcommand calls this as well as the requires() on the root literal. The
     * session is synced only when the check passes.
     */
    private static boolean checkEventMakerPermission(FabricClientCommandSource source) {
        boolean isEventMaker = ClientAdminPermissions.canEventMaker();
        if (!isEventMaker) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande nécessite le rôle Global Admin, Modérateur, Event Maker ou Organisateur !"));
            return false;
        }
        SessionManager.sync();
        return true;
    }

    // ─── tournament — Gestion manuelle du tournoi organisateur ─────────────

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildAdminTournamentCommand() {
        // Without event-maker rights the whole tournament tree is hidden.
        return ClientCommandManager.literal("tournament")
                .requires(source -> ClientAdminPermissions.canEventMaker())
                .executes(ctx -> { openTournamentScreen(true); return 1; })
                .then(ClientCommandManager.literal("menu").executes(ctx -> {
                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                    openTournamentScreen(true); return 1; }))
                .then(ClientCommandManager.literal("bracket").executes(ctx -> {
                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                    openBracketScreen(ctx.getSource()); return 1; }))
                .then(ClientCommandManager.literal("generate").executes(ctx -> {
                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                    postTournamentAction(ctx.getSource(), "/tournament/generate",
                        "Bracket généré.", "Génération du bracket impossible");
                    return 1; }))
                .then(ClientCommandManager.literal("next-round").executes(ctx -> {
                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                    postTournamentAction(ctx.getSource(), "/tournament/next-round",
                        "Progression du tournoi synchronisée.", "Progression du tournoi impossible");
                    return 1; }))
                .then(ClientCommandManager.literal("refresh").executes(ctx -> {
                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                    postTournamentAction(ctx.getSource(), "/tournament/refresh",
                        "Tableau et panneaux rafraîchis.", "Rafraîchissement du tournoi impossible");
                    return 1; }))
                .then(ClientCommandManager.literal("repair").executes(ctx -> {
                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                    postTournamentAction(ctx.getSource(), "/tournament/repair",
                        "Structure double élimination réparée ; les résultats encore valides ont été restaurés.",
                        "Réparation du tableau impossible");
                    return 1; }))
                // ── Sous-commande match : liste, forçage du vainqueur, réinitialisation ──
                .then(ClientCommandManager.literal("match")
                    // match list [page]
                    .then(ClientCommandManager.literal("list")
                        .executes(ctx -> {
                            if (!checkEventMakerPermission(ctx.getSource())) return 0;
                            listTournamentMatches(ctx.getSource(), 1);
                            return 1; })
                        .then(ClientCommandManager.argument(
                                "page", IntegerArgumentType.integer(1))
                            .executes(ctx -> {
                                if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                listTournamentMatches(ctx.getSource(),
                                    IntegerArgumentType.getInteger(ctx, "page"));
                                return 1; })))
                    // match winner <match> <joueur>
                    .then(ClientCommandManager.literal("winner")
                        .then(ClientCommandManager.argument(
                                "match", StringArgumentType.word())
                            .suggests((ctx, b) -> suggestTournamentMatches(b))
                            .then(ClientCommandManager.argument(
                                    "entrant", StringArgumentType.greedyString())
                                .suggests((c, b) -> suggestMatchEntrants(c, b))
                                .executes(ctx -> {
                                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                    overrideTournamentMatch(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "match"),
                                        StringArgumentType.getString(ctx, "entrant"), "correct");
                                    return 1; }))))
                    .then(ClientCommandManager.literal("reset")
                        .then(ClientCommandManager.argument(
                                "match", StringArgumentType.word())
                            .suggests((ctx, b) -> suggestTournamentMatches(b))
                            .executes(ctx -> {
                                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                    overrideTournamentMatch(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "match"), null, "reset");
                                    return 1; }))))
                .then(ClientCommandManager.literal("board")
                    .then(ClientCommandManager.literal("place")
                        .then(ClientCommandManager.argument("view", StringArgumentType.word())
                            .suggests((ctx, b) -> suggestBoardViews(b))
                            .executes(ctx -> {
                                if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                placeTournamentBoardView(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "view").toLowerCase());
                                return 1; })))
                    .then(ClientCommandManager.literal("size")
                        .then(ClientCommandManager.argument(
                                "width", IntegerArgumentType.integer(1, 64))
                            .then(ClientCommandManager.argument(
                                    "height", IntegerArgumentType.integer(1, 64))
                                .executes(ctx -> {
                                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                    // When no view is given, "" is passed as the view. View names
                                    // are always lowercased before use.
                                    updateTournamentBoardSize(ctx.getSource(), "",
                                        IntegerArgumentType.getInteger(ctx, "width"),
                                        IntegerArgumentType.getInteger(ctx, "height"));
                                    return 1; })
                                .then(ClientCommandManager.argument("view", StringArgumentType.word())
                                    .suggests((ctx, b) -> suggestBoardViews(b))
                                    .executes(ctx -> {
                                        if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                        updateTournamentBoardSize(ctx.getSource(),
                                            StringArgumentType.getString(ctx, "view").toLowerCase(),
                                            IntegerArgumentType.getInteger(ctx, "width"),
                                            IntegerArgumentType.getInteger(ctx, "height"));
                                        return 1; })))))
                    .then(ClientCommandManager.literal("move")
                        .executes(ctx -> {
                            if (!checkEventMakerPermission(ctx.getSource())) return 0;
                            moveTournamentBoard(ctx.getSource(), "");
                            return 1; })
                        .then(ClientCommandManager.argument("view", StringArgumentType.word())
                            .suggests((ctx, b) -> suggestBoardViews(b))
                            .executes(ctx -> {
                                if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                moveTournamentBoard(ctx.getSource(), StringArgumentType.getString(ctx, "view").toLowerCase());
                                return 1; })))
                    .then(ClientCommandManager.literal("rotate")
                        .then(ClientCommandManager.argument("yaw", FloatArgumentType.floatArg(-360F, 360F))
                            .executes(ctx -> {
                                if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                rotateTournamentBoard(ctx.getSource(), FloatArgumentType.getFloat(ctx, "yaw"), "");
                                return 1; })
                            .then(ClientCommandManager.argument("view", StringArgumentType.word())
                                .suggests((ctx, b) -> suggestBoardViews(b))
                                .executes(ctx -> {
                                    if (!checkEventMakerPermission(ctx.getSource())) return 0;
                                    rotateTournamentBoard(ctx.getSource(),
                                        FloatArgumentType.getFloat(ctx, "yaw"),
                                        StringArgumentType.getString(ctx, "view").toLowerCase());
                                    return 1; })))));
    }

    // ─── Open screens ──────────────────────────────────────────────────────

    private static void openTournamentScreen(boolean isAdmin) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // The UUID is normalised with dashes removed and lowercased, giving 32 characters for a
        // standard UUID.
        String myUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        TournamentManager.fetchActiveTournament(myUuid);
        // The screen opens after a fixed 100 ms delay, not when the fetch completes. Nothing here
        // waits for fetchActiveTournament. The screen is set on the client thread.
        CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS)
                .execute(() -> mc.execute(() -> mc.method_1507(new LeagueTournamentScreen(isAdmin))));
    }

    private static void openBracketScreen(FabricClientCommandSource source) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        String myUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
        TournamentManager.fetchActiveTournament(myUuid);
        // eventId is read after a fixed 200 ms delay. If it is still null or empty by then, the
        // player is told there is no active tournament.
        CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> mc.execute(() -> {
            String evId = TournamentManager.eventId;
            if (evId != null && !evId.isEmpty()) {
                mc.method_1507(new EventBracketScreen(evId, TournamentManager.eventTitle, null));
            } else {
                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cAucun tournoi actif."));
            }
        }));
    }

    // ─── Tournament helpers — matchs (tournament match) ────────────────────

    private static final class TournMatchRef {
        /**
         * Fields default to "" so a match built from sparse JSON holds no nulls.
         */
        String id = "", shortId = "", status = "";
        String side = "", winnerName = "", winnerUuid = "";
        String p1Name = "", p1Uuid = "", p2Name = "", p2Uuid = "";
        int round = 0;
    }

    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    private static final Map<String, TournMatchRef> CACHED_MATCHES =
        new LinkedHashMap<>();

    private static final Object TOURNAMENT_ADMIN_QUEUE_LOCK = new Object();
    private static CompletableFuture<Void> tournamentAdminQueue =
        CompletableFuture.completedFuture(null);

    /**
     * Runs admin actions one at a time, in the order they were queued, on HttpExecutor.INSTANCE.
     * The handle() step turns a failed previous action into a normal completion, so one failure
     * does not cancel everything queued after it. The lock keeps two callers from chaining onto
     * the same old tail, which would let their actions run side by side.
     */
    private static void enqueueTournamentAdminAction(Runnable action) {
        synchronized (TOURNAMENT_ADMIN_QUEUE_LOCK) {
            tournamentAdminQueue = tournamentAdminQueue
                .handle((ignored, error) -> null)
                .thenRunAsync(action, HttpExecutor.INSTANCE);
        }
    }

    /**
     * Removes a single trailing slash so that paths starting with "/" append without a doubled
     * slash. Only one slash is removed.
     */
    private static String tournamentBaseUrl() {
        String base = VelneZaConfig.getResolvedBackendUrl();
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * Returns "" for a null object, a missing field, a JSON null, or a value getAsString() cannot
     * read. Callers can then test isEmpty() and never see null.
     */
    private static String jsonStr(JsonObject o, String field) {
        if (o == null || !o.has(field) || o.get(field).isJsonNull()) return "";
        try { return o.get(field).getAsString(); }
        catch (Exception ignored) { return ""; }
    }

    private static List<TournMatchRef> fetchTournamentMatches(String eventId, String playerUuid) {
        try {
            // This is a blocking send with an 8 second timeout, so the calling thread waits for
            // the response. The session key header is sent as an empty string when there is no
            // active key.
            HttpRequest req = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(tournamentBaseUrl() + "/api/events/" + eventId + "/tournament"))
                .header("X-Session-Key",
                    BackendSync.activeSessionKey != null ? BackendSync.activeSessionKey : "")
                .header("X-Player-Uuid", playerUuid)
                .timeout(Duration.ofSeconds(8)).GET().build();
            HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(req,
                HttpResponse.BodyHandlers.ofString());
            // A null result means the request failed (non-200 status or any exception below). An
            // empty list means the response had no "matches" array. Callers can tell the two
            // apart, so keep them distinct.
            if (resp.statusCode() != 200) return null;

            // A body that is not a JSON object throws here and ends up in the catch, which returns
            // null.
            JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
            if (!json.has("matches") || !json.get("matches").isJsonArray())
                return Collections.emptyList();

            List<TournMatchRef> out = new ArrayList<>();
            for (JsonElement el : json.getAsJsonArray("matches")) {
                if (!el.isJsonObject()) continue;
                JsonObject m = el.getAsJsonObject();
                TournMatchRef ref = new TournMatchRef();
                ref.id  = jsonStr(m, "id");
                // A match without an id cannot be addressed by the winner or reset subcommands, so
                // it is dropped.
                if (ref.id.isEmpty()) continue;
                // The short id is the first 8 characters. A 36-character id becomes 8 characters,
                // and an id of 8 characters or fewer is kept whole.
                ref.shortId = ref.id.length() > 8 ? ref.id.substring(0, 8) : ref.id;
                // The round stays 0 when the field is missing or cannot be read as an int.
                try { ref.round = m.has("round") ? m.get("round").getAsInt() : 0; }
                catch (Exception ignored) {}
                ref.side       = jsonStr(m, "bracket_side");
                ref.status     = jsonStr(m, "status");
                ref.p1Name     = jsonStr(m, "player1_name");
                ref.p1Uuid     = jsonStr(m, "player1_uuid");
                ref.p2Name     = jsonStr(m, "player2_name");
                ref.p2Uuid     = jsonStr(m, "player2_uuid");
                ref.winnerName = jsonStr(m, "winner_name");
                ref.winnerUuid = jsonStr(m, "winner_uuid");
                out.add(ref);
            }
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Lists the first page.
     */
    private static void listTournamentMatches(FabricClientCommandSource source) {
        listTournamentMatches(source, 1);
    }

}
