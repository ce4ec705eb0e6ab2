package net.velneza.tournament;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.velneza.client.gui.PokemonTeamView;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Client side of the tournament alert inbox.
 *
 * <p>Polls the backend for new alerts on the current tournament event at most
 * once every {@value #POLL_TTL_MS} ms and prints them into the player's chat.</p>
 */
public final class TournamentAlertPoller {
    private TournamentAlertPoller() {}

    /** Minimum time between two polls. */
    private static final long POLL_TTL_MS = 20000L;

    private static volatile long lastPollMs = 0;

    /** Server clock of the previous reply — the cursor for the next one. */
    private static volatile long sinceMs = 0;

    private static volatile boolean polling = false;

    /** The event {@link #sinceMs} has been counting on. */
    private static volatile String pollingEventId = null;

    /** Alert ids already shown. */
    private static final Set<Long> shown = new HashSet<>();

    /** Forgets the cursor, the polled event and the ids already shown. */
    public static void reset() {
        // Zeroing the last poll time lets the next tick poll at once.
        lastPollMs = 0;
        sinceMs = 0;
        pollingEventId = null;
        shown.clear();
    }

    /**
     * Poll the inbox on the tournament event currently known to the mod.
     * Cheap enough to call every client tick; only fetches when the TTL has
     * elapsed.
     */
    public static void tickRefresh() {
        if (polling) return;

        long now = System.currentTimeMillis();
        if (now - lastPollMs < POLL_TTL_MS) return;

        String eventId = TournamentManager.eventId;
        if (eventId == null || eventId.isEmpty()) return;
        if (!SessionManager.isValidated()) return;  // nothing to authenticate with yet

        class_310 client = class_310.method_1551();
        // The player entity supplies the UUID header, so there is nothing to poll before one
        // exists.
        if (client == null || client.field_1724 == null) return;

        // The cursor and the shown ids belong to the previous event; start over
        // for a new one.
        if (!eventId.equals(pollingEventId)) {
            // A new event restarts the cursor at 0 and forgets shown ids, so its full history is
            // fetched once.
            pollingEventId = eventId;
            sinceMs = 0;
            shown.clear();
        }

        // Set before the async work and cleared only in the finally block, so at most one request
        // is in flight and ticks in between return at once.
        polling = true;
        CompletableFuture.runAsync(() -> {
            try {
                // Stamped when the request starts, not when it succeeds, so a failed or non-200
                // poll still waits the full TTL; a poll starting at 0 allows the next from 20000
                // ms.
                lastPollMs = System.currentTimeMillis();
                String base = VelneZaConfig.getResolvedBackendUrl();
                // Strips one trailing slash so the path below does not get a double slash.
                if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                // UUID is sent without dashes and in lower case.
                String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
                String key = BackendSync.activeSessionKey;

                HttpRequest req = VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(base + "/api/events/" + eventId
                                + "/tournament/alerts?since=" + sinceMs))
                        .header("X-Player-Uuid", uuid)
                        .header("X-Session-Key", key != null ? key : "")
                        .timeout(Duration.ofSeconds(5))
                        .GET().build();

                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(req,
                        HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() != 200) return;

                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                // The cursor takes the server's clock, so local clock skew cannot drop or repeat
                // alerts. Without "now", or on any failure, it stays put and the same window is
                // asked for again.
                if (json.has("now")) sinceMs = json.get("now").getAsLong();

                JsonArray alerts = json.has("alerts") && json.get("alerts").isJsonArray()
                        ? json.getAsJsonArray("alerts") : new JsonArray();

                List<String> lines = new ArrayList<>();
                for (JsonElement el : alerts) {
                    if (!el.isJsonObject()) continue;
                    JsonObject alert = el.getAsJsonObject();
                    // A missing id reads as 0, which is never deduplicated.
                    long id = alert.has("id") ? alert.get("id").getAsLong() : 0L;
                    // Dedupe on id; alerts without an id are always shown.
                    if (id != 0 && !shown.add(id)) continue;
                    lines.addAll(describe(alert));
                }
                if (lines.isEmpty()) return;

                // Chat must be written on the client thread; the player may have left by the time
                // this runs, hence the re-check.
                client.execute(() -> {
                    if (client.field_1724 == null) return;
                    for (String line : lines) {
                        client.field_1724.method_7353(class_2561.method_43470(line), false);
                    }
                });
            } catch (Exception ignored) {
            } finally {
                polling = false;
            }
        }, HttpExecutor.INSTANCE);
    }

    /**
     * Render one alert into chat lines (may span several lines).
     * Unknown kinds render as nothing.
     */
    private static List<String> describe(JsonObject alert) {
        boolean en = LanguageUtil.isEnglish();
        List<String> lines = new ArrayList<>();
        String kind = str(alert, "kind");
        String who = str(alert, "player_name");
        JsonObject payload = alert.has("payload") && alert.get("payload").isJsonObject()
                ? alert.getAsJsonObject("payload") : new JsonObject();

        if ("team_mismatch".equals(kind)) {
            String opponent = str(payload, "opponent");
            lines.add("§8[§bVelneZa§8] §e⚠ " + (en ? "Party mismatch — §f"
                    : "Écart d'équipe — §f") + who
                    + (opponent.isEmpty() ? "" : " §7(" + (en ? "match vs " : "match contre ") + opponent + ")"));
            if (payload.has("differences") && payload.get("differences").isJsonArray()) {
                JsonArray diffs = payload.getAsJsonArray("differences");
                // Cap the inline detail; the rest is summarised as a count.
                final int MAX_DIFF_LINES = 4;
                // Local count of detail lines, separate from the field of shown alert ids.
                int shown = 0;
                for (JsonElement el : diffs) {
                    if (!el.isJsonObject()) continue;
                    if (shown >= MAX_DIFF_LINES) {
                        // The remainder counts every array element left; with 6 object entries, 4
                        // are listed and "… 2 more" follows.
                        lines.add("  §7… " + (diffs.size() - shown)
                                + (en ? " more" : " de plus"));
                        break;
                    }
                    lines.add("  §7• " + describeDifference(el.getAsJsonObject(), en));
                    shown++;
                }
            }
            lines.add("§7  " + (en
                    ? "Review: §f/velneza admin tournament match list"
                    : "Vérifier : §f/velneza admin tournament match list"));
        } else if ("disputed".equals(kind)) {
            lines.add("§8[§bVelneZa§8] §c⚠ " + (en
                    ? "Disputed match — both sides claimed victory:"
                    : "Match contesté — les deux camps revendiquent la victoire :"));
            lines.add("  §f" + str(payload, "p1") + " §7vs §f" + str(payload, "p2"));
            lines.add("§7  " + (en
                    ? "Settle it: §f/velneza admin tournament match winner <#> <player/team>"
                    : "Trancher : §f/velneza admin tournament match winner <#> <joueur/équipe>"));
        }
        return lines;
    }

    /** One divergence as a readable line. Unknown types show the raw type. */
    private static String describeDifference(JsonObject d, boolean en) {
        String type = str(d, "type");
        String species = str(d, "species");
        String expected = str(d, "expected");
        String actual = str(d, "actual");
        String name = species.isEmpty() ? "" : "§f" + PokemonTeamView.speciesName(species) + " §7";
        return switch (type) {
            case "missing" -> name + (en ? "missing from the party" : "absent de l'équipe");
            case "extra" -> name + (en ? "was not registered" : "n'était pas enregistré");
            case "level" -> name + (en ? "level " : "niveau ") + "§f" + expected + " §7→ §f" + actual;
            case "held_item" -> name + (en ? "held item " : "objet tenu ") + "§f"
                    + (expected.isEmpty() ? (en ? "none" : "aucun") : expected) + " §7→ §f"
                    + (actual.isEmpty() ? (en ? "none" : "aucun") : actual);
            case "moves" -> name + (en ? "moveset changed" : "attaques modifiées");
            // Party size concerns the whole party, so it takes no species prefix.
            case "size" -> (en ? "party size " : "taille d'équipe ") + "§f" + expected + " §7→ §f" + actual;
            // Unknown types fall back to the raw type string, which may be empty.
            default -> type;
        };
    }

    private static String str(JsonObject obj, String field) {
        // Absent, JSON null or values that cannot be read as a string all become "", so callers
        // test isEmpty() and never null.
        if (obj == null || !obj.has(field) || obj.get(field).isJsonNull()) return "";
        try {
            return obj.get(field).getAsString();
        } catch (Exception e) {
            return "";
        }
    }
}
