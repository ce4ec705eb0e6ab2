/*
 * Client-side handling for the werewolf game: register() adds an end-of-tick handler and a
 * block-use callback that turn world clicks, a held F key and a remote config into game actions
 * and screens. tick refreshes the lectern coordinates from LoupGarouClient.fetchConfig into static
 * fields that isNearPupitre and onUseBlock read. It also adjusts other players' visibility from
 * LoupGarouState, swaps the lectern screen for LoupGarouMenuScreen near those coordinates, and
 * sends F presses to the wolf claw or the held item. Targeted items go through handleTargetedItem,
 * which reads the crosshair entity, calls LoupGarouClient.doAction and updates LoupGarouState on
 * success.
 */
package net.velneza.loupgarou;

import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_3722;
import net.minecraft.class_3935;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.lwjgl.glfw.GLFW;

public class LoupGarouInteractionHandler {

    /**
     * Lectern position parsed from the config's pupitre_coords. It is written from the fetchConfig
     * callback and read by isNearPupitre and by the exact-block match in onUseBlock; both ignore
     * it while hasPupitreCoords is false.
     */
    private static double pupitreX = 0, pupitreY = 0, pupitreZ = 0;
    private static boolean hasPupitreCoords = false;
    /**
     * Starting at 0 makes the first tick that has a world and a player fetch the config at once.
     */
    private static long lastFetchTime = 0;
    /**
     * One debounce shared by the claw and every held item, so any F action blocks all the others
     * for a second.
     */
    private static long lastDetecteurUse = 0;

    /**
     * Each call adds another listener to both events, so calling this twice would run tick and
     * onUseBlock twice per event.
     */
    public static void register() {
        UseBlockCallback.EVENT.register(LoupGarouInteractionHandler::onUseBlock);
        ClientTickEvents.END_CLIENT_TICK.register(LoupGarouInteractionHandler::tick);
    }

    private static void tick(class_310 client) {
        // Both the world and the local player are dereferenced below and in
        // updatePlayerVisibility, so nothing runs until both exist.
        if (client.field_1687 == null || client.field_1724 == null) return;
        updatePlayerVisibility(client);

        long now = System.currentTimeMillis();
        // Refetches at most once per 100000 ms (100 s). The timestamp is set before the request,
        // so a slow or failed fetch is not retried until the next window.
        if (now - lastFetchTime > 100000) {
            lastFetchTime = now;
            LoupGarouClient.fetchConfig().thenAccept(config -> {
                if (config.has("success") && config.get("success").getAsBoolean()) {
                    // A missing or JSON-null pupitre_coords becomes an empty string, which clears
                    // hasPupitreCoords. A response without success true leaves the previous
                    // coordinates in place.
                    String coords = (config.has("pupitre_coords") && !config.get("pupitre_coords").isJsonNull())
                        ? config.get("pupitre_coords").getAsString() : "";
                    if (!coords.isEmpty()) {
                        // Expects exactly three comma-separated numbers: "120, 64, -35" gives
                        // 120.0, 64.0 and -35.0 after trimming. Any other count, or a value that
                        // fails to parse, leaves hasPupitreCoords as it was.
                        String[] parts = coords.split(",");
                        if (parts.length == 3) {
                            try {
                                pupitreX = Double.parseDouble(parts[0].trim());
                                pupitreY = Double.parseDouble(parts[1].trim());
                                pupitreZ = Double.parseDouble(parts[2].trim());
                                hasPupitreCoords = true;
                            } catch (Exception ignored) {}
                        }
                    } else {
                        hasPupitreCoords = false;
                    }
                }
            });
        }

        // Block Lectern via Screen check
        if (client.field_1755 instanceof class_3935 && hasPupitreCoords) {
            class_2338 pos = client.field_1724.method_24515();
            // The open lectern screen is replaced only inside the isNearPupitre box around the
            // configured lectern; lecterns elsewhere keep their normal screen.
            if (isNearPupitre(pos)) {
                VelneZaDiagnostics.info("[LoupGarou] Blocking LecternScreen and opening LG menu.");
                client.method_1507(new LoupGarouMenuScreen());
            }
        }

        // F is read straight from GLFW on every tick, only with no screen open, during a game and
        // while the local player is alive. Holding F repeats the action each time the 1000 ms
        // debounce runs out.
        if (client.field_1755 == null && LoupGarouState.isInGame() && LoupGarouState.isAlive()) {
            long handle = client.method_22683().method_4490();
            if (GLFW.glfwGetKey(handle, GLFW.GLFW_KEY_F) == GLFW.GLFW_PRESS) {
                // Debounce F (1000ms minimum between uses)
                if (System.currentTimeMillis() - lastDetecteurUse < 1000) return;

                // Wolf claw: allowed only if it has not been used yet
                boolean isNight = "night".equals(LoupGarouState.getPhase());
                // A day count of 0 never qualifies; the claw needs a count of at least 1.
                boolean isDay2Plus = LoupGarouState.getDayCount() >= 1;
                int playerCount = LoupGarouState.getPlayers().size();
                int wolfPts = LoupGarouState.getWolfPoints();
                boolean isLoupBlanc = "loup_blanc".equals(LoupGarouState.getPlayerRole());
                
                // Si le jeu a 18 joueurs ou plus, la griffe nécessite 1 point de loup (sauf pour le Loup Blanc)
                boolean hasPointsIfLargeGame = (playerCount < 18) || (wolfPts >= 1) || isLoupBlanc;

                // Example: at night with day count 2, 20 players, 0 wolf points and role loup,
                // hasPointsIfLargeGame is false, so the claw is inactive and the held item is
                // tried instead. With 17 players, or as loup_blanc, it would be active. Once
                // isWolfClawUsed is true the claw never fires.
                boolean clawActive = isNight && isDay2Plus && hasPointsIfLargeGame && !LoupGarouState.isWolfClawUsed();
                // The claw takes precedence: while it is active, a wolf's F press never reaches
                // the held item.
                if (LoupGarouState.isWolf() && clawActive) {
                    lastDetecteurUse = System.currentTimeMillis();
                    handleTargetedItem(client, "griffe");
                    return;
                }

                String itemId = LoupGarouState.getItemId();
                if (itemId != null && !itemId.isEmpty()) {
                    // The debounce is stamped for any non-empty item id, including ids with no
                    // branch below, which then do nothing.
                    lastDetecteurUse = System.currentTimeMillis();
                    if ("fusil".equals(itemId) || "detecteur".equals(itemId)) {
                        handleTargetedItem(client, itemId);
                    } else if ("bouclier".equals(itemId)) {
                        // When the current day count equals getLastShieldUseDay, the protection
                        // screen is refused and only the message is shown.
                        if (LoupGarouState.getDayCount() == LoupGarouState.getLastShieldUseDay()) {
                            boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                            client.field_1724.method_7353(class_2561.method_43470(isFr ? "§cVous avez déjà sélectionné un joueur à protéger aujourd'hui." : "§cYou have already selected a player to protect today."), true);
                            return;
                        }
                        client.execute(() -> client.method_1507(new LoupGarouNightActionScreen("bouclier")));
                    } else if ("corne_vagabond".equals(itemId)) {
                        String phase = LoupGarouState.getPhase();
                        String sub = LoupGarouState.getSubPhase();
                        // The horn is refused for the whole night phase, and for the sunset,
                        // wakeup and repas sub-phases whatever the phase.
                        boolean forbidden = "night".equals(phase) || "sunset".equals(sub) || "wakeup".equals(sub) || "repas".equals(sub);
                        
                        if (forbidden) {
                            boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                            String msg = isFr ? "§cCe n'est pas le moment d'utiliser la corne !" : "§cNow is not the time to use the horn!";
                            client.field_1724.method_7353(class_2561.method_43470(msg), true);
                            return;
                        }
                        
                        // On success the held item is cleared with updateMyItem(null). On failure
                        // the server's error is shown through client.execute, or a generic one
                        // when the response is null or carries none.
                        LoupGarouClient.doAction(LoupGarouState.getCurrentGameId(), client.field_1724.method_5667().toString(), "corne_vagabond", null).thenAccept(resp -> {
                            if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                                LoupGarouState.updateMyItem(null);
                            } else {
                                boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                                String err = (resp != null && resp.has("error")) ? resp.get("error").getAsString() : (isFr ? "Erreur" : "Error");
                                client.execute(() -> client.field_1724.method_7353(class_2561.method_43470("§c" + err), true));
                            }
                        });
                    }
                }
            }
        }
    }

    private static void handleTargetedItem(class_310 client, String itemId) {
        // Reach limit for the aimed player: 5.0 blocks for the claw, 3.0 for the rifle and the
        // detector.
        double maxDist = "griffe".equals(itemId) ? 5.0 : 3.0;

        // Only an entity hit under the crosshair (type field_1331) is accepted. A block hit, a
        // miss or a null result shows the same "Target a player" message as a non-player entity.
        if (client.field_1765 != null && client.field_1765.method_17783() == class_239.class_240.field_1331) {
            class_3966 eh = (class_3966) client.field_1765;
            class_1297 targetEntity = eh.method_17782();
            if (targetEntity instanceof class_1657 targetPlayer) {
                // Straight-line distance between the two positions. For example, 3 blocks apart
                // horizontally and 1 vertically gives about 3.16, which passes for the claw but
                // not for the rifle or the detector.
                double dist = client.field_1724.method_19538().method_1022(targetPlayer.method_19538());
                if (dist > maxDist) {
                    boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                    client.field_1724.method_7353(class_2561.method_43470(isFr ? "§cLa cible est trop loin." : "§cTarget is too far."), true);
                    return;
                }
                // UUIDs are sent without dashes and in lower case, the same form used to key
                // getPlayerLookup in updatePlayerVisibility.
                String targetUuid = targetPlayer.method_5667().toString().replace("-", "").toLowerCase();
                // Action names sent to the server: fusil maps to shoot, griffe to wolf_claw, and
                // anything else to detecteur.
                String action = "fusil".equals(itemId) ? "shoot" : "griffe".equals(itemId) ? "wolf_claw" : "detecteur";
                
                String gameId = LoupGarouState.getCurrentGameId();
                if (gameId == null || gameId.isEmpty()) {
                    boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                    client.field_1724.method_7353(class_2561.method_43470(isFr ? "§cErreur: Aucune partie en cours." : "§cError: No game in progress."), true);
                    return;
                }

                LoupGarouClient.doAction(gameId, client.field_1724.method_5667().toString().replace("-", "").toLowerCase(), action, targetUuid).whenComplete((resp, ex) -> {
                    // A request that completes exceptionally reports the exception message and
                    // changes no state.
                    if (ex != null) {
                        boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                        client.execute(() -> client.field_1724.method_7353(class_2561.method_43470((isFr ? "§cErreur réseau: " : "§cNetwork error: ") + ex.getMessage()), true));
                        return;
                    }
                    // Success spends the resource: the claw is marked used, and any other item is
                    // cleared from the player's slot. The narrator line is pushed only when the
                    // response carries a message.
                    if (resp != null && resp.has("success") && resp.get("success").getAsBoolean()) {
                        if (resp.has("message")) {
                            boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                            String prefix = "fusil".equals(itemId) ? (isFr ? "§c§l[Fusil] " : "§c§l[Rifle] ") : 
                                            "griffe".equals(itemId) ? (isFr ? "§c§l[Griffe] " : "§c§l[Claw] ") : 
                                            (isFr ? "§b§l[Détecteur] " : "§b§l[Detector] ");
                            LoupGarouNarrator.pushMessage(prefix + "§f" + resp.get("message").getAsString(), true, "action");
                        }
                        if ("griffe".equals(itemId)) {
                            LoupGarouState.setWolfClawUsed(true);
                        } else {
                            LoupGarouState.updateMyItem(null);
                        }
                    } else {
                        boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                        String err = (resp != null && resp.has("error")) ? resp.get("error").getAsString() : (isFr ? "Erreur inconnue" : "Unknown error");
                        client.execute(() -> client.field_1724.method_7353(class_2561.method_43470("§c" + err), true));
                    }
                });
            } else {
                boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                client.field_1724.method_7353(class_2561.method_43470(isFr ? "§cVisez un joueur pour utiliser cet objet." : "§cTarget a player to use this item."), true);
            }
        } else {
            boolean isFr = net.velneza.util.LanguageUtil.isFrench();
            client.field_1724.method_7353(class_2561.method_43470(isFr ? "§cVisez un joueur pour utiliser cet objet." : "§cTarget a player to use this item."), true);
        }

    }

    private static void updatePlayerVisibility(class_310 client) {
        // Adjust the visibility of other players according to their game status
        if (client.field_1687 != null && client.field_1724.field_6012 % 5 == 0) {
            // canVote decides which rule applies below; when it is false, every hidden player is
            // restored.
            boolean iAmLivingParticipant = LoupGarouState.canVote();
            Map<String, LoupGarouState.GamePlayer> lgMap = LoupGarouState.getPlayerLookup();
            for (class_1657 p : client.field_1687.method_18456()) {
                if (p == client.field_1724) continue;
                String uuid = p.method_5667().toString().replace("-", "").toLowerCase();
                LoupGarouState.GamePlayer targetGp = lgMap.get(uuid);
                // A player missing from the lookup counts as exterior to the game; one present
                // with isAlive false counts as dead.
                boolean isTargetDead = targetGp != null && !targetGp.isAlive;
                boolean isTargetExterior = targetGp == null;

                if (iAmLivingParticipant) {
                    // A living participant does not see dead or outside players. The method_5767
                    // check stops the two calls from repeating on players already hidden.
                    if (isTargetDead || isTargetExterior) {
                        if (!p.method_5767()) {
                            p.method_5648(true);
                            p.method_5880(false);
                        }
                    } else {
                        // Players are restored only when method_5767 is true and both method_5715
                        // and method_7325 are false; players in those other states keep whatever
                        // state they have.
                        if (p.method_5767() && !p.method_5715() && !p.method_7325()) {
                            p.method_5648(false);
                            p.method_5880(true);
                        }
                    }
                } else {
                    // Non-participant or dead player view: make everyone visible
                    if (p.method_5767() && !p.method_5715() && !p.method_7325()) {
                        p.method_5648(false);
                        p.method_5880(true);
                    }
                }
            }
        }
    }

    private static boolean isNearPupitre(class_2338 pos) {
        if (!hasPupitreCoords) return false;
        // Test on the block position: horizontal distance under 5 and vertical gap under 3.
        // Example: pupitre at (100, 64, 100) and block at (103, 65, 104) gives sqrt(9 + 16) = 5.0,
        // which is not under 5, so the result is false.
        double dist = Math.sqrt(Math.pow(pos.method_10263() - pupitreX, 2) + Math.pow(pos.method_10260() - pupitreZ, 2));
        return dist < 5.0 && Math.abs(pos.method_10264() - pupitreY) < 3.0;
    }

    private static class_1269 onUseBlock(class_1657 player, class_1937 world, class_1268 hand, class_3965 hitResult) {
        // Acts only for the client-side world and the field_5808 hand, and never while a screen is
        // open. Each path that handles the click returns field_5812; every other path returns
        // field_5811.
        if (!world.field_9236 || hand != class_1268.field_5808) return class_1269.field_5811;
        if (class_310.method_1551().field_1755 != null) return class_1269.field_5811;

        class_2680 blockState = world.method_8320(hitResult.method_17777());

        // ═══ LECTERN interaction ═══
        if (blockState.method_27852(class_2246.field_16330)) {
            class_2338 pos = hitResult.method_17777();
            VelneZaDiagnostics.info("[LoupGarou] Interacting with Lectern at: " + pos.method_10263() + "," + pos.method_10264() + "," + pos.method_10260());
            if (hasPupitreCoords) {
                VelneZaDiagnostics.info("[LoupGarou] Target Config Coords: " + (int)pupitreX + "," + (int)pupitreY + "," + (int)pupitreZ);
            }
            
            // The block must equal the configured coordinates after an int cast, which truncates
            // toward zero: 10.9 matches x 10, and -3.5 matches -3.
            if (hasPupitreCoords && pos.method_10263() == (int)pupitreX && pos.method_10264() == (int)pupitreY && pos.method_10260() == (int)pupitreZ) {
                VelneZaDiagnostics.info("[LoupGarou] * NOW INTEGRATED WITH SECURE BACKEND.Opening Menu.");
                openMenu(player);
                return class_1269.field_5812;
            }
            class_2586 be = world.method_8321(pos);
            // Any other lectern still opens the menu when its book title passes isLgTitle, so the
            // config coordinates are not required.
            if (be instanceof class_3722) {
                class_3722 lectern = (class_3722) be;
                class_1799 bookStack = lectern.method_17520();
                if (!bookStack.method_7960()) {
                    // Vérifier le titre du livre posé sur le pupitre
                    String title = bookStack.method_7964().getString();
                    VelneZaDiagnostics.info("[LoupGarou] Book on lectern: " + title);

                    if (isLgTitle(title)) {
                        VelneZaDiagnostics.info("[LoupGarou] BOOK TITLE MATCH! Opening Menu.");
                        openMenu(player);
                        return class_1269.field_5812;
                    }
                }
            }
        }

        // ═══ Vote block interaction ═══
        if (blockState.method_27852(class_2246.field_23860)) {
            String subPhase = LoupGarouState.getSubPhase();
            boolean canVote = LoupGarouState.canVote();
            
            // The sub-phase picks the screen: vote_maire opens the mayor vote, vote the day vote,
            // and loups or infect_pere the night action screen.
            if ("vote_maire".equals(subPhase)) {
                class_310.method_1551().method_1507(new LoupGarouMayorVoteScreen());
                return class_1269.field_5812;
            } else if ("vote".equals(subPhase)) {
                class_310.method_1551().method_1507(new LoupGarouDayVoteScreen());
                return class_1269.field_5812;
            } else if ("loups".equals(subPhase) || "infect_pere".equals(subPhase)) {
                // Contextualize Night menu to the logged in player's role
                if (canVote && ("loup".equals(LoupGarouState.getPlayerRole()) || "loup_blanc".equals(LoupGarouState.getPlayerRole()) || "infect_pere".equals(LoupGarouState.getPlayerRole()) || LoupGarouState.isInfected())) {
                    // Voters with a wolf role or the infected flag get a screen keyed by their own
                    // role. Players who cannot vote get the loup screen, and voters of any other
                    // role fall through to field_5811.
                    class_310.method_1551().method_1507(new LoupGarouNightActionScreen(LoupGarouState.getPlayerRole()));
                    return class_1269.field_5812;
                } else if (!canVote) {
                    class_310.method_1551().method_1507(new LoupGarouNightActionScreen("loup"));
                    return class_1269.field_5812;
                }
            } else if ("day".equals(LoupGarouState.getPhase())) {
                boolean isFr = net.velneza.util.LanguageUtil.isFrench();
                player.method_7353(class_2561.method_43470(isFr ? "§cCe n'est pas encore l'heure de voter !" : "§cIt is not yet time to vote!"), true);
                return class_1269.field_5812;
            }
        }

        return class_1269.field_5811;
    }

    private static boolean isLgTitle(String text) {
        if (text == null) return false;
        // Case-insensitive substring match after trimming: "Menu Loup-Garou" becomes "menu
        // loup-garou" and matches.
        String t = text.trim().toLowerCase();
        return t.contains("loup_garou_menu") || t.contains("loup-garou");
    }

    private static void openMenu(class_1657 player) {
        class_310 client = class_310.method_1551();
        client.method_1507(new LoupGarouMenuScreen());
        // The sound is skipped when no player is given; the screen opens regardless.
        if (player != null) {
            player.method_5783(class_3417.field_15119, 1.0f, 1.0f);
        }
        VelneZaDiagnostics.info("[LoupGarou] Menu ouvert!");
    }
}
