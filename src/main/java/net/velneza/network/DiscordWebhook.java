/*
 * Posts a league battle-challenge notice to the Discord webhook set in the mod config.
 * sendCombatRequest checks the session and the URL on the calling thread and builds the JSON body
 * there through buildPayload. Only then does it hand the POST to HttpExecutor, so the caller never
 * waits on the network. The result is only logged: status 200 or 204 counts as success, while any
 * other status or any exception ends in a warning, with no retry and nothing returned to the
 * caller.
 */
package net.velneza.network;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.velneza.VelneZaMod;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.data.Badge;
import net.velneza.data.LeagueData;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;

public class DiscordWebhook {

    // Couleur décimale Discord
    private static final int EMBED_COLOR = 0xF5C842; // orange doré
    private static final HttpClient HTTP_CLIENT = SharedHttpClient.INSTANCE;

    /**
     * Envoie une notification Discord pour un défi de combat.
     *
     * @param playerName  Pseudo du joueur
     * @param playerUuid  UUID du joueur
     * @param arenaId     Identifiant interne de l'arène (ex: "brock")
     * @param arenaDisplay Nom affiché de l'arène (ex: "Brock")
     * @param masterName  Nom du maître d'arène (ex: "Pierre")
     */
    public static void sendCombatRequest(String playerName, String playerUuid,
                                          String arenaId, String arenaDisplay,
                                          String masterName) {
        // Without a validated session nothing is sent and nothing is logged.
        if (!SessionManager.isValidated()) return;

        VelneZaConfig cfg = VelneZaConfig.get();
        String webhookUrl = cfg.discordWebhookUrl;

        // A null, empty or whitespace-only URL stops here with a warning, before any payload work.
        if (webhookUrl == null || webhookUrl.isBlank()) {
            VelneZaMod.LOGGER.warn("[VelneZa] Webhook Discord non configuré ! "
                + "Ajoutez discordWebhookUrl dans config/velneza.json");
            return;
        }

        // Built before the async task so the lambda captures a finished string, and the config is
        // read only here and not on the worker thread.
        String payload = buildPayload(playerName, playerUuid, arenaId, arenaDisplay, masterName, cfg);

        // Envoi async pour ne pas bloquer le thread principal
        CompletableFuture.runAsync(() -> {
            try {
                // URI.create throws on a malformed URL, but that happens inside the try, so it
                // turns into a logged warning instead of escaping the task.
                HttpRequest request = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(webhookUrl))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(15))
                    .POST(HttpRequest.BodyPublishers.ofString(payload))
                    .build();

                // The blocking send runs on an HttpExecutor thread, and the body is discarded
                // because only the status code is used.
                HttpResponse<Void> response = HTTP_CLIENT.send(request,
                    HttpResponse.BodyHandlers.discarding());

                // Both 204 and 200 are accepted as success, and every other code is logged with
                // its number.
                if (response.statusCode() == 204 || response.statusCode() == 200) {
                    VelneZaDiagnostics.info("[VelneZa] Notification Discord envoyée pour {} → {}", playerName, arenaDisplay);
                } else {
                    VelneZaMod.LOGGER.warn("[VelneZa] Discord a répondu HTTP {} pour le webhook",
                        response.statusCode());
                }

            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace.
                VelneZaMod.LOGGER.warn("[VelneZa] Échec webhook Discord : {}", e.getMessage());
            }
        }, HttpExecutor.INSTANCE);
    }

    private static String buildPayload(String playerName, String playerUuid,
                                        String arenaId, String arenaDisplay,
                                        String masterName, VelneZaConfig cfg) {
        // A badge named Roche worth 8 gives the text Roche (8 pts), and with no badge for the
        // arena id the field shows the fixed fallback text. The name is escaped here, so badgeInfo
        // goes into the format unescaped, since escaping it again would double its backslashes.
        Badge badge = LeagueData.getInstance().getBadgeForArena(arenaId);
        String badgeInfo = badge != null
            ? escape(badge.getBadgeName()) + " (" + badge.getBadgeValue() + " pts)"
            : "Badge inconnu";

        // Mention optionnelle d'un rôle Discord
        String roleId = cfg.discordMentionRoleId;
        // With a role id such as 123, this gives "content": "<@&123>", and the trailing comma
        // keeps the embeds key after it valid JSON. With no role id the first slot stays empty and
        // the object opens directly on embeds.
        String contentField = (roleId != null && !roleId.isBlank())
            ? "\"content\": \"<@&" + roleId + ">\","
            : "";

        // Construction manuelle du JSON
        return """
            {
              %s
              "embeds": [{
                "title": "⚔ Défi de ligue — %s",
                "color": %d,
                "fields": [
                  {"name": "Joueur",       "value": "`%s`", "inline": true},
                  {"name": "Arène",        "value": "`%s`", "inline": true},
                  {"name": "Maître",       "value": "`%s`", "inline": true},
                  {"name": "Badge en jeu", "value": "`%s`", "inline": false},
                  {"name": "UUID",         "value": "`%s`", "inline": false}
                ],
                "footer": {
                  "text": "VelneZa Mod • Minecraft 1.21.1"
                }
              }]
            }
            """.formatted(
                contentField,
                escape(arenaDisplay),
                EMBED_COLOR,
                escape(playerName),
                escape(arenaDisplay),
                escape(masterName),
                badgeInfo,
                escape(playerUuid)
            );
    }

    /** Échappe les guillemets et antislashs pour un JSON valide */
    private static String escape(String s) {
        // A null value becomes an empty string, which leaves empty backticks in its embed field.
        if (s == null) return "";
        // Backslashes are doubled before quotes are escaped, so the backslash added before each
        // quote is not doubled again. For example, a"b becomes a\"b and a\b becomes a\\b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
