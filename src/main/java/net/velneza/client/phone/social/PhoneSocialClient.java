/*
 * Connects backend social events to local phone state and chat output, and wraps the authenticated
 * REST calls that the phone apps use for contacts, SMS, calls, mail, posts, stories, media and
 * admin controls. attach() registers dispatch with ItemBackendClient; dispatch applies state
 * events (PIN reset, pokeSnap and SMS availability, global reset, number change, mute and
 * moderation alerts), records a local notification, then forwards the event to every registered
 * listener. Every JSON helper goes through request(), which checks the session, SMS availability
 * and the post-text prefilter before sending, then hands results to the caller through success or
 * fail, both queued on the execute method of class_310.method_1551(). Image and video upload,
 * gallery media download and video-audio playback build their own requests and share the video
 * hash, upload result, in-flight upload and audio download caches, which applyGlobalPhoneReset
 * clears together.
 */
package net.velneza.client.phone.social;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.velneza.client.phone.PhoneAppAvailability;
import net.velneza.client.phone.PhoneAudioPolicy;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneNumberFormatter;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.phone.apps.GalleryApp;
import net.velneza.client.phone.apps.XApp;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import net.velneza.client.phone.gui.PhoneCameraScreen;
import net.velneza.client.phone.util.PhoneGalleryIndex;
import net.velneza.client.phone.util.PhoneTextureManager;
import net.velneza.client.session.SessionManager;
import net.velneza.config.VelneZaConfig;
import net.velneza.items.ItemBackendClient;
import net.velneza.sound.DynamicOggPlayer;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1011;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * Single shared instance reached through get(); the private constructor keeps callers from making
 * a second one with its own listeners and caches.
 */
public final class PhoneSocialClient {

    /**
     * Base gain for the message vibration sound; playMessageVibration passes it through
     * PhoneAudioPolicy.gain before playing.
     */
    private static final float SMS_VIBRATION_VOLUME = 0.46666667F;
    private static final PhoneSocialClient INSTANCE = new PhoneSocialClient();
    /**
     * Serializes request bodies in request(); the multipart uploads build their bodies by hand
     * instead.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Copy-on-write list, so dispatch can iterate it on the event thread while listeners are added
     * or removed elsewhere without a ConcurrentModificationException.
     */
    private final List<Consumer<ItemBackendClient.SocialEvent>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Held in a field so that the same Consumer instance is the one handed to
     * ItemBackendClient.onSocialEvent.
     */
    private final Consumer<ItemBackendClient.SocialEvent> bridge = this::dispatch;
    /**
     * Set by the first attach() so the bridge is registered with ItemBackendClient only once per
     * instance.
     */
    private volatile boolean attached;
    /**
     * Keys of the form "type:identity" for events that already produced a notification;
     * pushLocalNotification wipes the whole set once it grows past 512 entries.
     */
    private final java.util.Set<String> notifiedEvents = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Media ids whose audio download is in flight; playXVideoAudio starts no second request for an
     * id while it is present, and the id is removed on every completion path.
     */
    private final java.util.Set<String> videoAudioDownloads = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Latest audio request; a download that finishes plays only while its media id still equals
     * this value, and stopXVideoAudio resets it to the empty string.
     */
    private volatile String requestedVideoAudioId = "";
    /**
     * Time of the latest audio request in milliseconds; playCachedVideoAudio adds the seconds
     * elapsed since then to the start offset.
     */
    private volatile long requestedVideoAudioAt;
    /**
     * Access-ordered map (third constructor argument true), so removeEldestEntry drops the least
     * recently used entry once more than 64 upload results are held; keys are "actor:sha256" and
     * values are stored and returned as deep copies.
     */
    private final Map<String, JsonObject> uploadedVideoCache = java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<String, JsonObject>(32, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, JsonObject> eldest) {
                    return size() > 64;
                }
            });
    /**
     * Maps a "canonical path:size:last modified" fingerprint to the file's SHA-256, so an
     * unchanged video is not read and hashed again; capped at 64 entries in least-recently-used
     * order like the upload cache.
     */
    private final Map<String, String> videoFileHashes = java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<String, String>(32, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    return size() > 64;
                }
            });
    /**
     * Upload futures still running, keyed like uploadedVideoCache; computeIfAbsent lets concurrent
     * uploads of the same bytes by the same actor share one request, and each entry is removed
     * when its future completes.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, CompletableFuture<JsonObject>> videoUploads =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Starts open; only applyPokeSnapState or markPokeSnapUnavailable change it.
     */
    private volatile boolean pokeSnapOpen = true;
    private volatile String pokeSnapClosedReason = "";
    /**
     * Highest pokeSnap revision applied so far; payloads with a lower positive revision are
     * ignored.
     */
    private volatile long pokeSnapRevision;
    /**
     * Holds the SMS open flag and closed reason; the boolean returned by its apply method decides
     * whether applySmsState posts a chat message.
     */
    private final PhoneAppAvailability smsAvailability = new PhoneAppAvailability();

    private PhoneSocialClient() {}

    public static PhoneSocialClient get() {
        return INSTANCE;
    }

    /**
     * Idempotent registration; both addListener and onSessionValidated call it, so either entry
     * point connects the bridge.
     */
    public void attach() {
        if (attached) return;
        attached = true;
        ItemBackendClient.get().onSocialEvent(bridge);
    }

    /**
     * Null listeners and listeners already present (by equals) are ignored, so adding the same
     * Consumer twice delivers each event to it once.
     */
    public void addListener(Consumer<ItemBackendClient.SocialEvent> listener) {
        attach();
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Consumer<ItemBackendClient.SocialEvent> listener) {
        listeners.remove(listener);
    }

    /**
     * State handlers run before pushLocalNotification and the listener loop, so listeners already
     * see the updated local state; a null event skips every handler but is still passed to
     * pushLocalNotification, which returns at once, and to each listener.
     */
    private void dispatch(ItemBackendClient.SocialEvent event) {
        if (event != null && "PHONE_PIN_RESET".equals(event.type) && event.payload != null) {
            applyPinReset(event.payload);
        }
        // Both the state and reset event types share one handler; the reset flag is true only for
        // POKESNAP_RESET.
        if (event != null && ("POKESNAP_STATE".equals(event.type)
                || "POKESNAP_RESET".equals(event.type))
                && event.payload != null) {
            applyPokeSnapState(event.payload, "POKESNAP_RESET".equals(event.type));
        }
        if (event != null && "SMS_STATE".equals(event.type) && event.payload != null) {
            applySmsState(event.payload);
        }
        if (event != null && "PHONE_GLOBAL_RESET".equals(event.type) && event.payload != null) {
            applyGlobalPhoneReset(event.payload);
        }
        // A blank phone_number leaves the stored number untouched, so this event can change the
        // local number but never clear it.
        if (event != null && "PHONE_NUMBER_CHANGED".equals(event.type) && event.payload != null) {
            String number = string(event.payload, "phone_number");
            if (!number.isBlank()) {
                PhoneDataManager.getState().phoneNumber = number;
                PhoneDataManager.saveAsync();
                // The new number is announced in chat through PhoneNumberFormatter.format, while
                // the stored value keeps the raw string from the payload.
                sendPrivateChat(LanguageUtil.isEnglish()
                        ? "§5[§fVelneZa§5] §eYour PokéPhone number is now §f"
                        + PhoneNumberFormatter.format(number) + "§e."
                        : "§5[§fVelneZa§5] §eVotre numéro PokéPhone est désormais §f"
                        + PhoneNumberFormatter.format(number) + "§e.");
            }
        }
        if (event != null && "LW_COMMUNICATION_MUTE_STATE".equals(event.type) && event.payload != null) {
            showCommunicationMuteState(event.payload);
        }
        if (event != null && "LW_CHAT_MODERATION_ALERT".equals(event.type) && event.payload != null) {
            showModerationAdminAlert(event.payload);
        }
        // Runs for every event type, including those handled above; only the types listed in
        // pushLocalNotification's switch produce a stored notification.
        pushLocalNotification(event);
        for (Consumer<ItemBackendClient.SocialEvent> listener : listeners) {
            listener.accept(event);
        }
    }

    public boolean isPokeSnapOpen() {
        return pokeSnapOpen;
    }

    public String pokeSnapClosedReason() {
        return pokeSnapClosedReason;
    }

    public boolean isSmsOpen() {
        return smsAvailability.isOpen();
    }

    public String smsClosedReason() {
        return smsAvailability.reason();
    }

    /**
     * A response that is not a JSON object is replaced by an empty object before it is applied and
     * passed to ok; the /sms/admin/ path is exempt from the sms_closed check in request(), so this
     * works while SMS is closed.
     */
    public void adminSmsStatus(Consumer<JsonObject> ok, Consumer<String> error) {
        get("/sms/admin/state", json -> {
            JsonObject state = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            applySmsState(state);
            ok.accept(state);
        }, error);
    }

    /**
     * The reason is sent only when closing, with null turned into an empty string; the response
     * state is applied locally at once, so the caller's own client reflects the change before any
     * SMS_STATE event arrives.
     */
    public void adminSetSmsOpen(boolean open, String reason, String nonce,
                                Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("client_nonce", nonce);
        if (!open) body.addProperty("reason", reason == null ? "" : reason);
        post("/sms/admin/" + (open ? "open" : "close"), body, json -> {
            JsonObject state = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            applySmsState(state);
            ok.accept(state);
        }, error);
    }

    /**
     * The open screen is told about a closure on every call while SMS is closed, even when nothing
     * changed, but the chat announcement is posted only when smsAvailability reports a change.
     */
    private void applySmsState(JsonObject payload) {
        boolean changed = smsAvailability.apply(payload);
        class_310 client = class_310.method_1551();
        if (!isSmsOpen() && client != null
                && client.field_1755 instanceof ModernLeaguePhoneScreen phone) {
            phone.onSmsUnavailable();
        }
        if (!changed) return;
        sendPrivateChat(LanguageUtil.isEnglish()
                ? isSmsOpen()
                ? "§5[§fVelneZa§5] §aSMS is available again."
                : "§5[§fVelneZa§5] §eSMS was temporarily closed."
                : isSmsOpen()
                ? "§5[§fVelneZa§5] §aLes SMS sont à nouveau disponibles."
                : "§5[§fVelneZa§5] §eLes SMS sont temporairement fermés.");
    }

    /**
     * Local-only closure: a reason already set is kept, "maintenance" is used only when it is
     * blank, and pokeSnapRevision is not touched, so the next state payload with revision 0 or at
     * least the current one overrides this.
     */
    public void markPokeSnapUnavailable() {
        pokeSnapOpen = false;
        if (pokeSnapClosedReason.isBlank()) pokeSnapClosedReason = "maintenance";
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1755 instanceof ModernLeaguePhoneScreen phone) {
            phone.onPokeSnapUnavailable();
        }
    }

    /**
     * A payload without "active", or with it false, is reported as a lifted mute; otherwise the
     * remaining time and reason are formatted into the chat line.
     */
    private static void showCommunicationMuteState(JsonObject payload) {
        boolean english = LanguageUtil.isEnglish();
        boolean active = payload.has("active") && payload.get("active").getAsBoolean();
        if (!active) {
            sendPrivateChat(english
                    ? "§5[§fVelneZa§5] §aYour LW communication mute was lifted."
                    : "§5[§fVelneZa§5] §aVotre mute des communications LW a été levé.");
            return;
        }
        long remaining = number(payload, "remaining_ms", 0L);
        // Rounds the remaining time up to whole minutes with a floor of 1: 61000 ms gives (61000 +
        // 59999) / 60000 = 2 minutes, and 0 ms gives 0, which is raised to 1.
        long minutes = Math.max(1L, (remaining + 59_999L) / 60_000L);
        // Splits minutes into hours and rest: 125 gives "2 h 5 min", 120 gives "2 h" because a
        // zero rest is dropped, and 45 gives "45 min".
        long hours = minutes / 60L;
        long rest = minutes % 60L;
        String duration = hours > 0
                ? hours + " h" + (rest > 0 ? " " + rest + " min" : "")
                : rest + " min";
        String reason = string(payload, "reason");
        sendPrivateChat((english
                ? "§5[§fVelneZa§5] §cPublic LW communications muted for §f"
                : "§5[§fVelneZa§5] §cCommunications publiques LW suspendues pour §f")
                + duration + (reason.isBlank() ? "" : " §7— " + reason));
    }

    /**
     * Does nothing when class_310.method_1551() or its field_1705 is null; unlike sendPrivateChat,
     * the line is built and added on the calling thread rather than through execute.
     */
    private static void showModerationAdminAlert(JsonObject payload) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1705 == null) return;
        boolean english = LanguageUtil.isEnglish();
        String username = string(payload, "username");
        String source = string(payload, "source");
        // A missing duration_hours becomes 0, and a zero or negative value leaves the hours part
        // out of the line.
        int hours = payload.has("duration_hours") ? payload.get("duration_hours").getAsInt() : 0;
        String reason = string(payload, "reason");
        String statusCommand = string(payload, "status_command");
        String incidentCommand = string(payload, "incident_command");
        class_5250 line = class_2561.method_43470("§c§l[LW MOD] §f"
                + username + " §7— §cMUTE §f" + source
                + (hours > 0 ? " §e" + hours + " h" : "")
                + (reason.isBlank() ? " " : " §7— " + reason + " "));
        // Each bracketed part is added only when its command is non-blank, so an alert without
        // commands is plain text; the style attaches the command through class_2558 and a
        // localized label through class_2568.
        if (!incidentCommand.isBlank()) {
            line.method_10852(class_2561.method_43470(
                    english ? "§e§l[INCIDENT] " : "§e§l[INCIDENT] ")
                    .method_27694(style -> style.method_10958(
                            new class_2558(
                                    class_2558.class_2559.field_11750,
                                    incidentCommand))
                            .method_10949(new class_2568(
                                    class_2568.class_5247.field_24342,
                                    class_2561.method_43470(english
                                            ? "Open moderation incident"
                                            : "Ouvrir l’incident de modération")))));
        }
        if (!statusCommand.isBlank()) {
            line.method_10852(class_2561.method_43470(
                    english ? "§b§l[STATUS]" : "§b§l[STATUT]")
                    .method_27694(style -> style
                            .method_10958(new class_2558(
                                    class_2558.class_2559.field_11750,
                                    statusCommand))
                            .method_10949(new class_2568(
                                    class_2568.class_5247.field_24342,
                                    class_2561.method_43470(english
                                            ? "Show active sanctions"
                                            : "Afficher les sanctions actives")))));
        }
        // The finished line goes to field_1705.method_1743().method_1812, not to the player
        // message path that sendPrivateChat uses.
        client.field_1705.method_1743().method_1812(line);
    }

    /**
     * Revision rules: with 5 stored, a payload at 3 is ignored, one at 5 is applied without
     * counting as a change, and one at 7 is applied, counts as a change and raises the stored
     * value to 7; a missing or unreadable revision reads as 0, which is always applied and never
     * counts as a change.
     */
    private void applyPokeSnapState(JsonObject payload, boolean reset) {
        long revision = number(payload, "revision", 0L);
        if (revision > 0 && revision < pokeSnapRevision) return;
        boolean changed = revision > pokeSnapRevision;
        pokeSnapRevision = Math.max(pokeSnapRevision, revision);
        // A payload without "open" closes the feature, and the reason is replaced by the payload's
        // reason or the empty string.
        pokeSnapOpen = payload.has("open") && payload.get("open").getAsBoolean();
        pokeSnapClosedReason = string(payload, "reason");
        // The open screen is notified when the state is closed or was reset; a reset also clears
        // XApp's pending state first.
        if (!pokeSnapOpen || reset) {
            if (reset) XApp.resetPendingState();
            class_310 client = class_310.method_1551();
            if (client != null && client.field_1755 instanceof ModernLeaguePhoneScreen phone) {
                phone.onPokeSnapUnavailable();
            }
        }
        // The closure announcement is tied to a new revision, so a snapshot repeating the current
        // revision, such as the one read in onSessionValidated, does not post it again; resets
        // always post their own message instead.
        if (!pokeSnapOpen && changed && !reset) {
            sendPrivateChat(LanguageUtil.isEnglish()
                    ? "§5[§fVelneZa§5] §ePoké-Snap was temporarily closed by an administrator."
                    : "§5[§fVelneZa§5] §ePoké-Snap a été temporairement fermé par un administrateur.");
        }
        if (reset) {
            sendPrivateChat(LanguageUtil.isEnglish()
                    ? "§5[§fVelneZa§5] §ePoké-Snap was reset by an administrator."
                    : "§5[§fVelneZa§5] §ePoké-Snap a été remis à zéro par un administrateur.");
        }
    }

    /**
     * The boolean from PhoneDataManager.applyAdminGlobalPhoneReset gates everything else; when it
     * returns false, no local state, cache or screen is touched and no message is posted.
     */
    private void applyGlobalPhoneReset(JsonObject payload) {
        long revision = number(payload, "phone_reset_revision", 0L);
        if (!PhoneDataManager.applyAdminGlobalPhoneReset(revision)) return;
        // Clears local social data, pending app state, call audio, ringtone, and every video
        // upload and audio cache this class holds, so nothing uploaded or downloaded before the
        // reset is reused afterward.
        PhoneSocialState.get().resetLocal();
        XApp.resetPendingState();
        GalleryApp.resetPendingState();
        PhoneCallAudioManager.get().stop();
        PhoneRingtoneManager.get().stopForPhoneReset();
        uploadedVideoCache.clear();
        videoFileHashes.clear();
        videoUploads.clear();
        requestedVideoAudioId = "";
        requestedVideoAudioAt = 0L;
        videoAudioDownloads.clear();
        class_310 client = class_310.method_1551();
        // An open phone screen is told about the reset; an open camera screen is instead closed by
        // passing null to method_1507.
        if (client != null && client.field_1755 instanceof ModernLeaguePhoneScreen phone) {
            phone.onGlobalPhoneReset();
        } else if (client != null && client.field_1755 instanceof PhoneCameraScreen) {
            client.method_1507(null);
        }
        // The gallery index reset runs on HttpExecutor off the calling thread, and only after it
        // finishes is the texture cache cleared through execute.
        java.util.concurrent.CompletableFuture
                .supplyAsync(() -> PhoneGalleryIndex.applyGlobalResetOnce(revision),
                        net.velneza.util.HttpExecutor.INSTANCE)
                .thenAccept(ignored -> {
                    class_310 mc = class_310.method_1551();
                    if (mc != null) mc.execute(PhoneTextureManager::clearCache);
                });
        sendPrivateChat(LanguageUtil.isEnglish()
                ? "§5[§fVelneZa§5] §eAll PokéPhones and their galleries were reset by an administrator."
                : "§5[§fVelneZa§5] §eTous les PokéPhones et leurs galeries ont été remis à zéro par un administrateur.");
    }

    /**
     * Reads pin_reset_revision itself and falls back to 0 when it is missing or unreadable;
     * PhoneDataManager.applyAdminPinReset decides whether the reset applies and whether the chat
     * notice is posted.
     */
    private static void applyPinReset(JsonObject payload) {
        long revision = 0L;
        try {
            revision = payload.has("pin_reset_revision")
                    ? payload.get("pin_reset_revision").getAsLong() : 0L;
        } catch (RuntimeException ignored) {
            // A malformed revision falls back to 0.
        }
        if (!PhoneDataManager.applyAdminPinReset(revision)) return;
        sendPrivateChat(LanguageUtil.isEnglish()
                ? "§5[§fVelneZa§5] §eYour PokéPhone PIN was reset. Define a new four-digit PIN to continue."
                : "§5[§fVelneZa§5] §eLe PIN de votre PokéPhone a été réinitialisé. Définissez un nouveau PIN à quatre chiffres pour continuer.");
    }

    /**
     * Nothing is recorded when the phone state is missing, notifications are disabled,
     * do-not-disturb is on or the event is null; since the chat lines and vibration are sent
     * inside the switch, those settings suppress them as well.
     */
    private void pushLocalNotification(ItemBackendClient.SocialEvent event) {
        PhoneState state = PhoneDataManager.getState();
        if (state == null || !state.notificationsEnabled || state.doNotDisturbEnabled || event == null) return;
        String local = SessionManager.getAuthenticatedPlayerUuid();
        // A null payload gives the identity "none", so every payload-less event of one type shares
        // a single key and notifies only once until the set is wiped.
        String dedupeKey = event.type + ":" + eventIdentity(event.payload);
        // The key is recorded before the type is checked, so event types without a notification
        // also take up space in the set.
        if (!notifiedEvents.add(dedupeKey)) return;
        // Wiping the whole set past 512 entries means an event seen before the wipe can notify
        // again if it is delivered later.
        if (notifiedEvents.size() > 512) notifiedEvents.clear();
        String app; String icon; String message;
        String actionType = null; String actionTarget = null; String actionPeerUuid = null;
        switch (event.type) {
            // The message may be nested under "message" or be the payload itself; the user's own
            // messages (sender_uuid equal to the session UUID, ignoring case) are skipped after
            // their key was recorded.
            case "PHONE_SMS_MESSAGE" -> {
                JsonObject m = event.payload.has("message")
                        ? event.payload.getAsJsonObject("message") : event.payload;
                if (local != null && local.equalsIgnoreCase(string(m, "sender_uuid"))) return;
                app = "Messages"; icon = "💬";
                // For SMS, the notification text is the sender's name rather than the message
                // body, with peer_name and then "Trainer" as fallbacks.
                message = m.has("sender_name")
                        ? m.get("sender_name").getAsString()
                        : string(event.payload, "peer_name");
                if (message.isBlank()) message = "Trainer";
                // The notification carries an action that opens the thread by thread_id, with the
                // sender UUID as the peer.
                actionType = "open_sms_thread";
                actionTarget = string(event.payload, "thread_id");
                actionPeerUuid = string(m, "sender_uuid");
                // Besides the stored notification, SMS arrival posts a chat line that links to the
                // thread and plays the vibration sound.
                sendClickableSmsChat(message, actionTarget);
                playMessageVibration();
            }
            case "PHONE_CALL_INCOMING" -> {
                app = "Contacts"; icon = "☎"; message = event.payload.has("caller_name")
                        ? event.payload.get("caller_name").getAsString() : "Appel entrant";
                sendPrivateChat(LanguageUtil.isEnglish()
                        ? "§5[§fVelneZa§5] §fIncoming VelneZa call from §b" + message
                        : "§5[§fVelneZa§5] §fAppel VelneZa entrant de §b" + message);
            }
            case "PHONE_MAIL_RECEIVED" -> {
                app = "Mail"; icon = "✉"; message = event.payload.has("subject")
                        ? event.payload.get("subject").getAsString() : "Nouveau mail";
            }
            case "PHONE_CONTACT_REQUEST" -> {
                app = "Contacts"; icon = "+"; message = event.payload.has("from_name")
                        ? event.payload.get("from_name").getAsString() : "Demande de contact";
            }
            // A payload without "blocked" is reported as access restored; the message is also
            // echoed to chat.
            case "PHONE_GLOBAL_BLOCK_UPDATE" -> {
                app = LanguageUtil.isEnglish() ? "Phone" : "Téléphone"; icon = "⊘";
                boolean blocked = event.payload.has("blocked")
                        && event.payload.get("blocked").getAsBoolean();
                message = blocked
                        ? (LanguageUtil.isEnglish()
                        ? "Phone access disabled by an administrator"
                        : "Accès téléphonique désactivé par un administrateur")
                        : (LanguageUtil.isEnglish()
                        ? "Phone access restored"
                        : "Accès téléphonique rétabli");
                sendPrivateChat("§5[§fVelneZa§5] §f" + message);
            }
            case "PHONE_STORY_CALL" -> {
                app = "Contacts"; icon = "☎"; message = event.payload.has("caller_name")
                        ? event.payload.get("caller_name").getAsString() : "VelneZa";
            }
            // Formats with a fixed locale per language: amount 1.5 and 12000 dollars give
            // "1.500000 LWRC credited ($12,000 equivalent)" in English, and the French line uses
            // French grouping for the same values.
            case "QUEST_LWRC_SETTLED" -> {
                app = "PokéCrypto"; icon = "◈";
                double amount = event.payload.has("lwrc")
                        ? event.payload.get("lwrc").getAsDouble() : 0D;
                long dollars = event.payload.has("target_pokedollar")
                        ? event.payload.get("target_pokedollar").getAsLong() : 0L;
                message = LanguageUtil.isEnglish()
                        ? String.format(java.util.Locale.US,
                        "%.6f LWRC credited ($%,d equivalent)", amount, dollars)
                        : String.format(java.util.Locale.FRANCE,
                        "%.6f LWRC crédités (équivalent %,d$)", amount, dollars);
                sendPrivateChat("§5[§fVelneZa§5] §a" + message);
            }
            case "COMMUNITY_INVITE" -> {
                app = "Communauté"; icon = "👥"; message = event.payload.has("community_name")
                        ? event.payload.get("community_name").getAsString() : "Invitation";
            }
            // The nested "type" picks the wording; FOLLOW, LIKE, REPLY and MENTION have their own
            // phrasing and any other value, including the default "ACTIVITY", uses the generic
            // activity text.
            case "SOCIAL_X_NOTIFICATION" -> {
                app = "X"; icon = "𝕏"; String actor = event.payload.has("actor_name")
                        ? event.payload.get("actor_name").getAsString() : "Trainer";
                String type = event.payload.has("type")
                        ? event.payload.get("type").getAsString() : "ACTIVITY";
                message = switch (type) {
                    case "FOLLOW" -> LanguageUtil.isEnglish()
                            ? actor + " followed you" : actor + " vous suit";
                    case "LIKE" -> LanguageUtil.isEnglish()
                            ? actor + " liked your post" : actor + " a aimé votre publication";
                    case "REPLY" -> LanguageUtil.isEnglish()
                            ? actor + " replied to you" : actor + " vous a répondu";
                    case "MENTION" -> LanguageUtil.isEnglish()
                            ? actor + " mentioned you" : actor + " vous a mentionné";
                    default -> LanguageUtil.isEnglish()
                            ? "New activity from " + actor : "Nouvelle activité de " + actor;
                };
            }
            // Unlisted event types end here without a notification, after their dedupe key was
            // already recorded.
            default -> { return; }
        }
        // Each notification gets a fresh random id and the current time, and starts unread.
        PhoneState.PhoneNotification n = new PhoneState.PhoneNotification();
        n.id = UUID.randomUUID().toString();
        n.appName = app; n.icon = icon; n.message = message;
        n.actionType = actionType; n.actionTarget = actionTarget;
        n.actionPeerUuid = actionPeerUuid;
        n.timestamp = System.currentTimeMillis(); n.read = false;
        // Newest notifications go first, and the oldest are removed from the end until at most 50
        // remain before the state is saved.
        state.notifications.add(0, n);
        while (state.notifications.size() > 50) state.notifications.remove(state.notifications.size() - 1);
        PhoneDataManager.saveAsync();
    }

    /**
     * Identity priority: nested message id, then nested client_nonce, then top-level id, then
     * call_id, and otherwise a hex hash of the payload's JSON text, so two payloads with identical
     * text share one key.
     */
    private static String eventIdentity(JsonObject payload) {
        if (payload == null) return "none";
        if (payload.has("message")) {
            JsonObject message = payload.getAsJsonObject("message");
            if (message.has("id")) return message.get("id").getAsString();
            if (message.has("client_nonce")) return message.get("client_nonce").getAsString();
        }
        if (payload.has("id")) return payload.get("id").getAsString();
        if (payload.has("call_id")) return payload.get("call_id").getAsString();
        return Integer.toHexString(payload.toString().hashCode());
    }

    /**
     * Missing keys, JSON null values and a null object all give the empty string, which callers
     * test with isBlank.
     */
    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : "";
    }

    /**
     * Missing, null or non-numeric values return the fallback, since any parse exception is
     * caught.
     */
    private static long number(JsonObject object, String key, long fallback) {
        try {
            return object != null && object.has(key) && !object.get(key).isJsonNull()
                    ? object.get(key).getAsLong() : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * The message is dropped if class_310.method_1551() returns null, or if field_1724 is null
     * when the queued task runs.
     */
    private static void sendPrivateChat(String message) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470(message), false);
            }
        });
    }

    /**
     * Without a thread id, the notice is plain text; otherwise the sender's name is styled and
     * attached through class_2558 to a command that includes threadId, with a localized label
     * through class_2568, followed by a "click to open" hint.
     */
    private static void sendClickableSmsChat(String sender, String threadId) {
        if (threadId == null || threadId.isBlank()) {
            sendPrivateChat(LanguageUtil.isEnglish()
                    ? "§5[§fVelneZa§5] §fSMS received from §b" + sender
                    : "§5[§fVelneZa§5] §fSMS reçu de §b" + sender);
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            if (client.field_1724 == null) return;
            boolean en = LanguageUtil.isEnglish();
            class_5250 line = class_2561.method_43470(en
                    ? "§5[§fVelneZa§5] §fSMS received from "
                    : "§5[§fVelneZa§5] §fSMS reçu de ");
            class_5250 name = class_2561.method_43470(sender)
                    .method_27694(style -> style.method_36139(0x38BDF8).method_10982(true).method_30938(true)
                            .method_10958(new class_2558(class_2558.class_2559.field_11750,
                                    "/velneza phone sms " + threadId))
                            .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                    class_2561.method_43470(en ? "Open this SMS conversation"
                                            : "Ouvrir cette conversation SMS"))));
            line.method_10852(name)
                    .method_10852(class_2561.method_43470(en ? " §7(click to open)" : " §7(cliquer pour ouvrir)"));
            client.field_1724.method_7353(line, false);
        });
    }

    /**
     * Queued through execute so that SoundManager.playAction runs on the client's own task queue
     * rather than on the event thread.
     */
    private static void playMessageVibration() {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.execute(() -> SoundManager.playAction(
                "velneza:phone.message_vibration", PhoneAudioPolicy.gain(SMS_VIBRATION_VOLUME),
                "ONE_SHOT", 0f, 0f, false));
    }

    /**
     * Run after a session is confirmed: it attaches, reconciles PhoneSocialState, shows an active
     * communication mute, then reads /phone/me and applies its number, PIN reset revision,
     * pokeSnap and SMS snapshots and global reset revision; failures of both requests are ignored.
     */
    public void onSessionValidated() {
        attach();
        PhoneSocialState.get().reconcile();
        new net.velneza.community.CommunityApiClient(
                net.velneza.config.VelneZaConfig.getResolvedBackendUrl())
                .fetchCommunicationMuteState()
                .thenAccept(state -> {
                    // Only an active mute is shown here, so a login without a mute posts no
                    // "lifted" message.
                    if (state != null && state.has("active") && state.get("active").getAsBoolean()) {
                        showCommunicationMuteState(state);
                    }
                })
                .exceptionally(ignored -> null);
        loadPhoneIdentity(identity -> {
            String number = string(identity, "phone_number");
            if (!number.isBlank()) {
                PhoneDataManager.getState().phoneNumber = number;
                PhoneDataManager.saveAsync();
            }
            // The identity object itself is passed as the payload, so its top-level
            // pin_reset_revision is read.
            applyPinReset(identity);
            if (identity.has("pokesnap") && identity.get("pokesnap").isJsonObject()) {
                // Applied with reset false, so a login snapshot never clears XApp state or posts
                // the reset notice.
                applyPokeSnapState(identity.getAsJsonObject("pokesnap"), false);
            }
            if (identity.has("sms") && identity.get("sms").isJsonObject()) {
                applySmsState(identity.getAsJsonObject("sms"));
            }
            // Passes the whole identity object, whose phone_reset_revision PhoneDataManager checks
            // before anything is reset.
            if (identity.has("phone_reset_revision")) {
                applyGlobalPhoneReset(identity);
            }
        }, ignored -> { });
    }

    /**
     * Matches app names ignoring case and saves only when at least one notification changed from
     * unread to read.
     */
    public void markNotificationsRead(String appName) {
        PhoneState state = PhoneDataManager.getState();
        boolean changed = false;
        for (PhoneState.PhoneNotification n : state.notifications) {
            if (!n.read && appName.equalsIgnoreCase(n.appName)) {
                n.read = true;
                changed = true;
            }
        }
        if (changed) PhoneDataManager.saveAsync();
    }

    /**
     * The five verb helpers differ only in the method string given to request(); GET and DELETE
     * send no body.
     */
    public void get(String path, Consumer<com.google.gson.JsonElement> ok,
                    Consumer<String> error) {
        request("GET", path, null, ok, error);
    }

    public void post(String path, JsonObject body, Consumer<com.google.gson.JsonElement> ok,
                     Consumer<String> error) {
        request("POST", path, body, ok, error);
    }

    public void put(String path, JsonObject body, Consumer<com.google.gson.JsonElement> ok,
                    Consumer<String> error) {
        request("PUT", path, body, ok, error);
    }

    public void patch(String path, JsonObject body, Consumer<com.google.gson.JsonElement> ok,
                      Consumer<String> error) {
        request("PATCH", path, body, ok, error);
    }

    public void delete(String path, Consumer<com.google.gson.JsonElement> ok,
                       Consumer<String> error) {
        request("DELETE", path, null, ok, error);
    }

    public void loadContacts(Consumer<JsonObject> ok, Consumer<String> error) {
        get("/contacts", json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Asks for at most five suggestions.
     */
    public void loadShareSuggestions(Consumer<JsonObject> ok, Consumer<String> error) {
        get("/contacts/share-suggestions?limit=5", json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * A null query is sent as an empty q parameter.
     */
    public void searchShareContacts(String query, Consumer<JsonObject> ok, Consumer<String> error) {
        get("/contacts/search?q=" + encode(query == null ? "" : query) + "&limit=50",
                json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * The query goes straight to encode, which turns null into the text "null".
     */
    public void searchPlayers(String query, Consumer<JsonArray> ok, Consumer<String> error) {
        get("/players/search?q=" + encode(query), json -> ok.accept(json.getAsJsonArray()), error);
    }

    public void loadPhoneIdentity(Consumer<JsonObject> ok, Consumer<String> error) {
        get("/phone/me", json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Pages back by the last item seen: a cursor with created_at_ms 1000 and id "a b" adds
     * "&before_ms=1000&before_id=a+b" after limit=20; either field is skipped when absent.
     */
    public void loadCallHistory(JsonObject cursor, Consumer<JsonObject> ok, Consumer<String> error) {
        StringBuilder path = new StringBuilder("/calls/history?limit=20");
        if (cursor != null) {
            if (cursor.has("created_at_ms")) {
                path.append("&before_ms=").append(cursor.get("created_at_ms").getAsLong());
            }
            if (cursor.has("id")) {
                path.append("&before_id=").append(encode(cursor.get("id").getAsString()));
            }
        }
        get(path.toString(), json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Blocking posts the number in the body, while unblocking names it in the DELETE path.
     */
    public void setNumberBlocked(String phoneNumber, boolean blocked,
                                 Consumer<JsonObject> ok, Consumer<String> error) {
        if (blocked) {
            JsonObject body = new JsonObject();
            body.addProperty("phone_number", phoneNumber);
            post("/phone/blocks", body, json -> ok.accept(json.getAsJsonObject()), error);
        } else {
            delete("/phone/blocks/" + encode(phoneNumber),
                    json -> ok.accept(json.getAsJsonObject()), error);
        }
    }

    public void unblockPlayer(String playerUuid, Consumer<JsonObject> ok, Consumer<String> error) {
        delete("/blocks/" + encode(playerUuid), json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * The player UUID is in the path and the body is an empty object.
     */
    public void blockPlayer(String playerUuid, Consumer<JsonObject> ok, Consumer<String> error) {
        post("/blocks/" + encode(playerUuid), new JsonObject(),
                json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void adminListPhoneBlocks(Consumer<JsonObject> ok, Consumer<String> error) {
        get("/phone/admin/blocks", json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Blocking sends target and reason (null becomes empty) in the body; unblocking names the
     * target in the DELETE path and sends no reason.
     */
    public void adminSetPhoneBlock(String target, boolean blocked, String reason,
                                   Consumer<JsonObject> ok, Consumer<String> error) {
        if (blocked) {
            JsonObject body = new JsonObject();
            body.addProperty("target_name", target);
            body.addProperty("reason", reason == null ? "" : reason);
            post("/phone/admin/blocks", body, json -> ok.accept(json.getAsJsonObject()), error);
        } else {
            delete("/phone/admin/blocks/" + encode(target),
                    json -> ok.accept(json.getAsJsonObject()), error);
        }
    }

    /**
     * The caller supplies the client_nonce here, unlike the user-side send helpers, which generate
     * their own.
     */
    public void adminResetPhonePin(String target, String nonce, Consumer<JsonObject> ok,
                                   Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("target_name", target);
        body.addProperty("client_nonce", nonce);
        post("/phone/admin/pin-reset", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void adminSetPhoneNumber(String target, String number,
                                    Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("target_name", target);
        body.addProperty("phone_number", number);
        post("/phone/admin/number", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void adminPokeSnapStatus(Consumer<JsonObject> ok, Consumer<String> error) {
        get("/x/admin/state", json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Reason is sent only when closing; unlike adminSetSmsOpen, the response goes to ok without
     * updating pokeSnapOpen or pokeSnapRevision here.
     */
    public void adminSetPokeSnapOpen(boolean open, String reason, String nonce,
                                     Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("client_nonce", nonce);
        if (!open) body.addProperty("reason", reason == null ? "" : reason);
        post("/x/admin/" + (open ? "open" : "close"), body,
                json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * allPhones picks the /phone/admin endpoint over the /x/admin one, and the confirm call below
     * uses the same choice.
     */
    public void adminPhoneResetPreview(boolean allPhones, Consumer<JsonObject> ok,
                                       Consumer<String> error) {
        post(allPhones ? "/phone/admin/reset-preview" : "/x/admin/reset-preview",
                new JsonObject(), json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Sends the caller's token and nonce to the reset-confirm endpoint chosen by allPhones.
     */
    public void adminPhoneResetConfirm(boolean allPhones, String token, String nonce,
                                       Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("client_nonce", nonce);
        post(allPhones ? "/phone/admin/reset-confirm" : "/x/admin/reset-confirm", body,
                json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void requestContact(String targetUuid, Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("target_uuid", targetUuid);
        post("/contacts/request", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void respondContact(String id, boolean accept, Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("accept", accept);
        post("/contacts/requests/" + encode(id) + "/respond", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * A null alias is sent as an empty string, along with expectedRevision as expected_revision.
     */
    public void renameContact(String targetUuid, String alias, int expectedRevision,
                              Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("alias", alias == null ? "" : alias);
        body.addProperty("expected_revision", expectedRevision);
        patch("/contacts/" + encode(targetUuid), body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void loadConversations(Consumer<JsonArray> ok, Consumer<String> error) {
        get("/sms/conversations", json -> ok.accept(json.getAsJsonArray()), error);
    }

    public void searchConversations(String query, Consumer<JsonArray> ok,
                                    Consumer<String> error) {
        get("/sms/conversations/search?q=" + encode(query == null ? "" : query),
                json -> ok.accept(json.getAsJsonArray()), error);
    }

    /**
     * A null number is sent as an empty string; the path starts with /sms/, so request() refuses
     * it while SMS is closed.
     */
    public void startSmsConversationByNumber(String phoneNumber, Consumer<JsonObject> ok,
                                             Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("phone_number", phoneNumber == null ? "" : phoneNumber);
        post("/sms/conversations/start", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void loadThread(String id, Consumer<JsonObject> ok, Consumer<String> error) {
        loadThread(id, null, ok, error);
    }

    /**
     * Same cursor scheme as loadCallHistory but with pages of 10 messages per thread.
     */
    public void loadThread(String id, JsonObject cursor, Consumer<JsonObject> ok,
                           Consumer<String> error) {
        StringBuilder path = new StringBuilder("/sms/threads/").append(encode(id)).append("?limit=10");
        if (cursor != null) {
            if (cursor.has("created_at_ms")) {
                path.append("&before_ms=").append(cursor.get("created_at_ms").getAsLong());
            }
            if (cursor.has("id")) {
                path.append("&before_id=").append(encode(cursor.get("id").getAsString()));
            }
        }
        get(path.toString(), json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void markThreadRead(String id, Consumer<JsonObject> ok, Consumer<String> error) {
        post("/sms/threads/" + encode(id) + "/read", new JsonObject(), json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void sendSms(String targetUuid, String text, Consumer<JsonObject> ok, Consumer<String> error) {
        sendSms(targetUuid, text, null, ok, error);
    }

    /**
     * Each call gets a new random client_nonce, so calling it twice sends two distinct messages;
     * reply_to_message_id is included only when non-blank.
     */
    public void sendSms(String targetUuid, String text, String replyToMessageId,
                        Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("target_uuid", targetUuid);
        body.addProperty("kind", "TEXT");
        body.addProperty("body", text);
        if (replyToMessageId != null && !replyToMessageId.isBlank()) {
            body.addProperty("reply_to_message_id", replyToMessageId);
        }
        body.addProperty("client_nonce", UUID.randomUUID().toString());
        post("/sms/send", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void reactToSms(String messageId, String reaction, Consumer<JsonObject> ok,
                           Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("reaction", reaction);
        put("/sms/messages/" + encode(messageId) + "/reaction", body,
                json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Same /sms/send endpoint as text messages, with kind IMAGE, a media id, and a null caption
     * sent as an empty body.
     */
    public void sendImage(String targetUuid, String mediaId, String caption,
                          Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("target_uuid", targetUuid);
        body.addProperty("kind", "IMAGE");
        body.addProperty("body", caption == null ? "" : caption);
        body.addProperty("media_id", mediaId);
        body.addProperty("client_nonce", UUID.randomUUID().toString());
        post("/sms/send", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Identical to sendImage except the kind is VIDEO.
     */
    public void sendVideo(String targetUuid, String mediaId, String caption,
                          Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("target_uuid", targetUuid);
        body.addProperty("kind", "VIDEO");
        body.addProperty("body", caption == null ? "" : caption);
        body.addProperty("media_id", mediaId);
        body.addProperty("client_nonce", UUID.randomUUID().toString());
        post("/sms/send", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Session and file checks fail synchronously with image_required; the rest runs on
     * HttpExecutor, where the file must pass PhoneGalleryIndex.isVerified and prepareImageUpload
     * before a multipart POST with a 30-second timeout is sent.
     */
    public void uploadImage(java.io.File file, Consumer<JsonObject> ok, Consumer<String> error) {
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        String key = SessionManager.getSessionKey();
        if (actor == null || actor.isBlank() || key == null || key.isBlank()
                || file == null || !file.isFile()) {
            fail(error, "image_required");
            return;
        }
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                if (!PhoneGalleryIndex.isVerified(file)) {
                    throw new ImagePreparationException("untrusted_media_source");
                }
                PreparedImage prepared = prepareImageUpload(file);
                byte[] bytes = prepared.bytes();
                // A random boundary keeps the separator from appearing by chance inside the image
                // bytes.
                String boundary = "VelneZa" + UUID.randomUUID().toString().replace("-", "");
                // The part header uses the sanitized name and MIME type from prepareImageUpload;
                // the closing boundary goes in tail.
                byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + prepared.fileName() + "\"\r\nContent-Type: " + prepared.mime() + "\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
                byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
                HttpRequest request = net.velneza.util.VelneZaHttpRequests.newBuilder()
                        .uri(URI.create(VelneZaConfig.getResolvedBackendUrl()
                                + "/api/social/media/image"))
                        .timeout(Duration.ofSeconds(30))
                        .header("Accept", "application/json")
                        .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                        .header("X-Player-UUID", actor)
                        .header("X-Session-Key", key)
                        .POST(HttpRequest.BodyPublishers.concat(
                                HttpRequest.BodyPublishers.ofByteArray(head),
                                HttpRequest.BodyPublishers.ofByteArray(bytes),
                                HttpRequest.BodyPublishers.ofByteArray(tail)))
                        .build();
                net.velneza.util.SharedHttpClient.INSTANCE.sendAsync(
                        request, HttpResponse.BodyHandlers.ofString()).thenAccept(response -> {
                    try {
                        // Any response, success or error, must be a JSON object; otherwise the
                        // caller gets invalid_backend_response.
                        JsonObject json = com.google.gson.JsonParser
                                .parseString(response.body())
                                .getAsJsonObject();
                        if (response.statusCode() >= 200 && response.statusCode() < 300) {
                            success(value -> ok.accept(value.getAsJsonObject()), json);
                        } else {
                            // A non-2xx response reports the body's "error" string, or "http_"
                            // plus the status, for example http_500.
                            fail(error, json.has("error")
                                    ? json.get("error").getAsString()
                                    : "http_" + response.statusCode());
                        }
                    } catch (Exception parseError) {
                        fail(error, "invalid_backend_response");
                    }
                }).exceptionally(throwable -> {
                    fail(error, "network_error");
                    return null;
                });
            } catch (ImagePreparationException coded) {
                fail(error, coded.code);
            } catch (Exception exception) {
                fail(error, "image_read_failed");
            }
        }, net.velneza.util.HttpExecutor.INSTANCE);
    }

    /**
     * Bytes to upload with their MIME type and the file name used in the multipart header.
     */
    private record PreparedImage(byte[] bytes, String mime, String fileName) {}

    /**
     * Checked exception whose code is both its message and the string given to the error callback.
     */
    private static final class ImagePreparationException extends Exception {
        private final String code;

        private ImagePreparationException(String code) {
            super(code);
            this.code = code;
        }
    }

    /**
     * Files that are empty or over 64 MiB on disk are rejected before being read whole into
     * memory.
     */
    private static PreparedImage prepareImageUpload(java.io.File file) throws Exception {
        long diskBytes = java.nio.file.Files.size(file.toPath());
        if (diskBytes <= 0L) throw new ImagePreparationException("image_required");
        if (diskBytes > 64L * 1024L * 1024L) {
            throw new ImagePreparationException("image_too_large");
        }

        byte[] original = java.nio.file.Files.readAllBytes(file.toPath());
        // Only PNG, JPEG and WebP signatures are accepted; when tests overlap, JPEG wins over WebP
        // and PNG is used only when neither matched.
        boolean png = original.length >= 8
                && (original[0] & 0xff) == 0x89
                && original[1] == 'P' && original[2] == 'N' && original[3] == 'G';
        boolean jpeg = original.length >= 2
                && (original[0] & 0xff) == 0xff
                && (original[1] & 0xff) == 0xd8;
        boolean webp = original.length >= 12
                && original[0] == 'R' && original[1] == 'I'
                && original[2] == 'F' && original[3] == 'F'
                && original[8] == 'W' && original[9] == 'E'
                && original[10] == 'B' && original[11] == 'P';
        if (!png && !jpeg && !webp) {
            throw new ImagePreparationException("invalid_image_signature");
        }
        String extension = jpeg ? ".jpg" : webp ? ".webp" : ".png";
        String mime = jpeg ? "image/jpeg" : webp ? "image/webp" : "image/png";
        // Lowercases the name and replaces every character outside a-z, 0-9, dot, underscore and
        // dash with "_", keeps the last 48 characters, and falls back to "photo" plus the detected
        // extension when it does not end with it: "My Pic.JPEG" becomes "my_pic.jpeg", which does
        // not end in ".jpg", so "photo.jpg" is sent.
        String safeBase = file.getName().toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9._-]", "_");
        if (safeBase.length() > 48) safeBase = safeBase.substring(safeBase.length() - 48);
        if (!safeBase.endsWith(extension)) safeBase = "photo" + extension;
        // Images up to 8 MiB are sent as read; only larger PNG or JPEG files are decoded and
        // shrunk below.
        if (original.length <= 8L * 1024L * 1024L) {
            return new PreparedImage(original, mime, safeBase);
        }
        if (webp) {
            // Oversized WebP images are not re-encoded here.
            throw new ImagePreparationException("image_too_large");
        }

        // Decoding goes through class_1011.method_49277, and images wider or taller than 8192
        // pixels or with more than 32,000,000 pixels are refused before any resize.
        try (class_1011 decoded = class_1011.method_49277(original)) {
            int width = decoded.method_4307();
            int height = decoded.method_4323();
            if (width <= 0 || height <= 0 || width > 8_192 || height > 8_192
                    || (long) width * (long) height > 32_000_000L) {
                throw new ImagePreparationException("image_dimensions_rejected");
            }
            // Tries longer sides of 1920, 1600, 1280 and 1024 in turn; a 4000x3000 image first
            // becomes 1920x1440 (scale 0.48), and smaller images keep their size because the scale
            // is capped at 1.
            for (int maxSide : new int[]{1920, 1600, 1280, 1024}) {
                double scale = Math.min(1.0D, maxSide / (double) Math.max(width, height));
                int outW = Math.max(1, (int) Math.round(width * scale));
                int outH = Math.max(1, (int) Math.round(height * scale));
                // The resized copy is filled by method_4300 from the decoded image, and the bytes
                // from method_24036 are accepted as soon as they fit in 8 MiB, always sent as
                // image/png named "photo.png".
                try (class_1011 resized = new class_1011(outW, outH, false)) {
                    decoded.method_4300(0, 0, width, height, resized);
                    byte[] cleanPng = resized.method_24036();
                    if (cleanPng.length <= 8L * 1024L * 1024L) {
                        return new PreparedImage(cleanPng, "image/png", "photo.png");
                    }
                }
            }
        } catch (ImagePreparationException coded) {
            throw coded;
        } catch (Exception decodeError) {
            throw new ImagePreparationException("invalid_image");
        }
        // Reached when even the 1024-pixel attempt is over 8 MiB.
        throw new ImagePreparationException("image_too_large");
    }

    /**
     * Session and file checks fail synchronously with video_required; reading and hashing run on
     * HttpExecutor, then the cache, shared in-flight future or lookup-then-upload path supplies
     * the record passed to ok.
     */
    public void uploadVideo(java.io.File file, Consumer<JsonObject> ok, Consumer<String> error) {
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        String key = SessionManager.getSessionKey();
        if (actor == null || actor.isBlank() || key == null || key.isBlank()
                || file == null || !file.isFile()) {
            fail(error, "video_required");
            return;
        }
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                if (!PhoneGalleryIndex.isVerified(file)) {
                    throw new IllegalStateException("untrusted_media_source");
                }
                // Size limits match the image path on disk: empty files and files over 64 MiB are
                // refused.
                long size = file.length();
                if (size <= 0L) {
                    throw new IllegalStateException("video_required");
                }
                if (size > 64L * 1024L * 1024L) {
                    throw new IllegalStateException("video_too_large");
                }
                // Path, size and modification time together identify a file state, so an edited
                // file misses the hash cache and is hashed again.
                String fingerprint = file.getCanonicalPath() + ":" + size + ":" + file.lastModified();
                String knownHash = videoFileHashes.get(fingerprint);
                byte[] bytes = null;
                // Bytes are kept only when read here; on a hash cache hit they stay null and
                // uploadVideoBytes reads the file again only if the backend does not know the
                // hash.
                if (knownHash == null) {
                    bytes = java.nio.file.Files.readAllBytes(file.toPath());
                    knownHash = sha256(bytes);
                    videoFileHashes.put(fingerprint, knownHash);
                }
                return new VideoUpload(file, bytes, knownHash,
                        file.getName().toLowerCase(Locale.ROOT));
            } catch (IllegalStateException coded) {
                throw coded;
            } catch (Exception exception) {
                throw new IllegalStateException("video_read_failed", exception);
            }
        }, net.velneza.util.HttpExecutor.INSTANCE).thenCompose(prepared -> {
            // Normalizes the actor, so "AbC-12" and "abc12" share results: the key becomes
            // "abc12:" followed by the hash.
            String uploadKey = actor.replace("-", "").toLowerCase(Locale.ROOT)
                    + ":" + prepared.sha256();
            JsonObject cached = uploadedVideoCache.get(uploadKey);
            // A cached result is returned as a deep copy so the caller cannot alter the stored
            // object.
            if (cached != null) {
                return java.util.concurrent.CompletableFuture.completedFuture(cached.deepCopy());
            }
            // A concurrent call for the same key joins the running future instead of uploading
            // again; on success a deep copy is cached, and the entry is removed whether the future
            // succeeds or fails.
            return videoUploads.computeIfAbsent(uploadKey, ignored ->
                    lookupOrUploadVideo(actor, key, prepared)
                            .thenApply(json -> {
                                uploadedVideoCache.put(uploadKey, json.deepCopy());
                                return json;
                            })
                            .whenComplete((value, problem) -> videoUploads.remove(uploadKey)));
        }).thenAccept(json -> success(value -> ok.accept(value.getAsJsonObject()), json))
                .exceptionally(problem -> {
                    // Unwraps CompletionException so the caller receives the code stored as the
                    // message of the original IllegalStateException, or video_upload_failed when
                    // there is none.
                    java.lang.Throwable cause = problem
                            instanceof java.util.concurrent.CompletionException
                            && problem.getCause() != null ? problem.getCause() : problem;
                    fail(error, cause.getMessage() == null
                            ? "video_upload_failed" : cause.getMessage());
                    return null;
                });
    }

    /**
     * Asks the backend by hash first with a 12-second timeout: a 2xx reply is taken as the
     * existing media record, 404 leads to a full upload, and any other status fails with its error
     * code.
     */
    private java.util.concurrent.CompletableFuture<JsonObject> lookupOrUploadVideo(
            String actor, String key, VideoUpload prepared) {
        java.net.http.HttpRequest lookup = net.velneza.util.VelneZaHttpRequests
                .newBuilder()
                .uri(java.net.URI.create(VelneZaConfig.getResolvedBackendUrl()
                        + "/api/social/media/video/reuse?sha256="
                        + prepared.sha256()))
                .timeout(Duration.ofSeconds(12))
                .header("Accept", "application/json")
                .header("X-Player-UUID", actor)
                .header("X-Session-Key", key)
                .GET()
                .build();
        return net.velneza.util.SharedHttpClient.INSTANCE.sendAsync(
                lookup, HttpResponse.BodyHandlers.ofString())
                .thenComposeAsync(response -> {
                    if (response.statusCode() >= 200 && response.statusCode() < 300) {
                        return java.util.concurrent.CompletableFuture.completedFuture(
                                parseObject(response.body()));
                    }
                    if (response.statusCode() != 404) {
                        throw new IllegalStateException(errorCode(response));
                    }
                    return uploadVideoBytes(actor, key, prepared);
                }, net.velneza.util.HttpExecutor.INSTANCE);
    }

    /**
     * Size limits are checked again on the bytes actually sent; an exception thrown anywhere in
     * this try, including those size checks, is caught below, so the caller sees
     * video_upload_failed.
     */
    private java.util.concurrent.CompletableFuture<JsonObject> uploadVideoBytes(
            String actor, String key, VideoUpload prepared) {
        try {
            byte[] bytes = prepared.bytes() != null
                    ? prepared.bytes()
                    : java.nio.file.Files.readAllBytes(prepared.sourceFile().toPath());
            if (bytes.length <= 0) {
                throw new IllegalStateException("video_required");
            }
            if (bytes.length > 64 * 1024 * 1024) {
                throw new IllegalStateException("video_too_large");
            }
            String boundary = "VelneZa" + UUID.randomUUID().toString().replace("-", "");
            String lower = prepared.fileName();
            // Picks the MIME type from the lowercased file name: .lwvideo, .webm and .mov have
            // their own types and anything else is sent as video/mp4.
            String mime = lower.endsWith(".lwvideo")
                    ? "application/x-velneza-video"
                    : lower.endsWith(".webm")
                    ? "video/webm"
                    : lower.endsWith(".mov")
                    ? "video/quicktime"
                    : "video/mp4";
            // The multipart file name is always "clip", whatever the local name.
            byte[] head = ("--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"clip\"\r\nContent-Type: "
                    + mime
                    + "\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + boundary + "--\r\n")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8);
            java.net.http.HttpRequest request = net.velneza.util.VelneZaHttpRequests
                    .newBuilder()
                    .uri(java.net.URI.create(VelneZaConfig.getResolvedBackendUrl()
                            + "/api/social/media/video"))
                    .timeout(Duration.ofSeconds(120))
                    .header("Accept", "application/json")
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .header("X-Player-UUID", actor)
                    .header("X-Session-Key", key)
                    .POST(java.net.http.HttpRequest.BodyPublishers.concat(
                            java.net.http.HttpRequest.BodyPublishers.ofByteArray(head),
                            java.net.http.HttpRequest.BodyPublishers.ofByteArray(bytes),
                            java.net.http.HttpRequest.BodyPublishers.ofByteArray(tail)))
                    .build();
            return net.velneza.util.SharedHttpClient.INSTANCE.sendAsync(
                    request, java.net.http.HttpResponse.BodyHandlers.ofString())
                    .thenApplyAsync(response -> {
                        if (response.statusCode() >= 200 && response.statusCode() < 300) {
                            return parseObject(response.body());
                        }
                        throw new IllegalStateException(errorCode(response));
                    }, net.velneza.util.HttpExecutor.INSTANCE);
        } catch (Exception exception) {
            return java.util.concurrent.CompletableFuture.failedFuture(
                    new IllegalStateException("video_upload_failed", exception));
        }
    }

    /**
     * Non-JSON bodies and JSON that is not an object both become invalid_backend_response, which
     * the video and media paths use as an error code.
     */
    private static JsonObject parseObject(String body) {
        try {
            return com.google.gson.JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception error) {
            throw new IllegalStateException("invalid_backend_response", error);
        }
    }

    /**
     * Prefers the body's "error" string; a body that cannot be parsed, such as an HTML error page
     * on status 413, gives "http_413".
     */
    private static String errorCode(java.net.http.HttpResponse<String> response) {
        try {
            JsonObject json = parseObject(response.body());
            return json.has("error")
                    ? json.get("error").getAsString()
                    : "http_" + response.statusCode();
        } catch (Exception ignored) {
            return "http_" + response.statusCode();
        }
    }

    /**
     * Formats each byte after masking with 0xff, so a byte of -1 becomes "ff"; the result is 64
     * lowercase hex characters, comparable with the manifest hash ignoring case.
     */
    private static String sha256(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder out = new StringBuilder(64);
            for (byte value : digest) out.append(String.format("%02x", value & 0xff));
            return out.toString();
        } catch (Exception error) {
            throw new IllegalStateException("video_hash_failed", error);
        }
    }

    /**
     * Bytes are null when the hash came from videoFileHashes; fileName is the lowercased original
     * name that uploadVideoBytes uses to pick the MIME type.
     */
    private record VideoUpload(File sourceFile, byte[] bytes, String sha256, String fileName) {}

    public void downloadMedia(String mediaId, String kind, Consumer<java.io.File> ok,
                              Consumer<String> error) {
        // Defaults the gallery source to SMS_SAVE.
        downloadMedia(mediaId, kind, PhoneGalleryIndex.Source.SMS_SAVE, ok, error);
    }

    /**
     * A media id already registered in PhoneGalleryIndex is returned at once without network use;
     * otherwise the manifest is fetched and saveGalleryPackage runs on HttpExecutor, where its
     * blocking downloads happen.
     */
    public void downloadMedia(String mediaId, String kind, PhoneGalleryIndex.Source source,
                              Consumer<File> ok, Consumer<String> error) {
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        String key = SessionManager.getSessionKey();
        class_310 client = class_310.method_1551();
        if (client == null || actor == null || actor.isBlank()
                || key == null || key.isBlank()
                || mediaId == null || mediaId.isBlank()) {
            fail(error, "media_required");
            return;
        }
        File existing = PhoneGalleryIndex.findByMediaId(mediaId);
        if (existing != null) {
            // JsonNull is only a placeholder so success can queue the file callback through
            // execute.
            success(ignored -> ok.accept(existing), com.google.gson.JsonNull.INSTANCE);
            return;
        }
        try {
            authenticatedJson("/media/" + encode(mediaId) + "/gallery-manifest", actor, key)
                    .thenApplyAsync(manifest -> saveGalleryPackage(mediaId, kind,
                            source == null ? PhoneGalleryIndex.Source.SOCIAL_SAVE : source,
                            actor, key, manifest), net.velneza.util.HttpExecutor.INSTANCE)
                    .thenAccept(file -> success(ignored -> ok.accept(file),
                            com.google.gson.JsonNull.INSTANCE))
                    .exceptionally(ex -> {
                        // Unwraps CompletionException so codes such as media_hash_mismatch reach
                        // the caller, with media_download_failed when the cause has no message.
                        Throwable cause = ex instanceof java.util.concurrent.CompletionException
                                && ex.getCause() != null ? ex.getCause() : ex;
                        fail(error, cause.getMessage() == null
                                ? "media_download_failed" : cause.getMessage());
                        return null;
                    });
        } catch (Exception ex) {
            fail(error, "media_download_failed");
        }
    }

    /**
     * GET under /api/social with a 30-second timeout; non-2xx responses fail with the code from
     * errorCode.
     */
    private java.util.concurrent.CompletableFuture<JsonObject> authenticatedJson(
            String path, String actor, String key) {
        java.net.http.HttpRequest request = net.velneza.util.VelneZaHttpRequests.newBuilder()
                .uri(java.net.URI.create(VelneZaConfig.getResolvedBackendUrl()
                        + "/api/social" + path))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json")
                .header("X-Player-UUID", actor)
                .header("X-Session-Key", key)
                .GET()
                .build();
        return net.velneza.util.SharedHttpClient.INSTANCE.sendAsync(
                request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                return parseObject(response.body());
            }
            throw new IllegalStateException(errorCode(response));
        });
    }

    /**
     * Blocking download meant for HttpExecutor threads; with optional set, a 404 returns null, any
     * other non-2xx status fails as "http_" plus the status, and an empty body or one larger than
     * max fails as media_size_rejected.
     */
    private byte[] authenticatedBytes(String path, String actor, String key,
                                      int max, boolean optional) throws Exception {
        java.net.http.HttpRequest request = net.velneza.util.VelneZaHttpRequests.newBuilder()
                .uri(java.net.URI.create(VelneZaConfig.getResolvedBackendUrl()
                        + "/api/social" + path))
                .timeout(Duration.ofSeconds(45))
                .header("X-Player-UUID", actor)
                .header("X-Session-Key", key)
                .GET()
                .build();
        java.net.http.HttpResponse<byte[]> response =
                net.velneza.util.SharedHttpClient.INSTANCE.send(
                        request, java.net.http.HttpResponse.BodyHandlers.ofByteArray());
        if (optional && response.statusCode() == 404) return null;
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("http_" + response.statusCode());
        }
        byte[] bytes = response.body();
        if (bytes == null || bytes.length == 0 || bytes.length > max) {
            throw new IllegalStateException("media_size_rejected");
        }
        return bytes;
    }

    /**
     * The manifest kind must be IMAGE or VIDEO, ignoring case, and must match expectedKind when
     * one is given; files are written to a random temporary folder under the gallery root and
     * moved to a fresh "media-" folder only when every piece is present.
     */
    private File saveGalleryPackage(String mediaId, String expectedKind,
                                    PhoneGalleryIndex.Source source, String actor,
                                    String key, JsonObject manifest) {
        String actual = manifest.has("kind")
                ? manifest.get("kind").getAsString().toUpperCase(Locale.ROOT) : "";
        if (!actual.equals("IMAGE") && !actual.equals("VIDEO")) {
            throw new IllegalStateException("media_kind_invalid");
        }
        if (expectedKind != null && !expectedKind.isBlank()
                && !actual.equalsIgnoreCase(expectedKind)) {
            throw new IllegalStateException("media_kind_mismatch");
        }
        java.nio.file.Path root = PhoneGalleryIndex.root().toPath();
        java.nio.file.Path temporary = root.resolve(".download-" + UUID.randomUUID());
        // The media id is sanitized to letters, digits, underscore and dash, and a random UUID
        // keeps two saves of the same id from sharing a folder.
        java.nio.file.Path destination = root.resolve("media-"
                + mediaId.replaceAll("[^a-zA-Z0-9_-]", "_") + "-" + UUID.randomUUID());
        try {
            java.nio.file.Files.createDirectories(temporary);
            // The main file is capped at 64 MiB and is always required.
            byte[] original = authenticatedBytes("/media/" + encode(mediaId), actor, key,
                    64 * 1024 * 1024, false);
            String expectedHash = manifest.has("sha256")
                    ? manifest.get("sha256").getAsString() : "";
            // The hash is checked only when the manifest provides one.
            if (!expectedHash.isBlank()
                    && !sha256(original).equalsIgnoreCase(expectedHash)) {
                throw new IllegalStateException("media_hash_mismatch");
            }
            String mime = manifest.has("mime_type")
                    ? manifest.get("mime_type").getAsString().toLowerCase(Locale.ROOT) : "";
            // Videos are stored as mp4; images take jpg or webp when the manifest MIME type
            // mentions them, and png otherwise.
            String extension = actual.equals("VIDEO") ? "mp4"
                    : mime.contains("jpeg") ? "jpg"
                    : mime.contains("webp") ? "webp" : "png";
            java.nio.file.Path originalPath = temporary.resolve("original." + extension);
            java.nio.file.Files.write(originalPath, original);
            JsonObject metadata = new JsonObject();
            // Only these four manifest fields are copied into the gallery metadata; missing ones
            // are left out.
            for (String field : List.of("width", "height", "duration_ms", "video_fps")) {
                if (manifest.has(field)) metadata.add(field, manifest.get(field));
            }
            if (actual.equals("VIDEO")) {
                byte[] preview = authenticatedBytes("/media/" + encode(mediaId) + "/preview",
                        actor, key, 16 * 1024 * 1024, true);
                if (preview != null) {
                    java.nio.file.Path path = temporary.resolve("preview.png");
                    java.nio.file.Files.write(path, preview);
                    // Metadata paths point into the final folder even though files are still being
                    // written to the temporary one, since the whole folder is moved before
                    // registration.
                    metadata.addProperty("preview_path", destination.resolve("preview.png")
                            .toString());
                }
                // Preview (up to 16 MiB) and audio (up to 3 MiB) are optional, so a 404 for either
                // leaves its path out of the metadata.
                byte[] audio = authenticatedBytes("/media/" + encode(mediaId) + "/audio",
                        actor, key, 3 * 1024 * 1024, true);
                if (audio != null) {
                    java.nio.file.Path path = temporary.resolve("audio.ogg");
                    java.nio.file.Files.write(path, audio);
                    metadata.addProperty("audio_path", destination.resolve("audio.ogg")
                            .toString());
                }
                // segment_count is clamped to 1..7 and defaults to 7 when missing: 10 gives 7, 0
                // gives 1.
                int segments = Math.max(1, Math.min(7, manifest.has("segment_count")
                        ? manifest.get("segment_count").getAsInt() : 7));
                JsonArray paths = new JsonArray();
                // The running total starts with the original, preview and audio sizes, so the 128
                // MiB package limit covers every downloaded piece, not just the segments.
                long total = original.length + (preview == null ? 0 : preview.length)
                        + (audio == null ? 0 : audio.length);
                for (int index = 0; index < segments; index++) {
                    // Every segment is required; one missing or oversized segment fails the whole
                    // save.
                    byte[] segment = authenticatedBytes("/media/" + encode(mediaId)
                                    + "/video-segments/economy/" + index,
                            actor, key, 16 * 1024 * 1024, false);
                    total += segment.length;
                    if (total > 128L * 1024L * 1024L) {
                        throw new IllegalStateException("media_package_too_large");
                    }
                    java.nio.file.Path path = temporary.resolve("segment-" + index + ".png");
                    java.nio.file.Files.write(path, segment);
                    paths.add(destination.resolve("segment-" + index + ".png").toString());
                }
                metadata.add("segment_paths", paths);
            }
            // Tries an atomic move first and falls back to a plain move where the file system does
            // not support it.
            try {
                java.nio.file.Files.move(temporary, destination,
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
                java.nio.file.Files.move(temporary, destination);
            }
            File output = destination.resolve("original." + extension).toFile();
            // A failed index registration is treated like any other error, so the moved folder is
            // deleted in the catch block.
            if (!PhoneGalleryIndex.register(output, source, mediaId, metadata)) {
                throw new IllegalStateException("media_save_failed");
            }
            return output;
        } catch (Exception failure) {
            deleteTree(temporary);
            deleteTree(destination);
            throw new IllegalStateException(failure.getMessage() == null
                    ? "media_save_failed" : failure.getMessage(), failure);
        }
    }

    /**
     * Deletes in reverse path order so files go before their folders; individual failures are
     * ignored and a missing root does nothing.
     */
    private static void deleteTree(java.nio.file.Path root) {
        try {
            if (!java.nio.file.Files.exists(root)) return;
            try (var paths = java.nio.file.Files.walk(root)) {
                for (java.nio.file.Path path : paths
                        .sorted(java.util.Comparator.reverseOrder()).toList()) {
                    try { java.nio.file.Files.deleteIfExists(path); }
                    catch (Exception ignored) { }
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Both call starters post to /calls; this one names the target by UUID, and startCallByNumber
     * below uses phone_number instead.
     */
    public void startCall(String targetUuid, Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("target_uuid", targetUuid);
        post("/calls", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void startCallByNumber(String phoneNumber, Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("phone_number", phoneNumber);
        post("/calls", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void respondCall(String id, boolean accept, Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("accept", accept);
        post("/calls/" + encode(id) + "/respond", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void endCall(String id, Consumer<JsonObject> ok, Consumer<String> error) {
        post("/calls/" + encode(id) + "/end", new JsonObject(), json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void loadRingtoneSettings(Consumer<JsonObject> ok, Consumer<String> error) {
        get("/settings/ringtone", json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Volume is clamped to 0..100 and sent as a fraction: 45 becomes 0.45, 150 becomes 1.0 and -5
     * becomes 0.0; null source fields default to "BUILTIN" and "classic".
     */
    public void saveRingtoneSettings(String sourceType, String sourceId, int volume,
                                     Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("source_type", sourceType == null ? "BUILTIN" : sourceType);
        body.addProperty("source_id", sourceId == null ? "classic" : sourceId);
        body.addProperty("volume", Math.max(0, Math.min(100, volume)) / 100.0);
        put("/settings/ringtone", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void loadMail(Consumer<JsonArray> ok, Consumer<String> error) {
        get("/mail", json -> ok.accept(json.getAsJsonArray()), error);
    }

    /**
     * Returns an array; q is added only for a non-blank query, unlike loadXFeed, which uses the
     * v=2 object form.
     */
    public void loadFeed(String query, Consumer<JsonArray> ok, Consumer<String> error) {
        get("/x/feed" + (query == null || query.isBlank() ? "" : "?q=" + encode(query)),
                json -> ok.accept(json.getAsJsonArray()), error);
    }

    public void loadXBootstrap(Consumer<JsonObject> ok, Consumer<String> error) {
        get("/x/bootstrap", json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Mode defaults to FOR_YOU, the query is added only when non-blank, and the cursor only when
     * positive, so a zero or null cursor loads the first page.
     */
    public void loadXFeed(String mode, String query, Long cursor, Consumer<JsonObject> ok,
                          Consumer<String> error) {
        StringBuilder path = new StringBuilder("/x/feed?v=2&mode=")
                .append(encode(mode == null || mode.isBlank() ? "FOR_YOU" : mode));
        if (query != null && !query.isBlank()) {
            path.append("&q=").append(encode(query));
        }
        if (cursor != null && cursor > 0L) {
            path.append("&cursor=").append(cursor);
        }
        get(path.toString(), json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void loadXDiscover(String query, Consumer<JsonObject> ok, Consumer<String> error) {
        get("/x/discover" + (query == null || query.isBlank() ? "" : "?q=" + encode(query)),
                json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void loadXPost(String postId, Consumer<JsonObject> ok, Consumer<String> error) {
        get("/x/posts/" + encode(postId), json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * The cursor is appended only when positive.
     */
    public void loadXReplies(String postId, Long cursor, Consumer<JsonObject> ok,
                             Consumer<String> error) {
        String path = "/x/posts/" + encode(postId) + "/replies"
                + (cursor == null || cursor <= 0L ? "" : "?cursor=" + cursor);
        get(path, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void createPost(String text, Consumer<JsonObject> ok, Consumer<String> error) {
        createPost(text, null, null, ok, error);
    }

    /**
     * A blank mediaId or cheezyReleaseId is left out; the release id is sent under the key
     * cheezy_project_id, and the body text passes through prefilterPokeSnapWrite in request().
     */
    public void createPost(String text, String mediaId, String cheezyReleaseId,
                           Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("body", text == null ? "" : text);
        if (mediaId != null && !mediaId.isBlank()) {
            body.addProperty("media_id", mediaId);
        }
        if (cheezyReleaseId != null && !cheezyReleaseId.isBlank()) {
            body.addProperty("cheezy_project_id", cheezyReleaseId);
        }
        body.addProperty("client_nonce", UUID.randomUUID().toString());
        post("/x/posts", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * The media id array is deep-copied into the body, so changes the caller makes to it afterward
     * do not affect the request.
     */
    public void createPost(String text, JsonArray mediaIds, String cheezyReleaseId,
                           String parentPostId, String repostPostId,
                           Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("body", text == null ? "" : text);
        if (mediaIds != null && !mediaIds.isEmpty()) {
            body.add("media_ids", mediaIds.deepCopy());
        }
        if (cheezyReleaseId != null && !cheezyReleaseId.isBlank()) {
            body.addProperty("cheezy_project_id", cheezyReleaseId);
        }
        if (parentPostId != null && !parentPostId.isBlank()) {
            body.addProperty("parent_post_id", parentPostId);
        }
        if (repostPostId != null && !repostPostId.isBlank()) {
            body.addProperty("repost_post_id", repostPostId);
        }
        body.addProperty("client_nonce", UUID.randomUUID().toString());
        post("/x/posts", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * The /reply path matches the prefilter pattern, so the reply text is checked before sending.
     */
    public void replyXPost(String postId, String text, Consumer<JsonObject> ok,
                           Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("body", text == null ? "" : text);
        body.addProperty("client_nonce", UUID.randomUUID().toString());
        post("/x/posts/" + encode(postId) + "/reply", body,
                json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * A null or blank quote posts to /repost, and any other quote posts to /quote; both match the
     * prefilter pattern, though an empty body is not checked.
     */
    public void repostXPost(String postId, String quote, Consumer<JsonObject> ok,
                            Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("body", quote == null ? "" : quote);
        body.addProperty("client_nonce", UUID.randomUUID().toString());
        String action = quote == null || quote.isBlank() ? "repost" : "quote";
        post("/x/posts/" + encode(postId) + "/" + action, body,
                json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void deleteXPost(String postId, Consumer<JsonObject> ok, Consumer<String> error) {
        delete("/x/posts/" + encode(postId), json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void loadBookmarks(Consumer<JsonArray> ok, Consumer<String> error) {
        get("/x/bookmarks", json -> ok.accept(json.getAsJsonArray()), error);
    }

    public void loadXProfile(String who, Consumer<JsonObject> ok, Consumer<String> error) {
        get("/x/profile/" + encode(who), json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void loadXProfilePosts(String who, Consumer<JsonArray> ok, Consumer<String> error) {
        get("/x/profile/" + encode(who) + "/posts", json -> ok.accept(json.getAsJsonArray()),
                error);
    }

    /**
     * kind defaults to POSTS and the cursor is appended only when positive.
     */
    public void loadXProfilePosts(String who, String kind, Long cursor,
                                  Consumer<JsonObject> ok, Consumer<String> error) {
        StringBuilder path = new StringBuilder("/x/profile/").append(encode(who))
                .append("/posts?v=2&kind=").append(encode(kind == null ? "POSTS" : kind));
        if (cursor != null && cursor > 0L) {
            path.append("&cursor=").append(cursor);
        }
        get(path.toString(), json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void loadXBookmarks(Long cursor, Consumer<JsonObject> ok, Consumer<String> error) {
        String path = "/x/bookmarks?v=2"
                + (cursor == null || cursor <= 0L ? "" : "&cursor=" + cursor);
        get(path, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void loadXStories(Consumer<JsonObject> ok, Consumer<String> error) {
        get("/x/stories", json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Kind is uppercased and defaults to TEXT, visibility defaults to PUBLIC, and a null
     * background is replaced by the default color string; media_id is added only when non-blank.
     */
    public void createXStory(String bodyText, String mediaId, String mediaKind,
                             String visibility, String backgroundColor,
                             Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("body", bodyText == null ? "" : bodyText);
        body.addProperty("kind", mediaKind == null || mediaKind.isBlank()
                ? "TEXT" : mediaKind.toUpperCase(Locale.ROOT));
        if (mediaId != null && !mediaId.isBlank()) body.addProperty("media_id", mediaId);
        body.addProperty("visibility", visibility == null || visibility.isBlank()
                ? "PUBLIC" : visibility);
        body.addProperty("background_color",
                backgroundColor == null ? "#172033" : backgroundColor);
        body.addProperty("client_nonce", UUID.randomUUID().toString());
        post("/x/stories", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void markXStoryViewed(String storyId, Consumer<JsonObject> ok, Consumer<String> error) {
        post("/x/stories/" + encode(storyId) + "/view", new JsonObject(),
                json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void likeXStory(String storyId, Consumer<JsonObject> ok, Consumer<String> error) {
        post("/x/stories/" + encode(storyId) + "/like", new JsonObject(),
                json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void deleteXStory(String storyId, Consumer<JsonObject> ok, Consumer<String> error) {
        delete("/x/stories/" + encode(storyId), json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void loadXNotifications(Long cursor, Consumer<JsonObject> ok, Consumer<String> error) {
        String path = "/x/notifications"
                + (cursor == null || cursor <= 0L ? "" : "?cursor=" + cursor);
        get(path, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void readXNotifications(Consumer<JsonObject> ok, Consumer<String> error) {
        post("/x/notifications/read", new JsonObject(),
                json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * The type is uppercased and defaults to POST; request() treats /x/share/sms as an SMS call,
     * so sharing fails with sms_closed while SMS is closed.
     */
    public void shareXBySms(String targetUuid, String type, String id,
                            Consumer<JsonObject> ok, Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("target_uuid", targetUuid);
        body.addProperty("type", type == null
                ? "POST" : type.toUpperCase(Locale.ROOT));
        body.addProperty("id", id);
        body.addProperty("client_nonce", UUID.randomUUID().toString());
        post("/x/share/sms", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    public void reportX(String type, String id, String reason, Consumer<JsonObject> ok,
                        Consumer<String> error) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("id", id);
        // A null reason defaults to inappropriate_content.
        body.addProperty("reason", reason == null ? "inappropriate_content" : reason);
        post("/x/report", body, json -> ok.accept(json.getAsJsonObject()), error);
    }

    /**
     * Plays the OGG audio track of an X video, downloading it into the local
     * sound cache when it is not cached yet.
     */
    public void playXVideoAudio(String mediaId, int durationMs, float offsetSeconds,
                                Consumer<String> error) {
        // A blank media id is reported with the same session_required code as a missing session.
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        String key = SessionManager.getSessionKey();
        if (mediaId == null || mediaId.isBlank() || actor == null || actor.isBlank()
                || key == null || key.isBlank()) {
            fail(error, "session_required");
            return;
        }
        // The id is sanitized for the file name only; the raw id is used for the request and for
        // comparing with requestedVideoAudioId.
        String safe = mediaId.replaceAll("[^a-zA-Z0-9_-]", "_");
        File directory = new File(class_310.method_1551().field_1697,
                "velneza/cache/sounds");
        File target = new File(directory, "x_social_" + safe + ".ogg");
        long requestedAt = System.currentTimeMillis();
        // The request is recorded before any branch, so a later request or stopXVideoAudio can
        // supersede a download still in flight.
        requestedVideoAudioId = mediaId;
        requestedVideoAudioAt = requestedAt;
        // A valid cached file has its modification time refreshed, which keeps it among the newest
        // entries that trimVideoAudioCache keeps.
        if (isValidOgg(target)) {
            target.setLastModified(requestedAt);
            playCachedVideoAudio(target, durationMs, offsetSeconds, requestedAt, error);
            return;
        }
        // A file that fails the Ogg check is deleted before downloading again.
        if (target.isFile()) {
            try {
                java.nio.file.Files.deleteIfExists(target.toPath());
            } catch (Exception ignored) {
            }
        }
        // While a download for this id is in flight, the call returns without a callback; when
        // that download finishes, it plays using the latest requestedVideoAudioAt.
        if (!videoAudioDownloads.add(mediaId)) return;
        try {
            HttpRequest request = net.velneza.util.VelneZaHttpRequests.newBuilder()
                    .uri(URI.create(VelneZaConfig.getResolvedBackendUrl()
                            + "/api/social/media/" + encode(mediaId) + "/audio"))
                    .timeout(Duration.ofSeconds(30))
                    .header("Accept", "audio/ogg")
                    .header("X-Player-UUID", actor)
                    .header("X-Session-Key", key)
                    .GET()
                    .build();
            net.velneza.util.SharedHttpClient.INSTANCE.sendAsync(
                            request, HttpResponse.BodyHandlers.ofByteArray())
                    .thenAcceptAsync(response -> {
                        try {
                            byte[] bytes = response.body();
                            if (response.statusCode() == 404) {
                                // A missing audio track is not reported as an error.
                                return;
                            }
                            // Bodies under 16 bytes or over 2 MiB, and non-2xx statuses, are
                            // reported as video_audio_unavailable.
                            if (response.statusCode() < 200 || response.statusCode() >= 300
                                    || bytes == null || bytes.length < 16
                                    || bytes.length > 2 * 1024 * 1024) {
                                fail(error, "video_audio_unavailable");
                                return;
                            }
                            java.nio.file.Files.createDirectories(directory.toPath());
                            // The first four bytes must spell "OggS"; a body that fails this is
                            // not written to the cache.
                            if (bytes[0] != 'O' || bytes[1] != 'g'
                                    || bytes[2] != 'g' || bytes[3] != 'S') {
                                fail(error, "video_audio_decode_failed");
                                return;
                            }
                            java.nio.file.Files.write(target.toPath(), bytes);
                            // Trims after each write so the cache holds at most 32 audio files.
                            trimVideoAudioCache(directory);
                            // Plays only if no newer request replaced this one; the start offset
                            // counts from the latest request time.
                            if (mediaId.equals(requestedVideoAudioId)) {
                                playCachedVideoAudio(target, durationMs, offsetSeconds,
                                        requestedVideoAudioAt, error);
                            }
                        } catch (Exception ex) {
                            fail(error, "video_audio_unavailable");
                        } finally {
                            // The in-flight mark is cleared on every outcome, including the 404
                            // early return, so a later call can retry.
                            videoAudioDownloads.remove(mediaId);
                        }
                    }, net.velneza.util.HttpExecutor.INSTANCE)
                    .exceptionally(ex -> {
                        videoAudioDownloads.remove(mediaId);
                        fail(error, "network_error");
                        return null;
                    });
        } catch (Exception ex) {
            videoAudioDownloads.remove(mediaId);
            fail(error, "network_error");
        }
    }

    /**
     * Clearing the requested id also stops a download still in flight from starting playback when
     * it finishes.
     */
    public void stopXVideoAudio() {
        requestedVideoAudioId = "";
        requestedVideoAudioAt = 0L;
        DynamicOggPlayer.stop();
    }

    /** Plays an OGG audio track stored in the local gallery. */
    public void playLocalGalleryVideoAudio(File file, int durationMs, float offsetSeconds,
                                           Consumer<String> error) {
        // A null file returns with no callback; an existing but invalid file reports
        // video_audio_decode_failed.
        if (file == null || !isValidOgg(file)) {
            if (file != null) fail(error, "video_audio_decode_failed");
            return;
        }
        long requestedAt = System.currentTimeMillis();
        // The "gallery:" prefix replaces any pending media id, so a download finishing afterwards
        // plays only if its id equals this string.
        requestedVideoAudioId = "gallery:" + file.getAbsolutePath();
        requestedVideoAudioAt = requestedAt;
        playCachedVideoAudio(file, durationMs, offsetSeconds, requestedAt, error);
    }

    /**
     * Adds the time since the request to the offset: asking for 2.0 s when the download took 1.5 s
     * starts at 3.5 s, and with a 3000 ms duration that is past the end, so nothing plays.
     */
    private static void playCachedVideoAudio(File file, int durationMs,
                                             float offsetSeconds, long requestedAt,
                                             Consumer<String> error) {
        float elapsed = Math.max(0f, (System.currentTimeMillis() - requestedAt) / 1000f);
        float offset = Math.max(0f, offsetSeconds + elapsed);
        if (durationMs > 0 && offset * 1000f >= durationMs) return;
        // Gain is 0.75 times the phone volume clamped to 0..1, so volume 80 gives 0.6.
        float phoneGain = Math.max(0f, Math.min(1f,
                PhoneDataManager.getState().volume / 100f));
        DynamicOggPlayer.play(file, 0.75f * phoneGain, offset, error);
    }

    /**
     * A file counts as Ogg when it is at least 16 bytes long and starts with "OggS"; read errors
     * count as invalid.
     */
    private static boolean isValidOgg(File file) {
        if (file == null || !file.isFile() || file.length() < 16) return false;
        try (var input = java.nio.file.Files.newInputStream(file.toPath())) {
            return input.read() == 'O' && input.read() == 'g'
                    && input.read() == 'g' && input.read() == 'S';
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Keeps the 32 most recently modified x_social_ files and deletes the rest, so 35 cached files
     * lose the 3 oldest.
     */
    private static void trimVideoAudioCache(File directory) {
        File[] files = directory.listFiles(file -> file.isFile()
                && file.getName().startsWith("x_social_")
                && file.getName().endsWith(".ogg"));
        if (files == null || files.length <= 32) return;
        java.util.Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        for (int i = 32; i < files.length; i++) {
            try {
                java.nio.file.Files.deleteIfExists(files[i].toPath());
            } catch (Exception ignored) {
            }
        }
    }

    public void loadApps(Consumer<JsonArray> ok, Consumer<String> error) {
        get("/apps", json -> ok.accept(json.getAsJsonArray()), error);
    }

    /**
     * Order of checks: session first, then SMS availability, then the post-text prefilter, each
     * failing with its own code before any network use.
     */
    private void request(String method, String path, JsonObject body,
                         Consumer<com.google.gson.JsonElement> ok, Consumer<String> error) {
        String actor = SessionManager.getAuthenticatedPlayerUuid();
        String key = SessionManager.getSessionKey();
        if (actor == null || actor.isBlank() || key == null || key.isBlank()) {
            fail(error, "session_required");
            return;
        }
        // && binds tighter than ||, so a call counts as SMS when its path starts with /sms/ but
        // not /sms/admin/, or when it is exactly /x/share/sms.
        boolean smsRequest = path.startsWith("/sms/") && !path.startsWith("/sms/admin/")
                || path.equals("/x/share/sms");
        if (smsRequest && !isSmsOpen()) {
            fail(error, "sms_closed");
            return;
        }
        if (prefilterPokeSnapWrite(method, path, body)) {
            fail(error, "x_content_blocked");
            return;
        }
        if (body != null && "PATCH".equals(method) && "/x/profile".equals(path)
                && !body.has("client_nonce")) {
            // Profile edits always carry a client nonce.
            body.addProperty("client_nonce", UUID.randomUUID().toString());
        }

        // Content-Type is set to JSON for every method, including GET and DELETE, which send no
        // body.
        HttpRequest.Builder builder = net.velneza.util.VelneZaHttpRequests.newBuilder()
                .uri(URI.create(VelneZaConfig.getResolvedBackendUrl() + "/api/social" + path))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("X-Player-UUID", actor)
                .header("X-Session-Key", key);

        // A null body serializes to the empty string for POST, PUT and PATCH; the switch falls
        // back to GET for any unrecognized method.
        String serialized = body == null ? "" : GSON.toJson(body);
        switch (method) {
            case "POST" -> builder.POST(HttpRequest.BodyPublishers.ofString(serialized));
            case "PUT" -> builder.PUT(HttpRequest.BodyPublishers.ofString(serialized));
            case "PATCH" -> builder.method("PATCH", HttpRequest.BodyPublishers.ofString(serialized));
            case "DELETE" -> builder.DELETE();
            default -> builder.GET();
        }

        net.velneza.util.SharedHttpClient.INSTANCE.sendAsync(
                        builder.build(),
                        HttpResponse.BodyHandlers.ofString())
                .thenAcceptAsync(response -> {
                    try {
                        // A blank response body becomes JsonNull, so the ok callback can receive
                        // JsonNull as well as an object or array.
                        com.google.gson.JsonElement parsed =
                                response.body() == null || response.body().isBlank()
                                        ? JsonNull.INSTANCE
                                        : JsonParser.parseString(response.body());
                        if (response.statusCode() >= 200 && response.statusCode() < 300) {
                            // SMS availability is checked again on the response, and once more
                            // inside the queued callback, so a closure that arrives during the
                            // request suppresses ok.
                            if (smsRequest && !isSmsOpen()) {
                                fail(error, "sms_closed");
                            } else {
                                success(value -> {
                                    if (ok != null && (!smsRequest || isSmsOpen())) {
                                        ok.accept(value);
                                    }
                                }, parsed);
                            }
                        } else {
                            String code = parsed.isJsonObject()
                                    && parsed.getAsJsonObject().has("error")
                                    ? parsed.getAsJsonObject().get("error").getAsString()
                                    : "http_" + response.statusCode();
                            // An sms_closed error also closes SMS locally, using the error body
                            // plus open=false, so the UI updates without waiting for an SMS_STATE
                            // event.
                            if ("sms_closed".equals(code)) {
                                class_310.method_1551().execute(() -> {
                                    JsonObject state = parsed.isJsonObject()
                                            ? parsed.getAsJsonObject().deepCopy()
                                            : new JsonObject();
                                    state.addProperty("open", false);
                                    applySmsState(state);
                                });
                            }
                            // A mute error that carries a "mute" object shows the mute notice in
                            // chat before the error code is passed on.
                            if ("velneza_communication_muted".equals(code)
                                    && parsed.isJsonObject()
                                    && parsed.getAsJsonObject().has("mute")
                                    && parsed.getAsJsonObject().get("mute").isJsonObject()) {
                                class_310.method_1551().execute(() ->
                                        showCommunicationMuteState(
                                                parsed.getAsJsonObject().getAsJsonObject("mute")));
                            }
                            fail(error, code);
                        }
                    } catch (Throwable ignored) {
                        fail(error, "invalid_backend_response");
                    }
                }, net.velneza.util.HttpExecutor.INSTANCE)
                .exceptionally(throwable -> {
                    fail(error, "network_error");
                    return null;
                });
    }

    /**
     * Runs outgoing Poké-Snap post, story and profile text through the local
     * chat moderation; returns true when the text is blocked.
     */
    private static boolean prefilterPokeSnapWrite(String method, String path,
                                                  JsonObject body) {
        // Only POSTs to /x/posts, its reply/quote/repost paths and /x/stories, and PATCHes to
        // /x/profile are checked: "/x/posts/abc/reply" matches, "/x/posts/abc/like" does not.
        if (body == null) return false;
        boolean postText = "POST".equals(method)
                && ("/x/posts".equals(path)
                || path.matches("^/x/posts/[^/]+/(?:reply|quote|repost)$"));
        boolean storyText = "POST".equals(method) && "/x/stories".equals(path);
        boolean profileText = "PATCH".equals(method) && "/x/profile".equals(path);
        if (!postText && !storyText && !profileText) return false;
        // Profile edits check display_name and bio, and the other writes check body; JSON null,
        // non-string and blank values are skipped, and the first blocked field ends the check.
        for (String field : profileText
                ? List.of("display_name", "bio") : List.of("body")) {
            if (!body.has(field) || body.get(field).isJsonNull()) continue;
            String content;
            try {
                content = body.get(field).getAsString();
            } catch (RuntimeException ignored) {
                continue;
            }
            if (!content.isBlank()
                    && net.velneza.community.CommunityChatModeration
                    .blockAndReport("POKESNAP", path, content)) return true;
        }
        return false;
    }

    /**
     * String.valueOf turns null into the text "null" before encoding, and spaces are encoded as
     * "+".
     */
    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /**
     * A null callback is skipped; otherwise the value is delivered through the execute queue of
     * class_310.method_1551(), not on the network thread.
     */
    private static void success(Consumer<com.google.gson.JsonElement> callback,
                                com.google.gson.JsonElement value) {
        if (callback == null) return;
        class_310.method_1551().execute(() -> callback.accept(value));
    }

    /**
     * Same delivery as success, for error codes.
     */
    private static void fail(Consumer<String> callback, String value) {
        if (callback == null) return;
        class_310.method_1551().execute(() -> callback.accept(value));
    }
}
