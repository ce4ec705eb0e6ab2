/*
 * Sends the player's team commands to the backend as JSON HTTP requests, reports the results as
 * chat lines, and polls the backend for invitations and pending event parties. Every network call
 * goes through SharedHttpClient on HttpExecutor.INSTANCE. Each request gets its headers from
 * request(), which reads the current player uuid and BackendSync.activeSessionKey. Chat output
 * always goes through mc.execute, either in chat() or in announceInvite(). Two static sets,
 * announcedInvites and partiesSent, remember which invitation ids and event ids were already
 * handled, and reset() clears them along with the poll timestamp. tickRefresh() can be called as
 * often as wanted: it keeps at most one poll in flight and waits POLL_TTL_MS between poll starts.
 */
package net.velneza.tournament;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.velneza.client.gui.LeagueEventScreen;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Client side of the teams: the command handlers talk to the backend's `/api/teams/*`
 * endpoints (team management and invitations).
 *
 * {@link #tickRefresh()} periodically polls for new invitations and shows them in chat
 * with clickable buttons.
 *
 * All calls are asynchronous; errors of the commands are echoed to the chat, errors of the
 * background poll are swallowed.
 */
public final class TeamManager {

    /** Minimum delay between two polls of GET /api/teams/my. */
    private static final long POLL_TTL_MS = 20_000L;
    /**
     * Epoch milliseconds at which the last poll task started. The initial 0 makes the first
     * throttle check pass at once. It is volatile because the executor thread writes it and
     * tickRefresh()'s caller reads it.
     */
    private static volatile long lastPollMs = 0L;
    /**
     * True from the moment a poll task is submitted until its finally block runs, so tickRefresh()
     * never starts a second poll while one is queued or running.
     */
    private static volatile boolean polling = false;
    /** Invitation ids already displayed to the player (to avoid duplicates). */
    private static final Set<String> announcedInvites = new HashSet<>();
    /** Events for which our party was already sent (one send per event). */
    private static final Set<String> partiesSent = new HashSet<>();

    private TeamManager() {}

    /** Resets the caches. */
    public static void reset() {
        // After this, the next tickRefresh() polls immediately. Invitations already shown will be
        // announced again, and pending events can be answered again.
        lastPollMs = 0L;
        announcedInvites.clear();
        partiesSent.clear();
    }

    // ------------------------------------------------------------------
    // HTTP plumbing (teams/* endpoints)
    // ------------------------------------------------------------------

    /** Backend base URL without /api/loupgarou (teams/* paths include /api/). */
    private static String baseUrl() {
        // Strips a trailing /api/loupgarou and then one trailing slash. For example,
        // <base>/api/loupgarou becomes <base>, and <base>/ becomes <base>, so paths starting with
        // /api/ append without a doubled slash.
        String base = VelneZaConfig.getResolvedLoupGarouBackendUrl();
        if (base.endsWith("/api/loupgarou")) base = base.replace("/api/loupgarou", "");
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    /**
     * Takes the string from method_5845() of field_1724, removes the dashes and lowercases it,
     * e.g. 123E4567-E89B-… becomes 123e4567e89b…. When there is no client or no field_1724, it
     * returns "" and the X-Player-Uuid header goes out empty.
     */
    private static String selfUuid() {
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1724 != null) return mc.field_1724.method_5845().replace("-", "").toLowerCase();
        return "";
    }

    /**
     * Common builder for every teams and events request: JSON content type, player uuid, session
     * key (an empty header when activeSessionKey is null) and an 8-second timeout. Callers add the
     * method and body, then build.
     */
    private static HttpRequest.Builder request(String url) {
        String key = BackendSync.activeSessionKey;
        return VelneZaHttpRequests.newBuilder()
            .uri(URI.create(url))
            .header("Content-Type", "application/json")
            .header("X-Player-Uuid", selfUuid())
            .header("X-Session-Key", key != null ? key : "")
            .timeout(Duration.ofSeconds(8));
    }

    /** Echoes a chat message on the main thread. */
    private static void chat(String line) {
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        // Callers run on executor threads, so the message is queued on mc.execute. If field_1724
        // is null by the time the task runs, the line is dropped.
        mc.execute(() -> {
            if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(line), false);
        });
    }

    /**
     * Reads a field without throwing. A null object, a missing field, JSON null, or a value
     * getAsString rejects (such as a nested object) all yield "", so results can be concatenated
     * straight into chat lines.
     */
    private static String str(JsonObject o, String field) {
        if (o == null || !o.has(field) || o.get(field).isJsonNull()) return "";
        try { return o.get(field).getAsString(); } catch (Exception ignored) { return ""; }
    }

    /**
     * Asynchronous POST: parses the JSON response and passes it to onOk,
     * or echoes the "error" to the chat in case of a non-200 response.
     */
    private static void post(String path, JsonObject body, Consumer<JsonObject> onOk) {
        // Returns to the caller at once. onOk later runs on the executor thread inside the try
        // below, so an exception it throws is also reported in chat.
        CompletableFuture.runAsync(() -> {
            try {
                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(
                    request(baseUrl() + path).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
                JsonObject json;
                // A body that is not a JSON object, such as empty text or HTML, falls back to an
                // empty object, so the status branch still runs.
                try { json = JsonParser.parseString(resp.body()).getAsJsonObject(); }
                catch (Exception ignored) { json = new JsonObject(); }
                if (resp.statusCode() == 200) {
                    if (onOk != null) onOk.accept(json);
                } else {
                    // Prefers the backend's error text. For example, a 403 whose body is
                    // {"error":"X"} shows X, while a 500 with a non-JSON body shows HTTP 500.
                    String err = json.has("error") ? json.get("error").getAsString() : ("HTTP " + resp.statusCode());
                    chat("§8[§6Équipe§8] §c✕ " + err);
                }
            } catch (Exception ex) {
                // Catches timeouts, connection failures, and exceptions thrown by onOk or by the
                // error lookup.
                chat("§8[§6Équipe§8] §c✕ " + ex.getMessage());
            }
        }, HttpExecutor.INSTANCE);
    }

    // ------------------------------------------------------------------
    // Team actions (command handlers)
    // ------------------------------------------------------------------

    public static void create(String name) {
        // The language is read once on the calling thread and captured by the callback, so the
        // reply uses the language that was active when the command ran.
        boolean en = LanguageUtil.isEnglish();
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        post("/api/teams/create", body, json -> {
            // Shows the name from the reply's team object, falling back to the requested name when
            // the reply has no team object.
            JsonObject team = json.has("team") && json.get("team").isJsonObject() ? json.getAsJsonObject("team") : null;
            chat("§8[§6Équipe§8] §a✓ " + (en ? "Team created: §f" : "Équipe créée : §f")
                + (team != null ? str(team, "name") : name));
            chat("§7" + (en ? "Invite a team-mate: §f/velneza tournament team invite <player>"
                             : "Invitez un coéquipier : §f/velneza tournament team invite <joueur>"));
        });
    }

    public static void rename(String name) {
        boolean en = LanguageUtil.isEnglish();
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        // The confirmation shows the reply's name field; if that field is missing, the name prints
        // empty.
        post("/api/teams/rename", body, json -> chat("§8[§6Équipe§8] §a✓ "
            + (en ? "Team renamed: §f" : "Équipe renommée : §f") + str(json, "name")));
    }

    public static void invite(String targetName) {
        boolean en = LanguageUtil.isEnglish();
        JsonObject body = new JsonObject();
        // The confirmation echoes target_name from the reply, not targetName.
        body.addProperty("target_name", targetName);
        post("/api/teams/invite", body, json -> chat("§8[§6Équipe§8] §a✓ "
            + (en ? "Invitation sent to §f" : "Invitation envoyée à §f") + str(json, "target_name")));
    }

    /**
     * Accepts/declines an invitation. teamName, when given (e.g. from the clickable chat
     * button), is sent to the backend so it answers the matching invitation.
     */
    public static void respond(String teamName, boolean accept) {
        boolean en = LanguageUtil.isEnglish();
        JsonObject body = new JsonObject();
        body.addProperty("accept", accept);
        // A null and an empty teamName are treated alike: both send only the accept flag.
        if (teamName != null && !teamName.isEmpty()) body.addProperty("team_name", teamName);
        post("/api/teams/respond", body, json -> {
            // The team shown in both branches comes from the reply's team_name, not from the
            // teamName argument.
            String team = str(json, "team_name");
            if (accept) {
                chat("§8[§6Équipe§8] §a✓ " + (en ? "You joined §f" : "Vous avez rejoint §f") + team);
            } else {
                chat("§8[§6Équipe§8] §7" + (en ? "Invitation from " : "Invitation de ") + "§f" + team
                    + "§7 " + (en ? "declined." : "refusée."));
            }
        });
    }

    public static void leave() {
        boolean en = LanguageUtil.isEnglish();
        post("/api/teams/leave", new JsonObject(), json -> {
            // A reply without disbanded is treated as a plain leave; with disbanded=true, the
            // disband message is shown instead.
            boolean disbanded = json.has("disbanded") && json.get("disbanded").getAsBoolean();
            chat("§8[§6Équipe§8] §a✓ " + (disbanded
                ? (en ? "Team disbanded." : "Équipe dissoute.")
                : (en ? "You left the team." : "Vous avez quitté l'équipe.")));
        });
    }

    public static void kick(String targetName) {
        boolean en = LanguageUtil.isEnglish();
        JsonObject body = new JsonObject();
        body.addProperty("target_name", targetName);
        post("/api/teams/kick", body, json -> chat("§8[§6Équipe§8] §a✓ §f" + str(json, "target_name")
            + "§a " + (en ? "removed from the team." : "exclu(e) de l'équipe.")));
    }

    /** Shows the current team (or "no team") and the invitations on hold. */
    public static void info() {
        boolean en = LanguageUtil.isEnglish();
        // Uses its own GET rather than post(), which only sends POST requests. Non-200 replies
        // show only the status code and never look for an error field.
        CompletableFuture.runAsync(() -> {
            try {
                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(
                    request(baseUrl() + "/api/teams/my").GET().build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() != 200) {
                    chat("§8[§6Équipe§8] §c✕ HTTP " + resp.statusCode());
                    return;
                }
                // Unlike post(), a body that is not a JSON object throws here, and the catch below
                // reports it.
                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                if (json.has("team") && json.get("team").isJsonObject()) {
                    JsonObject team = json.getAsJsonObject("team");
                    chat("§8[§6Équipe§8] §e" + str(team, "name"));
                    if (team.has("members") && team.get("members").isJsonArray()) {
                        for (JsonElement el : team.getAsJsonArray("members")) {
                            JsonObject m = el.getAsJsonObject();
                            // Only a role exactly equal to leader gets the tag. Other roles, or a
                            // missing role, show just the name.
                            boolean leader = "leader".equals(str(m, "role"));
                            chat("  §7• §f" + str(m, "player_name")
                                + (leader ? " §6(" + (en ? "leader" : "chef") + ")" : ""));
                        }
                    }
                } else {
                    chat("§8[§6Équipe§8] §7" + (en ? "You have no team." : "Vous n'avez pas d'équipe.")
                        + " §f/velneza tournament team create <" + (en ? "name" : "nom") + ">");
                }
                // Invitations on hold
                if (json.has("invites") && json.get("invites").isJsonArray()) {
                    // Passes silentIfSeen=true. Each listed invite with a team name is shown even
                    // if announced before, and its id is recorded so the background poll will not
                    // show it again.
                    for (JsonElement el : json.getAsJsonArray("invites"))
                        announceInvite(el.getAsJsonObject(), true);
                }
            } catch (Exception ex) {
                chat("§8[§6Équipe§8] §c✕ " + ex.getMessage());
            }
        }, HttpExecutor.INSTANCE);
    }

    /** Lists all registered teams. */
    public static void list() {
        boolean en = LanguageUtil.isEnglish();
        CompletableFuture.runAsync(() -> {
            try {
                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(
                    request(baseUrl() + "/api/teams/list").GET().build(), HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() != 200) {
                    chat("§8[§6Équipe§8] §c✕ HTTP " + resp.statusCode());
                    return;
                }
                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                // A missing or non-array teams field is treated as an empty list, which leads to
                // the no-team message below.
                JsonArray teams = json.has("teams") && json.get("teams").isJsonArray()
                    ? json.getAsJsonArray("teams") : new JsonArray();
                if (teams.size() == 0) {
                    chat("§8[§6Équipe§8] §7" + (en ? "No team yet." : "Aucune équipe pour l'instant."));
                    return;
                }
                chat("§8[§6Équipe§8] §e" + teams.size() + (en ? " team(s):" : " équipe(s) :"));
                for (JsonElement el : teams) {
                    JsonObject t = el.getAsJsonObject();
                    // The count is the size of the members array, or 0 if it is absent. For
                    // example, {name:A, members:[x,y], leader_name:B} prints • A (2) — B.
                    int count = t.has("members") && t.get("members").isJsonArray() ? t.getAsJsonArray("members").size() : 0;
                    chat("  §7• §f" + str(t, "name") + " §8(" + count + ") §7— " + str(t, "leader_name"));
                }
            } catch (Exception ex) {
                chat("§8[§6Équipe§8] §c✕ " + ex.getMessage());
            }
        }, HttpExecutor.INSTANCE);
    }

    // ------------------------------------------------------------------
    // Background polling
    // ------------------------------------------------------------------

    /**
     * Throttled invitation poll: only calls the network if the session is validated and a
     * player exists. Never throws; poll errors are swallowed.
     */
    public static void tickRefresh() {
        // Each guard returns before any network work: a poll already in flight, the throttle
        // window, an unvalidated session, then no client or player.
        if (polling) return;
        long now = System.currentTimeMillis();
        // For example, with the last poll at 100 000 ms and now at 115 000 ms, the gap of 15 000
        // is under 20 000, so nothing happens. At 120 000 ms the check passes.
        if (now - lastPollMs < POLL_TTL_MS) return;
        if (!SessionManager.isValidated()) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;
        // The flag is set on the calling thread before submitting, so a call arriving before the
        // task starts still sees it.
        polling = true;
        CompletableFuture.runAsync(() -> {
            try {
                // The timestamp is taken when the task starts, so the 20-second wait counts from
                // the start of the previous request, not its end.
                lastPollMs = System.currentTimeMillis();
                // Any exception from the request or parsing is swallowed below, and the finally
                // block still clears polling, so one failure never stops later polls.
                pollInvites();
            } catch (Exception ignored) {
                // silent: background poll
            } finally {
                polling = false;
            }
        }, HttpExecutor.INSTANCE);
    }

    /** GET /api/teams/my: displays NEW invitations (clickable buttons). */
    private static void pollInvites() throws Exception {
        HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(
            request(baseUrl() + "/api/teams/my").GET().build(), HttpResponse.BodyHandlers.ofString());
        // Non-200 replies and replies without an invites array end quietly. A body that is not a
        // JSON object throws, and tickRefresh() swallows it.
        if (resp.statusCode() != 200) return;
        JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
        if (!json.has("invites") || !json.get("invites").isJsonArray()) return;
        for (JsonElement el : json.getAsJsonArray("invites")) {
            if (!el.isJsonObject()) continue;
            JsonObject inv = el.getAsJsonObject();
            String id = str(inv, "id");
            // Set.add returns false for an id already present, so each id is announced at most
            // once until reset(). The id is recorded before announceInvite checks the team name.
            if (!announcedInvites.add(id)) continue; // already shown
            announceInvite(inv, false);
        }
    }

    /** Echoes an invitation with clickable [Accept]/[Decline] buttons. */
    private static void announceInvite(JsonObject inv, boolean silentIfSeen) {
        String teamName = str(inv, "team_name");
        // The team name is needed as the argument of both button commands, so an invite without
        // one is not shown.
        if (teamName.isEmpty()) return;
        // On the info() path the id is recorded here; on the pollInvites() path it was already
        // added before the call.
        if (silentIfSeen) announcedInvites.add(str(inv, "id"));
        boolean en = LanguageUtil.isEnglish();
        class_310 mc = class_310.method_1551();
        if (mc == null) return;
        // The two chat lines are built and sent on mc.execute, as in chat(), and are dropped if
        // field_1724 is null by then.
        mc.execute(() -> {
            if (mc.field_1724 == null) return;
            mc.field_1724.method_7353(class_2561.method_43470("§8[§6Équipe§8] §e" + (en
                ? "You have been invited to join §f" : "Vous êtes invité à rejoindre §f") + teamName), false);
            // teamName is passed in the commands so the matching invitation is answered.
            class_5250 line = class_2561.method_43470("  ");
            // For team Alpha the command is /velneza tournament team accept Alpha. The name is
            // appended as is, including any spaces.
            line.method_10852(button("§a[" + (en ? "Accept" : "Accepter") + "]",
                "/velneza tournament team accept " + teamName, en ? "Join " + teamName : "Rejoindre " + teamName));
            line.method_10852(class_2561.method_43470(" "));
            line.method_10852(button("§c[" + (en ? "Decline" : "Refuser") + "]",
                "/velneza tournament team refuse " + teamName, en ? "Decline the invitation" : "Refuser l'invitation"));
            mc.field_1724.method_7353(line, false);
        });
    }

    /** Builds a clickable chat button carrying the given command, with a hover text. */
    private static class_5250 button(String label, String command, String hover) {
        // Starts from the style in class_2583.field_24360 and adds a class_2558 event carrying the
        // command and a class_2568 event carrying the hover text. The label text is returned with
        // that style.
        return class_2561.method_43470(label).method_10862(class_2583.field_24360
            .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
            .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hover))));
    }

    /**
     * GET /api/events/team-party/pending: for each pending event not handled yet, sends
     * our party.
     */
    private static void pollPendingParties() throws Exception {
        // Same pattern as pollInvites(): non-200 replies and a missing pending array end quietly.
        // Each object entry supplies event_id, team_name and title.
        HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(
            request(baseUrl() + "/api/events/team-party/pending").GET().build(), HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) return;
        JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
        if (!json.has("pending") || !json.get("pending").isJsonArray()) return;
        for (JsonElement el : json.getAsJsonArray("pending")) {
            if (!el.isJsonObject()) continue;
            JsonObject p = el.getAsJsonObject();
            String eventId = str(p, "event_id");
            // Empty event ids are skipped. partiesSent.add reserves the event before sending, so a
            // repeat of the same event in this or a later reply is not sent again unless a failure
            // path removes it.
            if (eventId.isEmpty() || !partiesSent.add(eventId)) continue; // once per event
            sendMyParty(eventId, str(p, "team_name"), str(p, "title"));
        }
    }

    /** Sends our party to POST /api/events/{id}/team-party. */
    private static void sendMyParty(String eventId, String teamName, String eventTitle) {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1724 == null) return;
        boolean en = LanguageUtil.isEnglish();
        // The party is built on the calling thread from field_1724 and 0 through
        // LeagueEventScreen, before the asynchronous send.
        JsonArray party = LeagueEventScreen.buildPartyJsonForRegistration(mc.field_1724, 0);
        if (party.size() == 0) {
            // Nothing to send: forget the event so a later poll can try again.
            partiesSent.remove(eventId);
            chat("§8[§6Équipe§8] §e⚠ " + (en
                ? "Your team registered you for §f" + eventTitle + "§e, but your party is empty."
                : "Votre équipe vous a inscrit à §f" + eventTitle + "§e, mais votre équipe Pokémon est vide."));
            return;
        }
        JsonObject body = new JsonObject();
        body.add("team_json", party);
        // Only the HTTP exchange runs on the executor; the party and body were already built
        // above.
        CompletableFuture.runAsync(() -> {
            try {
                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(
                    request(baseUrl() + "/api/events/" + eventId + "/team-party")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
                JsonObject json;
                try { json = JsonParser.parseString(resp.body()).getAsJsonObject(); }
                catch (Exception ignored) { json = new JsonObject(); }
                if (resp.statusCode() == 200) {
                    // A missing remaining counts as 0, so a reply without it also prints the
                    // completion line. For example, remaining=1 prints only the sent line.
                    int remaining = json.has("remaining") ? json.get("remaining").getAsInt() : 0;
                    chat("§8[§6Équipe§8] §a✓ " + (en
                        ? "Your party was sent for §f" + teamName + "§a (" + eventTitle + ")."
                        : "Votre équipe a été transmise pour §f" + teamName + "§a (" + eventTitle + ")."));
                    if (remaining == 0)
                        chat("§7  " + (en ? "The team entry is now complete."
                                          : "L'inscription de l'équipe est désormais complète."));
                } else {
                    partiesSent.remove(eventId); // allow a retry
                    String err = json.has("error") ? json.get("error").getAsString() : ("HTTP " + resp.statusCode());
                    chat("§8[§6Équipe§8] §c✕ " + err);
                }
            } catch (Exception ex) {
                // A network failure also frees the event for a retry, but unlike an HTTP error it
                // prints nothing.
                partiesSent.remove(eventId); // allow a retry
            }
        }, HttpExecutor.INSTANCE);
    }
}
