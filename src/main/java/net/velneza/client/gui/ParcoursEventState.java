package net.velneza.client.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;

/**
 * Etat "evenement Parcours actif" — alimente par poll HTTP cote client.
 *
 * <p>Poll de l'API backend :
 * {@code GET /api/events/active-parcours} toutes les {@link #TTL_MS}
 * lorsqu'un joueur est connecte (SessionKey valide).
 *
 * <p>Pattern cache + non-bloquant : {@code HttpExecutor.INSTANCE} pour
 * ne jamais bloquer le render thread. Le {@code CompletableFuture} est
 * fire-and-forget.
 */
public class ParcoursEventState {

    /** Vrai tant que l'API annonce un evenement actif. */
    public static volatile boolean isActive = false;

    /** Identifiant de l'evenement courant (null si inactif). */
    public static volatile String eventId = null;

    /** Nom de l'evenement. */
    public static volatile String eventName = "";

    /** Type backend (ex: "parcours"). */
    public static volatile String eventType = "";

    private static volatile long lastFetchMs = 0L;
    private static volatile boolean fetching = false;
    /**
     * Set only after a response arrives. A send that throws leaves lastFetchMs unchanged, so the
     * next tick after fetching clears tries again at once.
     */
    private static final long TTL_MS = 30_000L;

    /**
     * Lance un fetch si le TTL est depasse ET qu'aucun fetch est en cours.
     */
    public static void tickRefresh() {
        // forceRefresh goes through this check too, so while a request is in flight it starts
        // nothing new.
        if (fetching) return;
        long now = System.currentTimeMillis();
        if (now - lastFetchMs < TTL_MS) return;
        // Without a validated session, no request is made and the last known state stays.
        if (!SessionManager.isValidated()) return;

        fetching = true;
        CompletableFuture.runAsync(() -> {
            try {
                String base = VelneZaConfig.getResolvedLoupGarouBackendUrl();
                // Strip /api/loupgarou si present : on veut la racine API
                if (base.endsWith("/api/loupgarou")) {
                    // replace removes every occurrence of the segment, not only the trailing one.
                    base = base.replace("/api/loupgarou", "");
                }
                // A single trailing slash is dropped so the joined path has exactly one slash.
                if (base.endsWith("/")) base = base.substring(0, base.length() - 1);

                String sessionKey = BackendSync.activeSessionKey;
                HttpRequest req = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(base + "/api/events/active-parcours"))
                        .header("X-Session-Key", sessionKey != null ? sessionKey : "")
                        .timeout(Duration.ofSeconds(5))
                        .GET()
                        .build();
                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                // A 200 whose body fails to parse still counts as fetched, so the next attempt
                // waits the full 30 s.
                lastFetchMs = System.currentTimeMillis();

                if (resp.statusCode() == 200) {
                    JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                    boolean active = json.has("active") && json.get("active").getAsBoolean();
                    if (active && json.has("event") && json.get("event").isJsonObject()) {
                        JsonObject ev = json.getAsJsonObject("event");
                        isActive  = true;
                        // A missing id gives "" rather than null. eventId is null only when never
                        // fetched or after an inactive reply.
                        eventId   = ev.has("id")         ? ev.get("id").getAsString()         : "";
                        eventName = ev.has("title")      ? ev.get("title").getAsString()      : "";
                        eventType = ev.has("event_type") ? ev.get("event_type").getAsString() : "parcours";
                    } else {
                        isActive = false;
                        eventId = null;
                        eventName = "";
                        eventType = "";
                    }
                } else {
                    // Statut non-200 : on coupe juste le badge
                    isActive = false;
                }
            } catch (Exception ignored) {
                // Reseau KO : on laisse l'etat precedent tel quel
            } finally {
                // Cleared on every path, including parse errors, so polling never stays blocked.
                fetching = false;
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Force un re-fetch immediat via un raz du TTL.
     */
    public static void forceRefresh() {
        lastFetchMs = 0L;
        tickRefresh();
    }
}
