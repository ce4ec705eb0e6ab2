/*
 * Client-side singleton that holds PokeQuiz state fetched from PokeQuizApi: the lobby sessions,
 * the user's quizzes, their history, the catalog, permissions and the watched session. Most
 * fetches go through request or mutate, which mark loading, run the success callback on the client
 * thread and then notify the registered listeners. Snapshots of the watched session carry a
 * sequence number, locale and revision, which PokeQuizSnapshotPolicy checks so that an older
 * response cannot replace a newer one. Social events whose type starts with POKEQUIZ_ trigger
 * reloads, chat announcements and opening of the live screen. The session actions only run after
 * watch, join or createSession has set a non-blank currentId.
 */
package net.velneza.pokequiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.velneza.items.ItemBackendClient;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_408;
import net.minecraft.class_437;

/**
 * Only one instance exists. pendingActions and deferredOpenUntil are concurrent collections
 * because their entries are also added or removed outside the client thread, for example from a
 * future's completion thread.
 */
public final class PokeQuizStore {
    private static final PokeQuizStore INSTANCE = new PokeQuizStore();
    public static PokeQuizStore get() { return INSTANCE; }
    /**
     * Copy-on-write, so changed() can iterate safely even if a listener calls listen or unlisten
     * while it runs.
     */
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private JsonArray sessions = new JsonArray(), quizzes = new JsonArray(), history = new JsonArray();
    private JsonObject current, catalog;
    private boolean loading;
    private String error = "";
    /**
     * Shared throttle: loadLobby pushes it 3 s ahead and loadCurrent pushes it 1.5 s ahead, so
     * each non-forced call also delays the other.
     */
    private long nextPollAt;
    private String currentId = "";
    /**
     * Revision of the stored snapshot. It is reset to 0 when the watched session changes and is
     * passed to the snapshot policy, which receives 0 whenever current is null.
     */
    private long revision;
    /**
     * Incremented for each request about the watched session. appliedCurrentSequence holds the
     * sequence of the last accepted snapshot. watch and leave set both to the same new value, so
     * every request still in flight carries a lower number.
     */
    private long currentRequestSequence;
    private long appliedCurrentSequence;
    private String lastAccessCode = "";
    /**
     * adminMode routes loadCurrent and the session actions to the /admin endpoints.
     */
    private boolean adminMode, canManage, globalAdmin;
    /**
     * Announcement ids already shown, in insertion order, so the oldest can be evicted first.
     */
    private final LinkedHashSet<String> announcements = new LinkedHashSet<>();
    /**
     * Session ids for which the live screen was opened or attempted within the last 300 ms.
     */
    private final LinkedHashSet<String> pendingOpen = new LinkedHashSet<>();
    /**
     * Per session id, the time after which autoOpen stops retrying while another screen blocks it.
     */
    private final Map<String, Long> deferredOpenUntil = new ConcurrentHashMap<>();
    private final Set<String> pendingActions = ConcurrentHashMap.newKeySet();

    /**
     * The event handler is registered as soon as the singleton is created, so social events are
     * received from the first get() on.
     */
    private PokeQuizStore() { ItemBackendClient.get().onSocialEvent(this::event); }
    /**
     * Null and already-registered listeners are ignored.
     */
    public void listen(Runnable r) { if (r != null && !listeners.contains(r)) listeners.add(r); }
    public void unlisten(Runnable r) { listeners.remove(r); }

    public JsonArray sessions() { return sessions; } public JsonArray quizzes() { return quizzes; } public JsonArray history() { return history; }
    public JsonObject current() { return current; } public JsonObject catalog() { return catalog; } public boolean loading() { return loading; }
    public String error() { return error; } public String currentId() { return currentId; } public String lastAccessCode() { return lastAccessCode; }
    public boolean canManage() { return canManage; } public boolean isGlobalAdmin() { return globalAdmin; }
    /**
     * True when the snapshot marks the user as owner, or when the user is a global admin and the
     * snapshot has its admin flag set. With no snapshot, bool returns false.
     */
    public boolean canControlCurrentSession() { return bool(current, "owner") || globalAdmin && bool(current, "admin"); }

    /**
     * Refreshes the capabilities, the public session list and the user's active session. Unless
     * forced, it does nothing until 3 s have passed since the last poll.
     */
    public void loadLobby(boolean force) {
        if (!force && System.currentTimeMillis() < nextPollAt) return;
        nextPollAt = System.currentTimeMillis() + 3_000;
        loadCapabilities();
        request(PokeQuizApi.get("/sessions"), v -> sessions = array(v, "sessions"));
        String requestedLocale = localeCode();
        // The active-session reply takes a sequence number from the same counter as loadCurrent,
        // so the two compete on equal terms.
        long request = ++currentRequestSequence;
        PokeQuizApi.get("/sessions/mine/active").thenAccept(v -> onClient(() -> {
            JsonObject m = object(v, "session");
            // Drops the reply if there is no active session, if the language changed while the
            // request was in flight, or if a newer snapshot was already applied.
            if (m == null || !requestedLocale.equals(localeCode()) || request < appliedCurrentSequence) return;
            // A session that is already watched is kept. The active snapshot is then checked by
            // the policy against its own id.
            if (currentId.isBlank()) currentId = string(m, "id");
            applyCurrentSnapshot(m, string(m, "id"), requestedLocale, request);
            // autoOpen receives currentId, which may differ from the id of the active snapshot
            // when another session is watched.
            if ("READY_WAIT".equals(string(m, "status"))) autoOpen(currentId);
            changed();
        }));
    }
    /**
     * Without creator permission, the quiz list is cleared locally and no request is sent or
     * listener notified.
     */
    public void loadMine() {
        if (!canManage) {
            quizzes = new JsonArray();
            return;
        }
        request(PokeQuizApi.get("/quizzes/mine"), v -> quizzes = array(v, "quizzes"));
    }
    public void loadHistory() { request(PokeQuizApi.get("/sessions/mine/history?limit=30"), v -> history = array(v, "sessions")); }
    /**
     * A failed request or a null body revokes both permissions. When manage permission is newly
     * granted, the user's quizzes are fetched. Listeners are only notified if one of the flags
     * changed.
     */
    public void loadCapabilities() {
        PokeQuizApi.get("/capabilities").whenComplete((v, e) -> onClient(() -> {
            boolean previous = canManage;
            boolean previousGlobal = globalAdmin;
            if (e != null || v == null) {
                canManage = false;
                globalAdmin = false;
            } else {
                canManage = bool(v, "can_manage");
                globalAdmin = bool(v, "is_global_admin");
            }
            if (canManage && !previous) request(PokeQuizApi.get("/quizzes/mine"), m -> quizzes = array(m, "quizzes"));
            if (previous != canManage || previousGlobal != globalAdmin) changed();
        }));
    }
    /**
     * Stores the active snapshot directly, without the sequence or policy checks, and then opens
     * the live screen for it. If there is no active session or the call fails, the lobby opens
     * instead.
     */
    public void openActiveOrLobby() {
        PokeQuizApi.get("/sessions/mine/active").whenComplete((body, error) -> onClient(() -> {
            JsonObject active = error == null ? object(body, "session") : null;
            if (active != null) {
                current = active;
                currentId = string(active, "id");
                revision = number(active, "revision");
                PokeQuizCommands.openScreenDeferred(new PokeQuizLiveScreen(null, currentId));
            } else PokeQuizCommands.openScreenDeferred(new PokeQuizLobbyScreen(null));
        }));
    }
    /**
     * Checks the capabilities again before opening the creator screens. On refusal it stores the
     * permission error key, hands it to failure and notifies listeners. globalAdmin is left
     * unchanged here.
     */
    public void openCreator(boolean manage, Consumer<String> failure) {
        PokeQuizApi.get("/capabilities").whenComplete((body, error) -> onClient(() -> {
            if (error != null || !bool(body, "can_manage")) {
                this.error = "pokequiz_creator_permission_required";
                if (failure != null) failure.accept(this.error);
                changed();
                return;
            }
            canManage = true;
            this.error = "";
            if (manage) PokeQuizCommands.openScreenDeferred(new PokeQuizManageScreen(null));
            else PokeQuizCommands.openScreenDeferred(new PokeQuizEditorScreen(null, null));
        }));
    }
    /**
     * The catalog is fetched once and then cached. If the fetch fails it stays null, and the next
     * call tries again.
     */
    public void loadCatalog() { if (catalog == null) request(PokeQuizApi.get("/catalog"), v -> catalog = v); }

    public void watch(String id) { watch(id, false); }
    /**
     * Switching to a different id drops the old snapshot. Watching the same id keeps the snapshot
     * but resets its revision to 0. Example: with sequence 7 in flight, watch sets both counters
     * to 8 and loadCurrent sends 9, so the reply to 7 is below the applied value 8.
     */
    public void watch(String id, boolean admin) { String next = id == null ? "" : id; if (!next.equals(currentId)) current = null; currentId = next; adminMode = admin; revision = 0; currentRequestSequence++; appliedCurrentSequence = currentRequestSequence; loadCurrent(true); }
    /**
     * The id, locale and sequence are captured when the request is sent, so the callback can
     * compare them with the state at the time the reply arrives.
     */
    public void loadCurrent(boolean force) {
        if (currentId.isBlank()) return;
        if (!force && System.currentTimeMillis() < nextPollAt) return;
        nextPollAt = System.currentTimeMillis() + 1_500;
        String requestedId = currentId;
        String requestedLocale = localeCode();
        long requestSequence = ++currentRequestSequence;
        request(PokeQuizApi.get((adminMode ? "/admin" : "") + "/sessions/" + requestedId),
                v -> applyCurrentSnapshot(v, requestedId, requestedLocale, requestSequence));
    }
    /**
     * A null code is sent as an empty string. On success the session is watched and then done
     * runs. On failure, done is not called.
     */
    public void join(String id, String code, Runnable done) {
        JsonObject payload = new JsonObject(); payload.addProperty("code", code == null ? "" : code);
        mutate(PokeQuizApi.post("/sessions/" + id + "/join", payload), body -> { watch(id); if (done != null) done.run(); });
    }
    /**
     * The server's reply names the session. If the id is blank, done still runs, but nothing is
     * watched.
     */
    public void joinToken(String token, Runnable done) {
        JsonObject payload = new JsonObject(); payload.addProperty("token", token);
        mutate(PokeQuizApi.post("/join", payload), body -> { String id = string(body, "id"); if (!id.isBlank()) watch(id); if (done != null) done.run(); });
    }
    /**
     * The local state is only cleared when the server confirms. The counter bump makes in-flight
     * snapshots of the left session stale.
     */
    public void leave(Runnable done) {
        if (currentId.isBlank()) return;
        String leaving = currentId;
        mutate(PokeQuizApi.post("/sessions/" + leaving + "/leave", new JsonObject()), body -> {
            currentRequestSequence++;
            appliedCurrentSequence = currentRequestSequence;
            current = null;
            currentId = "";
            revision = 0;
            if (done != null) done.run();
        });
    }
    public void start(Runnable done) { action("start", new JsonObject(), done); }
    public void nextRound(Runnable done) { action("next-round", new JsonObject(), done); }
    public void pause(Runnable done) { action("pause", new JsonObject(), done); }
    public void resume(Runnable done) { action("resume", new JsonObject(), done); }
    public void end(boolean cancel, Runnable done) { JsonObject payload = new JsonObject(); payload.addProperty("cancel", cancel); action("end", payload, done); }
    /**
     * The new code replaces lastAccessCode, where the screens can read it.
     */
    public void regenerateCode(Runnable done) {
        if (currentId.isBlank()) return;
        mutate(PokeQuizApi.post("/sessions/" + currentId + "/code/regenerate", new JsonObject()), body -> {
            lastAccessCode = string(body, "access_code");
            if (done != null) done.run();
        });
    }
    /**
     * Each call sends a fresh random nonce. A null selection becomes an empty array and null text
     * becomes an empty string.
     */
    public void answer(JsonArray selected, String text, Runnable done) {
        JsonObject payload = new JsonObject();
        payload.add("selected_option_ids", selected == null ? new JsonArray() : selected);
        payload.addProperty("answer_text", text == null ? "" : text);
        payload.addProperty("client_nonce", UUID.randomUUID().toString());
        action("answer", payload, done);
    }
    /**
     * The key is session id plus action name. A second identical call while the first is pending
     * returns silently and never runs its done. The key is released when the request completes,
     * whether it succeeds or fails.
     */
    private void action(String action, JsonObject payload, Runnable done) {
        if (currentId.isBlank()) return;
        String requestedId = currentId;
        String requestedLocale = localeCode();
        String actionKey = requestedId + ":" + action;
        if (!pendingActions.add(actionKey)) return;
        String path = adminMode ? "/admin/sessions/" + requestedId + "/actions/" + action
                : "/sessions/" + requestedId + "/" + action;
        long request = ++currentRequestSequence;
        CompletableFuture<JsonObject> future = PokeQuizApi.post(path, payload);
        future.whenComplete((ignoredResult, ignoredError) -> pendingActions.remove(actionKey));
        mutate(future, body -> {
            JsonObject snapshot = object(body, "session");
            // Accepts either a reply wrapped in "session" or a bare snapshot, recognised by having
            // a non-blank id and status.
            if (snapshot == null && !string(body, "id").isBlank() && !string(body, "status").isBlank()) snapshot = body;
            if (snapshot != null) applyCurrentSnapshot(snapshot, requestedId, requestedLocale, request);
            if (done != null) done.run();
        });
    }
    /**
     * On acceptance, stores the snapshot and its revision and records its sequence as applied. It
     * does not notify listeners, because its callers do that.
     */
    private void applyCurrentSnapshot(JsonObject body, String expectedId, String expectedLocale, long request) {
        if (!PokeQuizSnapshotPolicy.accepts(body, expectedId, currentId, expectedLocale, localeCode(),
                request, appliedCurrentSequence, current == null ? 0 : revision)) return;
        current = body;
        revision = number(body, "revision");
        appliedCurrentSequence = request;
    }
    /**
     * Any language other than English maps to "fr".
     */
    private static String localeCode() { return LanguageUtil.isEnglish() ? "en" : "fr"; }

    public void create(JsonObject payload, Consumer<JsonObject> done) { mutate(PokeQuizApi.post("/quizzes", payload), done); }
    public void update(String id, JsonObject payload, Consumer<JsonObject> done) { mutate(PokeQuizApi.patch("/quizzes/" + id, payload), done); }
    /**
     * Stores the access code, starts watching the new session if the reply contains one, and then
     * passes the whole reply to done.
     */
    public void createSession(String quizId, Consumer<JsonObject> done) {
        mutate(PokeQuizApi.post("/quizzes/" + quizId + "/sessions", new JsonObject()), body -> {
            lastAccessCode = string(body, "access_code");
            JsonObject session = object(body, "session"); if (session != null) watch(string(session, "id"));
            if (done != null) done.accept(body);
        });
    }
    public void loadResults(String id, Consumer<JsonObject> done) { request(PokeQuizApi.get("/sessions/" + id + "/results"), done); }
    public void adminCreator(String player, boolean active, Consumer<JsonObject> done) { adminCreator(player, active, done, null); }
    /**
     * failure receives the root-cause message when the request fails.
     */
    public void adminCreator(String player, boolean active, Consumer<JsonObject> done, Consumer<String> failure) {
        JsonObject payload = new JsonObject(); payload.addProperty("player", player); payload.addProperty("active", active);
        request(PokeQuizApi.post("/admin/creators", payload), done, failure);
    }

    /**
     * Events about the watched session force a reload of it, and QUESTION_OPEN and READY_WAIT
     * events also open the live screen. Events about any other session force a lobby reload.
     */
    private void event(ItemBackendClient.SocialEvent event) {
        if (event == null || event.type == null || !event.type.startsWith("POKEQUIZ_")) return;
        String id = string(event.payload, "session_id");
        if ("POKEQUIZ_START_ANNOUNCED".equals(event.type) || "POKEQUIZ_ROUND_RESUME_ANNOUNCED".equals(event.type)) announce(event);
        if (id.equals(currentId)) {
            loadCurrent(true);
            if ("POKEQUIZ_QUESTION_OPEN".equals(event.type)) autoOpen(id);
            if ("POKEQUIZ_READY_WAIT".equals(event.type)) autoOpen(id);
        } else loadLobby(true);
    }

    /**
     * Announcements with an id are shown once. Those without an id are never deduplicated. The set
     * is trimmed from the oldest entry down to 64. Example: a target_round of 2 is shown as round
     * 3.
     */
    private void announce(ItemBackendClient.SocialEvent event) {
        String announcementId = string(event.payload, "announcement_id");
        if (!announcementId.isBlank() && !announcements.add(announcementId)) return;
        while (announcements.size() > 64) announcements.remove(announcements.iterator().next());
        boolean start = "POKEQUIZ_START_ANNOUNCED".equals(event.type);
        int round = (int) number(event.payload, "target_round") + 1;
        onClient(() -> {
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(PokeQuizUi.tr(start
                        ? "§b[PokéQuiz] Le PokéQuiz commence dans 10 secondes !"
                        : "§b[PokéQuiz] La manche " + round + " reprend dans 10 secondes !",
                        start ? "§b[PokéQuiz] The PokéQuiz starts in 10 seconds!"
                                : "§b[PokéQuiz] Round " + round + " resumes in 10 seconds!")), false);
            }
            // A sound failure is swallowed so that autoOpen below still runs.
            try { client.method_1483().method_4873(class_1109.method_4758(class_3414.method_47908(
                    class_2960.method_60655("velneza", "pokequiz.announce")), 1f)); } catch (Exception ignored) {}
            autoOpen(string(event.payload, "session_id"));
        });
    }

    /**
     * Nothing happens if the live screen is already shown or the same id was handled in the last
     * 300 ms. Otherwise the screen opens directly when field_1755 is null, a class_408 or a
     * PokeQuiz screen, with the current screen as its parent.
     */
    private void autoOpen(String id) {
        if (id == null || id.isBlank()) return;
        class_310 client = class_310.method_1551();
        if (client.field_1755 instanceof PokeQuizLiveScreen) return;
        if (!pendingOpen.add(id)) return;
        CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS)
                .execute(() -> pendingOpen.remove(id));
        if (client.field_1755 == null || client.field_1755 instanceof class_408
                || isPokeQuizScreen(client.field_1755)) {
            deferredOpenUntil.remove(id);
            PokeQuizCommands.openScreenDeferred(new PokeQuizLiveScreen(client.field_1755, id));
            return;
        }
        // Another screen is open: retry every second for up to 35 seconds
        long deferredUntil = deferredOpenUntil.computeIfAbsent(id, ignored -> System.currentTimeMillis() + 35_000)
                .longValue();
        // The deadline is set on the first deferral. Example: first blocked at t=0, retries at
        // about 1 s, 2 s and so on until 35 s, and then the entry is removed. Each retry comes
        // after the 300 ms pendingOpen window has passed.
        if (System.currentTimeMillis() < deferredUntil) {
            CompletableFuture.delayedExecutor(1, TimeUnit.SECONDS)
                    .execute(() -> onClient(() -> autoOpen(id)));
        } else deferredOpenUntil.remove(id);
    }

    /**
     * These screens may be replaced by the live screen without waiting.
     */
    private static boolean isPokeQuizScreen(class_437 screen) {
        return screen instanceof PokeQuizLobbyScreen
                || screen instanceof PokeQuizLiveScreen
                || screen instanceof PokeQuizManageScreen
                || screen instanceof PokeQuizEditorScreen
                || screen instanceof PokeQuizAdminScreen
                || screen instanceof PokeQuizPreviewScreen
                || screen instanceof PokeQuizManualQuestionsScreen
                || screen instanceof PokeQuizQuestionEditorScreen
                || screen instanceof PokeQuizPolicyScreen
                || screen instanceof PokeQuizRewardEditorScreen
                || screen instanceof PokeQuizResultsScreen;
    }

    private void request(CompletableFuture<JsonObject> future, Consumer<JsonObject> done) {
        request(future, done, null);
    }

    /**
     * Marks loading, clears the error and notifies immediately. On completion, on the client
     * thread, it either stores the deepest cause's message and calls failure, or runs done and
     * then clears the error again. Listeners are notified in both cases.
     */
    private void request(CompletableFuture<JsonObject> future, Consumer<JsonObject> done, Consumer<String> failure) { loading = true; error = ""; changed(); future.whenComplete((body,e)->onClient(()->{loading=false; if(e!=null){error=message(e); if (failure!=null) failure.accept(error);} else {if(done!=null)done.accept(body); error="";} changed();})); }
    /**
     * Behaves exactly like request with no failure callback.
     */
    private void mutate(CompletableFuture<JsonObject> future, Consumer<JsonObject> done) { request(future, done); }
    /**
     * An exception from one listener is swallowed so that the listeners after it still run.
     */
    private void changed() { for(Runnable r:listeners) try{r.run();}catch(Exception ignored){} }
    /**
     * If method_1551 returns null, the runnable is dropped rather than run on the calling thread.
     */
    private static void onClient(Runnable r) { class_310 c=class_310.method_1551(); if(c!=null)c.execute(r); }
    /**
     * Unwraps to the innermost cause, so a wrapper around an I/O error yields the I/O error's
     * message. A null message becomes the text "null".
     */
    private static String message(Throwable error){Throwable t=error;while(t.getCause()!=null)t=t.getCause();return String.valueOf(t.getMessage());}

    /**
     * Each helper returns a neutral value instead of throwing: null, an empty array, "", 0 or
     * false, for a null object, a missing key, a JSON null or a value of the wrong type.
     */
    public static JsonObject object(JsonObject v,String k){return v!=null&&v.has(k)&&v.get(k).isJsonObject()?v.getAsJsonObject(k):null;}
    public static JsonArray array(JsonObject v,String k){return v!=null&&v.has(k)&&v.get(k).isJsonArray()?v.getAsJsonArray(k):new JsonArray();}
    public static String string(JsonObject v,String k){try{return v!=null&&v.has(k)&&!v.get(k).isJsonNull()?v.get(k).getAsString():"";}catch(Exception ignored){return "";}}
    public static long number(JsonObject v,String k){try{return v!=null&&v.has(k)?v.get(k).getAsLong():0;}catch(Exception ignored){return 0;}}
    public static boolean bool(JsonObject v,String k){try{return v!=null&&v.has(k)&&v.get(k).getAsBoolean();}catch(Exception ignored){return false;}}
}
