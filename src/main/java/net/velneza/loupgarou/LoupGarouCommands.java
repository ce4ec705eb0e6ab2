/*
 * Registers the client-side /werewolf command tree and carries out each subcommand, either locally
 * or by sending an asynchronous request through LoupGarouClient. Public subcommands toggle flags
 * in LoupGarouState or LoupGarouHud, print text in French or English depending on
 * LanguageUtil.isFrench, or set a pending flag that a tick listener later turns into an opened
 * screen. Admin subcommands sit under a branch gated by ClientAdminPermissions and check the
 * permission again when run. They then read the current game id and the local session UUID and
 * pass both to a request. Each reply is handed to handleAdminResponse, which prints success or the
 * server's error on the client thread. Player names typed as arguments are resolved to UUIDs from
 * LoupGarouState's player list, which also feeds tab completion.
 */
package net.velneza.loupgarou;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.session.SessionManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * All members are static, so the two pending flags are shared by every command execution and by
 * the tick listener that register installs.
 */
public class LoupGarouCommands {

    /**
     * Set by the bare /werewolf command and cleared by the tick listener once
     * LoupGarouLauncherScreen is opened. Setting it twice before the next tick still opens only
     * one screen, because the listener resets it after opening.
     */
    private static boolean pendingLauncherOpen = false;
    /**
     * Same handshake as pendingLauncherOpen, but for LoupGarouAdminMenuScreen. Only the admin menu
     * subcommand sets it, and only after checkAdminPermission has passed.
     */
    private static boolean pendingAdminMenuOpen = false;

    /**
     * Each call does two things: it adds the END_CLIENT_TICK listener that consumes the pending
     * flags, and it registers the literal tree. This pairing means the flags set by the commands
     * have a consumer.
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Screens are opened on the next client tick, after the chat screen has closed
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Both flags are checked in the same tick. When both are set, the launcher screen is
            // set first and the admin menu screen is set second.
            if (pendingLauncherOpen) {
                client.method_1507(new LoupGarouLauncherScreen());
                // Cleared right after opening, so one request opens one screen rather than
                // reopening it on every later tick.
                pendingLauncherOpen = false;
            }
            // Checked independently of the launcher flag, so an admin menu request is not lost
            // when both are pending at once.
            if (pendingAdminMenuOpen) {
                client.method_1507(new LoupGarouAdminMenuScreen());
                pendingAdminMenuOpen = false;
            }
        });
        // Root literal. Its own executes handles plain /werewolf with no subcommand, and each
        // .then adds a child literal or argument node.
        dispatcher.register(ClientCommandManager.literal("werewolf")
            // --- PUBLIC COMMANDS ---
            .executes(c -> {
                // SessionManager.checkAndWarn decides whether the menu may open. Returning 0 marks
                // the command as having done nothing, and in that case no flag is set.
                if (!SessionManager.checkAndWarn()) return 0;
                
                boolean isFr = LanguageUtil.isFrench();
                c.getSource().sendFeedback(class_2561.method_43470(isFr ? "§c[Loup-Garou] §7Ouverture du menu..." : "§c[Werewolf] §7Opening the menu..."));
                // Only the flag is set here; the actual screen change waits for the tick listener.
                pendingLauncherOpen = true;
                return 1;
            })
            .then(ClientCommandManager.literal("list").executes(c -> {
                displayPlayerList(c.getSource());
                return 1;
            }))
            .then(ClientCommandManager.literal("help").executes(c -> {
                displayHelp(c.getSource());
                return 1;
            }))
            .then(ClientCommandManager.literal("hud").executes(c -> {
                // toggleHud flips the HUD state inside LoupGarouHud and returns the new value,
                // which then selects the enabled or disabled wording.
                boolean enabled = LoupGarouHud.toggleHud();
                boolean isFr = LanguageUtil.isFrench();
                c.getSource().sendFeedback(class_2561.method_43470(
                    (isFr ? "§c[Loup-Garou] §7HUD Global " : "§c[Werewolf] §7Global HUD ") + 
                    (enabled ? (isFr ? "§aactivé" : "§aenabled") : (isFr ? "§cdésactivé" : "§cdisabled"))
                ));
                return 1;
            }))
            .then(ClientCommandManager.literal("hud-player-list").executes(c -> {
                // Computes the inverse of the current flag, stores it, then reports the stored
                // value. Running the command twice restores the original setting.
                boolean enabled = !LoupGarouState.isPlayerListEnabled();
                LoupGarouState.setPlayerListEnabled(enabled);
                boolean isFr = LanguageUtil.isFrench();
                c.getSource().sendFeedback(class_2561.method_43470(
                    (isFr ? "§c[Loup-Garou] §7Liste des joueurs " : "§c[Werewolf] §7Player list ") + 
                    (enabled ? (isFr ? "§aaffichée" : "§ashown") : (isFr ? "§cmasquée" : "§chidden"))
                ));
                return 1;
            }))
            .then(ClientCommandManager.literal("leave").executes(c -> {
                // Leaving needs an active game. getCurrentGameId is read before clearGame runs, so
                // the request still carries the id being left. The result of leaveGame is not
                // awaited; local state is cleared straight after the call.
                if (LoupGarouState.isInGame()) {
                    LoupGarouClient.leaveGame(LoupGarouState.getCurrentGameId(), class_310.method_1551().method_1548().method_44717().toString());
                    LoupGarouState.clearGame();
                    boolean isFr = LanguageUtil.isFrench();
                    c.getSource().sendFeedback(class_2561.method_43470(isFr ? "§c[Loup-Garou] §7Vous avez quitté la partie." : "§c[Werewolf] §7You have left the game."));
                } else c.getSource().sendError(class_2561.method_43470("§cVous n'êtes pas dans une partie."));
                return 1;
            }))
            .then(ClientCommandManager.literal("rules").executes(c -> {
                displayRules(c.getSource());
                return 1;
            }))
            .then(ClientCommandManager.literal("narrateur-chat").executes(c -> {
                // Same invert-store-report toggle as the player list, applied to the narrator chat
                // flag in LoupGarouState.
                boolean enabled = !LoupGarouState.isNarratorChatEnabled();
                LoupGarouState.setNarratorChatEnabled(enabled);
                boolean isFr = LanguageUtil.isFrench();
                c.getSource().sendFeedback(class_2561.method_43470(
                    (isFr ? "§c[Loup-Garou] §7Messages narrateur dans le chat : " : "§c[Werewolf] §7Narrator messages in chat: ") + 
                    (enabled ? (isFr ? "§aactivés" : "§aenabled") : (isFr ? "§cdésactivés" : "§cdisabled"))
                ));
                return 1;
            }))
            .then(ClientCommandManager.literal("tp").executes(c -> {
                // Acts only when a local player object exists. Without one, nothing is sent and no
                // message is printed, yet the command still returns 1.
                if (class_310.method_1551().field_1724 != null) {
                    // Sends a fixed warp command through the player's network handler, as if the
                    // player had typed it.
                    class_310.method_1551().field_1724.field_3944.method_45730("warp game14");
                    boolean isFr = LanguageUtil.isFrench();
                    c.getSource().sendFeedback(class_2561.method_43470(isFr ? "§c[Loup-Garou] §7Téléportation au lobby..." : "§c[Werewolf] §7Teleporting to lobby..."));
                }
                return 1;
            }))

            // --- ADMIN COMMANDS ---
            .then(ClientCommandManager.literal("admin")
                .requires(source -> ClientAdminPermissions.canWerewolfAdmin())
                .then(ClientCommandManager.literal("help").executes(c -> {
                    // This node is reachable only when the branch's requires check passed during
                    // parsing. displayAdminHelp still rechecks through checkAdminPermission, which
                    // also syncs the session.
                    displayAdminHelp(c.getSource());
                    return 1;
                }))
                .then(ClientCommandManager.literal("switch-states").executes(c -> {
                    // Both the switch-states and switch-states- literals run this same handler, so
                    // either spelling produces the same request.
                    executeAdminSwitchStates(c.getSource());
                    return 1;
                }))
                .then(ClientCommandManager.literal("switch-states-").executes(c -> {
                    executeAdminSwitchStates(c.getSource());
                    return 1;
                }))
                .then(ClientCommandManager.literal("menu").executes(c -> {
                    // Rechecks the permission, which also calls SessionManager.sync, before
                    // setting the admin menu flag. A failed check returns 0 and leaves the flag
                    // untouched.
                    if (!checkAdminPermission(c.getSource())) return 0;
                    boolean isFr = LanguageUtil.isFrench();
                    c.getSource().sendFeedback(class_2561.method_43470(isFr ? "§c[Loup-Garou] §7Ouverture du menu admin..." : "§c[Werewolf] §7Opening admin menu..."));
                    pendingAdminMenuOpen = true;
                    return 1;
                }))
                .then(ClientCommandManager.literal("kick")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((c, b) -> suggestPlayers(b))
                        .executes(c -> {
                            // StringArgumentType.word stops at whitespace, so the name is a single
                            // token. suggestPlayers only proposes completions; any word is
                            // accepted here and checked later by findUuidByName.
                            String target = StringArgumentType.getString(c, "player");
                            executeAdminKick(c.getSource(), target);
                            return 1;
                        })))
                .then(ClientCommandManager.literal("set_role")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((c, b) -> suggestPlayers(b))
                        .then(ClientCommandManager.argument("role", StringArgumentType.word())
                            .suggests((c, b) -> suggestRoles(b))
                            .executes(c -> {
                                String target = StringArgumentType.getString(c, "player");
                                String role = StringArgumentType.getString(c, "role");
                                // The role goes to the server exactly as typed. suggestRoles
                                // offers completions but does not restrict the value.
                                executeAdminSetRole(c.getSource(), target, role);
                                return 1;
                            }))))
                .then(ClientCommandManager.literal("force_start").executes(c -> {
                    // Besides the permission check, no local precondition is tested; the stored
                    // game id is sent as it is.
                    executeAdminForceStart(c.getSource());
                    return 1;
                }))
                .then(ClientCommandManager.literal("del").executes(c -> {
                    executeAdminDelete(c.getSource());
                    return 1;
                }))
                .then(ClientCommandManager.literal("reset").executes(c -> {
                    executeAdminReset(c.getSource());
                    return 1;
                }))
                .then(ClientCommandManager.literal("add-loot-spawn").executes(c -> {
                    // The spawn point is taken from the admin's position at the moment the command
                    // runs, read inside executeAdminAddLootSpawn.
                    executeAdminAddLootSpawn(c.getSource());
                    return 1;
                }))
                .then(ClientCommandManager.literal("add-house")
                    .then(ClientCommandManager.argument("name", StringArgumentType.word())
                        .then(ClientCommandManager.argument("radius", IntegerArgumentType.integer(1, 100))
                            .executes(c -> {
                                String name = StringArgumentType.getString(c, "name");
                                // IntegerArgumentType.integer(1, 100) makes Brigadier reject the
                                // command before this point when the radius is out of range. For
                                // example, 0 or 150 fails parsing and never reaches
                                // executeAdminAddHouse.
                                int radius = IntegerArgumentType.getInteger(c, "radius");
                                executeAdminAddHouse(c.getSource(), name, radius);
                                return 1;
                            }))))
                .then(ClientCommandManager.literal("skip-step").executes(c -> {
                    executeAdminSkipStep(c.getSource());
                    return 1;
                }))
                .then(ClientCommandManager.literal("item_spawn")
                    .then(ClientCommandManager.argument("item", StringArgumentType.word())
                        .suggests((c, b) -> suggestItems(b))
                        .executes(c -> {
                            // The item id is sent as typed. suggestItems lists candidates but does
                            // not limit the input.
                            String item = StringArgumentType.getString(c, "item");
                            executeAdminItemSpawn(c.getSource(), item);
                            return 1;
                        })))
                .then(ClientCommandManager.literal("give_wolf_point")
                    .then(ClientCommandManager.argument("amount", IntegerArgumentType.integer(-3, 3))
                        .executes(c -> {
                            // The parser bounds this to -3 through 3. Negative values are accepted
                            // and forwarded unchanged.
                            int amount = IntegerArgumentType.getInteger(c, "amount");
                            executeAdminGiveWolfPoint(c.getSource(), amount);
                            return 1;
                        })))
                .then(ClientCommandManager.literal("set_wolf_point")
                    .then(ClientCommandManager.argument("amount", IntegerArgumentType.integer(0, 5))
                        .executes(c -> {
                            // The parser bounds this to 0 through 5, so no negative total can be
                            // requested through this command.
                            int amount = IntegerArgumentType.getInteger(c, "amount");
                            executeAdminSetWolfPoint(c.getSource(), amount);
                            return 1;
                        })))
                .then(ClientCommandManager.literal("give_item")
                    .then(ClientCommandManager.argument("player", StringArgumentType.word())
                        .suggests((c, b) -> suggestPlayers(b))
                        .then(ClientCommandManager.argument("item", StringArgumentType.word())
                            .suggests((c, b) -> suggestItems(b))
                            .executes(c -> {
                                String target = StringArgumentType.getString(c, "player");
                                String item = StringArgumentType.getString(c, "item");
                                // Both the target and the item arrive as single words. The target
                                // is resolved to a UUID before any request is made.
                                executeAdminGiveItem(c.getSource(), target, item);
                                return 1;
                            }))))
            )
        );
    }

    /**
     * Prints a header with the player count, then one line per player with the username and an
     * alive or dead tag. Outside a game it prints only an error and returns.
     */
    private static void displayPlayerList(FabricClientCommandSource source) {
        boolean isFr = LanguageUtil.isFrench();
        if (!LoupGarouState.isInGame()) {
            source.sendError(class_2561.method_43470(isFr ? "§cVous n'êtes pas dans une partie." : "§cYou are not in a game."));
            return;
        }
        List<LoupGarouState.GamePlayer> players = LoupGarouState.getPlayers();
        // The /32 is fixed text, and the number before it is the list size. For example, 5 players
        // produce (5/32).
        source.sendFeedback(class_2561.method_43470(isFr ? "§6§l─── JOUEURS L.G. (" + players.size() + "/32) ───" : "§6§l─── L.G. PLAYERS (" + players.size() + "/32) ───"));
        for (LoupGarouState.GamePlayer p : players) {
            // The status is picked first by language and then by isAlive, giving four possible
            // tags.
            String status = isFr ? (p.isAlive ? "§a[VIVANT]" : "§c[MORT]") : (p.isAlive ? "§a[ALIVE]" : "§c[DEAD]");
            source.sendFeedback(class_2561.method_43470(" §f• " + p.username + " " + status));
        }
    }

    /**
     * Sends eight lines in French or in English depending on LanguageUtil.isFrench. Each
     * sendFeedback call becomes one chat line, so the prohibited list spans two lines, the second
     * indented as a continuation.
     */
    private static void displayRules(FabricClientCommandSource source) {
        boolean isFr = LanguageUtil.isFrench();
        if (isFr) {
            source.sendFeedback(class_2561.method_43470("§6§l─── RÈGLES DU LOUP-GAROU ───"));
            source.sendFeedback(class_2561.method_43470("§e• Objectif:§f Éliminez l'équipe adverse (Village ou Loups)."));
            source.sendFeedback(class_2561.method_43470("§e• Chat:§f Le chat est restreint aux participants. Pas de spoil de rôle !"));
            source.sendFeedback(class_2561.method_43470("§e• Cycle:§f Jour (Vote/Discussions) et Nuit (Actions de rôle)."));
            source.sendFeedback(class_2561.method_43470("§e• Mort:§f Si vous êtes hors de votre maison à la tombée de la nuit, vous mourez."));
            source.sendFeedback(class_2561.method_43470("§c• INTERDIT:§f Parler sans chuchoter la journée, parler durant la nuit (écran noir),"));
            // Uses escape sequences instead of literal characters. The leading spaces line the
            // text up under the bullet above.
            source.sendFeedback(class_2561.method_43470("\u00a7c           \u00a7fFreecam, triche, ghosting, ou r\u00e9v\u00e9ler son r\u00f4le."));
            source.sendFeedback(class_2561.method_43470("§7Tapez §f/werewolf leave§7 pour quitter ou utilisez le menu du lobby."));
        } else {
            source.sendFeedback(class_2561.method_43470("§6§l─── WEREWOLF RULES ───"));
            source.sendFeedback(class_2561.method_43470("§e• Objective:§f Eliminate the opposing team (Village or Wolves)."));
            source.sendFeedback(class_2561.method_43470("§e• Chat:§f Chat is restricted to participants. No role spoiling!"));
            source.sendFeedback(class_2561.method_43470("§e• Cycle:§f Day (Vote/Discussion) and Night (Role actions)."));
            source.sendFeedback(class_2561.method_43470("§e• Death:§f If you are outside your house at nightfall, you die."));
            source.sendFeedback(class_2561.method_43470("§c• PROHIBITED:§f Talking without whispering during day, talking during night,"));
            source.sendFeedback(class_2561.method_43470("\u00a7c            \u00a7fFreecam, cheating, ghosting, or revealing your role."));
            source.sendFeedback(class_2561.method_43470("§7Type §f/werewolf leave§7 to quit or use the lobby menu."));
        }
    }

    /**
     * Lists only the public subcommands, in the language chosen by LanguageUtil.isFrench, framed
     * by a red header and a matching closing rule.
     */
    private static void displayHelp(FabricClientCommandSource source) {
        boolean isFr = LanguageUtil.isFrench();
        if (isFr) {
            source.sendFeedback(class_2561.method_43470("§c§l─── COMMANDES LOUP-GAROU ───"));
            source.sendFeedback(class_2561.method_43470("§e/werewolf list§f : Affiche la liste et l'état des joueurs."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf hud§f : Active/Désactive le HUD global (tout)."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf hud-player-list§f : Active/Désactive la liste des joueurs à droite."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf narrateur-chat§f : Active/Désactive le narrateur dans le chat."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf leave§f : Quitte la partie actuelle."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf tp§f : Se téléporte au lobby du jeu."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf rules§f : Affiche les règles rapides du jeu."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf help§f : Affiche ce menu d'aide."));
            // Closing rule made of box-drawing characters, in the same colour and bold style as
            // the header.
            source.sendFeedback(class_2561.method_43470("\u00a7c\u00a7l\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
        } else {
            source.sendFeedback(class_2561.method_43470("§c§l─── WEREWOLF COMMANDS ───"));
            source.sendFeedback(class_2561.method_43470("§e/werewolf list§f : Displays the player list and status."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf hud§f : Enable/Disable the global HUD (all)."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf hud-player-list§f : Enable/Disable the player list on the right."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf narrateur-chat§f : Enable/Disable narrator in chat."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf leave§f : Quit the current game."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf tp§f : Teleports to the game lobby."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf rules§f : Displays quick game rules."));
            source.sendFeedback(class_2561.method_43470("§e/werewolf help§f : Displays this help menu."));
            source.sendFeedback(class_2561.method_43470("\u00a7c\u00a7l\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
        }
    }

    /**
     * Prints French text whatever LanguageUtil reports, and only after checkAdminPermission
     * passes. If the check fails, its own error is the only output.
     */
    private static void displayAdminHelp(FabricClientCommandSource source) {
        if (!checkAdminPermission(source)) return;
        source.sendFeedback(class_2561.method_43470("§4§l─── COMMANDES ADMIN L.G. ───"));
        source.sendFeedback(class_2561.method_43470("§c/werewolf admin menu§f : Ouvrir le menu admin GUI."));
        source.sendFeedback(class_2561.method_43470("§c/werewolf admin kick <joueur>§f : Expulse un joueur."));
        source.sendFeedback(class_2561.method_43470("§c/werewolf admin set_role <joueur> <rôle>§f : Modifie le rôle."));
        source.sendFeedback(class_2561.method_43470("§c/werewolf admin force_start§f : Force le lancement."));
        source.sendFeedback(class_2561.method_43470("§c/werewolf admin del§f : Reset/Supprime la partie."));
        source.sendFeedback(class_2561.method_43470("§c/werewolf admin item_spawn <item>§f : Spawn au sol."));
        source.sendFeedback(class_2561.method_43470("§c/werewolf admin give_item <player> <item>§f : Donne à un joueur."));
        source.sendFeedback(class_2561.method_43470("§c/werewolf admin give_wolf_point <x>§f : Ajoute des points."));
        source.sendFeedback(class_2561.method_43470("§c/werewolf admin set_wolf_point <x>§f : Définit les points."));
        source.sendFeedback(class_2561.method_43470("§c/werewolf admin switch-states§f : Ferme ou ouvre le jeu."));
        source.sendFeedback(class_2561.method_43470("§c/werewolf admin help§f : Affiche cet aide."));
        source.sendFeedback(class_2561.method_43470("\u00a74\u00a7l\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
    }
    
    /**
     * Maps each current player to their username and passes the stream, with the builder, to
     * class_2172.method_9264 to build the suggestion future. An empty player list yields no names
     * to offer.
     */
    private static CompletableFuture<Suggestions> suggestPlayers(SuggestionsBuilder b) {
        return class_2172.method_9264(LoupGarouState.getPlayers().stream().map(p -> p.username), b);
    }

    private static CompletableFuture<Suggestions> suggestRoles(SuggestionsBuilder b) {
        // A fixed list of role identifiers, used only for tab completion of set_role.
        return class_2172.method_9264(Stream.of("loup", "loup_blanc", "villageois", "voyante", "chasseur", "sorciere", "cupidon", "voleur", "tireur_de_carte", "petite_fille", "joueur_flute", "ange", "ancien", "renard", "corbeau", "infect_pere", "montreur_ours", "salvateur"), b);
    }

    private static CompletableFuture<Suggestions> suggestItems(SuggestionsBuilder b) {
        // A fixed list of item identifiers offered for item_spawn and give_item, including none.
        // Typed values outside this list are still accepted.
        return class_2172.method_9264(Stream.of("fusil", "bouclier", "detecteur", "corne_vagabond", "none"), b);
    }

    /**
     * Resolves the name to a UUID locally before any request. Only players present in
     * LoupGarouState's list can be targeted; an unknown name prints an error and nothing is sent.
     */
    private static void executeAdminKick(FabricClientCommandSource source, String username) {
        if (!checkAdminPermission(source)) return;
        // The admin identity sent with each request is the local session UUID, converted to a
        // string.
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        String gameId = LoupGarouState.getCurrentGameId();
        
        String targetUuid = findUuidByName(username);
        boolean isFr = LanguageUtil.isFrench();
        if (targetUuid == null) {
            source.sendError(class_2561.method_43470(isFr ? "§cJoueur '" + username + "' non trouvé." : "§cPlayer '" + username + "' not found."));
            return;
        }

        // thenAccept runs when the request completes, which may be on another thread.
        // handleAdminResponse takes care of moving the output to the client thread.
        LoupGarouClient.adminKick(gameId, adminUuid, targetUuid).thenAccept(resp -> 
            handleAdminResponse(source, resp, isFr ? "Joueur " + username + " expulsé." : "Player " + username + " kicked.")
        );
    }

    /**
     * Same lookup-then-request flow as the kick command. The success text, which includes the role
     * as typed, is built before the reply arrives.
     */
    private static void executeAdminSetRole(FabricClientCommandSource source, String username, String role) {
        if (!checkAdminPermission(source)) return;
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        String gameId = LoupGarouState.getCurrentGameId();
        
        String targetUuid = findUuidByName(username);
        boolean isFr = LanguageUtil.isFrench();
        if (targetUuid == null) {
            source.sendError(class_2561.method_43470(isFr ? "§cJoueur '" + username + "' non trouvé." : "§cPlayer '" + username + "' not found."));
            return;
        }

        LoupGarouClient.adminSetRole(gameId, adminUuid, targetUuid, role).thenAccept(resp -> 
            handleAdminResponse(source, resp, isFr ? "Rôle de " + username + " mis à jour (" + role + ")." : username + "'s role updated (" + role + ").")
        );
    }

    /**
     * Sends the stored game id and the admin UUID. The confirmation is shown only if the reply
     * reports success.
     */
    private static void executeAdminForceStart(FabricClientCommandSource source) {
        if (!checkAdminPermission(source)) return;
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        String gameId = LoupGarouState.getCurrentGameId();
        boolean isFr = LanguageUtil.isFrench();
        LoupGarouClient.adminForceStart(gameId, adminUuid).thenAccept(resp -> 
            handleAdminResponse(source, resp, isFr ? "Lancement forcé !" : "Force start triggered!")
        );
    }

    /**
     * Same shape as force start, with a different request and a different success message.
     */
    private static void executeAdminReset(FabricClientCommandSource source) {
        if (!checkAdminPermission(source)) return;
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        String gameId = LoupGarouState.getCurrentGameId();
        boolean isFr = LanguageUtil.isFrench();
        LoupGarouClient.adminReset(gameId, adminUuid).thenAccept(resp -> 
            handleAdminResponse(source, resp, isFr ? "Partie réinitialisée." : "Game reset.")
        );
    }

    /**
     * Unlike the other game-scoped handlers, this one tests the stored game id before sending
     * anything.
     */
    private static void executeAdminDelete(FabricClientCommandSource source) {
        if (!checkAdminPermission(source)) return;
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        String gameId = LoupGarouState.getCurrentGameId();
        boolean isFr = LanguageUtil.isFrench();
        
        // Without a current game id, the handler prints an error and sends no request.
        if (gameId == null) {
            source.sendError(class_2561.method_43470(isFr ? "§cErreur: Vous n'êtes dans aucune partie." : "§cError: You are not in any game."));
            return;
        }

        // The local game is cleared inside the callback, after the response has been handed to
        // handleAdminResponse. The stored id therefore stays set until the server has answered.
        LoupGarouClient.adminDelete(gameId, adminUuid).thenAccept(resp -> {
            handleAdminResponse(source, resp, isFr ? "Partie supprimée de la base de données." : "Game deleted from the database.");
            LoupGarouState.clearGame();
        });
    }

    private static void executeAdminItemSpawn(FabricClientCommandSource source, String itemId) {
        if (!checkAdminPermission(source)) return;
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        String gameId = LoupGarouState.getCurrentGameId();
        // Coordinates start at 0, 0, 0 and are replaced by the player's x, y and z when a player
        // exists. The request is sent in either case.
        double x = 0, y = 0, z = 0;
        
        if (class_310.method_1551().field_1724 != null) {
            x = class_310.method_1551().field_1724.method_23317();
            y = class_310.method_1551().field_1724.method_23318();
            z = class_310.method_1551().field_1724.method_23321();
        }

        boolean isFr = LanguageUtil.isFrench();
        // The success text names the item as typed and refers to the admin's position.
        LoupGarouClient.adminItemSpawn(gameId, adminUuid, itemId, x, y, z).thenAccept(resp -> 
            handleAdminResponse(source, resp, isFr ? "Item '" + itemId + "' spawné à votre position." : "Item '" + itemId + "' spawned at your position.")
        );
    }

    private static void executeAdminGiveWolfPoint(FabricClientCommandSource source, int amount) {
        if (!checkAdminPermission(source)) return;
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        String gameId = LoupGarouState.getCurrentGameId();
        // The amount is printed as passed, so -2 produces the message beginning with -2 point(s).
        LoupGarouClient.adminGiveWolfPoint(gameId, adminUuid, amount).thenAccept(resp -> 
            handleAdminResponse(source, resp, amount + " point(s) loups ajoutés.")
        );
    }

    private static void executeAdminSetWolfPoint(FabricClientCommandSource source, int amount) {
        if (!checkAdminPermission(source)) return;
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        String gameId = LoupGarouState.getCurrentGameId();
        boolean isFr = LanguageUtil.isFrench();
        // The message repeats the value sent; for example, 3 reads as wolf points set to 3.
        LoupGarouClient.adminSetWolfPoint(gameId, adminUuid, amount).thenAccept(resp -> 
            handleAdminResponse(source, resp, isFr ? "Points loups définis à " + amount + "." : "Wolf points set to " + amount + ".")
        );
    }

    private static void executeAdminGiveItem(FabricClientCommandSource source, String username, String itemId) {
        if (!checkAdminPermission(source)) return;
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        String gameId = LoupGarouState.getCurrentGameId();
        
        // Resolution happens before the language is read. An unknown target stops the handler, and
        // no request is made.
        String targetUuid = findUuidByName(username);
        boolean isFr = LanguageUtil.isFrench();
        if (targetUuid == null) {
            source.sendError(class_2561.method_43470(isFr ? "§cJoueur '" + username + "' non trouvé." : "§cPlayer '" + username + "' not found."));
            return;
        }

        LoupGarouClient.adminGiveItem(gameId, adminUuid, targetUuid, itemId).thenAccept(resp -> 
            handleAdminResponse(source, resp, isFr ? "Item '" + itemId + "' donné à " + username + "." : "Item '" + itemId + "' given to " + username + ".")
        );
    }

    /**
     * Matches usernames case-insensitively, and the first match wins. With players Wolf1 and
     * wolf1, typing WOLF1 returns whichever comes first in getPlayers order. It returns null when
     * nothing matches, which callers report as player not found.
     */
    private static String findUuidByName(String name) {
        return LoupGarouState.getPlayers().stream()
            .filter(p -> p.username.equalsIgnoreCase(name))
            .map(p -> p.uuid)
            .findFirst().orElse(null);
    }

    /**
     * Uses the same position pattern as item_spawn: zeros, replaced by the player's coordinates
     * when a player exists.
     */
    private static void executeAdminAddLootSpawn(FabricClientCommandSource source) {
        if (!checkAdminPermission(source)) return;
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        String gameId = LoupGarouState.getCurrentGameId();
        double x = 0, y = 0, z = 0;
        if (class_310.method_1551().field_1724 != null) {
            x = class_310.method_1551().field_1724.method_23317();
            y = class_310.method_1551().field_1724.method_23318();
            z = class_310.method_1551().field_1724.method_23321();
        }
        boolean isFr = LanguageUtil.isFrench();
        LoupGarouClient.adminAddLootSpawn(gameId, adminUuid, x, y, z).thenAccept(resp -> 
            handleAdminResponse(source, resp, isFr ? "Point de spawn d'item ajouté à votre position." : "Item spawn point added at your position.")
        );
    }

    /**
     * The radius has already been limited to 1 through 100 by the parser. The name is a single
     * word.
     */
    private static void executeAdminAddHouse(FabricClientCommandSource source, String name, int radius) {
        if (!checkAdminPermission(source)) return;
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        String gameId = LoupGarouState.getCurrentGameId();
        double x = 0, y = 0, z = 0;
        if (class_310.method_1551().field_1724 != null) {
            x = class_310.method_1551().field_1724.method_23317();
            y = class_310.method_1551().field_1724.method_23318();
            z = class_310.method_1551().field_1724.method_23321();
        }
        boolean isFr = LanguageUtil.isFrench();
        // The success text echoes both the name and the radius, e.g. House 'a' (Radius: 10).
        LoupGarouClient.adminAddHouse(gameId, adminUuid, name, radius, x, y, z).thenAccept(resp -> 
            handleAdminResponse(source, resp, isFr ? "Maison '" + name + "' (Rayon: " + radius + ") ajoutée à votre position." : "House '" + name + "' (Radius: " + radius + ") added at your position.")
        );
    }

    /**
     * Sends the stored game id and the admin UUID. The message is shown only on a successful
     * reply.
     */
    private static void executeAdminSkipStep(FabricClientCommandSource source) {
        if (!checkAdminPermission(source)) return;
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        String gameId = LoupGarouState.getCurrentGameId();
        boolean isFr = LanguageUtil.isFrench();
        LoupGarouClient.adminSkipStep(gameId, adminUuid).thenAccept(resp -> 
            handleAdminResponse(source, resp, isFr ? "Étape passée !" : "Step skipped!")
        );
    }

    /**
     * Acts on the whole game rather than one match, so no game id is read or sent, only the admin
     * UUID.
     */
    private static void executeAdminSwitchStates(FabricClientCommandSource source) {
        if (!checkAdminPermission(source)) return;
        String adminUuid = class_310.method_1551().method_1548().method_44717().toString();
        boolean isFr = LanguageUtil.isFrench();
        
        LoupGarouClient.adminSwitchStates(adminUuid).thenAccept(resp -> {
            // closed is true only when resp is non-null, has the key, and the key's value is true.
            // A reply of {"success":true,"closed":true} selects the closed message. A reply
            // without the key selects the open message.
            boolean closed = resp != null && resp.has("closed") && resp.get("closed").getAsBoolean();
            String successMsg = closed 
                ? (isFr ? "Le jeu est désormais fermé (les lobbies ne peuvent plus être rejoints)." : "The game is now closed (lobbies cannot be joined).")
                : (isFr ? "Le jeu est désormais ouvert." : "The game is now open.");
            // The chosen message appears only when success is true; otherwise the error branch
            // replaces it.
            handleAdminResponse(source, resp, successMsg);
        });
    }

    /**
     * Treats a reply as successful only when resp is non-null, has a success key, and that key's
     * value is true. Anything else, including a null resp or success false, takes the error
     * branch.
     */
    private static void handleAdminResponse(FabricClientCommandSource source, JsonObject resp, String successMsg) {
        // Responses arrive off-thread; messages are sent on the client thread
        class_310.method_1551().execute(() -> {
            boolean isFr = LanguageUtil.isFrench();
            // For example, {"success":true} prints SUCCESS followed by the prepared message, while
            // {"success":false,"error":"x"} prints ERROR: x.
            if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                source.sendFeedback(class_2561.method_43470("§a§lSUCCESS: §7" + successMsg));
            } else {
                // The server's error string is used when present. Otherwise a localized fallback
                // suggests checking admin rights.
                String error = (resp != null && resp.has("error")) ? resp.get("error").getAsString() : (isFr ? "Erreur inconnue (Vérifiez si vous êtes admin)" : "Unknown error (Check if you are admin)");
                source.sendError(class_2561.method_43470((isFr ? "§c§lERREUR: §7" : "§c§lERROR: §7") + error));
            }
        });
    }

    /**
     * Returns false and prints a French error when canWerewolfAdmin is false. On success it calls
     * SessionManager.sync before returning true, so each permitted admin action first syncs the
     * session.
     */
    private static boolean checkAdminPermission(FabricClientCommandSource source) {
        boolean isAdmin = ClientAdminPermissions.canWerewolfAdmin();
        if (!isAdmin) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur: Cette commande est strictement réservée aux administrateurs !"));
            return false;
        }
        // Runs only on the permitted path; a refused command never triggers a sync.
        SessionManager.sync();
        return true;
    }
}
