package net.velneza.client.commands;

import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.session.SessionManager;
import net.velneza.pokekart.PokeKartApiClient;
import net.velneza.pokekart.PokeKartI18n;
import net.velneza.pokekart.PokeKartItemType;
import net.velneza.pokekart.PokeKartState;
import net.velneza.safarihunt.SafariHuntApi;
import net.velneza.safarihunt.SafariHuntManager;
import net.velneza.safarihunt.gui.AdminSafariHuntMenuScreen;
import net.velneza.safarihunt.gui.SafariHuntScreen;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class VelneZaCommands {

    /**
     * Builds the global-admin Safari Hunt subtree under the given literal, so the same tree can be
     * attached to more than one parent. The requires() predicate only hides the node from players
     * without global admin. Each executes() checks again through checkGlobalAdminPermission, which
     * also sends the error message and runs SessionManager.sync() before acting.
     */
    static LiteralArgumentBuilder<FabricClientCommandSource> buildSafariHuntAdminSubcommand(String literal) {
        return ClientCommandManager.literal(literal)
                .requires(src -> ClientAdminPermissions.canGlobalAdmin())
                .executes(ctx -> {
                    if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                    AdminSafariHuntMenuScreen.openDeferred();
                    return 1;
                })
                .then(ClientCommandManager.literal("menu")
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            AdminSafariHuntMenuScreen.openDeferred();
                            return 1;
                        }))
                .then(ClientCommandManager.literal("finish")
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            SafariHuntManager mgr = SafariHuntManager.get();
                            if (!mgr.hasActiveEvent()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Aucun événement Safari Hunt actif."));
                                return 0;
                            }
                            // The API call is asynchronous and the result arrives in the callback.
                            // Returning 1 here only means the request was sent, not that the event
                            // was finished.
                            SafariHuntApi.finishEvent(mgr.getEventId(), success ->
                                ctx.getSource().sendFeedback(class_2561.method_43470(success
                                    ? "§a[Admin] Safari Hunt terminé avec succès."
                                    : "§c[Admin] Échec de la fermeture du Safari Hunt.")));
                            return 1;
                        }))
                .then(ClientCommandManager.literal("reroll")
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            SafariHuntManager mgr = SafariHuntManager.get();
                            if (!mgr.hasActiveEvent()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                    LanguageUtil.isEnglish()
                                        ? "§c[Admin] No active Safari Hunt event."
                                        : "§c[Admin] Aucun événement Safari Hunt actif."));
                                return 0;
                            }
                            // Reroll keeps the current event id, and the callback reports success
                            // or failure in the client language.
                            SafariHuntApi.rerollEvent(mgr.getEventId(), success ->
                                ctx.getSource().sendFeedback(class_2561.method_43470(success
                                    ? (LanguageUtil.isEnglish()
                                        ? "§a[Admin] Safari Hunt target list rerolled successfully."
                                        : "§a[Admin] Liste de cibles du Safari Hunt reroll avec succès.")
                                    : (LanguageUtil.isEnglish()
                                        ? "§c[Admin] Failed to reroll Safari Hunt target list."
                                        : "§c[Admin] Échec du reroll de la liste du Safari Hunt."))));
                            return 1;
                        }))
                .then(ClientCommandManager.literal("force-finish")
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            SafariHuntManager mgr = SafariHuntManager.get();
                            if (!mgr.hasActiveEvent()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Aucun événement Safari Hunt actif."));
                                return 0;
                            }
                            // "force-finish" and "forcefinish" below run the same call with the
                            // same messages. Change both together so the two spellings behave
                            // alike.
                            SafariHuntApi.forceFinishEvent(mgr.getEventId(), success ->
                                ctx.getSource().sendFeedback(class_2561.method_43470(success
                                    ? "§a[Admin] Safari Hunt forcé à la fermeture avec succès."
                                    : "§c[Admin] Échec du force-finish du Safari Hunt.")));
                            return 1;
                        }))
                .then(ClientCommandManager.literal("forcefinish")
                        .executes(ctx -> {
                            if (!checkGlobalAdminPermission(ctx.getSource())) return 0;
                            SafariHuntManager mgr = SafariHuntManager.get();
                            if (!mgr.hasActiveEvent()) {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§c[Admin] Aucun événement Safari Hunt actif."));
                                return 0;
                            }
                            SafariHuntApi.forceFinishEvent(mgr.getEventId(), success ->
                                ctx.getSource().sendFeedback(class_2561.method_43470(success
                                    ? "§a[Admin] Safari Hunt forcé à la fermeture avec succès."
                                    : "§c[Admin] Échec du force-finish du Safari Hunt.")));
                            return 1;
                        }));
    }

    /**
     * A null explicitState flips the current HUD setting, while true or false sets it directly.
     * The bare "hud" and "hud toggle" both pass null.
     */
    private static int executeSafariHuntHudToggle(FabricClientCommandSource source, Boolean explicitState) {
        SafariHuntManager mgr = SafariHuntManager.get();
        boolean newState = explicitState != null ? explicitState : !mgr.isHudRightEnabled();
        mgr.setHudRightEnabled(newState);
        boolean en = LanguageUtil.isEnglish();
        String msg = newState
            ? (en ? "§6[Safari Hunt] §fRight sidebar HUD: §aENABLED"  : "§6[Safari Hunt] §fHUD latéral droit : §aACTIVÉ")
            : (en ? "§6[Safari Hunt] §fRight sidebar HUD: §cDISABLED" : "§6[Safari Hunt] §fHUD latéral droit : §cDÉSACTIVÉ");
        source.sendFeedback(class_2561.method_43470(msg));
        return 1;
    }

    /**
     * The root command has no requires(), so every player can open the screen and change the HUD.
     * Admin actions live in the separate subtree built above.
     */
    static LiteralArgumentBuilder<FabricClientCommandSource> buildSafariHuntRootCommand() {
        return ClientCommandManager.literal("safari-hunt")
                .executes(ctx -> {
                    SafariHuntScreen.openDeferred();
                    return 1;
                })
                .then(ClientCommandManager.literal("hud")
                        .executes(ctx -> executeSafariHuntHudToggle(ctx.getSource(), null))
                        .then(ClientCommandManager.literal("on")
                                .executes(ctx -> executeSafariHuntHudToggle(ctx.getSource(), true)))
                        .then(ClientCommandManager.literal("off")
                                .executes(ctx -> executeSafariHuntHudToggle(ctx.getSource(), false)))
                        .then(ClientCommandManager.literal("toggle")
                                .executes(ctx -> executeSafariHuntHudToggle(ctx.getSource(), null))))
                .then(ClientCommandManager.literal("menu")
                        .executes(ctx -> {
                            SafariHuntScreen.openDeferred();
                            return 1;
                        }));
    }

    /**
     * The source argument is not read here; the decision comes only from the client and the admin
     * roles. Local op needs a player entity, so with no player only the three remote roles can
     * grant access.
     */
    public static boolean canManageEventAdminQuick(FabricClientCommandSource source) {
        class_310 mc = class_310.method_1551();
        // The player must be present and pass either method_5687(2) or mc.method_1542(). Both are
        // checked only after the null test.
        boolean hasLocalOp = mc.field_1724 != null
                && (mc.field_1724.method_5687(2) || mc.method_1542());

        return hasLocalOp
                || ClientAdminPermissions.canGlobalAdmin()
                || ClientAdminPermissions.canPokeventAdmin()
                || ClientAdminPermissions.canEventMaker();
    }

    /**
     * All check* methods follow one pattern. On denial they send a red message, return false and
     * do not sync. On success they call SessionManager.sync() and return true, so callers must
     * stop when they get false.
     */
    public static boolean checkEventAdminPermission(FabricClientCommandSource source) {
        boolean canManage = canManageEventAdminQuick(source);
        if (!canManage) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande nécessite des droits d'administration événement (Global, Pokévent ou Event Maker) !"));
            return false;
        }
        SessionManager.sync();
        return true;
    }

    /**
     * Only the Pokévent admin role passes here. Global admin alone is not enough, unlike
     * checkCasesAdminPermission.
     */
    private static boolean checkAdminPermission(FabricClientCommandSource source) {
        boolean isAdmin = ClientAdminPermissions.canPokeventAdmin();
        if (!isAdmin) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande est strictement réservée aux administrateurs !"));
            return false;
        }
        SessionManager.sync();
        return true;
    }

    private static boolean checkGlobalAdminPermission(FabricClientCommandSource source) {
        boolean isGlobalAdmin = ClientAdminPermissions.canGlobalAdmin();
        if (!isGlobalAdmin) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande est strictement réservée aux administrateurs globaux !"));
            return false;
        }
        SessionManager.sync();
        return true;
    }

    /**
     * Either the Global or the Pokévent admin role is accepted.
     */
    private static boolean checkCasesAdminPermission(FabricClientCommandSource source) {
        boolean canCases = ClientAdminPermissions.canGlobalAdmin()
                || ClientAdminPermissions.canPokeventAdmin();
        if (!canCases) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande nécessite des droits d'administration (Global ou Pokévent) !"));
            return false;
        }
        SessionManager.sync();
        return true;
    }

    public static boolean checkParcoursAdminPermission(FabricClientCommandSource source) {
        boolean canManageParcours = ClientAdminPermissions.canManageParcours();
        if (!canManageParcours) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande nécessite d'être Administrateur Global ou Modérateur Parcours !"));
            return false;
        }
        SessionManager.sync();
        return true;
    }

    /**
     * Suggestions come from the standings of the current match. With no match, the list is empty
     * and nothing is suggested.
     */
    private static CompletableFuture<Suggestions> suggestPokeKartPlayers(SuggestionsBuilder builder) {
        PokeKartState.MatchData match = PokeKartState.match();
        List<String> names = match == null
                ? List.of()
                : match.standings.stream().map(PokeKartState.Standing::name).toList();
        return class_2172.method_9265(names, builder);
    }

    private static int forcePokeKartStart(FabricClientCommandSource source, String mode) {
        if (!checkParcoursAdminPermission(source)) return 0;
        // Only the exact string "COMPETITIVE" gets the ranked label; any other mode, including
        // null, is labelled quick. The mode is sent to the server unchanged.
        String label = "COMPETITIVE".equals(mode)
                ? PokeKartI18n.tr("classé", "ranked")
                : PokeKartI18n.tr("rapide", "quick");
        source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                "§7[PokeKart] Lancement admin " + label + " demandé...",
                "§7[PokeKart] Admin " + label + " start requested...")));
        PokeKartApiClient.adminForceStart(mode, json -> {
            // A null response, a missing "success" field or a false value all count as failure.
            boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean();
            if (ok) {
                // When the server omits player_count, the message shows 2 players.
                int players = json.has("player_count") ? json.get("player_count").getAsInt() : 2;
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        "§a[PokeKart] Coupe " + label + " forcée avec §f" + players + " §ajoueur(s). Roulette lancée.",
                        "§a[PokeKart] " + label + " Cup force-started with §f" + players + " §aplayer(s). Map roll started.")));
            } else {
                // A null response or a response with no "error" field falls back to the generic
                // connection or permission message.
                String error = json != null && json.has("error") ? json.get("error").getAsString()
                        : PokeKartI18n.tr("Erreur de connexion ou permissions.", "Connection or permission error.");
                source.sendFeedback(class_2561.method_43470("§c[PokeKart] " + error));
            }
        });
        return 1;
    }

    private static int cancelPokeKartMatch(FabricClientCommandSource source, String sessionId) {
        if (!checkParcoursAdminPermission(source)) return 0;
        PokeKartApiClient.adminCancelMatch(sessionId, json -> {
            // Only an explicit "cancelled": true counts as cancelled. Anything else is reported as
            // a neutral grey message, not a red error.
            boolean cancelled = json != null && json.has("cancelled") && json.get("cancelled").getAsBoolean();
            if (cancelled) {
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        "§e[PokeKart] Partie active annulée.",
                        "§e[PokeKart] Active match cancelled.")));
            } else {
                String error = json != null && json.has("error") ? json.get("error").getAsString()
                        : PokeKartI18n.tr("Aucune partie active.", "No active match.");
                source.sendFeedback(class_2561.method_43470("§7[PokeKart] " + error));
            }
        });
        return 1;
    }

    private static int setPokeKartRocketItems(FabricClientCommandSource source, Boolean enabled) {
        if (!checkParcoursAdminPermission(source)) return 0;
        // A null argument means query only. It reads the server config and reports the Rocket
        // setting without changing it.
        if (enabled == null) {
            PokeKartApiClient.fetchAdminConfig(json -> {
                JsonObject cfg = json != null
                        && json.has("config")
                        && json.get("config").isJsonObject()
                            ? json.getAsJsonObject("config")
                            : null;
                if (cfg == null) {
                    source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                            "§c[PokeKart] Configuration Rocket indisponible.",
                            "§c[PokeKart] Rocket configuration unavailable.")));
                    return;
                }
                // A missing rocket_items_enabled field counts as enabled, and any nonzero integer
                // counts as enabled. For example, 0 shows DISABLED while 1 or 2 shows ENABLED.
                boolean active = !cfg.has("rocket_items_enabled")
                        || cfg.get("rocket_items_enabled").getAsInt() != 0;
                source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                        active
                                ? "§a[PokeKart] Drops Rocket : ACTIVÉS."
                                : "§c[PokeKart] Drops Rocket : DÉSACTIVÉS.",
                        active
                                ? "§a[PokeKart] Rocket drops: ENABLED."
                                : "§c[PokeKart] Rocket drops: DISABLED.")));
            });
            return 1;
        }
        source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                enabled
                        ? "§7[PokeKart] Activation des futurs drops Rocket..."
                        : "§7[PokeKart] Désactivation des futurs drops Rocket...",
                enabled
                        ? "§7[PokeKart] Enabling future Rocket drops..."
                        : "§7[PokeKart] Disabling future Rocket drops...")));
        // The setting only affects future item boxes. The success message states that Rockets
        // already held or active are kept.
        PokeKartApiClient.adminSetRocketItems(enabled, json -> {
            boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean();
            if (!ok) {
                String error = json != null && json.has("error") ? json.get("error").getAsString()
                        : PokeKartI18n.tr("Configuration indisponible.", "Configuration unavailable.");
                source.sendFeedback(class_2561.method_43470("§c[PokeKart] " + error));
                return;
            }
            source.sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                    enabled
                            ? "§a[PokeKart] Les futurs cubes peuvent de nouveau donner une Rocket."
                            : "§e[PokeKart] Les futurs cubes ne donneront plus de Rocket. Les Rockets déjà tenues/actives sont conservées.",
                    enabled
                            ? "§a[PokeKart] Future item boxes can grant Rockets again."
                            : "§e[PokeKart] Future item boxes will no longer grant Rockets. Held/active Rockets are preserved.")));
        });
        return 1;
    }

    private static CompletableFuture<Suggestions> suggestPokeKartItems(SuggestionsBuilder builder) {
        // Blank ids are dropped so that no empty entry appears among the suggestions.
        List<String> ids = Arrays.stream(PokeKartItemType.values())
                .map(type -> type.id)
                .filter(id -> !id.isBlank())
                .toList();
        return class_2172.method_9265(ids, builder);
    }

    private static int givePokeKartItem(CommandContext<FabricClientCommandSource> ctx, boolean force) {
        if (!checkParcoursAdminPermission(ctx.getSource())) return 0;
        // "joueur" and "objet" must match the names of the registered string arguments, or
        // getString throws.
        String player = StringArgumentType.getString(ctx, "joueur");
        String item = StringArgumentType.getString(ctx, "objet");
        // An id that fromId maps to NONE is rejected here, before any request is sent.
        if (PokeKartItemType.fromId(item) == PokeKartItemType.NONE) {
            ctx.getSource().sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                    "§c[PokeKart] Objet inconnu : §f" + item,
                    "§c[PokeKart] Unknown item: §f" + item)));
            return 0;
        }

        ctx.getSource().sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                "§7[PokeKart] Attribution de §f" + item + " §7à §f" + player + "§7...",
                "§7[PokeKart] Giving §f" + item + " §7to §f" + player + "§7...")));

        PokeKartApiClient.adminGiveItem(player, item, force, json -> {
            // "grant" is required as well as "success", because the code below reads grant,
            // player_name, item and charges without further checks. A grant missing one of those
            // fields would throw inside the callback.
            boolean ok = json != null && json.has("success") && json.get("success").getAsBoolean()
                    && json.has("grant");
            if (!ok) {
                String error = json != null && json.has("error") ? json.get("error").getAsString()
                        : PokeKartI18n.tr("Erreur de connexion ou permissions.", "Connection or permission error.");
                ctx.getSource().sendFeedback(class_2561.method_43470("§c[PokeKart] " + error));
                return;
            }

            JsonObject grant = json.getAsJsonObject("grant");
            // The message uses the name and item returned by the server, not the ones typed, so it
            // shows what was actually granted.
            String grantedName = grant.get("player_name").getAsString();
            String grantedItem = grant.get("item").getAsString();
            int charges = grant.get("charges").getAsInt();
            // The charge count is shown only above 1. For example, charges = 3 appends " ×3",
            // while charges = 1 or 0 appends nothing.
            ctx.getSource().sendFeedback(class_2561.method_43470(PokeKartI18n.tr(
                    "§a[PokeKart] §f" + grantedName + " §aa reçu §e" + grantedItem
                            + (charges > 1 ? " ×" + charges : "") + "§a.",
                    "§a[PokeKart] §f" + grantedName + " §areceived §e" + grantedItem
                            + (charges > 1 ? " ×" + charges : "") + "§a.")));
        });
        return 1;
    }
}
