package net.velneza.client.commands;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.data.LeagueData;
import net.velneza.data.PlayerProfile;
import net.velneza.network.BackendSync;
import net.velneza.pokevent.PokeventCommands;
import net.velneza.pokevent.PokeventCrypto;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class VelneZaCommands {

	/**
	 * Read-only query with an empty signed body. A missing or JSON-null "list" is shown as an
	 * empty list and not treated as an error.
	 */
	private static void executeGlobalBanList(FabricClientCommandSource source) {

        JsonObject checkData = new JsonObject();
        class_310 mcThread = class_310.method_1551();
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/global-ban-list", checkData, null, response -> {
        	try {
        		JsonObject resObj = VelneZaCommands.parseSafe(response.body());
        		if(resObj != null) {
                    final JsonArray list = resObj.has("list") && !resObj.get("list").isJsonNull() ? resObj.getAsJsonArray("list") : new JsonArray();
        			// Feedback is handed to mcThread.execute and not sent from the response
        			// callback.
        			mcThread.execute(() -> {

		                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §e§lVelneZa - Joueurs Bannis Globalement :"));
                        if (list.size() == 0) {
                            source.sendFeedback(class_2561.method_43470("§7- Aucun joueur banni globalement."));
                        } else {
                            for (int i = 0; i < list.size(); i++) {
                                source.sendFeedback(class_2561.method_43470("§7- §c" + list.get(i).getAsString()));
                            }
                        }
        			});
        		} else {
        			mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec de la récupération : Réponse vide")));
        		}
        	} catch(Exception e) {
        		mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur Réponse : " + e.getMessage())));
        	}
        }, errorMsg -> mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec de la récupération : " + errorMsg))));
    }

    private static void executeGlobalWhitelistSwitch(FabricClientCommandSource source) {

        JsonObject checkData = new JsonObject();
        class_310 mcThread = class_310.method_1551();
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/global-whitelist-switch", checkData, null, response -> {
        	try {
        		JsonObject resObj = VelneZaCommands.parseSafe(response.body());
        		// A reply without "active" is reported as an empty response, and nothing is logged
        		// in that case.
        		if(resObj != null && resObj.has("active")) {
        			boolean active = resObj.get("active").getAsBoolean();
        			mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §2Whitelist globale configurée sur : §e" + (active ? "§a§lACTIVÉE" : "§c§lDÉSACTIVÉE"))));
        			// Logged only after the backend has returned the new state, which is the value
        			// shown to the user.
        			PokeventCommands.logAdminAction("Toggled global whitelist to: " + active);
        		} else {
        			mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec du basculement : Réponse vide")));
        		}
        	} catch(Exception e) {
        		mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur Réponse : " + e.getMessage())));
        	}
        }, errorMsg -> mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec du basculement : " + errorMsg))));
    }

    private static void executeGlobalWhitelistAdd(FabricClientCommandSource source, String targetPlayer) {

        JsonObject payload = new JsonObject();
        payload.addProperty("targetUsername", targetPlayer);
        sendAdminAction(source, "/api/pokevent/admin/global-whitelist-add", payload);
        // The log entry is written as soon as the request is sent, before any reply arrives, so it
        // does not depend on the outcome.
        PokeventCommands.logAdminAction("Added player to global whitelist: " + targetPlayer);
    }

    private static void executeGlobalWhitelistRemove(FabricClientCommandSource source, String targetPlayer) {

        JsonObject payload = new JsonObject();
        payload.addProperty("targetUsername", targetPlayer);
        sendAdminAction(source, "/api/pokevent/admin/global-whitelist-remove", payload);
        PokeventCommands.logAdminAction("Removed player from global whitelist: " + targetPlayer);
    }

    private static void executeLogin(FabricClientCommandSource source, String password) {

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // In singleplayer, only a local backend may be used
        if (mc.method_1542()) {
            String checkUrl = VelneZaConfig.getResolvedBackendUrl();
            // A null or empty URL is replaced by the default before the check. The default
            // contains none of the local markers, so singleplayer login is refused.
            if (checkUrl == null || checkUrl.isEmpty()) checkUrl = "https://api.backend.example";
            boolean isLocal = checkUrl.contains("localhost") || checkUrl.contains("127.0.0.1") || checkUrl.contains("192.168.") || checkUrl.contains("10.") || checkUrl.contains("172.");
            if (!isLocal) {
                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur : Impossible de se connecter à un serveur de production distant en mode solo. Configurez backendUrl sur localhost dans les options du mod."));
                return;
            }
        }

        JsonObject checkData = new JsonObject();
        checkData.addProperty("password", password);
        class_310 mcThread = class_310.method_1551();
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/login", checkData, checkData, response -> {
            // Stays null if parsing throws before the assignment. The permission step below then
            // receives null and falls back to a full sync.
            JsonObject loginResponse = null;
        	try {
        		JsonObject resObj = VelneZaCommands.parseSafe(response.body());
        		loginResponse = resObj;
        		if (resObj != null && resObj.has("adminToken") && !resObj.get("adminToken").isJsonNull()) {
                    String receivedToken = resObj.get("adminToken").getAsString();
                    // The saved token is replaced only by a non-empty value. A missing, null or
                    // empty adminToken keeps whatever was stored before.
                    if (!receivedToken.isEmpty()) {
                        VelneZaConfig.get().adminToken = receivedToken;
                        // Saving writes the token to the config file, so it is kept across
                        // restarts and not only for this session.
                        AutoConfig.getConfigHolder(VelneZaConfig.class).save();
                    }
                }
        	} catch(Exception ignored) {}
            final JsonObject finalLoginResponse = loginResponse;
            mcThread.execute(() -> {
                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §2Connexion réussie ! Vos privilèges d'administration sont actifs pour cette session."));
                // When the login reply itself cannot be used for permissions, syncAdminStatus asks
                // the backend again and reports the result.
                boolean accepted = ClientAdminPermissions.acceptLoginResponse(finalLoginResponse, permission ->
                    reportAdminStatus(source, permission));
                if (!accepted) {
                    syncAdminStatus(mcThread, source);
                }
            });
        }, errorMsg -> mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec de la connexion : " + errorMsg))));
    }

    /**
     * Starts at 0, so the first request of a run always passes the cooldown check. It is kept only
     * in memory and is not saved.
     */
    public static long lastDiscordLinkRequestTime = 0;

    private static void executeDiscordLink(FabricClientCommandSource source) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        boolean isEn = LanguageUtil.isEnglish();

        long now = System.currentTimeMillis();
        long elapsed = now - lastDiscordLinkRequestTime;
        // 5 * 60 * 1000 = 300000 ms. With 100000 ms elapsed, 200 s remain and the message reads
        // "3m 20s".
        long COOLDOWN_MS = 5 * 60 * 1000L;

        if (elapsed < COOLDOWN_MS) {
            long remainingSec = (COOLDOWN_MS - elapsed) / 1000L;
            long min = remainingSec / 60L;
            long sec = remainingSec % 60L;
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cPlease wait " + min + "m " + sec + "s before requesting a new code." : "§cVeuillez patienter " + min + "m " + sec + "s avant de demander un nouveau code.")));
            return;
        }

        // Dashes are stripped and letters lowercased so that the local profile lookup and both
        // backend calls use the same id form.
        String playerUuid = mc.field_1724.method_5845().replace("-", "").toLowerCase();

        PlayerProfile profile = LeagueData.getInstance().getProfileByUuid(playerUuid);
        // A local profile with a non-empty Discord id ends the command without any network call.
        // Otherwise the backend is asked, because local data may be behind.
        if (profile != null && profile.getDiscordId() != null && !profile.getDiscordId().isEmpty()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cYour account is already linked to Discord!" : "§cCe compte est déjà lié à Discord !")));
            return;
        }

        source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§eVerifying account link status..." : "§eVérification du statut de liaison en cours...")));

        BackendSync.checkDiscordLinkStatusAsync(playerUuid, discordId -> {
            if (discordId != null && !discordId.isEmpty()) {
                mc.execute(() -> {
                    source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cYour account is already linked to Discord!" : "§cCe compte est déjà lié à Discord !")));
                });
                return;
            }

            mc.execute(() -> {
                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§eRequesting Discord link code..." : "§eDemande du code de liaison Discord en cours...")));
            });

            BackendSync.requestDiscordLinkCodeAsync(playerUuid, responseBody -> {
                try {
                    JsonObject resObj = new JsonParser().parse(responseBody).getAsJsonObject();
                    if (resObj != null && resObj.has("code")) {
                        String code = resObj.get("code").getAsString();
                        mc.execute(() -> {
                            // The cooldown starts only once a code has actually arrived, so a
                            // failed status check, request or parse leaves the player free to
                            // retry at once.
                            lastDiscordLinkRequestTime = System.currentTimeMillis();
                            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§aSend this code in a DM to the bot Velneza: §6" + code : "§aEnvoyez ce code par message privé au bot Velneza : §6" + code)));
                        });
                    } else {
                        mc.execute(() -> {
                            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cFailed to retrieve code" : "§cÉchec de récupération du code")));
                        });
                    }
                } catch (Exception e) {
                    mc.execute(() -> {
                        source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cFailed to retrieve code" : "§cÉchec de récupération du code")));
                    });
                }
            }, error -> {
                mc.execute(() -> {
                    source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cFailed to retrieve code: " + error : "§cÉchec de récupération du code : " + error)));
                });
            });
        }, error -> {
            // Status check failed: request a code anyway
            mc.execute(() -> {
                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§eRequesting Discord link code..." : "§eDemande du code de liaison Discord en cours...")));
            });
            
            BackendSync.requestDiscordLinkCodeAsync(playerUuid, responseBody -> {
                try {
                    JsonObject resObj = new JsonParser().parse(responseBody).getAsJsonObject();
                    if (resObj != null && resObj.has("code")) {
                        String code = resObj.get("code").getAsString();
                        mc.execute(() -> {
                            lastDiscordLinkRequestTime = System.currentTimeMillis();
                            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§aSend this code in a DM to the bot Velneza: §6" + code : "§aEnvoyez ce code par message privé au bot Velneza : §6" + code)));
                        });
                    } else {
                        mc.execute(() -> {
                            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cFailed to retrieve code" : "§cÉchec de récupération du code")));
                        });
                    }
                } catch (Exception e) {
                    mc.execute(() -> {
                        source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cFailed to retrieve code" : "§cÉchec de récupération du code")));
                    });
                }
            }, err -> {
                mc.execute(() -> {
                    source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cFailed to retrieve code: " + err : "§cÉchec de récupération du code : " + err)));
                });
            });
        });
    }

    private static void executeRegister(FabricClientCommandSource source, String password, String confirmPassword) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        boolean isEn = LanguageUtil.isEnglish();
        
        // Checked before any network call. A null password is rejected the same way as a mismatch.
        if (password == null || !password.equals(confirmPassword)) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] " + (isEn ? "§cError: Passwords do not match! Please check your typing." : "§cErreur : Les mots de passe ne correspondent pas ! Veuillez vérifier votre saisie.")));
            return;
        }

        // In singleplayer, only a local backend may be used
        if (mc.method_1542()) {
            String baseUrl = VelneZaConfig.getResolvedBackendUrl();
            boolean isLocal = baseUrl.contains("localhost") || baseUrl.contains("127.0.0.1") || baseUrl.contains("192.168.") || baseUrl.contains("10.") || baseUrl.contains("172.");
            if (!isLocal) {
                source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur : Impossible de s'enregistrer sur un serveur de production distant en mode solo."));
                return;
            }
        }

        String username = mc.field_1724.method_5477().getString();
        JsonObject checkData = new JsonObject();
        checkData.addProperty("username", username);
        checkData.addProperty("password", password);
        class_310 mcThread = class_310.method_1551();
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/register", checkData, checkData, response -> {
            mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §aEnregistrement réussi ! Utilisez /velneza login <mot_de_passe> pour vous connecter.")));
        }, errorMsg -> mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec de l'enregistrement : " + errorMsg))));
    }

    private static void executePermitGrant(FabricClientCommandSource source, String targetPlayer, String type) {

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        JsonObject checkData = new JsonObject();
        checkData.addProperty("targetUsername", targetPlayer);
        checkData.addProperty("type", type);
        class_310 mcThread = class_310.method_1551();
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/permit/grant", checkData, checkData, response -> {
            try {
                JsonObject resObj = VelneZaCommands.parseSafe(response.body());
                // Prefers the backend's own message. The French default is shown only when the
                // reply has no "message" field or parses to null.
                String msg = resObj != null && resObj.has("message") ? resObj.get("message").getAsString() : "Le permis a été accordé.";
                mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §a" + msg)));
            } catch(Exception e) {
                mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur Réponse : " + e.getMessage())));
            }
        }, errorMsg -> mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec : " + errorMsg))));
    }

    private static void executePasswordReset(FabricClientCommandSource source, String targetPlayer) {

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        JsonObject checkData = new JsonObject();
        checkData.addProperty("targetUsername", targetPlayer);
        class_310 mcThread = class_310.method_1551();
        PokeventCrypto.sendSignedAdminRequest("/api/pokevent/admin/psw-reset", checkData, checkData, response -> {
            try {
                JsonObject resObj = VelneZaCommands.parseSafe(response.body());
                // Same rule as the permit grant: the backend message wins, and the default is used
                // only when it is absent.
                String msg = resObj != null && resObj.has("message") ? resObj.get("message").getAsString() : "Le mot de passe a été réinitialisé.";
                mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §a" + msg)));
            } catch(Exception e) {
                mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cErreur Réponse : " + e.getMessage())));
            }
        }, errorMsg -> mcThread.execute(() -> source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cÉchec : " + errorMsg))));
    }

    static void clientMsg(String text) {
        class_310 mc = class_310.method_1551();
        // Does nothing while field_1724 is null, so messages sent at that point are dropped.
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), false);
    }

    /**
     * Reports the status once resumeAfterLogin calls back, and also starts a separate session
     * sync.
     */
    private static void syncAdminStatus(class_310 mc, FabricClientCommandSource source) {
        ClientAdminPermissions.resumeAfterLogin(permission ->
            reportAdminStatus(source, permission));
        SessionManager.sync();
    }

    /**
     * A global admin gets a single summary line. Otherwise each granted role is listed, with
     * "Aucun rôle administratif" when none apply.
     */
    private static void reportAdminStatus(FabricClientCommandSource source,
            ClientAdminPermissions.Snapshot permission) {
        if (!permission.loggedIn()) {
            source.sendFeedback(class_2561.method_43470("§8[§cVelneza§8] §cSession admin non reconnue par le backend."));
        } else if (permission.canGlobalAdmin()) {
            source.sendFeedback(class_2561.method_43470(
                "§8[§cVelneza§8] §a✔ Statut confirmé : §6Admin Global §a— toutes les commandes admin sont disponibles."));
        } else {
            List<String> roles = new ArrayList<>();
            if (permission.canPokeventAdmin()) roles.add("Admin Pokévent");
            if (permission.canWerewolfAdmin()) roles.add("Admin Werewolf");
            if (permission.canManageParcours()) roles.add("Modérateur Parcours");
            if (permission.canEventMaker()) roles.add("Event Maker");
            // Roles are joined with a grey comma and then switched back to yellow, so each name
            // keeps its colour.
            String roleText = roles.isEmpty() ? "Aucun rôle administratif" : String.join("§7, §e", roles);
            source.sendFeedback(class_2561.method_43470(
                "§8[§cVelneza§8] §a✔ Statut confirmé : §e" + roleText + "§a."));
        }
    }

    /**
     * With refresh set, the status line and details are printed only after refreshNow calls back.
     * Without it, the current snapshot is shown at once and the status line is skipped.
     */
    private static int showAdminDiagnostic(FabricClientCommandSource source, boolean refresh) {
        if (refresh) {
            source.sendFeedback(class_2561.method_43470(
                "§8[§cVelneza§8] §eActualisation des permissions administratives…"));
            ClientAdminPermissions.refreshNow(permission -> {
                reportAdminStatus(source, permission);
                showAdminDiagnosticDetails(source, permission);
            });
        } else {
            showAdminDiagnosticDetails(source, ClientAdminPermissions.snapshot());
        }

        // Always returns 1, even when a refresh is still in flight.
        return 1;
    }

}
