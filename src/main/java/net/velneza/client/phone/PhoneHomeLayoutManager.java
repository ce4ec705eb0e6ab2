/*
 * Keeps the phone home screen's dock and icon pages inside the shared PhoneState, and keeps them
 * in step with the installed apps and with the server's "/apps/layout" copy. Reads go through
 * layout() and ensure(), which create the layout on first use and reconcile it. Each edit marks
 * the layout dirty, saves it locally through PhoneDataManager.saveAsync and schedules a debounced
 * remote PUT. Remote loads, pushed PHONE_HOME_LAYOUT events and PUT responses carry a revision
 * number. The dirty flag decides whether the server's arrangement replaces the local one or only
 * its revision is taken. Public methods synchronize on the singleton, and every network and event
 * callback takes the same lock before touching the layout.
 */
package net.velneza.client.phone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.social.PhoneSocialClient;
import net.velneza.client.session.SessionManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.HttpExecutor;
import net.minecraft.class_310;

public final class PhoneHomeLayoutManager {
    /**
     * Slot limit for one page: reconcileInstalled truncates longer pages, and setPage and append
     * never pad or fill past it.
     */
    public static final int PAGE_SIZE = 8;
    /**
     * Page limit: pageCount clamps to it, and no method adds a page beyond it.
     */
    public static final int MAX_PAGES = 16;
    /**
     * encode always writes this value, whatever schemaVersion the local layout holds.
     */
    public static final int SCHEMA_VERSION = 2;
    private static final PhoneHomeLayoutManager INSTANCE = new PhoneHomeLayoutManager();
    /**
     * Seeds the dock when the layout starts out empty, and its size (4) is the dock capacity that
     * move clamps to.
     */
    private static final List<String> DEFAULT_DOCK = List.of("SMS", "PHONE", "TWITTER", "MAPS");
    /**
     * Each scheduleSave increments this, and a delayed save runs only if its number is still the
     * latest.
     */
    private final AtomicLong saveGeneration = new AtomicLong();
    private final Consumer<ItemBackendClient.SocialEvent> listener = this::onSocialEvent;
    /**
     * Ensures the social listener is registered only once, on the first ensure call.
     */
    private boolean attached;
    /**
     * Blocks a second GET while one is outstanding; both the success and the error callbacks clear
     * it.
     */
    private boolean loading;
    /**
     * Player UUID text whose layout was last requested; resetSession empties it so the next
     * validated ensure fetches again.
     */
    private String loadedSession = "";

    private PhoneHomeLayoutManager() {
    }

    public static PhoneHomeLayoutManager get() {
        return INSTANCE;
    }

    /**
     * Calls ensure only when no layout exists yet, so later reads skip reconciliation and the
     * remote check.
     */
    public synchronized PhoneState.HomeLayout layout() {
        if (PhoneDataManager.getState().homeLayout == null) ensure();
        return PhoneDataManager.getState().homeLayout;
    }

    public synchronized void ensure() {
        PhoneState state = PhoneDataManager.getState();
        if (state.homeLayout == null) state.homeLayout = new PhoneState.HomeLayout();
        boolean changed = reconcileInstalled(state.homeLayout);
        if (changed) persistAndSchedule(state.homeLayout);
        if (!attached) {
            attached = true;
            PhoneSocialClient.get().addListener(listener);
        }
        // A null UUID becomes the text "null", which still differs from the empty initial value.
        String session = String.valueOf(SessionManager.getAuthenticatedPlayerUuid());
        // The remote layout is fetched at most once per validated session string, and never while
        // a fetch is in flight.
        if (SessionManager.isValidated() && !session.equals(loadedSession) && !loading) {
            loadedSession = session;
            loadRemote();
        }
    }

    /**
     * Clearing loading as well allows a fresh fetch even if a reply from the previous session is
     * still pending.
     */
    public synchronized void resetSession() {
        loadedSession = "";
        loading = false;
    }

    public synchronized int pageCount() {
        PhoneState.HomeLayout value = layout();
        // Always reports at least one page and at most MAX_PAGES, e.g. an empty list gives 1 and
        // 20 stored pages give 16.
        return Math.max(1, Math.min(MAX_PAGES, value.pages.size()));
    }

    public synchronized List<String> page(int index) {
        PhoneState.HomeLayout value = layout();
        if (index < 0 || index >= value.pages.size()) return List.of();
        // Returns a read-only copy in which null entries are empty slots; an out-of-range index
        // gives an empty list.
        return Collections.unmodifiableList(new ArrayList<>(value.pages.get(index)));
    }

    public synchronized List<String> dock() {
        return List.copyOf(layout().dock);
    }

    public synchronized void ensurePage(int page) {
        // Appends empty pages until index page exists, stopping at MAX_PAGES, e.g. ensurePage(3)
        // with one page adds three.
        PhoneState.HomeLayout value = layout();
        while (value.pages.size() <= page && value.pages.size() < MAX_PAGES) value.pages.add(new ArrayList<>());
    }

    /**
     * Moves an app to a dock or page slot; apps that are not installed are ignored.
     */
    public synchronized void move(String rawApp, boolean targetDock, int targetPage, int targetSlot) {
        String app = canonical(rawApp);
        if (!installed().contains(app)) return;
        PhoneState.HomeLayout value = layout();
        Location source = locate(value, app);
        // The occupant is read with the raw indices, before any clamping, so an out-of-range
        // target finds no occupant.
        String displaced = targetDock ? dockValue(value, targetSlot) : pageValue(value, targetPage, targetSlot);
        // Only negative values are raised to 0 here; put later ignores page or slot indices past
        // the limits.
        Location target = new Location(targetDock, Math.max(0, targetPage), Math.max(0, targetSlot));
        // Dropping onto an occupied slot swaps the two apps.
        if (source != null && displaced != null && !displaced.equals(app)) {
            // The dragged app takes the target slot and the occupant goes to the dragged app's old
            // location.
            put(value, target, app);
            put(value, source, displaced);
            compact(value);
            value.dirty = true;
            persistAndSchedule(value);
            return;
        }
        // Dropping an app on its own slot changes nothing. If the app had no location, the
        // occupant is overwritten below and comes back only when a later reconcile appends it.
        if (app.equals(displaced)) return;
        remove(value, app);
        if (targetDock) {
            // Dock slots are clamped to 0..3. On a full dock a slot past the end becomes the last
            // slot, so 7 replaces index 3. On a two-app dock slot 3 appends at index 2, so the
            // dock never has gaps.
            targetSlot = Math.max(0, Math.min(DEFAULT_DOCK.size() - 1, targetSlot));
            if (value.dock.size() >= DEFAULT_DOCK.size() && targetSlot >= value.dock.size()) targetSlot = value.dock.size() - 1;
            if (targetSlot < value.dock.size()) value.dock.set(targetSlot, app);
            else value.dock.add(app);
        } else {
            targetPage = Math.max(0, Math.min(MAX_PAGES - 1, targetPage));
            // Page targets are clamped, so slot 12 becomes 7 and page -1 becomes 0.
            targetSlot = Math.max(0, Math.min(PAGE_SIZE - 1, targetSlot));
            ensurePage(targetPage);
            setPage(value, targetPage, targetSlot, app);
        }
        compact(value);
        value.dirty = true;
        persistAndSchedule(value);
    }

    /**
     * Same reconciliation as ensure, but it neither attaches the listener nor starts a remote
     * load.
     */
    public synchronized void reconcileNow() {
        PhoneState state = PhoneDataManager.getState();
        if (state.homeLayout == null) state.homeLayout = new PhoneState.HomeLayout();
        PhoneState.HomeLayout value = state.homeLayout;
        if (reconcileInstalled(value)) persistAndSchedule(value);
    }

    /**
     * Removes uninstalled and duplicate apps, adds installed apps that are missing, and reports
     * whether the flattened layout changed.
     */
    private boolean reconcileInstalled(PhoneState.HomeLayout value) {
        Set<String> allowed = installed();
        List<String> before = flatten(value);
        Set<String> seen = new HashSet<>();
        // The dock is deduplicated first, so an app in both the dock and a page keeps its dock
        // place. Dock entries are removed outright, so later dock entries shift left.
        value.dock.removeIf(id -> !allowed.contains(canonical(id)) || !seen.add(canonical(id)));
        for (int p = 0; p < value.pages.size(); p++) {
            List<String> page = value.pages.get(p);
            if (page == null) {
                value.pages.set(p, new ArrayList<>());
                continue;
            }
            // Entries past PAGE_SIZE are dropped; those apps are appended again below if they are
            // installed and not placed elsewhere.
            if (page.size() > PAGE_SIZE) page.subList(PAGE_SIZE, page.size()).clear();
            for (int i = 0; i < page.size(); i++) {
                String id = canonical(page.get(i));
                // Rejected page entries become null holes so that the other icons keep their
                // positions.
                if (!allowed.contains(id) || !seen.add(id)) page.set(i, null);
                else page.set(i, id);
            }
        }
        // A layout that held only the "|" markers before reconciling was empty, so only a new or
        // empty layout gets the default dock.
        if (value.dock.isEmpty() && before.stream().allMatch("|"::equals)) {
            for (String id : DEFAULT_DOCK) if (allowed.contains(id)) {
                value.dock.add(id);
                seen.add(id);
            }
        }
        // Installed apps still unplaced are appended in enum order, filling the earliest hole or
        // short page.
        for (ModernLeaguePhoneScreen.AppType app : ModernLeaguePhoneScreen.AppType.values()) {
            String id = app.name();
            if (allowed.contains(id) && !seen.contains(id)) {
                append(value, id);
                seen.add(id);
            }
        }
        if (value.pages.isEmpty()) value.pages.add(new ArrayList<>());
        compact(value);
        // The "|" markers in flatten keep page boundaries, so moving an app to another page also
        // counts as a change.
        return !before.equals(flatten(value));
    }

    private Set<String> installed() {
        Set<String> result = new HashSet<>();
        PhoneState state = PhoneDataManager.getState();
        for (ModernLeaguePhoneScreen.AppType app : ModernLeaguePhoneScreen.AppType.values()) {
            // App types named with the ARENA_ prefix never count as installed; the others need an
            // AppStatus with installed set.
            if (app.name().startsWith("ARENA_") && app != ModernLeaguePhoneScreen.AppType.ARENAS_STRUCTURES) continue;
            PhoneState.AppStatus status = state.appStates.get(app.name());
            if (status != null && status.installed) result.add(app.name());
        }
        return result;
    }

    private void loadRemote() {
        loading = true;
        PhoneSocialClient.get().get("/apps/layout", json -> {
            synchronized (this) {
                loading = false;
                // A non-object reply is ignored, and the local layout stays as it is.
                if (!json.isJsonObject()) return;
                JsonObject object = json.getAsJsonObject();
                PhoneState.HomeLayout local = PhoneDataManager.getState().homeLayout;
                long remoteRevision = number(object, "revision");
                // With unsaved edits the local arrangement is kept but the server revision is
                // taken, so the next PUT's expected_revision is not behind.
                if (local.dirty) {
                    local.revision = Math.max(local.revision, remoteRevision);
                    scheduleSave(local);
                } else if (remoteRevision >= local.revision) apply(local, object);
                // The server copy may list apps this client has not installed, so it is reconciled
                // before the local save.
                reconcileInstalled(local);
                PhoneDataManager.saveAsync();
            }
        }, error -> { synchronized (this) { loading = false; } });
    }

    private void onSocialEvent(ItemBackendClient.SocialEvent event) {
        if (event == null || !"PHONE_HOME_LAYOUT".equals(event.type) || event.payload == null) return;
        // The event is handled on the client via execute, under the lock.
        class_310.method_1551().execute(() -> {
            synchronized (this) {
                PhoneState.HomeLayout local = PhoneDataManager.getState().homeLayout;
                long revision = number(event.payload, "revision");
                // Pushed revisions older than the local one are dropped; equal revisions are
                // applied.
                if (revision < local.revision) return;
                boolean keepLocal = local.dirty;
                // Copies are taken because apply replaces the dock and pages lists; the revision
                // and timestamp that apply set are still kept.
                List<String> dockCopy = new ArrayList<>(local.dock);
                List<List<String>> pagesCopy = deepCopy(local.pages);
                apply(local, event.payload);
                // Unsaved local edits win over the pushed arrangement; only the revision is taken.
                if (keepLocal) {
                    local.dock = dockCopy;
                    local.pages = pagesCopy;
                    local.dirty = true;
                    scheduleSave(local);
                } else reconcileInstalled(local);
                PhoneDataManager.saveAsync();
            }
        });
    }

    /**
     * Marks the layout dirty and stamps the edit time, then saves locally right away and remotely
     * later.
     */
    private void persistAndSchedule(PhoneState.HomeLayout value) {
        value.dirty = true;
        value.updatedAtMs = System.currentTimeMillis();
        PhoneDataManager.saveAsync();
        scheduleSave(value);
    }

    private void scheduleSave(PhoneState.HomeLayout ignored) {
        // Three edits within 350 ms create generations 1, 2 and 3, and only the task holding 3
        // calls saveRemote. The delay runs on HttpExecutor, and the check then runs on the client
        // under the lock.
        long generation = saveGeneration.incrementAndGet();
        // Debounced: only the most recently scheduled save is sent.
        CompletableFuture.delayedExecutor(350, TimeUnit.MILLISECONDS, HttpExecutor.INSTANCE).execute(() -> class_310.method_1551().execute(() -> {
            synchronized (this) {
                // A layout cleaned by a server reply in the meantime is not sent again.
                if (generation == saveGeneration.get() && PhoneDataManager.getState().homeLayout.dirty) saveRemote();
            }
        }));
    }

    /**
     * Sends the current layout with the revision it was based on; without a validated session
     * nothing is sent and the layout stays dirty.
     */
    private void saveRemote() {
        if (!SessionManager.isValidated()) return;
        PhoneState.HomeLayout local = PhoneDataManager.getState().homeLayout;
        JsonObject body = encode(local);
        // The snapshot is taken before the request-only fields are added, so it can be compared
        // with a fresh encode when the reply arrives.
        String sent = body.toString();
        body.addProperty("expected_revision", local.revision);
        body.addProperty("client_nonce", UUID.randomUUID().toString());
        PhoneSocialClient.get().put("/apps/layout", body, json -> {
            synchronized (this) {
                if (!json.isJsonObject()) return;
                JsonObject object = json.getAsJsonObject();
                long revision = number(object, "revision");
                // A reply whose revision is older than the local one is ignored, and the layout
                // stays dirty.
                if (revision >= local.revision) {
                    // A local edit made after this request was sent is kept; only the revision is taken.
                    if (!sent.equals(encode(local).toString())) {
                        local.revision = revision;
                        PhoneDataManager.saveAsync();
                        return;
                    }
                    // Only when nothing changed in the meantime is the server's copy adopted and
                    // the dirty flag cleared.
                    apply(local, object);
                    local.dirty = false;
                    reconcileInstalled(local);
                    PhoneDataManager.saveAsync();
                }
            }
        }, error -> { synchronized (this) {
            // On a revision conflict the layout is reloaded; because it is still dirty, loadRemote
            // takes the server revision and schedules another save.
            if ("layout_revision_conflict".equals(error)) loadRemote();
        } });
    }

    /**
     * Replaces the target's contents with a server payload. Missing or non-numeric numbers become
     * 0, and schema_version is at least 1.
     */
    private static void apply(PhoneState.HomeLayout target, JsonObject source) {
        target.schemaVersion = (int) Math.max(1, number(source, "schema_version"));
        target.revision = number(source, "revision");
        target.updatedAtMs = number(source, "updated_at_ms");
        target.dock = new ArrayList<>();
        // Dock entries are canonicalized, and elements that are not primitives are skipped.
        if (source.has("dock") && source.get("dock").isJsonArray()) for (JsonElement item : source.getAsJsonArray("dock")) if (item.isJsonPrimitive()) target.dock.add(canonical(item.getAsString()));
        target.pages = new ArrayList<>();
        if (source.has("pages") && source.get("pages").isJsonArray()) for (JsonElement raw : source.getAsJsonArray("pages")) {
            List<String> page = new ArrayList<>();
            // JSON nulls stay null so that page holes keep their positions; a page that is not an
            // array becomes an empty page.
            if (raw.isJsonArray()) for (JsonElement item : raw.getAsJsonArray()) page.add(item == null || item.isJsonNull() ? null : canonical(item.getAsString()));
            target.pages.add(page);
        }
        // A payload without pages still leaves one empty page, matching what compact guarantees.
        if (target.pages.isEmpty()) target.pages.add(new ArrayList<>());
    }

    /**
     * Encodes only the schema, dock and pages; the revision and timestamps are not part of the
     * body or the change comparison.
     */
    private static JsonObject encode(PhoneState.HomeLayout value) {
        JsonObject result = new JsonObject();
        result.addProperty("schema_version", SCHEMA_VERSION);
        JsonArray dock = new JsonArray();
        value.dock.forEach(dock::add);
        result.add("dock", dock);
        JsonArray pages = new JsonArray();
        for (List<String> page : value.pages) {
            JsonArray raw = new JsonArray();
            for (String id : page) if (id == null) raw.add(JsonNull.INSTANCE); else raw.add(id);
            pages.add(raw);
        }
        result.add("pages", pages);
        return result;
    }

    /**
     * An absent key or a value that cannot be read as a long both give 0.
     */
    private static long number(JsonObject object, String key) {
        try { return object.has(key) ? object.get(key).getAsLong() : 0L; } catch (Exception ignored) { return 0L; }
    }

    private static String canonical(String value) {
        // Null becomes "", and " sms " becomes "SMS", so stored ids match enum names.
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private static List<List<String>> deepCopy(List<List<String>> pages) {
        List<List<String>> out = new ArrayList<>();
        for (List<String> page : pages) out.add(new ArrayList<>(page));
        return out;
    }

    /**
     * Lists the dock and each page followed by a "|" marker, e.g. dock [SMS] and pages [[MAPS,
     * null]] give [SMS, |, MAPS, null, |].
     */
    private static List<String> flatten(PhoneState.HomeLayout value) {
        List<String> out = new ArrayList<>(value.dock);
        out.add("|");
        for (List<String> page : value.pages) { out.addAll(page); out.add("|"); }
        return out;
    }

    private record Location(boolean dock, int page, int slot) {}

    /**
     * Searches the dock first and then the pages in order, returning the first match or null when
     * the app is not placed.
     */
    private static Location locate(PhoneState.HomeLayout value, String app) {
        int d = value.dock.indexOf(app);
        if (d >= 0) return new Location(true, 0, d);
        for (int p = 0; p < value.pages.size(); p++) { int s = value.pages.get(p).indexOf(app); if (s >= 0) return new Location(false, p, s); }
        return null;
    }

    private static String dockValue(PhoneState.HomeLayout value, int slot) {
        return slot >= 0 && slot < value.dock.size() ? value.dock.get(slot) : null;
    }

    private static String pageValue(PhoneState.HomeLayout value, int page, int slot) {
        return page >= 0 && page < value.pages.size() && slot >= 0 && slot < value.pages.get(page).size() ? value.pages.get(page).get(slot) : null;
    }

    /**
     * Dock removal shifts the later entries left, while a page entry becomes a null hole so that
     * its neighbours stay put.
     */
    private static void remove(PhoneState.HomeLayout value, String app) {
        value.dock.remove(app);
        for (List<String> page : value.pages) for (int i = 0; i < page.size(); i++) if (app.equals(page.get(i))) page.set(i, null);
    }

    private static void put(PhoneState.HomeLayout value, Location at, String app) {
        // A dock slot past the end appends only while the dock holds fewer than four apps;
        // otherwise the app is not placed.
        if (at.dock) { int i = Math.min(at.slot, value.dock.size()); if (i < value.dock.size()) value.dock.set(i, app); else if (value.dock.size() < 4) value.dock.add(app); }
        else setPage(value, at.page, at.slot, app);
    }

    /**
     * Grows pages and pads a row with nulls as needed, e.g. slot 5 on a two-entry page adds four
     * nulls and then sets index 5. Targets beyond MAX_PAGES or PAGE_SIZE leave the layout
     * unchanged.
     */
    private static void setPage(PhoneState.HomeLayout value, int page, int slot, String app) {
        while (value.pages.size() <= page && value.pages.size() < MAX_PAGES) value.pages.add(new ArrayList<>());
        if (page >= value.pages.size()) return;
        List<String> row = value.pages.get(page);
        while (row.size() <= slot && row.size() < PAGE_SIZE) row.add(null);
        if (slot < row.size()) row.set(slot, app);
    }

    private static void append(PhoneState.HomeLayout value, String app) {
        // Fills the first null hole, or else the first page with room, before opening a new page;
        // when MAX_PAGES full pages exist the app is not placed.
        for (List<String> page : value.pages) { int hole = page.indexOf(null); if (hole >= 0) { page.set(hole, app); return; } if (page.size() < PAGE_SIZE) { page.add(app); return; } }
        if (value.pages.size() < MAX_PAGES) value.pages.add(new ArrayList<>(List.of(app)));
    }

    private static void compact(PhoneState.HomeLayout value) {
        // Trims trailing nulls from each page and drops trailing empty pages while keeping at
        // least one. Holes in the middle stay so that icons keep their slots.
        for (List<String> page : value.pages) while (!page.isEmpty() && page.get(page.size() - 1) == null) page.remove(page.size() - 1);
        while (value.pages.size() > 1 && value.pages.get(value.pages.size() - 1).isEmpty()) value.pages.remove(value.pages.size() - 1);
        if (value.pages.isEmpty()) value.pages.add(new ArrayList<>());
    }
}
