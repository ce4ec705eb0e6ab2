package net.velneza.client.commands;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.VelneZaMod;
import net.velneza.adminmagic.AdminMagicApi;
import net.velneza.adminmagic.AdminMagicState;
import net.velneza.client.gui.LeagueTournamentScreen;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.tournament.TeamManager;
import net.velneza.tournament.TournamentManager;
import net.velneza.world.WorldObjectCache;
import net.velneza.world.WorldObjectData;
import net.velneza.world.WorldObjectRestClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_640;

public class VelneZaCommands {

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildTeamCommand() {
        return ClientCommandManager.literal("team")
            .executes(c -> { TeamManager.info(); return 1; })
            .then(ClientCommandManager.literal("info")
                .executes(c -> { TeamManager.info(); return 1; }))
            .then(ClientCommandManager.literal("list")
                .executes(c -> { TeamManager.list(); return 1; }))
            .then(ClientCommandManager.literal("create")
                .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                    .executes(c -> { TeamManager.create(StringArgumentType.getString(c, "name")); return 1; })))
            .then(ClientCommandManager.literal("rename")
                .then(ClientCommandManager.argument("name", StringArgumentType.greedyString())
                    .executes(c -> { TeamManager.rename(StringArgumentType.getString(c, "name")); return 1; })))
            .then(ClientCommandManager.literal("invite")
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, b) -> suggestPlayers(b))
                    .executes(c -> { TeamManager.invite(StringArgumentType.getString(c, "player")); return 1; })))
            .then(ClientCommandManager.literal("kick")
                .then(ClientCommandManager.argument("player", StringArgumentType.word())
                    .suggests((ctx, b) -> suggestPlayers(b))
                    .executes(c -> { TeamManager.kick(StringArgumentType.getString(c, "player")); return 1; })))
            .then(ClientCommandManager.literal("accept")
                .executes(c -> { TeamManager.respond(null, true); return 1; })
                .then(ClientCommandManager.argument("team", StringArgumentType.greedyString())
                    .executes(c -> { TeamManager.respond(StringArgumentType.getString(c, "team"), true); return 1; })))
            .then(ClientCommandManager.literal("refuse")
                .executes(c -> { TeamManager.respond(null, false); return 1; })
                .then(ClientCommandManager.argument("team", StringArgumentType.greedyString())
                    .executes(c -> { TeamManager.respond(StringArgumentType.getString(c, "team"), false); return 1; })))
            .then(ClientCommandManager.literal("leave")
                .executes(c -> { TeamManager.leave(); return 1; }));
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildTournamentCommand() {
        return ClientCommandManager.literal("tournament")
            .then(buildTeamCommand())
            .executes(c -> {
                class_310 mc = class_310.method_1551();
                if (mc.field_1724 != null) {
                    // The UUID is reduced to 32 lowercase hex characters, for example
                    // "123E4567-E89B-..." becomes "123e4567e89b...".
                    String myUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();
                    TournamentManager.fetchActiveTournament(myUuid);
                    // The screen always opens 100 ms later, whether or not the fetch above has
                    // finished. delayedExecutor runs on the common pool, so mc.execute moves the
                    // screen change back onto the client thread.
                    CompletableFuture.delayedExecutor(100L, TimeUnit.MILLISECONDS)
                            .execute(() -> mc.execute(() -> {
                                mc.method_1507(new LeagueTournamentScreen(false));
                            }));
                }
                return 1;
            });
    }

    // ── Tournament boards ──────────────
    // Les tableaux disponibles. Chaque tableau est un objet "tournament_board"
    // rattaché à l'événement courant : {id} = board_evt_<eventId>[_<view>].

    private static final String[] BOARD_VIEWS = { "score", "bracket", "losers" };

    /** Nom d'objet d'un tableau pour l'événement courant. */
    private static String boardObjectName(String view) {
        // The name is built from the event id as it stands. Callers check it first, because a null
        // id would give "board_evt_null". For example, event "42" with view "bracket" gives
        // "board_evt_42_bracket", and a null or empty view gives "board_evt_42".
        String evt = TournamentManager.eventId;
        return (view == null || view.isEmpty())
                ? "board_evt_" + evt
                : "board_evt_" + evt + "_" + view;
    }

    /** Libellé FR d'une vue de tableau. */
    private static String boardViewLabel(String view) {
        // The view must be non-null, because a switch on a null String throws
        // NullPointerException. An empty or unknown view falls to the full-board label.
        switch (view) {
            case "score": return "Classement";
            case "bracket": return "Tableau des gagnants";
            case "losers": return "Tableau des perdants";
            default: return "Tableau complet";
        }
    }

    /**
     * Pose le panneau d'un tableau dans le jeu, à la position du joueur qui
     * exécute la commande, orienté selon le yaw du joueur.
     */
    private static void placeTournamentBoardView(FabricClientCommandSource source, String view) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        String evt = TournamentManager.eventId;
        if (evt == null || evt.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§6Tournoi§8] §cAucun tournoi actif."));
            return;
        }
        String name = boardObjectName(view);
        // Déjà posé → inutile de recréer. Le joueur utilise `move` pour le déplacer.
        if (WorldObjectCache.getByNameOrId(name) != null) {
            source.sendFeedback(class_2561.method_43470(
                    "§8[§6Tournoi§8] §eCe panneau existe déjà. Utilisez §fmove§e pour le déplacer."));
            return;
        }
        WorldObjectData obj = new WorldObjectData("");
        obj.objectId = "tournament_board";
        obj.name = name;
        obj.displayName = boardViewLabel(view) + " - " + TournamentManager.eventTitle;
        obj.type = "tournament_board";
        obj.subType = view;
        obj.dimension = mc.field_1687.method_27983().method_29177().toString();
        // Position exacte des pieds du joueur.
        obj.x = mc.field_1724.method_23317();
        obj.y = mc.field_1724.method_23318();
        obj.z = mc.field_1724.method_23321();
        // Orientation selon le yaw du joueur.
        obj.yaw = mc.field_1724.method_36454();
        // New boards always start at 8 by 4 at scale 1. Use the size command to change this
        // afterwards.
        obj.width = 8.0;
        obj.height = 4.0;
        obj.scale = 1.0;
        obj.alpha = 1.0;
        obj.placed = true;
        obj.isActive = true;
        obj.interactionType = "none";

        WorldObjectRestClient rest =
                VelneZaMod.getWorldObjectRestClient();
        // With no REST client the command ends without any feedback.
        if (rest == null) return;
        // A null result means the save failed. The reply is posted back to the client thread
        // through mc.execute.
        rest.saveObject(obj).thenAccept(res -> mc.execute(() ->
                source.sendFeedback(class_2561.method_43470(res != null
                        ? "§8[§6Tournoi§8] §a✓ Panneau « " + boardViewLabel(view) + " » posé à vos pieds."
                        : "§8[§6Tournoi§8] §c✕ Erreur lors de la pose du panneau."))));
    }

    // Suggestions de vues de tableau.
    private static CompletableFuture<Suggestions> suggestBoardViews(SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase();
        for (String v : BOARD_VIEWS) {
            // Matching is a lowercase prefix match, so empty input suggests all three views. Each
            // suggestion carries its label as a tooltip.
            if (v.startsWith(remaining)) builder.suggest(v, () -> boardViewLabel(v));
        }
        return builder.buildFuture();
    }

    /**
     * Change les dimensions du tableau de tournoi.
     */
    private static void updateTournamentBoardSize(FabricClientCommandSource source, String view, int w, int h) {
        if (TournamentManager.eventId == null || TournamentManager.eventId.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Aucun événement de tournoi actif n'est configuré."));
            return;
        }
        String boardName = boardObjectName(view);
        WorldObjectData obj = WorldObjectCache.getByNameOrId(boardName);
        if (obj == null) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Aucun tableau de tournoi trouvé sous le nom " + boardName));
            return;
        }
        // The cached object is changed in place before the save. Whole numbers only reach here
        // from the caller's int arguments.
        obj.width = w;
        obj.height = h;
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) {
            rest.saveObject(obj).thenAccept(res -> {
                if (res != null) {
                    source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §aTableau redimensionné avec succès (" + w + "x" + h + ") !"));
                } else {
                    source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur lors de la sauvegarde du tableau."));
                }
            });
        }
    }

    /**
     * Déplace le tableau de tournoi vers la position X, Y, Z actuelle du joueur.
     */
    private static void moveTournamentBoard(FabricClientCommandSource source, String view) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        if (TournamentManager.eventId == null || TournamentManager.eventId.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Aucun événement de tournoi actif n'est configuré."));
            return;
        }
        String boardName = boardObjectName(view);
        WorldObjectData obj = WorldObjectCache.getByNameOrId(boardName);
        if (obj == null) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Aucun tableau de tournoi trouvé sous le nom " + boardName));
            return;
        }
        // The cached copy takes the player's dimension, feet position and yaw. Only these
        // placement fields are sent through updatePosition.
        obj.dimension = mc.field_1687.method_27983().method_29177().toString();
        obj.x = mc.field_1724.method_23317();
        obj.y = mc.field_1724.method_23318();
        obj.z = mc.field_1724.method_23321();
        obj.yaw = mc.field_1724.method_36454();
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) {
            rest.updatePosition(obj.id, obj.dimension, obj.x, obj.y, obj.z, obj.yaw, obj.placement);
            // This feedback is sent right after the call, without waiting for any result.
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §aTableau déplacé à votre position actuelle !"));
        }
    }

    /**
     * Pivote l'orientation yaw du tableau de tournoi.
     */
    private static void rotateTournamentBoard(FabricClientCommandSource source, float yaw, String view) {
        if (TournamentManager.eventId == null || TournamentManager.eventId.isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Aucun événement de tournoi actif n'est configuré."));
            return;
        }
        String boardName = boardObjectName(view);
        WorldObjectData obj = WorldObjectCache.getByNameOrId(boardName);
        if (obj == null) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Aucun tableau de tournoi trouvé sous le nom " + boardName));
            return;
        }
        // The yaw is set, not added. For example, rotating by 90 gives 90 whatever the board faced
        // before.
        obj.yaw = yaw;
        WorldObjectRestClient rest = VelneZaMod.getWorldObjectRestClient();
        if (rest != null) {
            // The other coordinates are sent back unchanged from the cache, so only the
            // orientation moves.
            rest.updatePosition(obj.id, obj.dimension, obj.x, obj.y, obj.z, obj.yaw, obj.placement);
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §aTableau pivoté avec succès (" + yaw + "°) !"));
        }
    }

    private static CompletableFuture<Suggestions> suggestOnlinePlayers(
            CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder) {
        class_310 mc =
                class_310.method_1551();
        // When method_1562 returns null, no names are suggested.
        if (mc.method_1562() != null) {
            for (class_640 entry
                    : mc.method_1562().method_2880()) {
                builder.suggest(entry.method_2966().getName());
            }
        }
        return builder.buildFuture();
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> buildApprenticeMagicCommand(
            String literal) {
        // The whole tree needs canManageParcours. The add, remove and list branches also need
        // canGlobalAdmin, and stay hidden and unusable without it.
        return ClientCommandManager.literal(literal)
                .requires(source -> ClientAdminPermissions.canManageParcours())
                .executes(context -> toggleApprenticeBlade(context.getSource()))
                .then(ClientCommandManager.literal("true")
                        .executes(context -> setApprenticeBlade(context.getSource(), true)))
                .then(ClientCommandManager.literal("false")
                        .executes(context -> setApprenticeBlade(context.getSource(), false)))
                .then(ClientCommandManager.literal("reset")
                        .executes(context -> resetApprenticeMagic(context.getSource(), "all"))
                        .then(ClientCommandManager.argument("target", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // The future returned here is ignored. The names go into the
                                    // same builder, "all" is added after them, and a single future
                                    // is built from the lot.
                                    suggestOnlinePlayers(context, builder);
                                    builder.suggest("all");
                                    return builder.buildFuture();
                                })
                                .executes(context -> resetApprenticeMagic(context.getSource(),
                                        StringArgumentType.getString(context, "target")))))
                .then(ClientCommandManager.literal("add")
                        .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests(VelneZaCommands::suggestOnlinePlayers)
                                .executes(context -> changeApprenticeGrant(
                                        context.getSource(), "add",
                                        StringArgumentType.getString(context, "player")))))
                .then(ClientCommandManager.literal("remove")
                        .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests(VelneZaCommands::suggestOnlinePlayers)
                                .executes(context -> changeApprenticeGrant(
                                        context.getSource(), "remove",
                                        StringArgumentType.getString(context, "player")))))
                .then(ClientCommandManager.literal("list")
                        .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                        .executes(context -> listApprenticeGrants(context.getSource(), ""))
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .executes(context -> listApprenticeGrants(context.getSource(),
                                        StringArgumentType.getString(context, "player")))));
    }

    private static int resetApprenticeMagic(FabricClientCommandSource source, String target) {
        // A null, blank or "all" target in any case resets everyone by sending null. A player
        // literally named "all" cannot be targeted alone.
        boolean all = target == null || target.isBlank() || "all".equalsIgnoreCase(target);
        AdminMagicApi.resetApprentice(all ? null : target, result -> {
            if (result.has("success") && result.get("success").getAsBoolean()) {
                // A missing count reads as 0. Only exactly 1 uses the singular, so 0 reads as
                // plural.
                int reset = result.has("reset") ? result.get("reset").getAsInt() : 0;
                source.sendFeedback(class_2561.method_43470("§a[AdminMagic] " + reset
                        + (reset == 1 ? " effet de l'Apprenti réinitialisé."
                        : " effets de l'Apprenti réinitialisés.")));
            } else {
                String error = result.has("error")
                        ? result.get("error").getAsString() : "Erreur backend";
                source.sendFeedback(class_2561.method_43470("§c[AdminMagic] " + error));
            }
        });
        // Returning 1 only means the request was sent. The outcome arrives later in the callback.
        return 1;
    }

    private static int toggleApprenticeBlade(FabricClientCommandSource source) {
        // The toggle uses the locally cached apprentice flag, not the backend.
        return setApprenticeBlade(source, !AdminMagicState.isApprentice());
    }

    private static int setApprenticeBlade(FabricClientCommandSource source, boolean enabled) {
        // Enabling is refused while the full blade is active, and returns 0. Disabling is always
        // allowed.
        if (enabled && AdminMagicState.isFull()) {
            source.sendFeedback(class_2561.method_43470("§c[AdminMagic] Désactivez d'abord la Lame de l'Autorité."));
            return 0;
        }
        // Désactivation : aucune vérification d'autorisation.
        if (!enabled) {
            // The local flag is cleared only after the backend reports success. A failure gives no
            // message.
            AdminMagicApi.toggleApprenticeMagic(false, result -> {
                if (result.has("success") && result.get("success").getAsBoolean()) {
                    AdminMagicState.setApprenticeActive(false);
                    source.sendFeedback(class_2561.method_43470("§c[AdminMagic] Lame de l'Apprenti désactivée."));
                }
            });
            return 1;
        }
        // Activation : vérifie l'autorisation backend d'abord.
        AdminMagicApi.fetchApprenticeStatus(status -> {
            // A missing "granted" field counts as not granted. The result is cached even when it
            // is false.
            boolean granted = status.has("granted") && status.get("granted").getAsBoolean();
            AdminMagicState.setApprenticeGranted(granted);
            if (!granted) {
                source.sendFeedback(class_2561.method_43470("§c[AdminMagic] Un administrateur global doit d'abord vous accorder la Lame de l'Apprenti."));
                return;
            }
            // Activation is requested only after the grant check passes, so the two backend calls
            // always run in this order.
            AdminMagicApi.toggleApprenticeMagic(true, result -> {
                if (result.has("success") && result.get("success").getAsBoolean()) {
                    AdminMagicState.setApprenticeActive(true);
                    // Rafraîchit le snapshot d'état.
                    AdminMagicApi.fetchStateSnapshot();
                    source.sendFeedback(class_2561.method_43470(
                            "§a[AdminMagic] Lame de l'Apprenti activée : SHACO, CHAMELEON, SCREAMER."));
                }
            });
        });
        return 1;
    }

    private static int changeApprenticeGrant(FabricClientCommandSource source, String action, String player) {
        AdminMagicApi.changeApprenticeGrant(action, player, result -> {
            if (result.has("success") && result.get("success").getAsBoolean()) {
                source.sendFeedback(class_2561.method_43470("§a[AdminMagic] Grant " + action + " appliqué à §f" + player + "§a."));
            } else {
                String error = result.has("error") ? result.get("error").getAsString() : "Erreur backend";
                source.sendFeedback(class_2561.method_43470("§c[AdminMagic] " + error));
            }
        });
        return 1;
    }

    private static int listApprenticeGrants(FabricClientCommandSource source, String filter) {
        AdminMagicApi.listApprenticeGrants(result -> {
            if (!result.has("grants") || !result.get("grants").isJsonArray()) {
                source.sendFeedback(class_2561.method_43470("§c[AdminMagic] Impossible de charger les grants."));
                return;
            }
            // The filter is a case-insensitive substring match, and a blank filter lists every
            // grant.
            String wanted = filter == null ? "" : filter.trim().toLowerCase();
            List<String> names = new ArrayList<>();
            for (JsonElement element : result.getAsJsonArray("grants")) {
                JsonObject grant = element.getAsJsonObject();
                // The username is preferred over the UUID. Each grant must carry one of the two,
                // because a missing "player_uuid" makes getAsString fail on null.
                String name = grant.has("username")
                        ? grant.get("username").getAsString()
                        : grant.get("player_uuid").getAsString();
                if (!wanted.isBlank() && !name.toLowerCase().contains(wanted)) continue;
                names.add(name);
            }
            // Names are joined with a grey comma, and each name is shown in white.
            source.sendFeedback(class_2561.method_43470(names.isEmpty()
                    ? "§7[AdminMagic] Aucun grant correspondant."
                    : "§6[AdminMagic] Lames de l'Apprenti : §f" + String.join("§7, §f", names)));
        });
        return 1;
    }

    // ── /player-msg-blocked : gestion des messages bloqués ──────
    private static LiteralArgumentBuilder<FabricClientCommandSource> buildBlockedMessagesAdminCommand() {
        // The whole tree needs canGlobalAdmin. "list" alone is the same as an empty player filter
        // at page 1.
        return ClientCommandManager.literal("player-msg-blocked")
                .requires(source -> ClientAdminPermissions.canGlobalAdmin())
                .then(ClientCommandManager.literal("list")
                        .executes(c -> listBlockedMessages(c.getSource(), "", 1))
                        .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                .suggests((ctx, b) -> suggestPlayers(b))
                                .executes(c -> listBlockedMessages(c.getSource(),
                                        StringArgumentType.getString(c, "player"), 1))
                                .then(ClientCommandManager.argument("page", IntegerArgumentType.integer(1))
                                        .executes(c -> listBlockedMessages(c.getSource(),
                                                StringArgumentType.getString(c, "player"),
                                                IntegerArgumentType.getInteger(c, "page"))))))
                .then(ClientCommandManager.literal("show")
                        .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                .executes(c -> showBlockedMessage(c.getSource(),
                                        StringArgumentType.getString(c, "id")))));
    }

}
