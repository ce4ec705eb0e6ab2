/*
 * Keeps a client-side mirror of SMS conversation summaries, per-thread message buckets, paging
 * cursors and the single current call, scoped to the authenticated player. Data arrives from
 * pushed PhoneSocialClient events once attach has subscribed, and from reconcile, loadThread and
 * loadOlderThread requests. Generation counters and revision numbers discard responses that are
 * older than state already applied. Every map is read and written under the instance lock, and
 * activeCall is swapped whole. After each change, changed() notifies listeners, which then read
 * deep-copied snapshots.
 */
package net.velneza.client.phone.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.velneza.client.session.SessionManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_310;

/** Bounded canonical SMS/call mirror. */
public final class PhoneSocialState {
    /**
     * When these caps are exceeded, trimConversations evicts the thread with the lowest
     * updated_at_ms and trimMessages evicts the message with the lowest created_at_ms.
     */
    private static final int MAX_CONVERSATIONS = 128;
    private static final int MAX_MESSAGES_PER_THREAD = 500;

    private static final PhoneSocialState INSTANCE = new PhoneSocialState();
    /**
     * Summaries are updated in place under the lock; every public read returns deep copies so
     * callers never hold these objects.
     */
    private final Map<String, JsonObject> conversations = new LinkedHashMap<>();
    /**
     * Each thread's bucket is keyed by messageKey, so a redelivered message replaces its entry
     * instead of adding a duplicate.
     */
    private final Map<String, LinkedHashMap<String, JsonObject>> messages = new LinkedHashMap<>();
    /**
     * olderCursors and hasOlder must both be set for a thread before loadOlderThread will request
     * another page.
     */
    private final Map<String, JsonObject> olderCursors = new LinkedHashMap<>();
    private final Map<String, Boolean> hasOlder = new LinkedHashMap<>();
    /**
     * Holds threads with a request in flight; loadThread and loadOlderThread share it, so only one
     * page request per thread runs at a time.
     */
    private final Set<String> loadingThreads = new HashSet<>();
    /**
     * A copy-on-write list lets changed() iterate while listeners are added or removed.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * Read without the lock by the snapshot methods; it is only ever replaced, never mutated.
     */
    private volatile JsonObject activeCall;
    /**
     * Raised by reconcile, resetLocal and an owner change; a request callback compares it with the
     * value it captured and does nothing if they differ.
     */
    private volatile long requestGeneration;
    /**
     * Raised whenever applyCall changes the mirror, so a /calls/active response started before a
     * pushed call update cannot overwrite that update.
     */
    private volatile long callStateGeneration;
    private volatile boolean attached;
    /**
     * Normalized UUID of the player whose data is held; it starts empty, so the first ensureOwner
     * with a logged-in player clears and claims the state.
     */
    private String stateOwner = "";

    public static PhoneSocialState get() { return INSTANCE; }
    private PhoneSocialState() {}

    /**
     * Synchronized with the flag, so concurrent callers subscribe to PhoneSocialClient once.
     */
    public synchronized void attach() {
        if (attached) return;
        attached = true;
        PhoneSocialClient.get().addListener(this::onEvent);
    }

    /**
     * Subscribes to backend events first; null and already-registered listeners are ignored.
     */
    public void addListener(Runnable listener) { attach(); if (listener != null && !listeners.contains(listener)) listeners.add(listener); }
    public void removeListener(Runnable listener) { listeners.remove(listener); }

    /**
     * Clears the data but keeps stateOwner; raising both generations makes any in-flight responses
     * drop themselves.
     */
    public void resetLocal() {
        synchronized (this) {
            conversations.clear(); messages.clear(); olderCursors.clear(); hasOlder.clear();
            loadingThreads.clear();
            activeCall = null;
            requestGeneration++;
            callStateGeneration++;
        }
        changed();
    }

    /**
     * Sends two independent requests and ignores failures of either, leaving the current mirror as
     * it is.
     */
    public void reconcile() {
        attach();
        if (!ensureOwner()) return;
        // Capturing the incremented value means a later reconcile or reset makes this round's
        // responses stale.
        long generation = ++requestGeneration;
        long expectedCallGeneration = callStateGeneration;
        PhoneSocialClient.get().loadConversations(rows -> {
            if (generation != requestGeneration) return;
            mergeConversations(rows);
        }, error -> {});
        PhoneSocialClient.get().get("/calls/active", json -> {
            // The call response is also dropped if any applyCall ran after the request was sent,
            // for example a pushed PHONE_CALL_UPDATE.
            if (generation != requestGeneration || expectedCallGeneration != callStateGeneration || !json.isJsonObject()) return;
            JsonObject root = json.getAsJsonObject();
            // A missing or null call clears the mirror through applyCall(null).
            JsonObject call = root.has("call") && !root.get("call").isJsonNull() ? root.getAsJsonObject("call") : null;
            applyCall(call);
        }, error -> {});
    }

    public void loadThread(String threadId) { if (threadId != null && !threadId.isBlank() && ensureOwner()) {
        synchronized (this) {
            // add returns false when a load for this thread is already in flight, so a second call
            // does nothing.
            if (!loadingThreads.add(threadId)) return;
        }
        // The revision known before the request is captured so the response can be compared with
        // both it and any pushed update.
        long expected = threadRevision(threadId);
        PhoneSocialClient.get().loadThread(threadId, root -> {
            // Takes the top-level revision, then thread.revision, then 0.
            long revision = number(root, "revision", root.has("thread") ? number(root.getAsJsonObject("thread"), "revision", 0) : 0);
            synchronized (this) {
                loadingThreads.remove(threadId);
                // The thread is freed before this check, so a dropped response does not block
                // later loads; with expected 7 and a push that raised the thread to 9, a response
                // at revision 8 is discarded.
                if (revision < Math.max(expected, threadRevision(threadId))) return;
                // The fetched page replaces the whole bucket instead of merging into it.
                LinkedHashMap<String, JsonObject> bucket = new LinkedHashMap<>();
                if (root.has("messages")) for (JsonElement element : root.getAsJsonArray("messages")) {
                    JsonObject message = element.getAsJsonObject();
                    bucket.put(messageKey(message), message.deepCopy());
                }
                messages.put(threadId, bucket);
                olderCursors.put(threadId, root.has("next_cursor") && !root.get("next_cursor").isJsonNull() ? root.getAsJsonObject("next_cursor").deepCopy() : null);
                hasOlder.put(threadId, root.has("has_more") && root.get("has_more").getAsBoolean());
                trimMessages(bucket);
                JsonObject summary = conversations.get(threadId);
                // Loading a thread marks it read only locally; markThreadRead is the call that
                // also informs the backend.
                if (summary != null) { summary.addProperty("revision", revision); summary.addProperty("unread", 0); }
            }
            changed();
        }, error -> { synchronized (this) { loadingThreads.remove(threadId); } changed(); });
    } }

    public void loadOlderThread(String threadId) {
        if (threadId == null || threadId.isBlank() || !ensureOwner()) return;
        JsonObject cursor;
        synchronized (this) {
            // Requires a prior page that reported has_more, and claims the thread so it cannot run
            // alongside loadThread.
            if (!Boolean.TRUE.equals(hasOlder.get(threadId)) || !loadingThreads.add(threadId)) return;
            JsonObject known = olderCursors.get(threadId);
            // A copy is sent, so the stored cursor is not shared with the request.
            cursor = known == null ? null : known.deepCopy();
            // With no cursor there is nothing to request, so the claim is released at once.
            if (cursor == null) { loadingThreads.remove(threadId); return; }
        }
        PhoneSocialClient.get().loadThread(threadId, cursor, root -> {
            synchronized (this) {
                if (root.has("messages")) for (JsonElement element : root.getAsJsonArray("messages")) {
                    JsonObject message = element.getAsJsonObject();
                    // Older messages merge into the existing bucket; no revision check is made
                    // here.
                    messages.computeIfAbsent(threadId, unused -> new LinkedHashMap<>()).put(messageKey(message), message.deepCopy());
                }
                // With 500 messages already held, the fetched older ones are the first evicted,
                // because eviction picks the lowest created_at_ms.
                LinkedHashMap<String, JsonObject> bucket = messages.get(threadId); if (bucket != null) trimMessages(bucket);
                olderCursors.put(threadId, root.has("next_cursor") && !root.get("next_cursor").isJsonNull() ? root.getAsJsonObject("next_cursor").deepCopy() : null);
                hasOlder.put(threadId, root.has("has_more") && root.get("has_more").getAsBoolean());
                loadingThreads.remove(threadId);
            }
            changed();
        }, error -> { synchronized (this) { loadingThreads.remove(threadId); } changed(); });
    }

    public synchronized boolean hasOlderMessages(String threadId) { return Boolean.TRUE.equals(hasOlder.get(threadId)); }
    public synchronized boolean isThreadLoading(String threadId) { return loadingThreads.contains(threadId); }

    public synchronized JsonArray conversationSnapshot() {
        // May wipe the mirror if the logged-in player changed; a missing updated_at_ms sorts as 0,
        // so such threads come last in the newest-first order.
        ensureOwner();
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonObject value : conversations.values()) sorted.add(value.deepCopy());
        sorted.sort(Comparator.comparingLong((JsonObject value) -> number(value, "updated_at_ms", 0)).reversed());
        JsonArray result = new JsonArray(); sorted.forEach(result::add); return result;
    }

    public synchronized JsonObject conversationByThread(String threadId) {
        if (threadId == null || threadId.isBlank()) return null; JsonObject value = conversations.get(threadId); return value == null ? null : value.deepCopy();
    }

    public JsonObject incomingCallSnapshot() {
        JsonObject call = activeCallSnapshot();
        if (call == null || !"RINGING".equals(string(call, "status"))) return null;
        String local = SessionManager.getAuthenticatedPlayerUuid();
        // Only the callee sees an incoming call; expired ringing is ignored.
        if (local != null && normalize(local).equals(normalize(string(call, "callee_uuid")))) {
            // A missing expires_at_ms reads as 0 here, so such a ringing call is treated as
            // expired.
            if (number(call, "expires_at_ms", 0) <= VelneZaTime.serverNowMillis()) return null;
            return call;
        }
        return null;
    }

    public synchronized JsonArray messageSnapshot(String threadId) {
        // An unknown thread yields an empty array; messages run oldest first, with equal
        // timestamps ordered by id string.
        ensureOwner(); List<JsonObject> sorted = new ArrayList<>(); for (JsonObject value : messages.getOrDefault(threadId, new LinkedHashMap<>()).values()) sorted.add(value.deepCopy());
        sorted.sort(Comparator.comparingLong((JsonObject value) -> number(value, "created_at_ms", 0)).thenComparing(value -> string(value, "id")));
        JsonArray result = new JsonArray(); sorted.forEach(result::add); return result;
    }

    /** Clears the local unread count and tells the backend the thread was read. */
    public void markThreadRead(String threadId) {
        if (threadId == null || threadId.isBlank()) return; boolean changedLocally = false;
        synchronized (this) { JsonObject conversation = conversations.get(threadId); if (conversation != null && number(conversation, "unread", 0) != 0) { conversation.addProperty("unread", 0); changedLocally = true; } }
        if (changedLocally) changed();
        // The backend is told even when nothing changed locally or the thread is unknown, and its
        // result is ignored.
        PhoneSocialClient.get().markThreadRead(threadId, ignored -> {}, error -> {});
    }

    public JsonObject activeCallSnapshot() { JsonObject call = activeCall; return call == null ? null : call.deepCopy(); }

    public boolean hasLiveCall() {
        JsonObject call = activeCall; if (call == null) return false;
        // Unlike incomingCallSnapshot, a missing expiry here means the call never expires, and
        // STORY counts as live.
        String status = string(call, "status"); long expires = number(call, "expires_at_ms", Long.MAX_VALUE);
        return expires > VelneZaTime.serverNowMillis() && ("RINGING".equals(status) || "ACTIVE".equals(status) || "STORY".equals(status));
    }

    public void applyCanonicalSms(JsonObject payload) {
        if (payload == null || !payload.has("thread_id") || !payload.has("message")) return;
        if (!ensureOwner()) return;
        String threadId = string(payload, "thread_id");
        JsonObject message = payload.getAsJsonObject("message");
        long revision = number(payload, "revision", 0);
        synchronized (this) {
            JsonObject conversation = conversations.computeIfAbsent(threadId, unused -> new JsonObject());
            long known = number(conversation, "revision", 0);
            // A revision of 0 skips the staleness check; with known 5, an incoming 4 is dropped
            // while 5 or more is applied.
            if (revision > 0 && revision < known) return;
            LinkedHashMap<String, JsonObject> bucket = messages.computeIfAbsent(threadId, unused -> new LinkedHashMap<>());
            // Checked before the put, so a redelivered message does not raise unread again.
            String key = messageKey(message); boolean firstDelivery = !bucket.containsKey(key);
            conversation.addProperty("thread_id", threadId);
            if (payload.has("peer_uuid")) conversation.addProperty("peer_uuid", string(payload, "peer_uuid"));
            if (payload.has("peer_name")) conversation.addProperty("peer_name", string(payload, "peer_name"));
            conversation.addProperty("revision", Math.max(known, revision));
            // Falls back to the message's created_at_ms, then to the server clock.
            conversation.addProperty("updated_at_ms", number(payload, "updated_at_ms", number(message, "created_at_ms", VelneZaTime.serverNowMillis())));
            conversation.addProperty("last_message", string(message, "body")); conversation.addProperty("last_kind", string(message, "kind"));
            String local = SessionManager.getAuthenticatedPlayerUuid();
            // With no authenticated player every first delivery counts as unread.
            if (firstDelivery && (local == null || !local.equalsIgnoreCase(string(message, "sender_uuid")))) conversation.addProperty("unread", number(conversation, "unread", 0) + 1);
            bucket.put(key, message.deepCopy()); trimMessages(bucket); trimConversations();
        }
        changed();
    }

    private void onEvent(ItemBackendClient.SocialEvent event) {
        if (event == null) return;
        // Unrecognised event types are ignored; story calls are recast with status STORY so
        // applyCall treats them as live.
        if ("PHONE_SMS_MESSAGE".equals(event.type)) applyCanonicalSms(event.payload);
        else if ("PHONE_SMS_THREAD".equals(event.type)) applyConversation(event.payload);
        else if ("PHONE_SMS_REACTION".equals(event.type)) applyReaction(event.payload);
        else if ("PHONE_CALL_INCOMING".equals(event.type) || "PHONE_CALL_UPDATE".equals(event.type)) applyCall(event.payload);
        else if ("PHONE_STORY_CALL".equals(event.type)) { JsonObject story = event.payload.deepCopy(); story.addProperty("status", "STORY"); applyCall(story); }
    }

    public void applyReaction(JsonObject payload) {
        if (payload == null || !ensureOwner()) return;
        String threadId = string(payload, "thread_id"), messageId = string(payload, "message_id"); if (threadId.isBlank() || messageId.isBlank()) return;
        synchronized (this) {
            // An unknown thread reads its known revision as 0, and the unread count is not touched
            // by reactions.
            JsonObject conversation = conversations.get(threadId); long known = number(conversation, "revision", 0), incoming = number(payload, "revision", 0); if (incoming > 0 && incoming < known) return;
            LinkedHashMap<String, JsonObject> bucket = messages.get(threadId); if (bucket == null) return;
            // Replaces the message's reactions wholesale; a payload without reactions clears them
            // to an empty array.
            for (JsonObject message : bucket.values()) if (messageId.equals(string(message, "id"))) { message.add("reactions", payload.has("reactions") ? payload.get("reactions").deepCopy() : new JsonArray()); break; }
            if (conversation != null) { conversation.addProperty("revision", Math.max(known, incoming)); conversation.addProperty("updated_at_ms", number(payload, "updated_at_ms", VelneZaTime.serverNowMillis())); }
        }
        changed();
    }

    /**
     * An empty bucket is created for each listed thread, and trimming runs once after all rows are
     * merged.
     */
    private void mergeConversations(JsonArray rows) {
        synchronized (this) { for (JsonElement element : rows) {
            JsonObject incoming = element.getAsJsonObject(); String id = string(incoming, "thread_id"); mergeConversationLocked(id, incoming);
            if (!id.isBlank()) messages.computeIfAbsent(id, unused -> new LinkedHashMap<>());
        } trimConversations(); }
        changed();
    }

    private void applyConversation(JsonObject incoming) {
        if (incoming == null) return; String id = string(incoming, "thread_id"); if (id.isBlank()) return;
        synchronized (this) { mergeConversationLocked(id, incoming); messages.computeIfAbsent(id, unused -> new LinkedHashMap<>()); trimConversations(); }
        changed();
    }

    /**
     * Caller must hold the lock. Equal or higher revisions merge field by field, and nulls never
     * erase data: incoming {revision 3, last_message null} over known revision 3 keeps the old
     * last_message.
     */
    private void mergeConversationLocked(String id, JsonObject incoming) {
        if (id == null || id.isBlank() || incoming == null) return;
        JsonObject known = conversations.get(id); if (known != null && number(incoming, "revision", 0) < number(known, "revision", 0)) return;
        JsonObject merged = known == null ? new JsonObject() : known.deepCopy();
        for (Map.Entry<String, JsonElement> entry : incoming.entrySet()) if (!entry.getValue().isJsonNull()) merged.add(entry.getKey(), entry.getValue().deepCopy());
        merged.addProperty("thread_id", id); conversations.put(id, merged);
    }

    public void applyCall(JsonObject call) {
        // Clearing with a null call skips the owner check, so it works even with no logged-in
        // player.
        if (call != null && !ensureOwner()) return;
        JsonObject applied;
        synchronized (this) {
            JsonObject current = activeCall; String currentId = callId(current), nextId = callId(call);
            if (call == null) { activeCall = null; }
            else {
                String status = string(call, "status"); boolean live = "RINGING".equals(status) || "ACTIVE".equals(status) || "STORY".equals(status);
                long expires = number(call, "expires_at_ms", Long.MAX_VALUE);
                // Never let an older snapshot overwrite a newer update for the same call.
                if (current != null && currentId.equals(nextId) && number(call, "revision", 0) < number(current, "revision", 0)) return;
                if (!live || expires <= VelneZaTime.serverNowMillis()) {
                    // Only a terminal update for the call currently represented may clear the mirror.
                    if (current != null && !nextId.isBlank() && !nextId.equals(currentId)) return;
                    activeCall = null;
                }
                else {
                    // A different call only replaces the current one if it was not created earlier.
                    if (current != null && !currentId.equals(nextId) && number(call, "created_at_ms", 0) < number(current, "created_at_ms", 0)) return;
                    activeCall = call.deepCopy();
                }
            }
            // Reached only when the mirror was set or cleared; each early return above leaves the
            // generation untouched.
            callStateGeneration++;
            applied = activeCall == null ? null : activeCall.deepCopy();
        }
        // Ringtone and audio are notified outside the lock with their own copy, in this order,
        // before listeners run.
        if (applied != null) PhoneRingtoneManager.get().onCallState(applied);
        else PhoneRingtoneManager.get().onCallCleared();
        PhoneCallAudioManager.get().update(applied);
        changed();
    }

    /**
     * Prefers id, then call_id; two calls with neither both yield "" and so compare as the same
     * call.
     */
    private static String callId(JsonObject call) { String id = string(call, "id"); return id.isBlank() ? string(call, "call_id") : id; }

    /**
     * Compares UUIDs without dashes and in lower case; on a change every map, the call and both
     * generations are reset before claiming the new owner.
     */
    private synchronized boolean ensureOwner() {
        String owner = SessionManager.getAuthenticatedPlayerUuid();
        if (owner == null || owner.isBlank()) return false;
        owner = owner.replace("-", "").toLowerCase(Locale.ROOT);
        if (owner.equals(stateOwner)) return true;
        conversations.clear(); messages.clear(); olderCursors.clear(); hasOlder.clear(); loadingThreads.clear(); activeCall = null;
        stateOwner = owner; requestGeneration++; callStateGeneration++;
        return true;
    }

    /**
     * Returns 0 for an unknown thread, because number tolerates a null object.
     */
    private synchronized long threadRevision(String id) { return number(conversations.get(id), "revision", 0); }

    private static void trimMessages(LinkedHashMap<String, JsonObject> bucket) {
        while (bucket.size() > MAX_MESSAGES_PER_THREAD) {
            // Each eviction scans the whole bucket for the lowest created_at_ms; a missing value
            // counts as 0 and is evicted first.
            String oldest = bucket.entrySet().stream().min(Comparator.comparingLong(entry -> number(entry.getValue(), "created_at_ms", 0))).map(Map.Entry::getKey).orElse(null);
            if (oldest == null) break; bucket.remove(oldest);
        }
    }

    private void trimConversations() {
        while (conversations.size() > MAX_CONVERSATIONS) {
            String oldest = conversations.entrySet().stream().min(Comparator.comparingLong(entry -> number(entry.getValue(), "updated_at_ms", 0))).map(Map.Entry::getKey).orElse(null);
            // Evicting a thread also drops its messages, cursor, has_more flag and loading claim,
            // so no per-thread state outlives its summary.
            if (oldest == null) break; conversations.remove(oldest); messages.remove(oldest); olderCursors.remove(oldest); hasOlder.remove(oldest); loadingThreads.remove(oldest);
        }
    }

    private void changed() {
        // Listeners run on the client's executor when a client exists, otherwise inline on the
        // calling thread; they receive no data and must re-read snapshots.
        class_310 client = class_310.method_1551(); Runnable emit = () -> { for (Runnable listener : listeners) listener.run(); };
        if (client != null) client.execute(emit); else emit.run();
    }

    /**
     * Prefers the server id, then client_nonce, then sender plus created time; the prefixes keep
     * these spaces apart, so id 5 becomes "id:5" and never collides with a nonce of 5.
     */
    private static String messageKey(JsonObject message) { String id = string(message, "id"); if (!id.isBlank()) return "id:" + id; String nonce = string(message, "client_nonce"); if (!nonce.isBlank()) return "nonce:" + nonce; return "fallback:" + string(message, "sender_uuid") + ":" + number(message, "created_at_ms", 0); }
    private static String string(JsonObject object, String key) { try { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; } catch (Exception ignored) { return ""; } }
    private static String normalize(String value) { return String.valueOf(value == null ? "" : value).replace("-", "").toLowerCase(Locale.ROOT); }
    /**
     * Missing keys, JSON null, a null object and unparseable values all yield the fallback.
     */
    private static long number(JsonObject object, String key, long fallback) { try { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsLong() : fallback; } catch (Exception ignored) { return fallback; } }
}
