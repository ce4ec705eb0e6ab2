/*
 * Polls the backend in the background, at most every 12 seconds, for rewards granted since the
 * last server timestamp, and posts new ones to the player as chat lines. tickRefresh starts one
 * request at a time on HttpExecutor, filters and de-duplicates the grants, then hands the finished
 * lines to the client thread. describe and its helpers turn each grant's JSON into lines with
 * colour codes in English or French. reset clears the cursor and the de-duplication set, so the
 * next poll is again treated as the first.
 */
package net.velneza.client;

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

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.network.BackendSync;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Notifies the player in chat of the event rewards granted to them, polled from the backend. */
public class RewardAnnouncer {

    /**
     * This is the shortest gap between the start of one poll and the next, measured against
     * lastPollMs.
     */
    private static final long POLL_TTL_MS = 12_000L;
    /** On the first poll, rewards granted longer ago than this are not announced. */
    private static final long FIRST_POLL_MAX_AGE_MS = 30L * 60L * 1000L;

    /**
     * These fields are written on the HttpExecutor thread and read on the caller's thread, hence
     * volatile. sinceMs holds the server timestamp from the last successful response.
     */
    private static volatile long lastPollMs = 0L;
    private static volatile long sinceMs = 0L;
    private static volatile boolean polling = false;
    private static volatile boolean firstPoll = true;
    /**
     * Holds "event_id|scope|ref" keys for grants already posted, so a grant returned again in a
     * later window is not repeated.
     */
    private static final Set<String> announced = new HashSet<>();

    /**
     * The polling flag is left as it is, so a request already running finishes normally, and the
     * poll after it uses the cleared state.
     */
    public static void reset() {
        lastPollMs = 0L;
        sinceMs = 0L;
        firstPoll = true;
        announced.clear();
    }

    /**
     * Returns at once unless no request is running, 12 seconds have passed, the session is
     * validated and field_1724 exists. Only then is a request started.
     */
    public static void tickRefresh() {
        if (polling) return;
        long now = System.currentTimeMillis();
        if (now - lastPollMs < POLL_TTL_MS) return;
        if (!SessionManager.isValidated()) return;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;

        polling = true;
        CompletableFuture.runAsync(() -> {
            try {
                // The timestamp is set when the request starts, so failed, non-200 or throwing
                // polls also wait the full 12 seconds before retrying.
                lastPollMs = System.currentTimeMillis();
                String base = VelneZaConfig.getResolvedLoupGarouBackendUrl();
                if (base.endsWith("/api/loupgarou")) base = base.replace("/api/loupgarou", "");
                if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                // The UUID is sent without hyphens and in lowercase. A missing session key is sent
                // as an empty header value.
                String uuid = client.field_1724.method_5845().replace("-", "").toLowerCase();
                String key = BackendSync.activeSessionKey;

                HttpRequest req = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(base + "/api/events/rewards/mine?since=" + sinceMs))
                    .header("X-Player-Uuid", uuid)
                    .header("X-Session-Key", key != null ? key : "")
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build();

                HttpResponse<String> resp = SharedHttpClient.INSTANCE.send(req, HttpResponse.BodyHandlers.ofString());
                // On a non-200 status, firstPoll and sinceMs stay unchanged, so the next poll asks
                // again from the same point.
                if (resp.statusCode() != 200) return;
                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                // The server's own "now" becomes the next since value, which keeps the polling
                // window on the server's clock. The local clock is used only when "now" is
                // missing.
                long serverNow = json.has("now") ? json.get("now").getAsLong() : System.currentTimeMillis();
                JsonArray grants = json.has("grants") && json.get("grants").isJsonArray()
                    ? json.getAsJsonArray("grants") : new JsonArray();

                // The first-poll state is captured before it is cleared, so the age filter applies
                // only to grants in this first successful response.
                boolean wasFirst = firstPoll;
                firstPoll = false;
                sinceMs = serverNow;

                List<String> lines = new ArrayList<>();
                for (JsonElement el : grants) {
                    if (!el.isJsonObject()) continue;
                    JsonObject g = el.getAsJsonObject();
                    long at = g.has("granted_at") ? g.get("granted_at").getAsLong() : 0L;
                    // On the first poll, grants more than 30 minutes (1,800,000 ms) old are
                    // skipped. For example, serverNow 10,000,000 and granted_at 8,000,000 differ
                    // by 2,000,000, so that grant is skipped. A missing granted_at counts as 0 and
                    // is skipped as well.
                    if (wasFirst && (serverNow - at) > FIRST_POLL_MAX_AGE_MS) continue; // too old on first poll, not announced
                    // Missing fields become empty strings, so grants that share event_id and scope
                    // and have no ref collapse to a single key.
                    String id = str(g, "event_id") + "|" + str(g, "scope") + "|" + str(g, "ref");
                    if (!announced.add(id)) continue; // already displayed
                    lines.addAll(describe(g));
                }
                // Returns without queuing any client work when nothing new is left.
                if (lines.isEmpty()) return;
                // Chat lines are sent on the client thread, and field_1724 is checked again
                // because the player may have gone while the request was running.
                client.execute(() -> {
                    if (client.field_1724 == null) return;
                    for (String l : lines) {
                        client.field_1724.method_7353(class_2561.method_43470(l), false);
                    }
                });
            } catch (Exception ignored) {
            } finally {
                // The flag is cleared in finally so that an exception or an early return cannot
                // block all later polls.
                polling = false;
            }
        }, HttpExecutor.INSTANCE);
    }

    /** Builds the announcement lines for a single reward. */
    private static List<String> describe(JsonObject g) {
        // The header line is always added; the other lines are added only when their data is
        // present.
        boolean en = LanguageUtil.isEnglish();
        List<String> lines = new ArrayList<>();
        String title = str(g, "event_title");
        if (title.isEmpty()) title = en ? "Event" : "Événement";

        lines.add("§8[§bLeagueWay§8] §d\uD83C\uDF81 "
                + (en ? "Rewards — §f" : "Récompenses — §f") + title);

        String scopeLabel = scopeLabel(str(g, "scope"), str(g, "ref"), en);
        int rank = g.has("rank") ? g.get("rank").getAsInt() : 0;
        // The scope/rank line is added only when at least one part exists. For example, scope
        // "general" with rank 2 in English gives "  §7• §7Overall ranking §7: §f2nd place".
        if (!scopeLabel.isEmpty() || rank > 0) {
            StringBuilder sb = new StringBuilder("  §7• ");
            if (!scopeLabel.isEmpty()) sb.append(scopeLabel);
            if (rank > 0) {
                if (!scopeLabel.isEmpty()) sb.append(" §7: ");
                sb.append("§f").append(rankLabel(rank, en));
            }
            lines.add(sb.toString());
        }

        String keys = describeKeys(g, en);
        if (!keys.isEmpty()) {
            lines.add("  §7• " + keys);
        }

        int xp = g.has("xp") ? g.get("xp").getAsInt() : 0;
        if (xp > 0) {
            lines.add("  §7• §b+" + xp + (en ? " global XP" : " XP global"));
        }

        // The crate hint is shown only when at least one key line was produced.
        if (!keys.isEmpty()) {
            lines.add("  §7" + (en
                ? "Open them with §f/velneza crates"
                : "À ouvrir via §f/velneza crates"));
        }
        return lines;
    }

    /** Lists the keys granted in the reward (object { category: amount }). */
    private static String describeKeys(JsonObject g, boolean en) {
        // Returns an empty string when "keys" is missing or not an object, and describe then
        // leaves out both the keys line and the hint.
        if (!g.has("keys") || !g.get("keys").isJsonObject()) return "";
        JsonObject keys = g.getAsJsonObject("keys");
        List<String> parts = new ArrayList<>();
        for (String category : keys.keySet()) {
            int qty;
            // Values that can't be read as an int are skipped, as are zero or negative amounts.
            // For example, {"special":2,"pets":1} in English gives "§f2 special keys§7, §f1 pet
            // key".
            try { qty = keys.get(category).getAsInt(); } catch (Exception e) { continue; }
            if (qty <= 0) continue;
            parts.add("§f" + qty + " " + keyLabel(category, qty, en));
        }
        return String.join("§7, ", parts);
    }

    /** Returns the singular/plural display label of a key category. */
    private static String keyLabel(String category, int qty, boolean en) {
        // The category is trimmed and lowercased before matching, so " Special " and "SPECIAL"
        // both get the special label.
        String c = category == null ? "" : category.trim().toLowerCase();
        boolean plural = qty > 1;
        switch (c) {
            case "special":
                return en ? (plural ? "special keys" : "special key") : (plural ? "clés spéciales" : "clé spéciale");
            case "trainers_sprites":
            case "trainer_sprites":
                return en ? (plural ? "trainer sprite keys" : "trainer sprite key") : (plural ? "clés sprites de dresseur" : "clé sprite de dresseur");
            case "battles_music":
            case "battle_music":
                return en ? (plural ? "battle music keys" : "battle music key") : (plural ? "clés musique de combat" : "clé musique de combat");
            case "astral":
            case "astra":
            case "cosmetics":
                return en ? (plural ? "Astral keys" : "Astral key") : (plural ? "clés Astral" : "clé Astral");
            case "pets":
                return en ? (plural ? "pet keys" : "pet key") : (plural ? "clés Pet" : "clé Pet");
            case "default":
            case "normal":
                return en ? (plural ? "normal keys" : "normal key") : (plural ? "clés normales" : "clé normale");
            default:
                // An unknown category shows its cleaned name as is. For example, "gold" with
                // quantity 3 gives "gold keys" in English or "clés gold" in French.
                return en ? (plural ? c + " keys" : c + " key") : (plural ? "clés " + c : "clé " + c);
        }
    }

    private static String scopeLabel(String scope, String ref, boolean en) {
        String s = scope == null ? "" : scope.trim().toLowerCase();
        switch (s) {
            case "general": return en ? "§7Overall ranking" : "§7Classement général";
            case "parcours_podium":
                // The ref, when present, is added after the podium label in white.
                return (en ? "§7Course podium" : "§7Podium du parcours")
                    + (ref != null && !ref.isEmpty() ? " §f" + ref : "");
            case "tournament": return en ? "§7Tournament" : "§7Tournoi";
            case "participation": return en ? "§7Participation" : "§7Participation";
            // Unknown scopes are shown as their lowercased text in grey, and an empty scope yields
            // "" so the line can be dropped.
            default: return s.isEmpty() ? "" : "§7" + s;
        }
    }

    private static String rankLabel(int rank, boolean en) {
        if (en) {
            String suffix = "th";
            // The 11, 12 and 13 cases are excluded by the mod-100 test. So 21 gives "21st", 11
            // gives "11th" and 112 gives "112th".
            if (rank % 10 == 1 && rank % 100 != 11) suffix = "st";
            else if (rank % 10 == 2 && rank % 100 != 12) suffix = "nd";
            else if (rank % 10 == 3 && rank % 100 != 13) suffix = "rd";
            return rank + suffix + " place";
        }
        // French uses "1re" for first and "e" for every other rank, for example "2e place".
        return rank == 1 ? "1re place" : rank + "e place";
    }

    private static String str(JsonObject obj, String field) {
        // A missing field, a JSON null, or a getAsString that throws all give "", so callers never
        // receive null.
        if (obj == null || !obj.has(field) || obj.get(field).isJsonNull()) return "";
        try { return obj.get(field).getAsString(); } catch (Exception e) { return ""; }
    }
}
