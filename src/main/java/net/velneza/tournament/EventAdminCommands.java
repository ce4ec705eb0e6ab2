/*
 * Builds client-command subtrees that let an event admin kick a participant, switch the event-wide
 * microphone mute on or off, and add or remove players from that mute. Each executor builds a
 * small JSON body on the calling thread, then posts it asynchronously on HttpExecutor to the
 * backend, with the player's UUID (hyphens removed) and the active session key as headers. The
 * reply becomes a localized, colour-coded chat line that is handed back through mc.execute,
 * together with EventRuntimeClient.invalidate, so suggestions and mute state are polled again
 * after the change. Argument suggestions read EventRuntimeClient's cached lists after calling its
 * tick.
 */
package net.velneza.tournament;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class EventAdminCommands {
    private EventAdminCommands() {}

    /**
     * Returns the kick <pseudo> literal for the caller to attach under its own parent node; pseudo
     * is parsed as a single word, so a name containing spaces cannot be typed.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> kick() {
        return ClientCommandManager.literal("kick")
            .then(ClientCommandManager.argument("pseudo", StringArgumentType.word()).suggests((ctx, b) -> {
                // tick is rate-limited and only starts an asynchronous fetch, so the suggestions
                // shown here come from the list cached by an earlier poll.
                EventRuntimeClient.tick();
                return class_2172.method_9265(EventRuntimeClient.manageablePlayers(), b);
            }).executes(ctx -> sendKick(ctx.getSource(), StringArgumentType.getString(ctx, "pseudo"))));
    }

    /**
     * Builds three forms: bare mute-vocal, on or off alone, and on or off followed by an event id.
     */
    public static LiteralArgumentBuilder<FabricClientCommandSource> muteVocal() {
        LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommandManager.literal("mute-vocal")
            .executes(ctx -> send(ctx.getSource(), null, null));
        // One template builds both the on branch and the off branch; each lambda captures its own
        // copy of on, so the two branches send opposite values.
        for (boolean on : new boolean[] {true, false}) {
            root.then(ClientCommandManager.literal(on ? "on" : "off")
                .executes(ctx -> send(ctx.getSource(), null, on))
                .then(ClientCommandManager.argument("event", StringArgumentType.word()).suggests((ctx, b) -> {
                    EventRuntimeClient.tick();
                    // Hand-written, case-sensitive prefix match against the partly typed text.
                    for (String id : EventRuntimeClient.manageableEvents()) if (id.startsWith(b.getRemaining())) b.suggest(id);
                    return b.buildFuture();
                }).executes(ctx -> send(ctx.getSource(), StringArgumentType.getString(ctx, "event"), on))));
        }
        // The literal word add or remove is sent unchanged as the action field of the exclusion
        // request.
        LiteralArgumentBuilder<FabricClientCommandSource> exclude = ClientCommandManager.literal("exclude");
        for (String action : new String[] {"add", "remove"}) {
            exclude.then(ClientCommandManager.literal(action)
                .then(ClientCommandManager.argument("pseudo", StringArgumentType.word()).suggests((ctx, b) -> {
                    EventRuntimeClient.tick();
                    return class_2172.method_9265(EventRuntimeClient.manageablePlayers(), b);
                }).executes(ctx -> sendExclusion(
                    ctx.getSource(), action, StringArgumentType.getString(ctx, "pseudo")))));
        }
        root.then(exclude);
        return root;
    }

    /**
     * Reads the event id held by TournamentManager and treats null or whitespace-only as no
     * context, so event_id is left out of request bodies instead of being sent blank.
     */
    private static String contextualEventId() {
        String current = TournamentManager.eventId;
        return current == null || current.isBlank()
            ? null : current;
    }

    /**
     * Returns 0 without sending when field_1724 is null, otherwise returns 1 at once; the real
     * outcome is reported later as a chat line.
     */
    private static int sendKick(FabricClientCommandSource src, String pseudo) {
        class_310 mc = class_310.method_1551(); if (mc.field_1724 == null) return 0;
        // Hyphens are stripped, so a 36-character UUID becomes 32 hex characters; it is captured
        // before the async hop, so the request uses the player present when the command ran.
        final String uuid = mc.field_1724.method_5845().replace("-", "");
        JsonObject body = new JsonObject(); body.addProperty("player", pseudo);
        // Without a tournament context no event_id is sent, and a reply carrying an events field
        // is handled as the ambiguous case below.
        String event = contextualEventId(); if (event != null) body.addProperty("event_id", event);
        CompletableFuture.runAsync(() -> {
            boolean en = LanguageUtil.isEnglish(); String msg;
            try {
                // One trailing slash is trimmed, so a base URL ending in a single slash does not
                // produce a doubled slash before /api.
                String base = VelneZaConfig.getResolvedBackendUrl().replaceAll("/$", "");
                HttpRequest req = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(base + "/api/events/admin/kick"))
                    .header("Content-Type", "application/json").header("X-Player-Uuid", uuid)
                    .header("X-Session-Key",
                        BackendSync.getActiveSessionKey() == null ? "" : BackendSync.getActiveSessionKey())
                    .timeout(Duration.ofSeconds(8))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
                HttpResponse<String> res = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                // The body is parsed as a JSON object whatever the status; a non-JSON reply throws
                // and ends in the service-unavailable message.
                JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
                // On success the reply's player_name is shown when present, otherwise the typed
                // pseudo.
                if (res.statusCode() == 200) msg = "§a" + (en ? "Participant removed from the event: " : "Participant exclu de l’événement : ")
                    + "§f" + (o.has("player_name") ? o.get("player_name").getAsString() : pseudo);
                else if (o.has("events")) msg = "§e" + (en ? "Several events match. Open the relevant event or tournament, then retry." : "Plusieurs événements correspondent. Ouvrez l’événement ou le tournoi concerné puis réessayez.");
                else msg = "§c" + (en ? "Kick refused: " : "Exclusion refusée : ") + (o.has("error") ? o.get("error").getAsString() : res.statusCode());
            } catch (Exception ignored) { msg = en ? "§cEvent service unavailable." : "§cService événementiel indisponible."; }
            final String finalMsg = msg;
            // invalidate clears the poll guards, so the cached lists are fetched again now instead
            // of after the 30-second interval.
            mc.execute(() -> {
                src.sendFeedback(class_2561.method_43470(finalMsg));
                EventRuntimeClient.invalidate();
                // Only the kick path also refetches the active tournament.
                TournamentManager.fetchActiveTournament(uuid);
            });
        }, HttpExecutor.INSTANCE);
        return 1;
    }

    /**
     * Same request shape as sendKick, with an added action field and a different path.
     */
    private static int sendExclusion(FabricClientCommandSource src, String action, String pseudo) {
        class_310 mc = class_310.method_1551(); if (mc.field_1724 == null) return 0;
        final String uuid = mc.field_1724.method_5845().replace("-", "");
        JsonObject body = new JsonObject(); body.addProperty("action", action); body.addProperty("player", pseudo);
        String event = contextualEventId(); if (event != null) body.addProperty("event_id", event);
        CompletableFuture.runAsync(() -> {
            boolean en = LanguageUtil.isEnglish(); String msg;
            try {
                String base = VelneZaConfig.getResolvedBackendUrl().replaceAll("/$", "");
                HttpRequest req = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(base + "/api/events/admin/mute-vocal/exclude"))
                    .header("Content-Type", "application/json").header("X-Player-Uuid", uuid)
                    .header("X-Session-Key",
                        BackendSync.getActiveSessionKey() == null ? "" : BackendSync.getActiveSessionKey())
                    .timeout(Duration.ofSeconds(8))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
                HttpResponse<String> res = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
                if (res.statusCode() == 200) {
                    String name = o.get("player_name").getAsString();
                    // If the reply sets idempotent to true, e.g. a remove for a player who was not
                    // excluded, the usual message is followed by a grey (No change) suffix.
                    boolean add = "add".equals(action); boolean noop = o.has("idempotent") && o.get("idempotent").getAsBoolean();
                    msg = "§a" + name + (add ? (en ? " is excluded from the event microphone mute." : " est exclu du mute micro de l’événement.")
                        : (en ? " is affected by the event microphone mute again." : " est de nouveau soumis au mute micro de l’événement."))
                        + (noop ? (en ? " §7(No change)" : " §7(Aucun changement)") : "");
                } else if (o.has("events")) msg = "§e" + (en ? "Several events are active. Open the relevant tournament/event context, then retry." : "Plusieurs événements sont actifs. Ouvrez le contexte du tournoi/événement concerné puis réessayez.");
                else msg = "§c" + (en ? "Exclusion refused: " : "Exclusion refusée : ") + (o.has("error") ? o.get("error").getAsString() : res.statusCode());
            } catch (Exception ignored) { msg = en ? "§cEvent service unavailable." : "§cService événementiel indisponible."; }
            final String finalMsg = msg; mc.execute(() -> { src.sendFeedback(class_2561.method_43470(finalMsg)); EventRuntimeClient.invalidate(); });
        }, HttpExecutor.INSTANCE);
        return 1;
    }

    /**
     * Both event and on may be null: a null event leaves the choice of event to the backend, and a
     * null on leaves muted out of the body.
     */
    private static int send(FabricClientCommandSource src, String event, Boolean on) {
        class_310 mc = class_310.method_1551(); if (mc.field_1724 == null) return 0;
        final String uuid = mc.field_1724.method_5845().replace("-", "");
        JsonObject body = new JsonObject(); if (event != null) body.addProperty("event_id", event); if (on != null) body.addProperty("muted", on);
        CompletableFuture.runAsync(() -> {
            boolean en = LanguageUtil.isEnglish(); String msg;
            try {
                String base = VelneZaConfig.getResolvedBackendUrl().replaceAll("/$", "");
                HttpRequest req = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(base + "/api/events/admin/mute-vocal"))
                    .header("Content-Type", "application/json").header("X-Player-Uuid", uuid)
                    .header("X-Session-Key",
                        BackendSync.getActiveSessionKey() == null ? "" : BackendSync.getActiveSessionKey())
                    .timeout(Duration.ofSeconds(8)).POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
                HttpResponse<String> res = SharedHttpClient.INSTANCE.send(req,
                    HttpResponse.BodyHandlers.ofString());
                JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
                // The success text uses muted and event_id from the reply, not from the request,
                // so a bare mute-vocal reports whatever state the backend applied.
                if (res.statusCode() == 200) msg = "§a" + (en ? "Event microphones " : "Micros de l’événement ") + (o.get("muted").getAsBoolean() ? (en ? "muted" : "coupés") : (en ? "restored" : "rétablis")) + " — " + o.get("event_id").getAsString();
                else if (o.has("events")) { msg = "§e" + (en ? "Choose an event: " : "Choisissez un événement : ") + "/velneza admin event mute-vocal on|off <event>"; for (JsonElement e : o.getAsJsonArray("events")) msg += "\n§7" + e.getAsJsonObject().get("id").getAsString() + " — " + e.getAsJsonObject().get("title").getAsString(); }
                else msg = "§c" + (en ? "Event control refused: " : "Contrôle refusé : ") + (o.has("error") ? o.get("error").getAsString() : res.statusCode());
            } catch (Exception ignored) { msg = en ? "§cEvent service unavailable." : "§cService événementiel indisponible."; }
            final String finalMsg = msg; mc.execute(() -> { src.sendFeedback(class_2561.method_43470(finalMsg)); EventRuntimeClient.invalidate(); });
        }, HttpExecutor.INSTANCE);
        return 1;
    }
}
