/*
 * Wraps an HTTP ticket backend reached under "/api/tickets" and turns backend ticket events into
 * chat lines. Every public operation builds a path and an optional JSON body and passes them to
 * request. request refuses to send without an authenticated player UUID and session key. It sends
 * asynchronously and hands either the parsed JSON object or a short error code to the callbacks
 * through execute on the object from class_310.method_1551(). A volatile categories array is
 * filled by refreshCategories and read by categorySuggestions and categories, while onBackendEvent
 * prints messages and then passes the event type to registered listeners.
 */
package net.velneza.client.tickets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_3417;

public final class SupportTicketClient {
    /**
     * Used by categorySuggestions only when the cached categories yield no slug and no alias at
     * all.
     */
    private static final List<String> FALLBACK_TYPES = List.of(
            "bug", "plainte", "report", "cheat", "triche", "trashtalk", "reclamation", "claim");
    /**
     * A copy-on-write list lets changed iterate while other threads add or remove listeners,
     * without a ConcurrentModificationException.
     */
    private static final List<Consumer<String>> LISTENERS = new CopyOnWriteArrayList<>();
    /**
     * The array is always replaced by a new one and never changed in place after assignment, so a
     * single volatile read gives readers a consistent snapshot.
     */
    private static volatile JsonArray categories = new JsonArray();
    /**
     * While set, refreshCategories returns at once and does not run its done callback. Both the
     * success and error callbacks clear it so that a later refresh can run.
     */
    private static volatile boolean categoriesLoading;

    /** Chat visible dans le jeu : la dernière réponse est la source principale ; les anciennes ne servent qu'à rappeler le fil. */
    private static final int LAST_REPLY_BUDGET = 300;
    /**
     * Character budget for each earlier reply in a closure announcement, applied after it is
     * collapsed to one line.
     */
    private static final int EARLIER_REPLY_BUDGET = 160;
    /**
     * At most this many earlier replies are listed by closureLines; any beyond it are only counted
     * in a trailing line.
     */
    private static final int EARLIER_REPLY_LIMIT = 2;

    private SupportTicketClient() {}

    public static void onSessionValidated() {
        refreshCategories(null);
    }

    public static void addListener(Consumer<String> listener) {
        // Null and already registered listeners are ignored, so a listener is called at most once
        // per event.
        if (listener != null && !LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    public static void removeListener(Consumer<String> listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Listeners receive the event type in registration order, on whichever thread calls
     * onBackendEvent.
     */
    private static void changed(String type) {
        for (Consumer<String> listener : LISTENERS) listener.accept(type);
    }

    /** Suggestions fournies par le backend, ou la courte liste de repli tant qu'aucune catégorie n'est reçue. */
    public static List<String> categorySuggestions() {
        // Keeps first-seen order and drops duplicates; a slug "bug" with an alias "bug" yields one
        // entry.
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // Reads the volatile field once so that a refresh finishing mid-loop cannot mix two
        // arrays.
        JsonArray snapshot = categories;
        for (JsonElement element : snapshot) {
            if (!element.isJsonObject()) continue;
            JsonObject row = element.getAsJsonObject();
            String slug = string(row, "slug");
            if (!slug.isBlank()) values.add(slug);
            if (row.has("aliases") && row.get("aliases").isJsonArray()) {
                for (JsonElement alias : row.getAsJsonArray("aliases")) {
                    if (alias.isJsonPrimitive()) values.add(alias.getAsString());
                }
            }
        }
        // An empty result returns the fallback list and also starts a refresh, which is skipped if
        // one is already in flight.
        if (values.isEmpty()) {
            values.addAll(FALLBACK_TYPES);
            refreshCategories(null);
        }
        return List.copyOf(values);
    }

    public static JsonArray categories() {
        // Returns a deep copy so callers cannot change the shared array.
        return categories.deepCopy();
    }

    public static void refreshCategories(Runnable done) {
        if (categoriesLoading) return;
        categoriesLoading = true;
        // A success response without a "categories" array makes the cache empty, so the next
        // categorySuggestions call falls back and refreshes again. On error, the previous
        // categories are kept.
        request("GET", "/categories", null, json -> {
            categoriesLoading = false;
            categories = array(json, "categories").deepCopy();
            if (done != null) done.run();
        }, error -> {
            categoriesLoading = false;
            if (done != null) done.run();
        });
    }

    public static void create(String type, String message, Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("message", message);
        // A new random UUID for each call, so two submissions with identical text still carry
        // different nonces.
        body.addProperty("client_nonce", UUID.randomUUID().toString());
        request("POST", "/", body, ok, error);
    }

    public static void mine(Consumer<JsonObject> ok, Consumer<String> error) {
        request("GET", "/mine?limit=5", null, ok, error);
    }

    public static void mineDetail(String id, Consumer<JsonObject> ok, Consumer<String> error) {
        // enc turns a null id into an empty segment, giving the path "/mine/".
        request("GET", "/mine/" + enc(id), null, ok, error);
    }

    public static void adminSummary(boolean viewed, Consumer<JsonObject> ok, Consumer<String> error) {
        request("GET", "/admin/summary?viewed=" + (viewed ? "1" : "0"), null, ok, error);
    }

    /**
     * page is clamped to at least 1, for example 0 becomes "&page=1". Null filters are sent as
     * empty values.
     */
    public static void adminList(String status, String query, String category, int page, boolean mine, Consumer<JsonObject> ok, Consumer<String> error) {
        String path = "/admin/tickets?status=" + enc(status)
                + "&q=" + enc(query)
                + "&category=" + enc(category)
                + "&page=" + Math.max(1, page)
                + "&mine=" + (mine ? "1" : "0");
        request("GET", path, null, ok, error);
    }

    public static void adminDetail(String id, Consumer<JsonObject> ok, Consumer<String> error) {
        request("GET", "/admin/tickets/" + enc(id), null, ok, error);
    }

    public static void take(String id, int revision, Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        // take, note and close all send the caller's revision as expected_revision. A rejection
        // from the backend reaches the error callback as its "error" string.
        body.addProperty("expected_revision", revision);
        request("POST", "/admin/tickets/" + enc(id) + "/take", body, ok, error);
    }

    public static void note(String id, int revision, String text, boolean internal, Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", revision);
        body.addProperty("note", text);
        // internal true maps to "INTERNAL_NOTE"; false maps to "PUBLIC_REPLY", the only visibility
        // that publicReplies later shows to players.
        body.addProperty("visibility", internal ? "INTERNAL_NOTE" : "PUBLIC_REPLY");
        request("POST", "/admin/tickets/" + enc(id) + "/notes", body, ok, error);
    }

    public static void close(String id, int revision, String reason, String note, Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("expected_revision", revision);
        body.addProperty("reason", reason);
        body.addProperty("note", note);
        request("POST", "/admin/tickets/" + enc(id) + "/close", body, ok, error);
    }

    public static void preferences(Consumer<JsonObject> ok, Consumer<String> error) {
        request("GET", "/admin/preferences", null, ok, error);
    }

    public static void setNotifications(boolean enabled, Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("notifications_enabled", enabled);
        request("PUT", "/admin/preferences", body, ok, error);
    }

    public static void adminCategories(Consumer<JsonObject> ok, Consumer<String> error) {
        request("GET", "/admin/categories", null, ok, error);
    }

    public static void createCategory(JsonObject body, Consumer<JsonObject> ok, Consumer<String> error) {
        request("POST", "/admin/categories", body, ok, error);
    }

    public static void updateCategory(String id, JsonObject body, Consumer<JsonObject> ok, Consumer<String> error) {
        request("PATCH", "/admin/categories/" + enc(id), body, ok, error);
    }

    public static void onBackendEvent(String type, JsonObject payload) {
        // The cache is emptied before refreshing, so suggestions use the fallback list until the
        // new categories arrive. If a refresh is already running, no new one starts.
        if ("VELNEZA_TICKET_CATEGORIES_UPDATED".equals(type)) {
            categories = new JsonArray();
            refreshCategories(null);
            changed(type);
            return;
        }
        class_310 client = class_310.method_1551();
        // Every other event type returns here without notifying listeners when there is no client
        // object.
        if (client == null) return;
        boolean en = LanguageUtil.isEnglish();
        if ("VELNEZA_TICKET_ADMIN_SUMMARY".equals(type)) {
            // number yields 0 for a missing or non-numeric field, so an incomplete payload prints
            // "0 ticket(s)".
            int active = number(payload, "active_count");
            int unseen = number(payload, "unseen_count");
            // The style set through method_27694 carries the command string "/velneza admin
            // ticket" and a localized hover text.
            send(class_2561.method_43470(en
                    ? "§6[VelneZa Support] §e" + active + " ticket(s) remain, including " + unseen + " unseen."
                    : "§6[Support VelneZa] §e" + active + " ticket(s) restent à résoudre, dont " + unseen + " non vu(s).")
                    .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza admin ticket"))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(en ? "Open ticket menu" : "Ouvrir le menu des tickets")))));
            changed(type);
            return;
        }
        // A missing or non-object "ticket" becomes an empty object, so every field read below
        // becomes "" rather than throwing.
        JsonObject ticket = payload.has("ticket") && payload.get("ticket").isJsonObject()
                ? payload.getAsJsonObject("ticket") : new JsonObject();
        String publicId = string(ticket, "public_id");
        String player = string(ticket, "player_name");
        // The category label comes from the language-specific field; the other language's name is
        // ignored.
        String category = en ? string(ticket, "category_name_en") : string(ticket, "category_name_fr");
        if ("VELNEZA_TICKET_ADMIN_NEW".equals(type)) {
            send(class_2561.method_43470((en ? "§6[VelneZa Support] §fNew ticket " :
                    "§6[Support VelneZa] §fNouveau ticket ") + "§e" + publicId + " §7· §f"
                    + player + " §7· §b" + category)
                    .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, "/velneza admin ticket"))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(en ? "Open and process tickets" : "Ouvrir et traiter les tickets")))));
            // field_1724 is checked before the method_5783 call; send applies the same null check
            // before printing.
            if (client.field_1724 != null) {
                client.field_1724.method_5783(class_3417.field_14622.comp_349(), 0.55f, 1.35f);
            }
        } else if ("VELNEZA_TICKET_CLOSED".equals(type)) {
            for (String line : closureLines(ticket, en)) {
                send(class_2561.method_43470(line));
            }
        } else if ("VELNEZA_TICKET_UPDATED".equals(type)) {
            // Unlike closure, an update announcement only looks at last_public_note and never at
            // the full notes array.
            JsonObject latest = ticket.has("last_public_note") && ticket.get("last_public_note").isJsonObject()
                    ? ticket.getAsJsonObject("last_public_note") : new JsonObject();
            String reply = string(latest, "body");
            send(class_2561.method_43470(en
                    ? "§6[VelneZa Support] §bReply for " + publicId + ":"
                    : "§6[Support VelneZa] §bRéponse pour " + publicId + " :"));
            // A blank reply omits only the body line; the header and the view hint are still sent.
            if (!reply.isBlank()) send(class_2561.method_43470("§f" + reply));
            send(class_2561.method_43470(en
                    ? "§7Use §e/velneza ticket view " + publicId + " §7to read the full thread."
                    : "§7Utilisez §e/velneza ticket view " + publicId + " §7pour lire toute la discussion."));
        }
        // Reached for every remaining type, including unknown ones that print nothing, so
        // listeners still hear about them.
        changed(type);
    }

    /**
     * Construit l'annonce de fermeture : statut, puis la DERNIÈRE réponse du staff en premier
     * plan, et les 1-2 réponses précédentes seulement pour rappeler le fil (un rappel, pas un
     * deuxième texte). Utilise les notes complètes quand elles sont fournies, sinon retombe sur
     * le résumé {@code last_public_note}. Les messages longs sont tronqués au budget lisible du
     * chat, avec « … » et l'invitation à relire via /velneza ticket view.
     */
    static List<String> closureLines(JsonObject ticket, boolean english) {
        // Example: four public replies give the header, the last reply's author and up to 300
        // characters of body, then replies 3 and 2 (newest first), "… and 1 more reply(ies)", and
        // the view hint.
        List<String> lines = new ArrayList<>();
        String publicId = string(ticket, "public_id");
        String reason = closeReasonLabel(string(ticket, "close_reason"), english);
        String closedBy = string(ticket, "closed_by_name");
        String header = english
                ? "§6[VelneZa Support] §aYour ticket §e" + publicId + " §awas closed §7· §f" + reason
                : "§6[Support VelneZa] §aVotre ticket §e" + publicId + " §aa été fermé §7· §f" + reason;
        // The author suffix is added only when closed_by_name is non-blank; a missing name leaves
        // the header ending at the reason.
        if (!closedBy.isBlank()) {
            header += english ? " §7by §f" + closedBy : " §7par §f" + closedBy;
        }
        lines.add(header);

        List<JsonObject> replies = publicReplies(ticket);
        // With no public replies only the header is returned; the view hint is not added on this
        // path.
        if (replies.isEmpty()) return lines;

        JsonObject last = replies.get(replies.size() - 1);
        lines.add(english
                ? "§7Last reply §7· §b" + authorName(last, true)
                : "§7Dernière réponse §7· §b" + authorName(last, false));
        for (String piece : bodyLines(string(last, "body"), LAST_REPLY_BUDGET)) {
            lines.add("§f" + piece);
        }

        int earlier = replies.size() - 1;
        if (earlier > 0) {
            lines.add(english ? "§7Earlier replies:" : "§7Réponses précédentes :");
            int shown = Math.min(EARLIER_REPLY_LIMIT, earlier);
            // Walks backwards from the reply just before the last one, so earlier replies appear
            // newest first. With earlier = 1, only index 0 is shown.
            for (int index = earlier - 1; index >= earlier - shown; index--) {
                JsonObject note = replies.get(index);
                lines.add("§8• §7" + authorName(note, english) + " §8: §7"
                        + truncate(oneLine(string(note, "body")), EARLIER_REPLY_BUDGET));
            }
            int hidden = earlier - shown;
            if (hidden > 0) {
                lines.add(english ? "§8… and " + hidden + " more reply(ies)"
                        : "§8… et " + hidden + " autre(s) réponse(s)");
            }
        }

        lines.add(english
                ? "§7Use §e/velneza ticket view " + publicId + " §7to read the full thread."
                : "§7Utilisez §e/velneza ticket view " + publicId + " §7pour lire toute la discussion.");
        return lines;
    }

    /** Réponses publiques visibles par le joueur, dans l'ordre reçu du backend (anciennes → récentes). */
    private static List<JsonObject> publicReplies(JsonObject ticket) {
        // Notes with a blank visibility count as public; notes with any other non-public
        // visibility or a blank body are skipped.
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : array(ticket, "notes")) {
            if (!element.isJsonObject()) continue;
            JsonObject note = element.getAsJsonObject();
            String visibility = string(note, "visibility");
            if (!visibility.isBlank() && !"PUBLIC_REPLY".equals(visibility)) continue;
            if (string(note, "body").isBlank()) continue;
            out.add(note);
        }
        // The last_public_note summary is used only when no entry in notes qualifies, so it never
        // repeats a reply already taken from the notes.
        if (out.isEmpty() && ticket != null && ticket.has("last_public_note")
                && ticket.get("last_public_note").isJsonObject()) {
            JsonObject latest = ticket.getAsJsonObject("last_public_note");
            if (!string(latest, "body").isBlank()) out.add(latest);
        }
        return out;
    }

    private static String authorName(JsonObject note, boolean english) {
        String name = string(note, "author_name");
        // Both languages use the same "Support" label when author_name is missing or blank.
        return name.isBlank() ? (english ? "Support" : "Support") : name;
    }

    private static String closeReasonLabel(String reason, boolean english) {
        // Matching trims and upper-cases with Locale.ROOT, so " resolved " shows "Resolved".
        // Unknown codes are shown as received, untrimmed ("spam" stays "spam"), and null becomes
        // "".
        return switch (String.valueOf(reason == null ? "" : reason).trim().toUpperCase(Locale.ROOT)) {
            case "RESOLVED" -> english ? "Resolved" : "Résolu";
            case "DUPLICATE" -> english ? "Duplicate" : "Doublon";
            case "REJECTED" -> english ? "Rejected" : "Rejeté";
            case "OUT_OF_SCOPE_ACADEMY" -> english ? "Out of scope (Cobblemon Academy)" : "Hors périmètre (Cobblemon Academy)";
            default -> String.valueOf(reason == null ? "" : reason);
        };
    }

    /**
     * Découpe un corps en lignes lisibles, borné à {@code budget} caractères. Conserve les
     * retours à la ligne et ignore les lignes vides ; quand le budget est dépassé, coupe la
     * ligne en cours à la limite et ajoute « … ».
     */
    static List<String> bodyLines(String body, int budget) {
        // Splits on both LF and CRLF line endings; the null body becomes one empty line and yields
        // no output.
        String[] raw = String.valueOf(body == null ? "" : body).split("\\r?\\n");
        List<String> out = new ArrayList<>();
        // The budget never drops below 16, so a budget of 5 still allows 16 characters.
        int left = Math.max(16, budget);
        for (int index = 0; index < raw.length; index++) {
            String line = raw[index].trim();
            if (line.isEmpty()) continue;
            // Example with budget 300: a 120-character line leaves 180; a following 200-character
            // line is cut to its first 180 characters, trimmed, and "…" is appended. Nothing after
            // it is kept.
            if (line.length() > left) {
                out.add(line.substring(0, left).trim() + "…");
                return out;
            }
            out.add(line);
            left -= line.length();
            // When the budget is used up exactly and non-blank lines remain, a separate "…" line
            // marks the omission; if nothing remains, no marker is added.
            if (left <= 0 && hasMoreText(raw, index + 1)) {
                out.add("…");
                return out;
            }
        }
        return out;
    }

    private static boolean hasMoreText(String[] lines, int from) {
        for (int index = from; index < lines.length; index++) {
            // Whitespace-only lines don't count, matching the blank-line skip in bodyLines.
            if (!lines[index].trim().isEmpty()) return true;
        }
        return false;
    }

    static String oneLine(String value) {
        // Collapses every run of whitespace, including line breaks, into one space, so a reply
        // fits on one chat line.
        return String.valueOf(value == null ? "" : value).replaceAll("\\s+", " ").trim();
    }

    static String truncate(String value, int max) {
        String text = String.valueOf(value == null ? "" : value);
        int limit = Math.max(2, max);
        // The cut keeps limit - 1 characters before adding "…", so the result never exceeds limit:
        // a 200-character text with max 160 becomes 159 characters plus "…".
        return text.length() <= limit ? text : text.substring(0, limit - 1).trim() + "…";
    }

    private static void send(class_2561 text) {
        class_310 client = class_310.method_1551();
        // Messages are dropped silently when field_1724 is null; no retry or queue exists.
        if (client == null || client.field_1724 == null) return;
        client.field_1724.method_7353(text, false);
    }

    private static void request(String method, String path, JsonObject body,
                                Consumer<JsonObject> ok, Consumer<String> error) {
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        String session = SessionManager.getSessionKey();
        // Without a session, the error callback gets "session_required" and no request is built.
        if (actor == null || actor.isBlank() || session == null || session.isBlank()) {
            fail(error, "session_required");
            return;
        }
        try {
            HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/tickets" + path))
                    .timeout(Duration.ofSeconds(12))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/json")
                    .header("X-Player-UUID", actor)
                    .header("X-Session-Key", session);
            // The "{}" default only matters for POST, PUT and PATCH; GET sends no body.
            String data = body == null ? "{}" : body.toString();
            switch (method) {
                case "POST" -> builder.POST(HttpRequest.BodyPublishers.ofString(data));
                case "PUT" -> builder.PUT(HttpRequest.BodyPublishers.ofString(data));
                case "PATCH" -> builder.method("PATCH", HttpRequest.BodyPublishers.ofString(data));
                // Any other method string, including a misspelled one, falls back to GET.
                default -> builder.GET();
            }
            SharedHttpClient.INSTANCE.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                    .thenAcceptAsync(response -> {
                        try {
                            JsonElement parsed = response.body() != null && !response.body().isBlank()
                                    ? JsonParser.parseString(response.body()) : JsonNull.INSTANCE;
                            // Success needs both a 2xx status and a JSON object body. A 200 with
                            // an array body reports "http_200"; a 404 body {"error":"not_found"}
                            // reports "not_found"; an object without "error" reports "".
                            if (response.statusCode() / 100 == 2 && parsed.isJsonObject()) {
                                success(ok, parsed.getAsJsonObject());
                            } else {
                                fail(error, parsed.isJsonObject() ? string(parsed.getAsJsonObject(), "error")
                                        : "http_" + response.statusCode());
                            }
                        } catch (Exception ex) {
                            // A body that is not valid JSON reports "invalid_response", even when
                            // the status is 2xx.
                            fail(error, "invalid_response");
                        }
                    }, HttpExecutor.INSTANCE)
                    .exceptionally(problem -> {
                        // Reached when sendAsync itself fails, for example on a timeout after 12
                        // seconds or a refused connection.
                        fail(error, "network_error");
                        return null;
                    });
        } catch (Exception ex) {
            fail(error, "invalid_request");
        }
    }

    private static void success(Consumer<JsonObject> callback, JsonObject value) {
        // Callbacks are not run inline; they are queued through execute, and dropped entirely when
        // there is no client object.
        if (callback == null) return;
        class_310 client = class_310.method_1551();
        if (client != null) client.execute(() -> callback.accept(value));
    }

    private static void fail(Consumer<String> callback, String value) {
        if (callback == null) return;
        class_310 client = class_310.method_1551();
        if (client != null) client.execute(() -> callback.accept(value));
    }

    private static String enc(String value) {
        // URLEncoder uses form encoding, so a space becomes "+" and a null value becomes an empty
        // string.
        return URLEncoder.encode(String.valueOf(value == null ? "" : value), StandardCharsets.UTF_8);
    }

    public static String string(JsonObject value, String key) {
        try {
            // A missing key or JSON null gives "". A value that cannot be read as a string, such
            // as an object, throws inside getAsString and also gives "".
            return value != null && value.has(key) && !value.get(key).isJsonNull()
                    ? value.get(key).getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    public static int number(JsonObject value, String key) {
        try {
            // Missing keys, JSON null and non-numeric text all end as 0, because getAsInt throws
            // for them and the exception is caught.
            return value != null && value.has(key) ? value.get(key).getAsInt() : 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    public static JsonArray array(JsonObject value, String key) {
        // Returns the array held by the object itself, not a copy, so refreshCategories
        // deep-copies it before storing. A missing or non-array field gives a fresh empty array.
        return value != null && value.has(key) && value.get(key).isJsonArray()
                ? value.getAsJsonArray(key) : new JsonArray();
    }
}
