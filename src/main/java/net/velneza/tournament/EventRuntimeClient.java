/*
 * Polls the backend's event runtime endpoint at most once every 30 seconds and caches three
 * things: whether this player's microphone is event-muted, the event ids and registered players
 * this player can manage, and tournament notifications to show. tick starts a poll; the reply is
 * applied through mc.execute only if no later poll, invalidate or reset has bumped generation in
 * the meantime. EventAdminCommands reads the cached lists for suggestions and calls invalidate
 * after each admin action. showNotice turns each notification into a chat line, an on-screen title
 * and a sound, skipping ids that notices does not accept.
 */
package net.velneza.tournament;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

public final class EventRuntimeClient {
    private static final long POLL_INTERVAL_MS = 30_000;
    /**
     * generation is bumped by every poll start, invalidate and reset; a reply is applied only
     * while the number captured at its start is still current, so stale replies are dropped.
     */
    private static long lastPoll, generation;
    private static volatile long muteExpires;
    private static volatile boolean polling, muted;
    private static volatile List<String> manageableEvents = List.of();
    private static volatile List<String> manageablePlayers = List.of();
    private static final TournamentNotice notices = new TournamentNotice();

    private EventRuntimeClient() {}

    /**
     * The mute holds for 60 seconds after the last applied poll, so if polling stops succeeding
     * the mute lapses by itself.
     */
    public static boolean isMicrophoneMuted() {
        return muted && System.currentTimeMillis() < muteExpires;
    }

    public static List<String> manageableEvents() { return manageableEvents; }

    public static List<String> manageablePlayers() { return manageablePlayers; }

    /**
     * Bumping generation drops any reply still in flight; notices is emptied along with the cached
     * state.
     */
    public static void reset() {
        generation++; polling = false; lastPoll = 0; muted = false; muteExpires = 0;
        manageableEvents = List.of(); manageablePlayers = List.of(); notices.clear();
    }

    /**
     * Clearing polling and lastPoll gets past both guards in tick, so a new request starts at once
     * even while an older one is in flight, and the bump discards the older reply.
     */
    public static void invalidate() { generation++; polling = false; lastPoll = 0; tick(); }

    public static void tick() {
        class_310 mc = class_310.method_1551();
        // Nothing is fetched until field_1724 exists and SessionManager reports a validated
        // session.
        if (mc.field_1724 == null || !SessionManager.isValidated()) return;
        if (polling || System.currentTimeMillis() - lastPoll < POLL_INTERVAL_MS) return;
        // Example: with the last poll at t=0, a tick at t=29 000 ms returns early; at t=30 000 ms
        // a request starts and captures the next generation.
        polling = true; lastPoll = System.currentTimeMillis(); final long request = ++generation;
        final String uuid = mc.field_1724.method_5845().replace("-", "").toLowerCase(Locale.ROOT);
        CompletableFuture.supplyAsync(() -> {
            try {
                String base = VelneZaConfig.getResolvedBackendUrl().replaceAll("/$", "");
                HttpRequest http = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(base + "/api/events/runtime")).header("X-Player-Uuid", uuid)
                    .header("X-Session-Key",
                        BackendSync.getActiveSessionKey() == null ? "" : BackendSync.getActiveSessionKey())
                    .timeout(Duration.ofSeconds(5)).GET().build();
                HttpResponse<String> res = SharedHttpClient.INSTANCE.send(http,
                    HttpResponse.BodyHandlers.ofString());
                // A non-200 reply or any exception yields null, which leaves every cached value
                // unchanged.
                return res.statusCode() == 200 ? JsonParser.parseString(res.body()).getAsJsonObject() : null;
            } catch (Exception e) { return null; }
        }, HttpExecutor.INSTANCE).whenComplete((o, e) -> mc.execute(() -> {
            // polling is cleared even for a stale reply, so the next tick can start again.
            polling = false; if (request != generation) return;
            // The reply is dropped if the player is gone or the current UUID string no longer
            // equals the one that was polled.
            if (o == null || mc.field_1724 == null
                || !uuid.equals(mc.field_1724.method_5845().replace("-", ""))) return;
            muted = o.has("voice_muted") && o.get("voice_muted").getAsBoolean();
            muteExpires = System.currentTimeMillis() + 60_000L;
            ArrayList<String> events = new ArrayList<>();
            // The LinkedHashSet merges players listed under several events and keeps first-seen
            // order.
            LinkedHashSet<String> players = new LinkedHashSet<>();
            if (o.has("manageable_events")) for (JsonElement el : o.getAsJsonArray("manageable_events")) {
                JsonObject event = el.getAsJsonObject(); events.add(event.get("id").getAsString());
                if (event.has("registered_players")) for (JsonElement pl : event.getAsJsonArray("registered_players"))
                    if (pl.isJsonPrimitive() && !pl.getAsString().isBlank()) players.add(pl.getAsString());
            }
            // Each volatile list is replaced by an immutable copy in a single assignment, so
            // readers never see a half-built list.
            manageableEvents = List.copyOf(events); manageablePlayers = List.copyOf(players);
            if (o.has("notifications")) for (JsonElement el : o.getAsJsonArray("notifications")) showNotice(el.getAsJsonObject());
        }));
    }

    public static void showNotice(JsonObject data) {
        class_310 mc = class_310.method_1551();
        // Notices without an id or a round are ignored; when notices.accept returns false for an
        // id, the notice is skipped.
        if (mc.field_1724 == null || !data.has("id") || !data.has("round")) return;
        String id = data.get("id").getAsString(); if (!notices.accept(id)) return;
        boolean en = LanguageUtil.isEnglish();
        String kind = data.has("kind") ? data.get("kind").getAsString() : "";
        // Any kind other than bracket_generated, including a missing kind, is passed to
        // TournamentNotice.title as false.
        boolean generated = "bracket_generated".equals(kind);
        int round = data.get("round").getAsInt();
        String title = TournamentNotice.title(en, generated, round);
        String eventTitle = data.has("event_title") ? data.get("event_title").getAsString() : "";
        String detail = eventTitle + (en ? " — Check your match." : " — Consultez votre rencontre.");
        mc.field_1724.method_7353(class_2561.method_43470((en ? "§8[§6Tournament§8] §e" : "§8[§6Tournoi§8] §e") + title + " §f" + detail), false);
        mc.field_1705.method_34001(10, 70, 20);
        mc.field_1705.method_34002(class_2561.method_43470(detail)); mc.field_1705.method_34004(class_2561.method_43470(title));
        mc.field_1724.method_5783(class_3417.field_14627, 1.0f, 1.2f);
        // Each notice shown also refetches the active tournament, passing method_5845()
        // unstripped, unlike the poll and the kick path.
        TournamentManager.fetchActiveTournament(mc.field_1724.method_5845());
    }
}
