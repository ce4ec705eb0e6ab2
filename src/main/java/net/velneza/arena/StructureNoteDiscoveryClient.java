/*
 * Records structure note discoveries on the backend and keeps the found notes in the phone state
 * in step with it. discover shows the note's read screen, posts a discovery for the object id and
 * merges the returned note. sync throttles a GET of the owner's full note list, which
 * applySnapshot merges and then prunes. Both paths go through request, which adds the session
 * headers and hands each callback to the client's execute, and through merge, which upserts one
 * note by its note_key and calls installNotes. Structure notes are told apart from other found
 * notes by a non-blank sourceKey, and the cache is tied to a normalized owner UUID.
 */
package net.velneza.arena;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.velneza.arena.gui.StructureNoteReadScreen;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneHomeLayoutManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.VelneZaTime;
import net.velneza.world.WorldObjectData;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Syncs structure note discoveries with the backend and mirrors them into the phone's Notes app. */
public final class StructureNoteDiscoveryClient {
    /**
     * Every call from request shares this client. Connect attempts give up after 8 seconds, and
     * each request also sets its own 12-second overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .executor(HttpExecutor.INSTANCE)
            .connectTimeout(Duration.ofSeconds(8))
            .build();
    /**
     * True while a sync GET is outstanding, so only one runs at a time; both its success and its
     * error callback clear it.
     */
    private static final AtomicBoolean SYNCING = new AtomicBoolean();
    /**
     * Holds the object ids that have a discovery POST outstanding. It is a plain HashSet, so every
     * access is wrapped in synchronized on the set itself.
     */
    private static final Set<String> IN_FLIGHT = new HashSet<>();
    /**
     * Monotonic time of the last sync that was sent, used for the 5-second throttle. It is reset
     * to 0 when the owner changes, so the new owner syncs at once.
     */
    private static long lastSyncAt;
    /**
     * Normalized UUID that the throttle state belongs to. It starts empty, and the blank-owner
     * check in sync means it never matches on the first real sync, so the owner check runs then.
     */
    private static String syncedOwner = "";

    private StructureNoteDiscoveryClient() {}

    /**
     * The read screen is shown on every call, even while a request for the same id is still
     * running; only the network request is deduplicated.
     */
    public static void discover(WorldObjectData object) {
        if (object == null || object.id == null || object.structureNote == null) return;
        class_310 client = class_310.method_1551();
        client.method_1507(new StructureNoteReadScreen(object));

        synchronized (IN_FLIGHT) {
            // add returns false for an id already in flight, so a second trigger before the answer
            // arrives sends no new POST.
            if (!IN_FLIGHT.add(object.id)) return;
        }
        request("/api/structure-notes/" + object.id + "/discover", "POST", response -> {
            // The id is released before anything else happens, so later discovers can post again
            // even when the body is null.
            synchronized (IN_FLIGHT) { IN_FLIGHT.remove(object.id); }
            if (response == null) return;
            JsonObject note = response.has("note") && response.get("note").isJsonObject()
                    ? response.getAsJsonObject("note") : null;
            // merge with save true persists this one note immediately, unlike the batched snapshot
            // path.
            if (note != null) merge(note, true);
            boolean first = response.has("first_discovery") && response.get("first_discovery").getAsBoolean();
            // The chat confirmation appears only when the backend flags first_discovery and
            // client.field_1724 is set; repeat discoveries stay silent.
            if (first && client.field_1724 != null) {
                StructureNoteDescriptor descriptor = StructureNoteDescriptor.from(note);
                String title = descriptor.title();
                client.field_1724.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                        ? "§aNote “" + title + "” saved in your PokéPhone Notes app!"
                        : "§aNote « " + title + " » enregistrée dans l’application Notes de votre Poképhone !"), false);
            }
        }, error -> {
            // This callback is also reached synchronously from request when no session is present,
            // which frees the id straight away.
            synchronized (IN_FLIGHT) { IN_FLIGHT.remove(object.id); }
        });
    }

    public static void sync() {
        if (!SessionManager.isValidated()) return;
        String owner = normalizedOwner();
        if (owner.isBlank()) return;
        // On an owner switch the throttle is cleared. Cached structure notes are dropped only when
        // the persisted owner differs too, so a restart with the same player keeps them.
        if (!owner.equals(syncedOwner)) {
            syncedOwner = owner;
            lastSyncAt = 0L;
            PhoneState state = PhoneDataManager.getState();
            String cachedOwner = state.structureNotesOwner == null ? ""
                    : state.structureNotesOwner.replace("-", "").trim().toLowerCase(Locale.ROOT);
            if (!owner.equals(cachedOwner)) {
                // Only notes with a non-blank sourceKey are removed; notes without one stay.
                if (state.foundNotes != null) state.foundNotes.removeIf(note -> note != null
                        && note.sourceKey != null && !note.sourceKey.isBlank());
                state.structureNotesOwner = owner;
                PhoneDataManager.saveAsync();
            }
        }
        long now = VelneZaTime.monotonicMillis();
        // The throttle is checked before compareAndSet, so a call within 5 seconds never touches
        // SYNCING. For example, a last sync at 12000 and now at 15000 gives 3000, and the method
        // returns.
        if (now - lastSyncAt < 5000 || !SYNCING.compareAndSet(false, true)) return;
        lastSyncAt = now;
        request("/api/structure-notes", "GET", response -> {
            SYNCING.set(false);
            // The response is dropped if the player changed while the request was out, so one
            // owner's list never lands in another owner's cache.
            if (!owner.equals(normalizedOwner())) return;
            applySnapshot(response);
        }, error -> SYNCING.set(false));
    }

    /**
     * Treats the listed notes as the complete set. Each note is merged without saving, then cached
     * structure notes missing from the list are removed and the state is saved once. A null body
     * or a missing or non-array notes field changes nothing, while an empty array removes every
     * cached structure note.
     */
    private static void applySnapshot(JsonObject response) {
        if (response == null || !response.has("notes") || !response.get("notes").isJsonArray()) return;

        PhoneState state = PhoneDataManager.getState();
        if (state.foundNotes == null) state.foundNotes = new ArrayList<>();
        Set<String> authoritativeKeys = new HashSet<>();
        for (JsonElement element : response.getAsJsonArray("notes")) {
            if (!element.isJsonObject()) continue;
            String key = string(element.getAsJsonObject(), "note_key");
            // Entries without a note_key are neither merged nor counted, so they cannot keep a
            // cached note alive.
            if (key.isBlank()) continue;
            authoritativeKeys.add(key);
            merge(element.getAsJsonObject(), false);
        }

        // A backend snapshot is the owner's complete discovery set; drop cached
        // structure notes it no longer lists.
        state.foundNotes.removeIf(note -> note != null
                && note.sourceKey != null && !note.sourceKey.isBlank()
                && !authoritativeKeys.contains(note.sourceKey));
        // With an empty list the Notes app state is left untouched, but the pruned list is still
        // saved.
        if (!authoritativeKeys.isEmpty()) installNotes(state);
        PhoneDataManager.saveAsync();
    }

    /**
     * Upserts one note by its note_key. An entry with that sourceKey is updated in place;
     * otherwise a new locked note goes to the front of the list. This also stamps the current
     * owner on the state and installs the Notes app.
     */
    private static void merge(JsonObject value, boolean save) {
        String key = string(value, "note_key");
        if (key.isBlank()) return;
        PhoneState state = PhoneDataManager.getState();
        state.structureNotesOwner = normalizedOwner();
        if (state.foundNotes == null) state.foundNotes = new ArrayList<>();
        PhoneState.PhoneNote note = state.foundNotes.stream()
                .filter(row -> key.equals(row.sourceKey))
                .findFirst().orElse(null);
        if (note == null) {
            note = new PhoneState.PhoneNote();
            note.sourceKey = key;
            note.locked = true;
            state.foundNotes.add(0, note);
        }

        // Refresh every mutable field; the revision follows the backend component revision.
        note.structureId = string(value, "structure_id");
        note.titleFr = string(value, "title_fr");
        note.titleEn = string(value, "title_en");
        note.dateFr = string(value, "date_fr");
        note.dateEn = string(value, "date_en");
        note.tagFr = string(value, "tag_fr");
        note.tagEn = string(value, "tag_en");
        note.contentFr = string(value, "body_fr");
        note.contentEn = string(value, "body_en");
        note.title = note.displayTitle();
        note.content = note.displayContent();
        note.category = note.displayTag();
        // The timestamp falls back from last_seen_at_ms to first_found_at_ms and then to the
        // current wall-clock time. A field that is null or not numeric also falls back.
        note.updatedAt = number(value, "last_seen_at_ms", number(value, "first_found_at_ms", System.currentTimeMillis()));
        // A missing or unreadable component_revision gives 1.
        note.sourceRevision = (int) number(value, "component_revision", 1L);
        installNotes(state);
        if (save) PhoneDataManager.saveAsync();
    }

    /**
     * Marks the Notes app unlocked and installed and reconciles the home layout on every call. The
     * PUT is sent only when either flag was false beforehand.
     */
    private static void installNotes(PhoneState state) {
        if (state.appStates == null) state.appStates = new HashMap<>();

        // Unlock and install the Notes app locally, and tell the social backend
        // when that state changed.
        PhoneState.AppStatus status = state.appStates.computeIfAbsent(
                "NOTES", ignored -> new PhoneState.AppStatus(true, true));
        // Read before both flags are forced true, so it reflects the previous state; repeat calls
        // send nothing.
        boolean changed = !status.unlocked || !status.installed;
        status.unlocked = true;
        status.installed = true;
        PhoneHomeLayoutManager.get().reconcileNow();
        if (changed) {
            JsonObject body = new JsonObject();
            body.addProperty("installed", true);
            // Fire-and-forget: both callbacks ignore their argument, so a failed PUT is not
            // retried here.
            PhoneSocialClient.get().put("/apps/NOTES", body, ignored -> {}, ignored -> {});
        }
    }

    /**
     * Sends an authenticated request and reports back through the client's execute. Without a
     * player UUID or session key, the error callback runs at once on the calling thread with
     * session_not_validated, and nothing is sent.
     */
    private static void request(String path, String method, Consumer<JsonObject> ok, Consumer<String> error) {
        String uuid = SessionManager.getAuthenticatedPlayerUuid();
        String session = SessionManager.getSessionKey();
        if (uuid == null || uuid.isBlank() || session == null || session.isBlank()) {
            error.accept("session_not_validated");
            return;
        }
        String base = VelneZaConfig.getResolvedBackendUrl();
        HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(base + path))
                .timeout(Duration.ofSeconds(12))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("X-Player-UUID", uuid)
                .header("X-Session-Key", session);
        // Any method other than POST is sent as a GET; a POST carries an empty JSON object as its
        // body.
        HttpRequest request = "POST".equals(method)
                ? builder.POST(HttpRequest.BodyPublishers.ofString("{}")).build()
                : builder.GET().build();
        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAccept(response -> {
                    JsonObject body = null;
                    // An empty or non-object body leaves result null, so ok callbacks must accept
                    // null.
                    try { body = JsonParser.parseString(response.body()).getAsJsonObject(); }
                    catch (Exception ignored) {}
                    JsonObject result = body;
                    class_310.method_1551().execute(() -> {
                        // A 2xx status calls ok. Otherwise the body's error string is passed, or
                        // HTTP_ plus the status; for example, a 404 without an error field gives
                        // HTTP_404.
                        if (response.statusCode() >= 200 && response.statusCode() < 300) ok.accept(result);
                        else error.accept(result != null && result.has("error")
                                ? result.get("error").getAsString() : "HTTP_" + response.statusCode());
                    });
                })
                .exceptionally(failure -> {
                    // Transport failures such as a timeout are reported as connection_error.
                    class_310.method_1551().execute(() -> error.accept("connection_error"));
                    return null;
                });
    }

    private static String string(JsonObject value, String key) {
        try { return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsString() : ""; }
        catch (Exception ignored) { return ""; }
    }

    /**
     * fallback covers a missing key and, through the catch, a JSON null or a non-numeric value.
     */
    private static long number(JsonObject value, String key, long fallback) {
        try { return value.has(key) ? value.get(key).getAsLong() : fallback; }
        catch (Exception ignored) { return fallback; }
    }

    private static String normalizedOwner() {
        String value = SessionManager.getAuthenticatedPlayerUuid();
        // Strips dashes, trims and lowercases, so "AB-12" becomes "ab12" and the dashed and
        // undashed forms of one UUID compare equal. No session gives "".
        return value == null ? "" : value.replace("-", "").trim().toLowerCase(Locale.ROOT);
    }
}
