/*
 * Keeps ringtone loops running on named sound channels. There is one channel for the local
 * incoming call, one for Settings previews, and one for each remote call announced by social
 * events. play stops a channel, starts its loop through CheezySpeakerTransportEngine or
 * SoundManager, and records it in playing and descriptors. Each tick moves every loop to the
 * player it follows, or stops it when that player can't be found. stopChannel is the single
 * teardown, and attach must run once for remote events and tick updates to happen.
 */
package net.velneza.client.phone.social;

import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.cheezy.CheezyProject;
import net.velneza.cheezy.CheezySpeakerTransportEngine;
import net.velneza.client.phone.PhoneAudioPolicy;
import net.velneza.client.phone.PhoneDataManager;
import net.velneza.client.phone.PhoneState;
import net.velneza.client.session.SessionManager;
import net.velneza.items.ItemBackendClient;
import net.velneza.sound.SoundManager;
import net.minecraft.class_742;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Plays the ringtone: the local phone rings while an incoming call is RINGING (not under Do Not
 * Disturb), other players' phones ring where they stand (PHONE_RINGTONE_START/STOP), and Settings
 * previews a ringtone for a few seconds. A descriptor is the server's ringtone setting: source_type
 * BUILTIN with resource_path, or CHEEZY_PROJECT with its project, and a volume from 0 to 1.
 */
public final class PhoneRingtoneManager {
    private static final PhoneRingtoneManager INSTANCE = new PhoneRingtoneManager();
    private static final String LOCAL_CHANNEL = "velneza_phone_ringtone";
    private static final String PREVIEW_CHANNEL = "velneza_phone_ringtone_preview";
    private static final long PREVIEW_MS = 5_000L;
    /**
     * Range handed to both engines at start and on every update.
     */
    private static final float RANGE = 16.0F;

    public static PhoneRingtoneManager get() { return INSTANCE; }

    /**
     * Lets attach register its handlers only once, even if it is called again.
     */
    private final AtomicBoolean attached = new AtomicBoolean();
    /** Channel of every loop playing now, with the player it follows (null for the preview). */
    private final Map<String, UUID> playing = new HashMap<>();
    /**
     * Descriptor each channel is playing. The delayed SoundManager start compares it by identity
     * to tell whether the channel was stopped or restarted meanwhile.
     */
    private final Map<String, JsonObject> descriptors = new HashMap<>();
    /**
     * The local ringtone setting. It is set by preview or by the first settings load, used for
     * later calls, and cleared by reset.
     */
    private JsonObject ownDescriptor;
    /**
     * Deep copy of the last call state, so Do Not Disturb changes and resource reloads can replay
     * it.
     */
    private JsonObject lastCall;
    /**
     * Id of the call the local loop rings for, or blank when nothing rings. A repeated RINGING
     * state for the same id leaves the running loop alone.
     */
    private String ringingCallId = "";
    /**
     * Bumped by each preview and by stopAll. A preview's delayed stop acts only while it is still
     * the latest.
     */
    private long previewGeneration;

    private PhoneRingtoneManager() { }

    public void attach() {
        // Only the first call succeeds in compareAndSet, so later calls return at once.
        if (!attached.compareAndSet(false, true)) return;
        ItemBackendClient.get().onSocialEvent(event -> {
            if ("PHONE_RINGTONE_START".equals(event.type)) onRemoteStart(event.payload);
            else if ("PHONE_RINGTONE_STOP".equals(event.type)) stopChannel(remoteChannel(event.payload));
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    /** Rings while the call is RINGING and the local player is the callee; any other state stops it. */
    public void onCallState(JsonObject call) {
        lastCall = call == null ? null : call.deepCopy();
        // The call id comes from id, or from call_id when id is blank.
        String id = call == null ? "" : firstNonBlank(string(call, "id"), string(call, "call_id"));
        boolean ringing = call != null && "RINGING".equals(string(call, "status")) && isCallee(call);
        // Do Not Disturb also stops the ring. stopLocal clears ringingCallId, so the next RINGING
        // state starts fresh.
        if (!ringing || doNotDisturb()) { stopLocal(); return; }
        if (id.equals(ringingCallId) && playing.containsKey(LOCAL_CHANNEL)) return;
        ringingCallId = id;
        // A ringtone sent with the call takes priority over the cached setting.
        JsonObject own = call.has("ringtone") && call.get("ringtone").isJsonObject() ? call.getAsJsonObject("ringtone") : ownDescriptor;
        if (own != null) { play(LOCAL_CHANNEL, own, localUuid()); return; }
        // The setting is loaded once and kept until a reset.
        PhoneSocialClient.get().loadRingtoneSettings(root -> {
            // The reply may come after the call changed, so it plays only if the same id still
            // rings and Do Not Disturb is off. A reply with neither field caches an empty object,
            // which has no resource_path and plays nothing. Errors are ignored.
            ownDescriptor = root.has("descriptor") && root.get("descriptor").isJsonObject() ? root.getAsJsonObject("descriptor")
                    : root.has("setting") && root.get("setting").isJsonObject() ? root.getAsJsonObject("setting") : new JsonObject();
            if (id.equals(ringingCallId) && !doNotDisturb()) play(LOCAL_CHANNEL, ownDescriptor, localUuid());
        }, error -> { });
    }

    public void onCallCleared() {
        lastCall = null;
        stopLocal();
    }

    public void onDoNotDisturbChanged(boolean enabled) {
        // Turning it off resumes ringing only through a stored call state that is still RINGING
        // for the local player.
        if (enabled) { stopLocal(); return; }
        if (lastCall != null) onCallState(lastCall);
    }

    /** Plays a ringtone chosen in Settings for five seconds, whatever Do Not Disturb says. */
    public void preview(JsonObject descriptor) {
        if (descriptor == null) return;
        // The preview also becomes the cached setting, so a later call uses the chosen ringtone.
        // It plays at the local player's position.
        ownDescriptor = descriptor.deepCopy();
        long generation = ++previewGeneration;
        play(PREVIEW_CHANNEL, descriptor, null);
        // Example: preview A starts at 0 s and B at 3 s. A's timer at 5 s sees a newer generation
        // and leaves B, which stops at 8 s.
        CompletableFuture.delayedExecutor(PREVIEW_MS, TimeUnit.MILLISECONDS).execute(() -> {
            class_310 client = class_310.method_1551();
            if (client != null) client.execute(() -> { if (generation == previewGeneration) stopChannel(PREVIEW_CHANNEL); });
        });
    }

    /** Disconnect: everything stops and the cached setting is forgotten (it may be another account's). */
    public void reset() {
        stopAll();
        ownDescriptor = null;
        lastCall = null;
    }

    public void stopForPhoneReset() { reset(); }

    /** Sounds are reloaded with the resources: loops stop, and a call still ringing starts again. */
    public void onResourceReload() {
        // Replaying lastCall restarts the local ring. Remote loops stay stopped until a new start
        // event arrives.
        stopAll();
        if (lastCall != null) onCallState(lastCall);
    }

    private void onRemoteStart(JsonObject payload) {
        // The start is ignored when actor_uuid isn't a valid UUID, is the local player, or Do Not
        // Disturb is on. A payload without a descriptor object plays nothing.
        UUID actor = uuid(string(payload, "actor_uuid"));
        if (actor == null || actor.equals(localUuid()) || doNotDisturb()) return;
        if (payload.has("descriptor") && payload.get("descriptor").isJsonObject())
            play(remoteChannel(payload), payload.getAsJsonObject("descriptor"), actor);
    }

    private void play(String channel, JsonObject descriptor, UUID follow) {
        // Stopping first keeps one loop per channel, so a later play on the same channel replaces
        // the earlier one.
        stopChannel(channel);
        class_243 position = position(follow);
        // Without a position, as with no world or the followed player absent, nothing starts and
        // nothing is recorded.
        if (position == null) return;
        float volume = volume(descriptor);
        // CHEEZY_PROJECT starts at once from the current time with offset 0. It needs a project
        // object and otherwise plays nothing.
        if ("CHEEZY_PROJECT".equalsIgnoreCase(string(descriptor, "source_type"))) {
            if (!descriptor.has("project") || !descriptor.get("project").isJsonObject()) return;
            CheezySpeakerTransportEngine.play(channel, CheezyProject.fromJson(descriptor.getAsJsonObject("project")),
                    System.currentTimeMillis(), 0L, position, RANGE, volume * PhoneAudioPolicy.gain(1.0F));
            remember(channel, descriptor, follow);
            return;
        }
        String resource = string(descriptor, "resource_path");
        if (resource.isBlank()) return;
        // A built-in sound is recorded before it resolves, so tick can move it and stopChannel can
        // cancel it while the path resolves.
        remember(channel, descriptor, follow);
        SoundManager.resolveForPlayback(resource).thenAccept(id -> {
            class_310 client = class_310.method_1551();
            if (id != null && client != null) client.execute(() -> {
                // A stop or a newer start on the channel while resolving drops this one.
                if (descriptors.get(channel) != descriptor) return;
                // The position is read again at start time, since the followed player may have
                // moved during resolution.
                class_243 now = position(playing.get(channel));
                if (now != null) SoundManager.playPhoneLoopResolved(id, volume, PhoneAudioPolicy.gain(1.0F), 0.0F, now, channel);
            });
        });
    }

    private void remember(String channel, JsonObject descriptor, UUID follow) {
        playing.put(channel, follow);
        descriptors.put(channel, descriptor);
    }

    /** Loops follow the phone they ring from. */
    private void tick() {
        // Iterates a copy because stopChannel removes entries. Both engines get the update
        // whichever one plays the channel.
        for (Map.Entry<String, UUID> entry : new HashMap<>(playing).entrySet()) {
            class_243 position = position(entry.getValue());
            if (position == null) { stopChannel(entry.getKey()); continue; }
            float volume = volume(descriptors.get(entry.getKey()));
            SoundManager.updateSpeakerChannel(entry.getKey(), position, volume, PhoneAudioPolicy.gain(1.0F));
            CheezySpeakerTransportEngine.update(entry.getKey(), position, RANGE, volume * PhoneAudioPolicy.gain(1.0F));
        }
    }

    private void stopLocal() {
        ringingCallId = "";
        stopChannel(LOCAL_CHANNEL);
    }

    private void stopAll() {
        ringingCallId = "";
        previewGeneration++;
        for (String channel : new HashMap<>(playing).keySet()) stopChannel(channel);
    }

    private void stopChannel(String channel) {
        // Clearing descriptors here also voids a SoundManager start still resolving for this
        // channel.
        playing.remove(channel);
        descriptors.remove(channel);
        SoundManager.stopChannel(channel);
        CheezySpeakerTransportEngine.stop(channel);
    }

    /** The position of the given player, or of the local player for null. */
    private static class_243 position(UUID follow) {
        // null and the local UUID both mean the local player. Others are searched among the
        // world's players, and null results when the player is absent or the client, player or
        // world is missing.
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.field_1687 == null) return null;
        if (follow == null || follow.equals(client.field_1724.method_5667())) return client.field_1724.method_19538();
        for (class_742 player : client.field_1687.method_18456()) {
            if (follow.equals(player.method_5667())) return player.method_19538();
        }
        return null;
    }

    private static String remoteChannel(JsonObject payload) {
        // Start and stop derive the same name from their payload: call_id "Abc1" gives
        // velneza_phone_ringtone_abc1. A blank call_id falls back to actor_uuid.
        return "velneza_phone_ringtone_" + firstNonBlank(string(payload, "call_id"), string(payload, "actor_uuid")).toLowerCase(Locale.ROOT);
    }

    private static boolean isCallee(JsonObject call) {
        // Both UUIDs pass through clean, so dashes and case don't matter. Without an authenticated
        // UUID the local player is never the callee.
        String local = clean(SessionManager.getAuthenticatedPlayerUuid());
        return !local.isBlank() && local.equals(clean(string(call, "callee_uuid")));
    }

    private static UUID localUuid() {
        // Prefers the in-world player's UUID and falls back to the session's authenticated one.
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null) return client.field_1724.method_5667();
        return uuid(SessionManager.getAuthenticatedPlayerUuid());
    }

    private static boolean doNotDisturb() {
        PhoneState state = PhoneDataManager.getState();
        return state != null && state.doNotDisturbEnabled;
    }

    private static float volume(JsonObject descriptor) {
        try {
            // A missing volume gives 0.7, as does a value that isn't numeric. Other values are
            // clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
            return descriptor != null && descriptor.has("volume") ? Math.max(0F, Math.min(1F, descriptor.get("volume").getAsFloat())) : 0.7F;
        } catch (Exception e) {
            return 0.7F;
        }
    }

    private static UUID uuid(String value) {
        // Accepts 32 hex digits, with or without dashes, and regroups them as 8-4-4-4-12. Any
        // other length, or a parse failure, gives null.
        String clean = clean(value);
        if (clean.length() != 32) return null;
        try {
            return UUID.fromString(clean.substring(0, 8) + "-" + clean.substring(8, 12) + "-" + clean.substring(12, 16)
                    + "-" + clean.substring(16, 20) + "-" + clean.substring(20));
        } catch (Exception e) {
            return null;
        }
    }

    private static String clean(String value) { return value == null ? "" : value.replace("-", "").trim().toLowerCase(Locale.ROOT); }

    private static String firstNonBlank(String first, String second) { return first == null || first.isBlank() ? second : first; }

    private static String string(JsonObject object, String key) {
        // A missing key, a JSON null, or a value that can't be read as a string, such as a nested
        // object, yields an empty string.
        try { return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; } catch (Exception e) { return ""; }
    }
}
