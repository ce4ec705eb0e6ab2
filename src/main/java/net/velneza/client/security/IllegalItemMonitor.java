/*
 * Watches item stacks each client tick for custom names beginning with "velneza:" in any casing,
 * and queues each new item and name key to be posted to the backend's /api/illegal-items endpoint.
 * It also prints warnings and admin report messages for backend events, and serves the admin list
 * and resolve calls. Screen and packet hooks only mark work: the inventory flag, the cursor flag,
 * a full container sweep or single queued container slots. tick then does a bounded scan and moves
 * findings through PENDING_DETECTIONS to dispatchNext, report and request. The generation counter,
 * bumped by reset on disconnect, turns callbacks from an earlier connection into no-ops.
 */
package net.velneza.client.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.velneza.client.debug.MasteryHookGuard;
import net.velneza.client.debug.SensitiveScreenActivity;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.util.HttpExecutor;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaHttpRequests;
import net.velneza.util.VelneZaTime;
import net.velneza.util.SharedHttpClient;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_2653;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * Scans for stacks whose custom name starts with "velneza:" and reports each distinct item and
 * name pair once per connection. Only one request is ever in flight. Request callbacks are posted
 * back through class_310.method_1551().execute.
 */
public final class IllegalItemMonitor {
    /**
     * Every 100 ticks, tick sets playerInventoryDirty even if no hook fired, so inventory changes
     * that were never marked are still rescanned.
     */
    private static final int PLAYER_FALLBACK_TICKS = 100;
    /**
     * Lets initialize register its tick and disconnect handlers only on the first call.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    /**
     * Set before report is called and cleared by its success or error callback or by reset. While
     * it is set, tick skips scanning and dispatchNext returns at once.
     */
    private static final AtomicBoolean REPORT_PENDING = new AtomicBoolean();
    /**
     * Keys the backend accepted during this connection. Keys in it are never queued or sent again
     * until reset clears it.
     */
    private static final Set<String> REPORTED = new HashSet<>();
    /**
     * Report ids already printed, prefixed "player:" or "admin:", so a warning that comes both
     * from a report response and from a backend event is shown once.
     */
    private static final Set<String> SHOWN_REPORTS = new HashSet<>();
    /**
     * Keyed like REPORTED. Insertion order makes dispatchNext send the oldest entry first, and
     * putIfAbsent keeps the first Detection seen for a key.
     */
    private static final Map<String, Detection> PENDING_DETECTIONS = new LinkedHashMap<>();
    /**
     * Container slot indices marked by slot packets, read in arrival order. The companion set
     * keeps each index queued at most once until tick takes it.
     */
    private static final Deque<Integer> DIRTY_CONTAINER_SLOTS = new ArrayDeque<>();
    private static final Set<Integer> DIRTY_CONTAINER_SLOT_SET = new HashSet<>();
    /**
     * Replaced as a whole and never mutated in place; adminReports() hands out deep copies.
     */
    private static volatile JsonArray adminReports = new JsonArray();

    private static int ticks;
    /**
     * Next index of the full container sweep, or -1 when no sweep is running.
     */
    private static int containerCursor = -1;
    /**
     * Ticks left before container slots may be read; no container slot is read while this is above
     * zero.
     */
    private static int containerDelayTicks;
    private static boolean playerInventoryDirty = true;
    private static boolean cursorDirty = true;
    /**
     * Together with containerSyncId, this identifies the container being tracked; ensureContainer
     * restarts the scan when either one changes.
     */
    private static class_1703 containerHandler;
    private static int containerSyncId = -1;
    private static long lastSlowLogMs;
    /**
     * Earliest monotonic time at which dispatchNext may send. It is set 5 s ahead after an error
     * and back to 0 after a success or reset.
     */
    private static long nextReportAttemptAtMs;
    private static long generation;

    private IllegalItemMonitor() {}

    public static void initialize() {
        if (!INITIALIZED.compareAndSet(false, true)) return;
        // The tick body runs inside MasteryHookGuard.run under the label "illegal_item_tick".
        ClientTickEvents.END_CLIENT_TICK.register(client -> MasteryHookGuard.run("illegal_item_tick", () -> tick(client)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    /**
     * Any screen change marks the inventory and cursor for a rescan. A class_465 screen whose
     * method_17577 handler passes safeContainer gets a full sweep after at least 2 ticks; any
     * other screen, null included, drops the container state.
     */
    public static void onScreenTransition(class_437 next) {
        playerInventoryDirty = true;
        cursorDirty = true;
        if (next instanceof class_465<?> handled && safeContainer(handled.method_17577())) {
            scheduleFullContainerScan(handled.method_17577(), 2);
        } else {
            clearContainerScan();
        }
    }

    public static void onInventoryApplied(class_2649 packet) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || packet == null) return;
        playerInventoryDirty = true;
        cursorDirty = true;
        class_1703 handler = client.field_1724.field_7512;
        // Only a packet whose sync id matches the current field_7512 handler restarts the full
        // sweep. The delay asked for here is 1 tick, but scheduleFullContainerScan keeps any
        // longer delay already set, such as the 2 ticks ensureContainer sets for a new handler.
        if (handler != null && packet.method_11440() == handler.field_7763 && safeContainer(handler)) {
            scheduleFullContainerScan(handler, 1);
        }
    }

    /**
     * Sends one slot update to the cheapest rescan. Packets for another sync id and indices
     * outside field_7761 are ignored.
     */
    public static void onSlotApplied(class_2653 packet) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || packet == null) return;
        int sync = packet.method_11452();
        class_1703 handler = client.field_1724.field_7512;
        // -1 targets the cursor stack, -2 the player inventory
        if (sync == -1) {
            cursorDirty = true;
            return;
        }
        if (sync == -2) {
            playerInventoryDirty = true;
            return;
        }
        if (handler == null || sync != handler.field_7763) return;
        int slot = packet.method_11450();
        if (slot < 0 || slot >= handler.field_7761.size()) return;
        // Slots whose field_7871 is the method_31548 inventory only set the inventory flag,
        // because the inventory pass covers them.
        if (handler.field_7761.get(slot).field_7871 == client.field_1724.method_31548()) {
            playerInventoryDirty = true;
            return;
        }
        if (!safeContainer(handler)) return;
        // This runs before queuing so that a handler change, which clears the queue, cannot wipe
        // the slot just added.
        ensureContainer(handler);
        // add returns false for an index that is already queued, so repeated updates to one slot
        // queue it once.
        if (DIRTY_CONTAINER_SLOT_SET.add(slot)) DIRTY_CONTAINER_SLOTS.addLast(slot);
    }

    private static void tick(class_310 client) {
        // The counter advances before the validity checks, so the 100-tick fallback keeps its
        // rhythm even while the session is not validated.
        ticks++;
        if (client == null || client.field_1724 == null || !SessionManager.isValidated()) return;
        if (ticks % PLAYER_FALLBACK_TICKS == 0) playerInventoryDirty = true;
        // While a report is outstanding the dirty flags stay set, so the first free tick picks up
        // the changes.
        if (REPORT_PENDING.get()) return;

        class_1703 active = activeSafeContainer(client);
        if (active == null) clearContainerScan(); else ensureContainer(active);
        // Pending detections alone are enough to go on past the next line, so dispatchNext can
        // retry after its backoff even when there is nothing to scan.
        boolean containerWork = active != null && (containerDelayTicks > 0 || containerCursor >= 0 || !DIRTY_CONTAINER_SLOTS.isEmpty());
        if (!playerInventoryDirty && !cursorDirty && !containerWork && PENDING_DETECTIONS.isEmpty()) return;

        Map<String, Detection> found = new LinkedHashMap<>();
        long started = System.nanoTime();
        int visited = 0;
        if (playerInventoryDirty) {
            // The flag is cleared before the pass; a hook that fires later sets it again for the
            // next tick.
            playerInventoryDirty = false;
            for (int i = 0; i < client.field_1724.method_31548().method_5439(); i++) {
                add(found, client.field_1724.method_31548().method_5438(i), "PLAYER_INVENTORY", i);
                visited++;
            }
        }
        if (cursorDirty) {
            cursorDirty = false;
            class_1703 handler = client.field_1724.field_7512;
            // The cursor stack is recorded as slot -1 under the PLAYER_INVENTORY context.
            if (handler != null) add(found, handler.method_34255(), "PLAYER_INVENTORY", -1);
            visited++;
        }
        if (active != null) {
            if (containerDelayTicks > 0) {
                containerDelayTicks--;
            } else {
                // One budget is shared by the sweep and the dirty queue. For a 300-slot container,
                // ticks read 0–127, then 128–255, then 256–299, and on that third tick the 84
                // slots of budget left go to queued slots.
                int budget = IllegalItemScanPolicy.CONTAINER_BATCH;
                // safeContainer already rejects handlers with more than MAX_CONTAINER_SLOTS slots;
                // no index at or past limit is ever read.
                int limit = Math.min(IllegalItemScanPolicy.MAX_CONTAINER_SLOTS, active.field_7761.size());
                while (containerCursor >= 0 && containerCursor < limit && budget > 0) {
                    int index = containerCursor++;
                    class_1735 slot = active.field_7761.get(index);
                    budget--; visited++;
                    if (slot.field_7871 != client.field_1724.method_31548()) add(found, slot.method_7677(), "OPEN_CONTAINER", index);
                }
                // The sweep ends here, and later ticks read only queued slots.
                if (containerCursor >= limit) containerCursor = -1;
                while (budget > 0 && !DIRTY_CONTAINER_SLOTS.isEmpty()) {
                    int index = DIRTY_CONTAINER_SLOTS.removeFirst();
                    DIRTY_CONTAINER_SLOT_SET.remove(index);
                    // An index that is out of range for the current limit is dropped without using
                    // budget.
                    if (index < 0 || index >= limit) continue;
                    class_1735 slot = active.field_7761.get(index);
                    budget--; visited++;
                    if (slot.field_7871 != client.field_1724.method_31548()) add(found, slot.method_7677(), "OPEN_CONTAINER", index);
                }
            }
        }
        for (Detection detection : found.values()) {
            // A key reported earlier in this connection is never queued again, even if the stack
            // turns up in a new slot.
            if (!REPORTED.contains(detection.key)) PENDING_DETECTIONS.putIfAbsent(detection.key, detection);
        }
        long elapsed = System.nanoTime() - started;
        long now = VelneZaTime.monotonicMillis();
        // Logs only when a scan took over 2 ms (2,000,000 ns), and at most once every 60 s.
        if (elapsed > 2_000_000L && now - lastSlowLogMs > 60_000L) {
            lastSlowLogMs = now;
            VelneZaDiagnostics.debug("[IllegalItemMonitor] bounded scan visited {} slots in {} ms", visited, elapsed / 1_000_000.0D);
        }
        // This runs even when nothing new was found, so a detection that is waiting out its
        // backoff is sent once the wait ends.
        dispatchNext();
    }

    private static class_1703 activeSafeContainer(class_310 client) {
        if (!(client.field_1755 instanceof class_465<?> handled)) return null;
        class_1703 handler = handled.method_17577();
        // The screen's handler counts only if it is the same object as field_7512 and passes
        // safeContainer; otherwise the container state is cleared.
        return handler == client.field_1724.field_7512 && safeContainer(handler) ? handler : null;
    }

    private static boolean safeContainer(class_1703 handler) {
        // The policy gets the handler's runtime class name, its slot count and whether
        // SensitiveScreenActivity is active.
        return handler != null && IllegalItemScanPolicy.allowsContainer(handler.getClass().getName(), handler.field_7761.size(), SensitiveScreenActivity.isActive());
    }

    private static void scheduleFullContainerScan(class_1703 handler, int delay) {
        if (!safeContainer(handler)) { clearContainerScan(); return; }
        ensureContainer(handler);
        containerCursor = 0;
        // A negative delay counts as 0, and the larger of the new and the existing delay wins, so
        // a later call cannot shorten a wait already set. The queue is cleared because the full
        // sweep covers every slot.
        containerDelayTicks = Math.max(containerDelayTicks, Math.max(0, delay));
        DIRTY_CONTAINER_SLOTS.clear(); DIRTY_CONTAINER_SLOT_SET.clear();
    }

    private static void ensureContainer(class_1703 handler) {
        // With the same handler and sync id this does nothing. Otherwise a sweep from slot 0
        // starts after 2 ticks and the previous container's queued indices are dropped.
        if (containerHandler == handler && containerSyncId == handler.field_7763) return;
        containerHandler = handler;
        containerSyncId = handler.field_7763;
        containerCursor = 0;
        containerDelayTicks = 2;
        DIRTY_CONTAINER_SLOTS.clear();
        DIRTY_CONTAINER_SLOT_SET.clear();
    }

    private static void clearContainerScan() {
        containerHandler = null; containerSyncId = -1; containerCursor = -1; containerDelayTicks = 0;
        DIRTY_CONTAINER_SLOTS.clear(); DIRTY_CONTAINER_SLOT_SET.clear();
    }

    private static void dispatchNext() {
        // Sends only when nothing is in flight, something is queued and the backoff has passed.
        if (REPORT_PENDING.get() || PENDING_DETECTIONS.isEmpty() || VelneZaTime.monotonicMillis() < nextReportAttemptAtMs) return;
        Iterator<Map.Entry<String, Detection>> iterator = PENDING_DETECTIONS.entrySet().iterator();
        Detection detection = iterator.next().getValue();
        iterator.remove();
        // An entry whose key was reported after it was queued is discarded, and the next one is
        // tried; the recursion is at most as deep as the queue.
        if (REPORTED.contains(detection.key)) { dispatchNext(); return; }
        // Captured so that a callback arriving after reset returns without touching the new
        // connection's state.
        long requestGeneration = generation;
        REPORT_PENDING.set(true);
        report(detection, result -> {
            if (requestGeneration != generation) return;
            REPORT_PENDING.set(false); nextReportAttemptAtMs = 0L; REPORTED.add(detection.key);
            // A warning is shown only when the response has "duplicate" set to false; a response
            // without the field shows nothing.
            if (result.has("duplicate") && !result.get("duplicate").getAsBoolean()) showPlayerWarning(result);
            dispatchNext();
        }, error -> {
            if (requestGeneration != generation) return;
            REPORT_PENDING.set(false);
            // The detection is queued again at the end (putIfAbsent on a removed key appends it),
            // so other pending detections go first after the 5 s wait. The next attempt comes from
            // tick, not from here.
            nextReportAttemptAtMs = VelneZaTime.monotonicMillis() + 5_000L;
            PENDING_DETECTIONS.putIfAbsent(detection.key, detection);
        });
    }

    private static void add(Map<String, Detection> out, class_1799 stack, String context, int slot) {
        // A stack qualifies only if it is non-empty and has a field_49631 component whose trimmed
        // text starts with the prefix, ignoring case.
        if (stack == null || stack.method_7960()) return;
        class_2561 custom = stack.method_57824(class_9334.field_49631);
        if (custom == null) return;
        String name = custom.getString().trim();
        if (!name.toLowerCase(Locale.ROOT).startsWith("velneza:")) return;
        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        // "minecraft:stone" named "VelneZa:Foo" gives "minecraft:stone|velneza:foo", so casing
        // variants and other slots collapse into one key.
        String key = itemId + "|" + name.toLowerCase(Locale.ROOT);
        // The first stack seen for a key keeps its count and slot. Scan order is inventory, then
        // cursor, then container.
        out.putIfAbsent(key, new Detection(key, itemId, name, stack.method_7947(), context, slot));
    }

    private static void reset() {
        // generation is bumped first, so callbacks for requests sent before the disconnect are
        // ignored.
        generation++;
        REPORTED.clear(); SHOWN_REPORTS.clear(); PENDING_DETECTIONS.clear(); REPORT_PENDING.set(false);
        adminReports = new JsonArray(); ticks = 0; nextReportAttemptAtMs = 0L;
        playerInventoryDirty = true; cursorDirty = true; clearContainerScan();
    }

    private static void report(Detection value, Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("item_id", value.itemId); body.addProperty("custom_name", value.customName);
        body.addProperty("item_count", value.count); body.addProperty("inventory_context", value.context);
        // Each attempt gets a new random nonce, so a retry after an error carries a different
        // value.
        body.addProperty("slot_index", value.slot); body.addProperty("client_nonce", UUID.randomUUID().toString());
        request("POST", "/report", body, ok, error);
    }

    public static void onBackendEvent(String type, JsonObject data) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        if ("ILLEGAL_ITEM_WARNING".equals(type)) { showPlayerWarning(data); return; }
        if (!"ILLEGAL_ITEM_REPORT".equals(type)) return;
        // The fields are read from a nested "report" object when one is present, and otherwise
        // from the event data itself.
        JsonObject report = data.has("report") ? data.getAsJsonObject("report") : data;
        String id = string(report, "report_id");
        // A report with a blank id is always shown; one with a non-blank id is shown once per
        // connection.
        if (!id.isBlank() && !SHOWN_REPORTS.add("admin:" + id)) return;
        String message = LanguageUtil.isEnglish()
            ? "§c[VelneZa] Illegal item report: §f" + string(report, "player_name") + " §7— §e" + string(report, "item_id") + " §f\"" + string(report, "custom_name") + "§f\""
            : "§c[VelneZa] Rapport d’objet illégal : §f" + string(report, "player_name") + " §7— §e" + string(report, "item_id") + " §f\"" + string(report, "custom_name") + "§f\"";
        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(message), false);
    }

    private static void showPlayerWarning(JsonObject data) {
        // report_id and warning_number are read only from a nested "report" that is a JSON object;
        // otherwise they come from an empty object.
        JsonObject report = data.has("report") && data.get("report").isJsonObject() ? data.getAsJsonObject("report") : new JsonObject();
        String id = string(report, "report_id");
        if (!id.isBlank() && !SHOWN_REPORTS.add("player:" + id)) return;
        // Top-level "warnings" comes first, then the report's "warning_number", then 1. For
        // example {"warnings":3} gives 3, {"report":{"warning_number":2}} gives 2, and {} gives 1.
        int warnings = number(data, "warnings", number(report, "warning_number", 1));
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;
        String message = LanguageUtil.isEnglish()
            ? "§c[VelneZa] Illegal item detected. A report was sent to an administrator. Keep the item until you hand it to an administrator. Warning §f" + warnings + "§c. From 2 warnings onward, an administrator may ban your VelneZa access after review."
            : "§c[VelneZa] Objet illégal détecté. Un rapport a été envoyé à un administrateur. Vous devez conserver l’objet jusqu’à l’avoir remis à un administrateur. Warning §f" + warnings + "§c. À partir de 2 warnings, un administrateur pourra bannir votre accès VelneZa après vérification.";
        client.field_1724.method_7353(class_2561.method_43470(message), false);
    }

    public static void loadAdminReports(String status, int page, Consumer<JsonObject> ok, Consumer<String> error) {
        // page is clamped to at least 1, so page 0 asks for page 1.
        request("GET", "/admin/reports?status=" + enc(status) + "&page=" + Math.max(1, page), null, result -> {
            // The "reports" array is cached as a deep copy, or as an empty array when the field is
            // absent, before ok gets the full result.
            adminReports = result.has("reports") ? result.getAsJsonArray("reports").deepCopy() : new JsonArray();
            ok.accept(result);
        }, error);
    }

    public static void resolveAdminReport(String id, String resolution, Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject(); body.addProperty("resolution", resolution);
        // The id is URL-encoded into the path segment.
        request("POST", "/admin/reports/" + enc(id) + "/resolve", body, ok, error);
    }

    public static JsonArray adminReports() { return adminReports.deepCopy(); }

    /**
     * With no player UUID or session key, error gets "session_required" at once on the caller's
     * thread and nothing is sent.
     */
    private static void request(String method, String path, JsonObject body, Consumer<JsonObject> ok, Consumer<String> error) {
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        String session = SessionManager.getSessionKey();
        if (actor == null || session == null) { error.accept("session_required"); return; }
        try {
            HttpRequest.Builder builder = VelneZaHttpRequests.newBuilder()
                .uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/illegal-items" + path))
                .timeout(Duration.ofSeconds(10)).header("Accept", "application/json").header("Content-Type", "application/json")
                .header("X-Player-UUID", actor).header("X-Session-Key", session);
            // Any method other than "POST" is sent as GET, and a POST with a null body sends "{}".
            HttpRequest request = "POST".equals(method)
                ? builder.POST(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : body.toString())).build()
                : builder.GET().build();
            SharedHttpClient.INSTANCE.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenAcceptAsync(response -> {
                    try {
                        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                        // Parsing runs on HttpExecutor; callbacks run on the client thread. A 2xx
                        // status goes to ok, and any other status passes the body's "error" field
                        // to error, or "" if the field is absent.
                        class_310.method_1551().execute(() -> { if (response.statusCode() / 100 == 2) ok.accept(json); else error.accept(string(json, "error")); });
                    } catch (Exception ex) { class_310.method_1551().execute(() -> error.accept("invalid_response")); }
                }, HttpExecutor.INSTANCE)
                .exceptionally(ex -> { class_310.method_1551().execute(() -> error.accept("network_error")); return null; });
        } catch (Exception ex) { error.accept("invalid_request"); }
    }

    /**
     * String.valueOf turns null into the text "null" before encoding.
     */
    private static String enc(String value) { return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8); }
    private static String string(JsonObject object, String key) {
        // Returns "" when the key is missing, when the value is JSON null, or when getAsString
        // throws on the value.
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
        catch (Exception ignored){ return ""; }
    }
    private static int number(JsonObject object, String key, int fallback) {
        // Returns fallback when the key is missing or the value cannot be read as an int, JSON
        // null included.
        try { return object.has(key) ? object.get(key).getAsInt() : fallback; } catch (Exception ignored){ return fallback; }
    }

    /**
     * key is the item id and the lowercased name joined by "|". slot is -1 for the cursor stack.
     */
    private record Detection(String key, String itemId, String customName, int count, String context, int slot) {}
}
