/*
 * Polls the backend for event status changes on a background executor and prints start and end
 * announcements to the player's chat. tickRefresh gates each poll on the in-flight flag, a 9 s gap
 * since the last finished request, a validated session and a present player. Each poll sends the
 * last server time seen as its cursor and then stores the new one. Each new transition goes to
 * announce, which builds the chat lines off-thread and posts them on the client thread. reset
 * clears the cursor, the dedup set and the failure count, so the next poll is treated as the first
 * again.
 */
package net.velneza.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.velneza.VelneZaMod;
import net.velneza.client.keybind.KeyBindings;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;

/**
 * Annonces d'événements en jeu.
 *
 * <p>Interroge périodiquement {@code /api/events/recent-transitions}, qui renvoie les passages
 * de statut des événements, et annonce dans le chat le début (ONGOING) et la fin (COMPLETED,
 * avec podium / vainqueur du tournoi). Chaque annonce est dédupliquée par {@code id|STATUS}.
 */
public class EventAnnouncer {

    /**
     * The gap is counted from when the last request finished, because lastPollMs is set after send
     * returns or fails. Poll starts are therefore 9 s plus the request time apart.
     */
    private static final long POLL_TTL_MS = 9_000L;
    // Au tout premier poll on n'annonce que des transitions récentes (moins de 5 min).
    private static final long FIRST_POLL_MAX_AGE_MS = 300_000L;

    private static volatile long lastSeenMs = 0;      // curseur (dernier "now" serveur vu)
    private static volatile long lastPollMs = 0;
    private static volatile boolean polling = false;
    private static volatile boolean firstPoll = true;
    /**
     * Nothing here removes entries except reset.
     */
    private static final Set<String> announced = new HashSet<>(); // eventId|STATUS déjà annoncés
    // Échecs consécutifs, pour limiter les avertissements dans les logs.
    private static volatile int failureStreak = 0;

    /** Déclenche un poll en arrière-plan au plus une fois / 9 s. */
    public static void tickRefresh() {
        // Returns without touching lastPollMs, so a skipped call is simply retried on the next
        // tick.
        if (polling) return;
        long now = System.currentTimeMillis();
        if (now - lastPollMs < POLL_TTL_MS) return;
        if (!SessionManager.isValidated()) return;
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client == null || client.field_1724 == null) return;

        polling = true;
        CompletableFuture.runAsync(() -> {
            try {
                String base = VelneZaConfig.getResolvedLoupGarouBackendUrl();
                // Strips a trailing /api/loupgarou and then a trailing slash, so /api/events is
                // appended directly after what remains.
                if (base.endsWith("/api/loupgarou")) base = base.replace("/api/loupgarou", "");
                if (base.endsWith("/")) base = base.substring(0, base.length() - 1);

                String sessionKey = net.velneza.network.BackendSync.activeSessionKey;
                HttpRequest req = VelneZaHttpRequests.newBuilder()
                        .uri(java.net.URI.create(base + "/api/events/recent-transitions?since=" + lastSeenMs))
                        .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .timeout(Duration.ofSeconds(5))
                        .GET()
                        .build();
                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                // Set before the status check so that a non-200 answer also waits out the full
                // gap.
                lastPollMs = System.currentTimeMillis();
                if (resp.statusCode() != 200) {
                    noteFailure("HTTP " + resp.statusCode());
                    return;
                }
                // Logs one info line when the endpoint answers again after failures, then restarts
                // the streak at 0.
                if (failureStreak > 0) {
                    VelneZaDiagnostics.info("[VelneZa] Event announcements reachable again after {} failure(s).", failureStreak);
                    failureStreak = 0;
                }

                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                // Without a now field the local clock is used, and whichever value is taken
                // becomes the next since cursor.
                long serverNow = json.has("now") ? json.get("now").getAsLong() : System.currentTimeMillis();
                JsonArray list = (json.has("transitions") && json.get("transitions").isJsonArray())
                        ? json.getAsJsonArray("transitions") : new JsonArray();
                // Both the first-poll flag and the cursor change before the items are read, so
                // this batch is not requested again whatever happens inside the loop.
                boolean wasFirst = firstPoll;
                firstPoll = false;
                lastSeenMs = serverNow;

                for (JsonElement el : list) {
                    if (!el.isJsonObject()) continue;
                    JsonObject t = el.getAsJsonObject();
                    String eventId = str(t, "event_id");
                    String status = str(t, "to_status").toUpperCase();
                    // A missing at_ms counts as 0, so on the first poll such an item passes only
                    // if serverNow is at most 300,000.
                    long atMs = t.has("at_ms") ? t.get("at_ms").getAsLong() : 0L;
                    if (eventId.isEmpty() || status.isEmpty()) continue;
                    // Premier poll : on filtre les transitions trop anciennes (cf. FIRST_POLL_MAX_AGE_MS).
                    if (wasFirst && serverNow - atMs > FIRST_POLL_MAX_AGE_MS) continue;
                    // The key joins the id and the status, so one event can announce ONGOING and
                    // later COMPLETED. A status that announce ignores is still recorded here.
                    if (!announced.add(eventId + "|" + status)) continue; // déjà annoncé
                    announce(t, status);
                }
            } catch (Exception e) {
                lastPollMs = System.currentTimeMillis();
                noteFailure(e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                polling = false;
            }
        }, HttpExecutor.INSTANCE);
    }

    /** Compte les échecs. Le 1ᵉʳ puis chaque 10ᵉ en WARN, sinon silence. */
    private static void noteFailure(String reason) {
        failureStreak++;
        // Example: attempts 1, 10, 20 and 30 log a warning, while attempts 2 to 9 stay silent.
        if (failureStreak == 1 || failureStreak % 10 == 0) {
            VelneZaMod.LOGGER.warn("[VelneZa] Could not read event announcements ({}) — attempt {}.", reason, failureStreak);
        }
    }

    /** Réinitialise le curseur, le compteur d'échecs et les annonces déjà faites. */
    public static void reset() {
        // The polling flag is left alone, so a request already in flight still finishes and clears
        // it.
        lastSeenMs = 0;
        lastPollMs = 0;
        firstPoll = true;
        failureStreak = 0;
        announced.clear();
    }

    private static void announce(JsonObject t, String status) {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client == null) return;
        boolean isEn = net.velneza.util.LanguageUtil.isEnglish();
        // The English title is used only when the language is English and title_en is non-empty.
        // Otherwise title is used, and if that is empty too, a generic word.
        String title = isEn && !str(t, "title_en").isEmpty() ? str(t, "title_en") : str(t, "title");
        if (title.isEmpty()) title = isEn ? "Event" : "Événement";
        // Absent flags read as false. An event with none of the three flags gets the thank-you
        // ending rather than the rewards line.
        boolean isParcours = t.has("is_parcours") && t.get("is_parcours").getAsBoolean();
        boolean isPokeKart = t.has("is_pokekart") && t.get("is_pokekart").getAsBoolean();
        boolean isTournament = t.has("is_tournament") && t.get("is_tournament").getAsBoolean();

        List<String> lines = new ArrayList<>();
        String menuHint = menuHint(isEn);

        if ("ONGOING".equals(status)) {
            lines.add(prefix() + (isEn
                    ? "§6§l⚡ The event §e§l" + title + " §6§lhas started!"
                    : "§6§l⚡ L'événement §e§l" + title + " §6§lvient de commencer !"));
            lines.add(isEn
                    ? "§7Good luck everyone! Details and rankings: " + menuHint + "§7, or on Discord."
                    : "§7Bonne chance à tous ! Détails et classements : " + menuHint + "§7, ou sur Discord.");
        } else if ("COMPLETED".equals(status)) {
            lines.add(prefix() + (isEn
                    ? "§c§l🏁 The event §e§l" + title + " §c§lis over!"
                    : "§c§l🏁 L'événement §e§l" + title + " §c§lest terminé !"));

            // Vainqueur d'un tournoi.
            String winner = str(t, "tournament_winner");
            // The winner line needs both is_tournament and a non-empty tournament_winner. The
            // format in parentheses is added only when it is present.
            if (isTournament && !winner.isEmpty()) {
                String format = str(t, "tournament_format");
                lines.add((isEn ? "§6🏆 Tournament winner" : "§6🏆 Vainqueur du tournoi")
                        + (format.isEmpty() ? "" : " §7(" + format + ")")
                        + " §7: §e" + winner);
            }

            // Podium pour les courses (parcours / pokékart).
            if ((isParcours || isPokeKart) && t.has("podium") && t.get("podium").isJsonArray()) {
                JsonArray podium = t.getAsJsonArray("podium");
                if (podium.size() > 0) {
                    lines.add(isEn ? "§6🏆 Podium:" : "§6🏆 Podium :");
                    String[] medals = {"§e🥇", "§7🥈", "§6🥉"};
                    // At most three entries are shown, one per medal, and a longer podium is cut.
                    for (int i = 0; i < podium.size() && i < 3; i++) {
                        JsonObject p = podium.get(i).getAsJsonObject();
                        // Entries flagged is_pokekart show points and the others show a time. An
                        // entry with both flags shows points.
                        String score = isPokeKart
                                ? "§e" + (p.has("points") ? p.get("points").getAsInt() : 0) + " pts"
                                : "§b" + formatTime(p.has("time_ms") ? p.get("time_ms").getAsLong() : 0L);
                        lines.add("  " + medals[i] + " §f" + str(p, "player_name") + " §7— " + score);
                    }
                }
            }

            if (isParcours || isPokeKart || isTournament) {
                // Course ou tournoi : on annonce la distribution des récompenses.
                lines.add(isEn
                        ? "§d🎁 Rewards are being handed out — anything you won will be listed just below."
                        : "§d🎁 Distribution des récompenses — ce que vous avez gagné s'affiche juste en dessous.");
            } else {
                // Autres événements : remerciements et renvoi vers le récapitulatif.
                lines.add(isEn
                        ? "§7Thanks to everyone who took part! Recap: " + menuHint + "§7."
                        : "§7Merci à tous les participants ! Récapitulatif : " + menuHint + "§7.");
            }
        } else {
            return; // statut sans intérêt pour le joueur
        }

        // Chat writes go to the client thread. The player is checked again because it may be gone
        // by the time the task runs.
        client.execute(() -> {
            if (client.field_1724 == null) return;
            for (String line : lines) {
                client.field_1724.method_7353(net.minecraft.class_2561.method_43470(line), false);
            }
        });
    }

    private static String prefix() { return "§8[§bVelneZa§8] "; }

    /** Indication : touche du menu latéral + onglet « Événement » (libellé selon la langue). */
    private static String menuHint(boolean isEn) {
        String key = "K";
        // Falls back to K if reading the bound key throws.
        try { key = KeyBindings.OPEN_SIDE_MENU.method_16007().getString().toUpperCase(); } catch (Exception e) {}
        return "§f[" + key + "] §7→ §f" + (isEn ? "EVENTS" : "ÉVÉNEMENT");
    }

    private static String formatTime(long ms) {
        // Example: 83,456 ms gives 1:23.456. Zero or negative, including a missing time_ms, shows
        // --:--.
        if (ms <= 0) return "--:--";
        long minutes = ms / 60000L;
        long seconds = (ms % 60000L) / 1000L;
        long millis = ms % 1000L;
        return String.format("%d:%02d.%03d", minutes, seconds, millis);
    }

    private static String str(JsonObject o, String key) {
        // Returns an empty string for a null object, a missing or JSON-null key, or a value
        // getAsString rejects, so callers test isEmpty rather than null.
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        try { return o.get(key).getAsString(); } catch (Exception e) { return ""; }
    }
}
