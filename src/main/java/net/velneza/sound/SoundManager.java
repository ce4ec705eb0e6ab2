/*
 * Plays the mod's sounds on named channels and tracks them so they can be restarted, stopped or
 * faded. Requests from play, playVoice, playAction, the music methods and transitionZoneMusic meet
 * in the eleven-argument playAt. It opens a new session for the channel, normalizes the ID, and
 * then plays a local resource through playLocalAt or downloads the sound once into a cache folder
 * and plays the cached file. The actual start of a sound is always queued on the client thread,
 * and it is dropped there if the channel's session changed in the meantime, so stopping a channel
 * also cancels its queued plays. ACTIVE_SOUNDS, keyed by channel prefix, is what the stop methods
 * scan. Speaker and phone loops skip that path and are kept per channel so their position and
 * volume can change live, while attenuation lowers music, ambient, voice and action volume for a
 * limited time.
 */
package net.velneza.sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.velneza.VelneZaMod;
import net.velneza.npc.DialogueData;
import net.velneza.util.HttpExecutor;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1101;
import net.minecraft.class_1109;
import net.minecraft.class_1111;
import net.minecraft.class_1113;
import net.minecraft.class_1146;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

public class SoundManager {

    /**
     * Built lazily from field_1697 of the client instance, so it is only resolved once that
     * instance exists, and then kept for the rest of the run.
     */
    private static File CACHE_DIR_INSTANCE = null;

    /**
     * Also recreates the directories if they were deleted after the first call, so getOrDownload
     * can always write into the folder it returns.
     */
    private static File getCacheDir() {
        if (CACHE_DIR_INSTANCE == null) {
            CACHE_DIR_INSTANCE = new File(class_310.method_1551().field_1697, "velneza/cache/sounds");
        }
        if (!CACHE_DIR_INSTANCE.exists())
            CACHE_DIR_INSTANCE.mkdirs();
        return CACHE_DIR_INSTANCE;
    }

    /**
     * Holds every sound started by playLocalAt or a spatial loop, keyed "channel:soundId:suffix",
     * where the suffix is a random UUID or the loop's session. isChannelPlaying, stopChannel,
     * stopVoice, stopActions and stopSounds all select entries by the channel prefix. Entries that
     * playLocalAt adds on non-speaker channels expire after a timer.
     */
    private static final Map<String, class_1113> ACTIVE_SOUNDS = new ConcurrentHashMap<>();
    /**
     * Holds at most one loop per channel. updateSpeakerChannel and speakerChannelState look loops
     * up here, and stopChannel and fadeOutSpeakerChannel remove them.
     */
    private static final Map<String, SpeakerLoopSound> SPEAKER_LOOPS = new ConcurrentHashMap<>();
    /**
     * Holds the current session of every channel except VOICE and ACTION. A queued play runs only
     * if its session still equals the value stored here, and a missing entry matches no session.
     */
    private static final Map<String, String> CHANNEL_SESSION_IDS = new ConcurrentHashMap<>();
    /**
     * Holds the monotonic time of the last session start, written only for channels other than
     * VOICE and ACTION. isChannelPending and speakerChannelState use it to tell a sound that is
     * still starting from one that failed.
     */
    private static final Map<String, Long> CHANNEL_REQUESTED_AT_MS = new ConcurrentHashMap<>();
    /**
     * Raw, un-normalized IDs known to exist locally or in the cache, used by preload to skip
     * repeated registry lookups.
     */
    private static final Set<String> PRELOADED_SOUNDS = ConcurrentHashMap.newKeySet();
    /**
     * Download URL per raw ID as returned by the REST lookup, so a later download of the same ID
     * skips the lookup request.
     */
    private static final Map<String, String> RESOLVED_URLS = new ConcurrentHashMap<>();
    /**
     * Downloads in progress per raw ID. Each entry is removed when its future completes, so a
     * failed download can be tried again later.
     */
    private static final Map<String, CompletableFuture<File>> SOUND_DOWNLOADS = new ConcurrentHashMap<>();
    /**
     * Sessions of the VOICE and ACTION channels. They are volatile because queued plays read them
     * on the client thread and download callbacks read them on other threads. Stop methods
     * overwrite them with "STOP_" values that no UUID session can match.
     */
    private static volatile String voiceSessionId = "";
    private static volatile String actionSessionId = "";

    // Voice and action channels
    private static class_1113 voiceInstance = null;
    /**
     * Raw ID of the last playVoice call. A new request with the same ID restarts the voice instead
     * of layering a second copy over it.
     */
    private static String currentVoiceId = null;

    /**
     * Last sound and raw ID started through playAction, under the same restart rule as the voice
     * fields.
     */
    private static class_1113 actionInstance = null;
    private static String currentActionId = null;

    // Current zone track. The request time gives a short grace period during
    // which the same track is not requested again even if it is not yet playing.
    private static class_1113 zoneMusicInstance = null;
    private static String currentZoneMusicId = null;
    /**
     * Wall-clock time in milliseconds, not monotonic time; 0 when no zone track is set.
     */
    private static long zoneMusicRequestedAtMs = 0L;

    // Attenuation state
    private static volatile float originalMusicVolume = -1f;
    private static volatile float originalAmbientVolume = -1f;
    /**
     * Fraction from 0 to 1 currently taken off the volume; voice and action sounds are scaled by 1
     * minus this value.
     */
    private static volatile float currentAttenuationPercent = 0f;
    /**
     * Daemon timer that calls resetAttenuation once attenuationEndTime has passed. It is replaced
     * whenever a new attenuation request takes effect.
     */
    private static volatile Timer attenuationTimer = null;
    private static volatile long attenuationEndTime = 0;

    /**
     * Parse and play a sound from a DialogueNode.
     */
    public static void play(DialogueData.DialogueNode node) {
        if (node.soundId == null || node.soundId.isEmpty())
            return;

        // soundDelay is in seconds, so 1.5 becomes a 1500 ms delay. The delayed call runs on
        // CompletableFuture's default async executor, so playVoice and its field writes run there,
        // and only the start itself moves to the client thread later.
        if (node.soundDelay > 0) {
            CompletableFuture.delayedExecutor((long) (node.soundDelay * 1000), TimeUnit.MILLISECONDS)
                    .execute(() -> playVoice(node.soundId, node.soundVolume, node.soundMode, node.soundDuration, 0f,
                            node.stopPreviousSound));
        } else {
            // Offset 0 starts the voice from its beginning.
            playVoice(node.soundId, node.soundVolume, node.soundMode, node.soundDuration, 0f, node.stopPreviousSound);
        }
    }

    /**
     * PLAY_SOUND_VOICE: stops previous if same ID.
     */
    public static class_1113 playVoice(String soundId, float volume, String mode, float durationMin, float offsetSec,
            boolean stopFirst) {
        // stopFirst clears any voice, even one with a different ID. stopVoice also overwrites
        // voiceSessionId, and playAt then replaces that value with the new session, so this order
        // must be kept.
        if (soundId.equals(currentVoiceId) || (stopFirst && voiceInstance != null)) {
            stopVoice();
        }
        currentVoiceId = soundId;
        // stopFirst is false here so that actions, music and zone music keep playing;
        // relative=true makes the sound follow the listener at 0,0,0. When the sound has to be
        // downloaded this returns null, and downloadAndPlayAt sets voiceInstance once the file
        // arrives.
        voiceInstance = playAt(soundId, volume, mode, durationMin, offsetSec, 0, 0, 0, true, false, "VOICE");

        // Apply current attenuation if active
        if (currentAttenuationPercent > 0 && voiceInstance instanceof OffsettableSound os) {
            // A voice started during an attenuation joins it: at 40 % attenuation it plays with
            // multiplier 0.6.
            os.velneza$setVolumeMultiplier(1.0f - currentAttenuationPercent);
        }
        return voiceInstance;
    }

    /**
     * PLAY_SOUND_ACTION: stops previous if same ID.
     */
    public static class_1113 playAction(String soundId, float volume, String mode, float durationMin, float offsetSec,
            boolean stopFirst) {
        // Same rule as playVoice, applied to the ACTION channel and its own session field.
        if (soundId.equals(currentActionId) || (stopFirst && actionInstance != null)) {
            stopActions();
        }
        currentActionId = soundId;
        actionInstance = playAt(soundId, volume, mode, durationMin, offsetSec, 0, 0, 0, true, false, "ACTION");

        // Apply current attenuation if active
        if (currentAttenuationPercent > 0 && actionInstance instanceof OffsettableSound os) {
            os.velneza$setVolumeMultiplier(1.0f - currentAttenuationPercent);
        }
        return actionInstance;
    }

    /**
     * Play a sound directly by its ID.
     */
    public static class_1113 playById(String soundId, float volume, String mode, float durationMin, float offsetSec) {
        // Always replaces the current action, because stopFirst is true.
        return playAction(soundId, volume, mode, durationMin, offsetSec, true);
    }

    /**
     * Play music on the dedicated MUSIC channel without stopping other sounds.
     */
    public static class_1113 playMusicById(String soundId, float volume, String mode, float durationMin, float offsetSec) {
        // Each call starts a new MUSIC session, so a MUSIC play still queued from an earlier call
        // is dropped, while one that already started keeps playing.
        return playAt(soundId, volume, mode, durationMin, offsetSec, 0, 0, 0, true, false, "MUSIC");
    }

    public static class_1113 playParcoursMusicById(String soundId, float volume, String mode, float durationMin, float offsetSec) {
        // Uses a channel separate from MUSIC, so both tracks can be active together; like MUSIC it
        // always gets category field_15253.
        return playAt(soundId, volume, mode, durationMin, offsetSec, 0, 0, 0, true, false, "PARCOURS_MUSIC");
    }

    /**
     * Returns true if any entry under "channel:" is reported by method_4877. The colon in the
     * prefix keeps "MUSIC" from matching "MUSIC_X" keys, and ZONE_MUSIC keys never match "MUSIC:".
     */
    public static boolean isChannelPlaying(String targetChannel) {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1483() == null || targetChannel == null)
            return false;
        final String prefix = targetChannel + ":";
        return ACTIVE_SOUNDS.entrySet().stream()
                .anyMatch(entry -> entry.getKey().startsWith(prefix) && client.method_1483().method_4877(entry.getValue()));
    }

    /**
     * True while a channel has a live session whose request is younger than
     * the given grace period, i.e. playback was requested but may not have
     * started yet.
     */
    public static boolean isChannelPending(String targetChannel, long graceMs) {
        // VOICE and ACTION never get a request time, so requestedAt is 0 for them and the method
        // returns false.
        if (targetChannel == null || getChannelSession(targetChannel) == null)
            return false;
        final long requestedAt = CHANNEL_REQUESTED_AT_MS.getOrDefault(targetChannel, 0L);
        // Example: a request at 10 000 ms with graceMs 2 000 counts as pending until 11 999 ms. A
        // negative grace is treated as 0, which always gives false.
        return requestedAt > 0 && VelneZaTime.monotonicMillis() - requestedAt < Math.max(0L, graceMs);
    }

    /**
     * Starts a new zone track unless the same normalized track is already heard or was just
     * requested, and returns true only when playAt returned an instance. Being synchronized keeps
     * two callers from both deciding to start the same track.
     */
    public static synchronized boolean transitionZoneMusic(String soundId) {
        if (soundId == null || soundId.isBlank())
            return false;
        final String normalized;
        try {
            // normalizeIdString can throw, for example on "::", where split returns no parts; such
            // an ID counts as no track.
            normalized = normalizeIdString(soundId);
        } catch (RuntimeException invalid) {
            return false;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1483() == null)
            return false;
        // The zone track counts as current if its instance is playing or was requested less than 5
        // s ago. For example, a second request 3 s after the first does not restart a track that
        // is still loading.
        final boolean sameZoneTrack = normalized.equals(currentZoneMusicId) && zoneMusicInstance != null
                && (client.method_1483().method_4877(zoneMusicInstance)
                        || System.currentTimeMillis() - zoneMusicRequestedAtMs < 5_000L);
        // The current action counts only if the engine still reports it as playing.
        final boolean sameActionTrack = currentActionId != null && normalized.equals(normalizeIdString(currentActionId))
                && actionInstance != null && client.method_1483().method_4877(actionInstance);
        // Keys hold the resolved registry ID, so this only matches when findBestActionableId kept
        // the normalized ID unchanged.
        boolean sameMusicChannelTrack = ACTIVE_SOUNDS.entrySet().stream().anyMatch(
                entry -> entry.getKey().startsWith("MUSIC:" + normalized + ":")
                        && client.method_1483().method_4877(entry.getValue()));
        // If the track is already heard from any of these sources, nothing restarts and the method
        // returns false.
        if (sameZoneTrack || sameActionTrack || sameMusicChannelTrack || MusicManager.isPlayingTrack(normalized))
            return false;
        // stopSounds also clears zoneMusicInstance and currentZoneMusicId, which is why the new
        // values are assigned only after this call.
        stopSounds();
        // Only one music owner at a time: stop the arena OST and vanilla music.
        MusicManager.stopArenaOST();
        client.method_1538().method_4859();
        currentZoneMusicId = normalized;
        zoneMusicRequestedAtMs = System.currentTimeMillis();
        // Zone music loops and gets a 45-minute entry in ACTIVE_SOUNDS; because the mode is LOOP,
        // the timer in playLocalAt stops the sound when that time runs out.
        zoneMusicInstance = playAt(soundId, 1f, "LOOP", 45f, 0, 0, 0, 0, true, false, "ZONE_MUSIC");
        // When the track must be downloaded, playAt returns null, so the method clears the ID and
        // returns false, while the download still plays the track later if the ZONE_MUSIC session
        // has not changed.
        if (zoneMusicInstance == null)
            currentZoneMusicId = null;
        return zoneMusicInstance != null;
    }

    /**
     * After stopChannel cancels the session and sounds, the fields are cleared so that the next
     * transitionZoneMusic starts again even for the same track.
     */
    public static synchronized void stopZoneMusic() {
        stopChannel("ZONE_MUSIC");
        zoneMusicInstance = null;
        currentZoneMusicId = null;
        zoneMusicRequestedAtMs = 0L;
    }

    /**
     * Play a sound at a specific position in the world (3D).
     */
    public static class_1113 playAt(String soundId, float volume, String mode, float durationMin, float offsetSec,
            double x, double y, double z, boolean relative) {
        // Despite the position arguments, this overload stops every other sound first and plays on
        // ACTION.
        return playAt(soundId, volume, mode, durationMin, offsetSec, x, y, z, relative, true, "ACTION");
    }

    /**
     * Play a sound on a channel, optionally stopping other sounds first. Falls
     * back to an HTTP download when no local resource is found.
     */
    public static class_1113 playAt(String soundId, float volume, String mode, float durationMin, float offsetSec,
            double x, double y, double z, boolean relative, boolean stopFirst, String targetChannel) {
        // Sounds are stopped before the new session is stored, because stopSounds overwrites or
        // removes sessions and would otherwise cancel this one.
        if (soundId == null || soundId.isEmpty())
            return null;

        // Stop previous sounds (speaker channels are kept).
        if (stopFirst)
            stopSounds();

        // Each request gets a new session; plays from older sessions are discarded
        final String thisSessionId = UUID.randomUUID().toString();
        // From here on, any play of an older session on this channel is dropped when it reaches
        // the client thread.
        setChannelSession(targetChannel, thisSessionId);

        final String normalized = normalizeIdString(soundId);
        final class_2960 id;
        try {
            // A parse failure is logged and nothing plays, but the session stored above stays in
            // place.
            id = class_2960.method_60654(normalized);
        } catch (Exception e) {
            VelneZaMod.LOGGER.error("[SoundManager] Invalid sound ID: {}", normalized);
            return null;
        }

        // Determine category - Default to MUSIC unless it's a voice/action channel or custom mod sound
        final String lowerSoundId = soundId.toLowerCase();
        // These three channels always get field_15253, whatever the ID looks like.
        final boolean musicChannel = "MUSIC".equals(targetChannel) || "PARCOURS_MUSIC".equals(targetChannel)
                || "ZONE_MUSIC".equals(targetChannel);
        // The category is chosen from the raw soundId. SPEAKER channels use field_15247. VOICE, or
        // a non-music channel whose ID has a ':' or starts with "http" and contains neither
        // "poketunes" nor "nitendo.music", uses field_15250. Everything else uses field_15253. For
        // example, "velneza:x" on ACTION gives field_15250, while "poketunes:x" or a bare
        // "intro" gives field_15253.
        final class_3419 category = targetChannel.startsWith("SPEAKER:") ? class_3419.field_15247
                : (!musicChannel && ("VOICE".equals(targetChannel) || (!lowerSoundId.contains("poketunes")
                        && !lowerSoundId.contains("nitendo.music")
                        && (soundId.contains(":") || soundId.startsWith("http")))))
                        ? class_3419.field_15250
                        : class_3419.field_15253;

        // May return a different registered ID than the one requested, or null when nothing local
        // matches.
        class_2960 localId = findBestActionableId(id);
        if (localId != null) {
            return playLocalAt(localId, category, volume, mode, durationMin, offsetSec, x, y, z, relative, thisSessionId,
                    targetChannel);
        } else {
            VelneZaDiagnostics.info("[SoundManager] Local sound not found for {}, falling back to HTTP download...",
                    soundId);
            // The download path returns null right away; the sound starts later only if this
            // session is still current.
            return downloadAndPlayAt(soundId, category, volume, mode, durationMin, offsetSec, x, y, z, relative,
                    thisSessionId, targetChannel);
        }
    }

    /**
     * Preload a sound if it's not already present.
     */
    public static void preload(String soundId) {
        // The set is keyed by raw ID, so "Intro" and "intro" are checked separately.
        if (soundId == null || soundId.isEmpty() || PRELOADED_SOUNDS.contains(soundId))
            return;

        if (soundId.startsWith("http")) {
            // Already an URL, nothing to preload locally
            return;
        }

        final String normalized = normalizeIdString(soundId);
        // Unlike playAt, an unparsable ID is not caught here, so the exception reaches the caller.
        final class_2960 id = class_2960.method_60654(normalized);

        class_310 client = class_310.method_1551();
        if (client != null && client.method_1483() != null) {
            // Only the registry is checked; nothing is downloaded, and an ID that is not found is
            // not recorded, so the next call checks it again.
            if (client.method_1483().method_4869(id) != null) {
                PRELOADED_SOUNDS.add(soundId);
                VelneZaDiagnostics.debug("[SoundManager] Preloaded local sound: " + id);
            }
        }
    }

    /**
     * Resolve a sound identifier into a playable local resource identifier,
     * downloading it into the cache if no local resource exists.
     */
    public static CompletableFuture<class_2960> resolveForPlayback(String soundId) {
        // Completes with null for blank or unparsable IDs instead of failing.
        if (soundId == null || soundId.isBlank())
            return CompletableFuture.completedFuture(null);
        final class_2960 requestedId;
        try {
            requestedId = class_2960.method_60654(normalizeIdString(soundId));
        } catch (Exception e) {
            VelneZaMod.LOGGER.error("[SoundManager] Invalid sound ID while resolving: {}", soundId);
            return CompletableFuture.completedFuture(null);
        }
        class_2960 localId = findBestActionableId(requestedId);
        if (localId != null)
            return CompletableFuture.completedFuture(localId);
        VelneZaDiagnostics.info("[SoundManager] Resolving battle/dedicated sound through HTTP cache: {}", soundId);
        // Maps the cache file back to an ID: "poketunes_battle_theme.ogg" becomes
        // velneza:cache/poketunes_battle_theme, which findBestActionableId accepts because its
        // path contains "cache/". A failed download completes with null.
        return getOrDownload(soundId).thenApply(file -> {
            if (file == null)
                return null;
            // The "$" anchor removes only a trailing extension.
            final String safeName = file.getName().replaceFirst("\\.ogg$", "");
            return class_2960.method_60655("velneza", "cache/" + safeName);
        });
    }

    /** Start one looping speaker source for a channel. */
    public static class_1113 playSpeakerLoopResolved(class_2960 id, float sourceVolume, float listenerVolume, float offsetSec,
            class_243 position, String targetChannel) {
        // Uses field_15247, the same category that playAt picks for "SPEAKER:" channels.
        return playSpatialLoopResolved(id, sourceVolume, listenerVolume, offsetSec, position, targetChannel,
                class_3419.field_15247);
    }

    /**
     * Start one looping phone source for a channel.
     */
    public static class_1113 playPhoneLoopResolved(class_2960 id, float sourceVolume, float listenerVolume, float offsetSec,
            class_243 position, String targetChannel) {
        // Differs from speaker loops only in using category field_15250.
        return playSpatialLoopResolved(id, sourceVolume, listenerVolume, offsetSec, position, targetChannel,
                class_3419.field_15250);
    }

    private static class_1113 playSpatialLoopResolved(class_2960 id, float sourceVolume, float listenerVolume, float offsetSec,
            class_243 position, String targetChannel, class_3419 category) {
        if (id == null || position == null || targetChannel == null)
            return null;
        // stopChannel removes the old loop and session before the new session is stored, so a
        // start still queued from an earlier loop fails its check and never runs.
        stopChannel(targetChannel);
        final String session = UUID.randomUUID().toString();
        setChannelSession(targetChannel, session);
        // A floor of 0.01 means the loop never starts with a target volume of zero.
        SpeakerLoopSound sound = new SpeakerLoopSound(id, Math.max(0.01f, sourceVolume), position, category);
        // The cast lets the compiler accept an instanceof test against OffsettableSound, which the
        // final class SpeakerLoopSound does not declare; the offset, spatial flag and listener
        // volume are set only when the test passes.
        if ((Object) sound instanceof OffsettableSound offsettable) {
            offsettable.velneza$setOffsetSec(Math.max(0f, offsetSec));
            offsettable.velneza$setSpatialSpeaker(true);
            // Listener volume is clamped to 0..1
            offsettable.velneza$setVolumeMultiplier(Math.max(0f, Math.min(1f, listenerVolume)));
        }
        // Both maps are filled before the start is queued, so updates and stops issued right after
        // this call already find the loop. The ACTIVE_SOUNDS key ends in the session rather than a
        // random UUID.
        SPEAKER_LOOPS.put(targetChannel, sound);
        ACTIVE_SOUNDS.put(targetChannel + ":" + id + ":" + session, sound);
        class_310 client = class_310.method_1551();
        if (client != null)
            client.execute(() -> {
                // A stop or a newer loop on this channel changes the session before this task
                // runs, so this sound is then never started, even though it was already returned.
                if (session.equals(getChannelSession(targetChannel)) && client.method_1483() != null)
                    client.method_1483().method_4873(sound);
            });
        return sound;
    }

    /** Update position and volumes of a running loop; never restart the source. */
    public static void updateSpeakerChannel(String targetChannel, class_243 position, float sourceVolume, float listenerVolume) {
        // Only loops started by playSpatialLoopResolved are found; any other channel is ignored.
        SpeakerLoopSound sound = SPEAKER_LOOPS.get(targetChannel);
        if (sound == null)
            return;
        // The new source volume only becomes the target, and the tick moves the actual volume
        // toward it, so changes fade instead of jumping.
        sound.updatePosition(position);
        sound.updateVolume(sourceVolume);
        if ((Object) sound instanceof OffsettableSound offsettable)
            offsettable.velneza$setVolumeMultiplier(Math.max(0f, Math.min(1f, listenerVolume)));
    }

    /** Local playback state of a speaker channel. */
    public enum SpeakerChannelState {
        STARTING, ACTIVE, STOPPED, FAILED
    }

    /**
     * Returns STOPPED when no loop is kept and ACTIVE when method_4877 reports it. Otherwise it
     * returns STARTING within 1.5 s of the request and FAILED after that; for example, 2 000 ms
     * after the request with no playback gives FAILED.
     */
    public static SpeakerChannelState speakerChannelState(String targetChannel) {
        SpeakerLoopSound sound = SPEAKER_LOOPS.get(targetChannel);
        if (sound == null)
            return SpeakerChannelState.STOPPED;
        class_310 client = class_310.method_1551();
        if (client != null && client.method_1483() != null && client.method_1483().method_4877(sound))
            return SpeakerChannelState.ACTIVE;
        long age = VelneZaTime.monotonicMillis()
                - CHANNEL_REQUESTED_AT_MS.getOrDefault(targetChannel, 0L);
        return age < 1_500L ? SpeakerChannelState.STARTING : SpeakerChannelState.FAILED;
    }

    public static boolean isSpeakerChannelPlaying(String targetChannel) {
        return speakerChannelState(targetChannel) == SpeakerChannelState.ACTIVE;
    }

    /** Fade out a speaker loop and stop it shortly after; stops the channel if no loop exists. */
    public static void fadeOutSpeakerChannel(String targetChannel) {
        // The loop is removed first so that updates stop reaching it and a new loop can take the
        // channel while this one fades.
        SpeakerLoopSound sound = SPEAKER_LOOPS.remove(targetChannel);
        if (sound == null) {
            stopChannel(targetChannel);
            return;
        }
        sound.beginFadeOut();
        // Entries are matched by identity rather than by key, so a newer loop on the same channel
        // keeps its entry.
        ACTIVE_SOUNDS.entrySet().removeIf(entry -> entry.getValue() == sound);
        // Starting from volume 1.0, the tick needs about 14 steps to fall below 0.012. At 20 ticks
        // per second, the 300 ms delay covers about 6 ticks, where the level is near 0.14, and
        // stopNow then ends the sound.
        CompletableFuture.delayedExecutor(300L, TimeUnit.MILLISECONDS).execute(() -> {
            class_310 client = class_310.method_1551();
            if (client != null)
                client.execute(() -> {
                    sound.stopNow();
                    if (client.method_1483() != null)
                        client.method_1483().method_4870(sound);
                });
        });
    }

    /**
     * A looping positional sound whose volume eases toward targetVolume on every tick; it backs
     * speaker and phone channels. It uses field_5476, the attenuation that playLocalAt uses for
     * world sounds, and gets its position only from updatePosition.
     */
    private static final class SpeakerLoopSound extends class_1101 {
        private volatile boolean done;
        private volatile float targetVolume;
        private volatile boolean fadingOut;

        private SpeakerLoopSound(class_2960 id, float volume, class_243 position, class_3419 category) {
            super(class_3414.method_47908(id), category == null ? class_3419.field_15247 : category,
                    class_5819.method_43047());
            this.field_5446 = true;
            this.field_5451 = 0;
            this.field_18936 = false;
            this.field_5440 = class_1113.class_1114.field_5476;
            // The constructor stores the requested volume only as the target.
            this.targetVolume = Math.max(0.01f, volume);
            // Starts near silence and ramps toward targetVolume each tick
            this.field_5442 = 0.01f;
            this.field_5441 = 1.0f;
            updatePosition(position);
        }

        /**
         * A null position keeps the last one.
         */
        private void updatePosition(class_243 position) {
            if (position == null)
                return;
            this.field_5439 = position.field_1352;
            this.field_5450 = position.field_1351;
            this.field_5449 = position.field_1350;
        }

        private void updateVolume(float value) {
            // The 0.01 floor means an update can never begin a fade-out; only beginFadeOut sets
            // the target to 0.
            targetVolume = Math.max(0.01f, value);
        }

        private void beginFadeOut() {
            // fadingOut makes the tick stop the sound once it is nearly silent.
            fadingOut = true;
            targetVolume = 0f;
        }

        private void stopNow() {
            // With done set, every later tick calls method_24876 again as well.
            done = true;
            this.method_24876();
        }

        @Override
        public void method_16896() {
            if (done) {
                this.method_24876();
                return;
            }
            // Moves 28 % of the remaining gap per tick: from 0.01 toward 1.0 this gives 0.2872,
            // then 0.4868, then about 0.6305.
            this.field_5442 += (targetVolume - this.field_5442) * 0.28f;
            // During a fade the target is 0, which the volume approaches without ever reaching it,
            // so this threshold is what ends the sound.
            if (fadingOut && this.field_5442 < 0.012f)
                stopNow();
        }
    }

    /**
     * VOICE and ACTION use the volatile fields and get no request time; every other channel is
     * stored in the maps together with its monotonic start time.
     */
    private static void setChannelSession(String targetChannel, String sessionId) {
        if ("VOICE".equals(targetChannel))
            voiceSessionId = sessionId;
        else if ("ACTION".equals(targetChannel))
            actionSessionId = sessionId;
        else {
            CHANNEL_SESSION_IDS.put(targetChannel, sessionId);
            CHANNEL_REQUESTED_AT_MS.put(targetChannel, VelneZaTime.monotonicMillis());
        }
    }

    /**
     * Returns null for a channel other than VOICE or ACTION that has no session, and no UUID
     * session equals null.
     */
    private static String getChannelSession(String targetChannel) {
        if ("VOICE".equals(targetChannel))
            return voiceSessionId;
        if ("ACTION".equals(targetChannel))
            return actionSessionId;
        return CHANNEL_SESSION_IDS.get(targetChannel);
    }

    /**
     * Normalise a sound ID string to lowercase "namespace:path".
     * Auto-prepends "poketunes:" if no namespace is present.
     */
    private static String normalizeIdString(String soundId) {
        // Examples: "Velneza:Intro.OGG" gives velneza:intro; "Intro.wav" gives poketunes:intro;
        // "a:b:c.mp3" has several colons and gives a:c, keeping only the first and last segments.
        String cleanId = soundId.toLowerCase().trim();
        if (cleanId.contains(":") && cleanId.indexOf(':') == cleanId.lastIndexOf(':')) {
            // Id exists, but extensions MUST be removed for the registry
            String path = cleanId.substring(cleanId.indexOf(':') + 1);
            String namespace = cleanId.substring(0, cleanId.indexOf(':'));
            if (path.endsWith(".ogg") || path.endsWith(".wav") || path.endsWith(".mp3")) {
                // lastIndexOf keeps inner dots, so "a.b.ogg" becomes "a.b".
                path = path.substring(0, path.lastIndexOf('.'));
            }
            return namespace + ":" + path;
        }
        String namespace = "poketunes";
        String path = cleanId;
        if (cleanId.contains(":")) {
            // With several colons, the middle segments are discarded.
            String[] parts = cleanId.split(":");
            namespace = parts[0];
            path = parts[parts.length - 1]; // Take final path segment
        }
        if (path.endsWith(".ogg") || path.endsWith(".wav") || path.endsWith(".mp3")) {
            path = path.substring(0, path.lastIndexOf('.'));
        }
        return namespace + ":" + path;
    }

    /** Stop vanilla music */
    public static void muteMusic() {
        class_310 client = class_310.method_1551();
        // The stop is queued on the client thread rather than done on the caller's thread.
        client.execute(() -> {
            client.method_1538().method_4859(); // Skip/stop current music
            VelneZaDiagnostics.info("[SoundManager] Vanilla music stopped");
        });
    }

    public static void unmuteMusic() {
    }

    /**
     * Apply volume attenuation to music + voice + action + ambient for a set duration.
     * 
     * @param percent Attenuation percentage (0.0 to 1.0)
     * @param durationMs Duration in milliseconds (non-positive values are ignored)
     */
    public static void applyAttenuation(float percent, long durationMs) {
        // Requests combine by taking the larger percent and the later end time. For example, with
        // 30 % active until t=5 s, a request for 50 % until t=3 s gives 50 % until t=5 s.
        if (durationMs <= 0) return;

        long now = System.currentTimeMillis();
        long newEndTime = now + durationMs;

        // A request that is neither longer nor stronger changes nothing and leaves the timer
        // running.
        if (newEndTime <= attenuationEndTime && percent <= currentAttenuationPercent) {
            return;
        }

        attenuationEndTime = Math.max(attenuationEndTime, newEndTime);
        currentAttenuationPercent = Math.max(currentAttenuationPercent, percent);
        VelneZaDiagnostics.info("[SoundManager] Applying attenuation: {}% for {}ms (ends at {})", percent * 100f, durationMs, attenuationEndTime);

        class_310 client = class_310.method_1551();
        if (client == null) return;

        client.execute(() -> {
            if (client.method_1483() == null) return;
            // The user's volume is saved only while no attenuation is active, so repeated calls
            // scale the saved value and not an already lowered one.
            if (originalMusicVolume == -1f) originalMusicVolume = client.field_1690.method_45578(class_3419.field_15253).method_41753().floatValue();
            if (originalAmbientVolume == -1f) originalAmbientVolume = client.field_1690.method_45578(class_3419.field_15256).method_41753().floatValue();
            // Reads the combined percent when the task runs, so a stronger request made before
            // that point is already included.
            float multiplier = 1f - currentAttenuationPercent;
            // Example: a saved music volume of 0.8 at 50 % attenuation becomes 0.4, written both
            // to the option and, below, to the sound system.
            client.field_1690.method_45578(class_3419.field_15253).method_41748((double) (originalMusicVolume * multiplier));
            client.field_1690.method_45578(class_3419.field_15256).method_41748((double) (originalAmbientVolume * multiplier));
            class_1113 voice = voiceInstance;
            if (voice instanceof OffsettableSound vs) vs.velneza$setVolumeMultiplier(multiplier);
            class_1113 action = actionInstance;
            if (action instanceof OffsettableSound as) as.velneza$setVolumeMultiplier(multiplier);
            client.method_1483().method_4865(class_3419.field_15253, originalMusicVolume * multiplier);
            client.method_1483().method_4865(class_3419.field_15256, originalAmbientVolume * multiplier);
        });

        // The previous timer is cancelled and a new one is scheduled for the combined end time,
        // counted from now; an end time 5 000 ms away gives a 5 000 ms delay.
        if (attenuationTimer != null) attenuationTimer.cancel();
        attenuationTimer = new Timer(true);
        attenuationTimer.schedule(new TimerTask() {
            @Override public void run() {
                // The time check skips the reset when a later request has pushed the end time
                // further out.
                if (System.currentTimeMillis() >= attenuationEndTime) resetAttenuation();
            }
        }, attenuationEndTime - now);
    }

    /**
     * Stops every sound whose key does not start with "SPEAKER:", and those speaker loops stay
     * untouched. Both sessions are first set to STOP values so that queued plays are dropped;
     * stopVoice and stopActions then replace those values with their own.
     */
    public static void stopSounds() {
        voiceSessionId = "STOP_" + System.currentTimeMillis();
        actionSessionId = "STOP_" + System.currentTimeMillis();
        stopVoice();
        stopActions();
        // Any attenuation ends together with the sounds.
        resetAttenuation();
        class_310 client = class_310.method_1551();
        if (client == null) return;
        ACTIVE_SOUNDS.forEach((key, instance) -> {
            if (key.startsWith("SPEAKER:")) return;
            // Each sound is marked stopped right away through OffsettableSound, while the actual
            // stop call runs later on the client thread.
            if (instance instanceof OffsettableSound os) os.velneza$setStopped(true);
            client.execute(() -> {
                if (client.method_1483() != null) client.method_1483().method_4870(instance);
            });
        });
        // Keep only speaker channel entries.
        ACTIVE_SOUNDS.keySet().removeIf(key -> !key.startsWith("SPEAKER:"));
        // Removing the sessions of MUSIC, ZONE_MUSIC and similar channels makes getChannelSession
        // return null for them, so their queued plays are dropped too.
        CHANNEL_SESSION_IDS.keySet().removeIf(key -> !key.startsWith("SPEAKER:"));
        CHANNEL_REQUESTED_AT_MS.keySet().removeIf(key -> !key.startsWith("SPEAKER:"));
        // The zone state is cleared because its sound was just stopped.
        zoneMusicInstance = null;
        currentZoneMusicId = null;
        zoneMusicRequestedAtMs = 0;
    }

    /** Stop only the sounds that still belong to one channel. */
    public static void stopChannel(String targetChannel) {
        if (targetChannel == null || targetChannel.isBlank())
            return;
        if ("VOICE".equals(targetChannel))
            voiceSessionId = "STOP_" + System.currentTimeMillis();
        else if ("ACTION".equals(targetChannel))
            actionSessionId = "STOP_" + System.currentTimeMillis();
        else
            CHANNEL_SESSION_IDS.remove(targetChannel);
        // For VOICE and ACTION this finds nothing to remove, because setChannelSession never
        // stores a time for them.
        CHANNEL_REQUESTED_AT_MS.remove(targetChannel);
        class_310 client = class_310.method_1551();
        if (client == null)
            return;
        // The trailing colon keeps "MUSIC" from also stopping keys such as "MUSIC_X:".
        final String prefix = targetChannel + ":";
        // The channel's loop is stopped directly, in addition to its ACTIVE_SOUNDS entry handled
        // below.
        SpeakerLoopSound moving = SPEAKER_LOOPS.remove(targetChannel);
        if (moving != null)
            moving.stopNow();
        ACTIVE_SOUNDS.forEach((key, instance) -> {
            if (!key.startsWith(prefix))
                return;
            if (instance instanceof OffsettableSound os)
                os.velneza$setStopped(true);
            client.execute(() -> {
                if (client.method_1483() != null)
                    client.method_1483().method_4870(instance);
            });
            // A ConcurrentHashMap allows entries to be removed while forEach walks over it.
            ACTIVE_SOUNDS.remove(key);
        });
    }

    /**
     * Unlike stopChannel, this also stops the tracked voiceInstance, which may not have an
     * ACTIVE_SOUNDS entry yet because playLocalAt adds entries only on the client thread, and it
     * clears currentVoiceId.
     */
    public static void stopVoice() {
        voiceSessionId = "STOP_VOICE_" + System.currentTimeMillis();
        class_310 client = class_310.method_1551();
        if (client == null) return;
        ACTIVE_SOUNDS.forEach((key, instance) -> {
            if (key.startsWith("VOICE:")) {
                if (instance instanceof OffsettableSound os) os.velneza$setStopped(true);
                client.execute(() -> {
                    if (client.method_1483() != null) client.method_1483().method_4870(instance);
                });
                ACTIVE_SOUNDS.remove(key);
            }
        });
        if (voiceInstance instanceof OffsettableSound os) os.velneza$setStopped(true);
        if (voiceInstance != null) {
            client.execute(() -> {
                if (client.method_1483() != null) client.method_1483().method_4870(voiceInstance);
            });
            voiceInstance = null;
            currentVoiceId = null;
        }
    }

    /**
     * Same steps as stopVoice, applied to the ACTION keys, actionInstance and currentActionId.
     */
    public static void stopActions() {
        actionSessionId = "STOP_ACTION_" + System.currentTimeMillis();
        class_310 client = class_310.method_1551();
        if (client == null) return;
        ACTIVE_SOUNDS.forEach((key, instance) -> {
            if (key.startsWith("ACTION:")) {
                if (instance instanceof OffsettableSound os) os.velneza$setStopped(true);
                client.execute(() -> {
                    if (client.method_1483() != null) client.method_1483().method_4870(instance);
                });
                ACTIVE_SOUNDS.remove(key);
            }
        });
        if (actionInstance instanceof OffsettableSound os) os.velneza$setStopped(true);
        if (actionInstance != null) {
            client.execute(() -> {
                if (client.method_1483() != null) client.method_1483().method_4870(actionInstance);
            });
            actionInstance = null;
            currentActionId = null;
        }
    }

    /**
     * Restores the saved volumes and sets the markers back to -1, so the next attenuation captures
     * the user's current setting again. The end time and percent are cleared right away, while the
     * volumes are restored on the client thread.
     */
    public static void resetAttenuation() {
        attenuationEndTime = 0; currentAttenuationPercent = 0f;
        class_310 client = class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            if (client.method_1483() == null) return;
            if (originalMusicVolume != -1f) {
                client.field_1690.method_45578(class_3419.field_15253).method_41748((double) originalMusicVolume);
                client.method_1483().method_4865(class_3419.field_15253, originalMusicVolume);
                originalMusicVolume = -1f;
            }
            if (originalAmbientVolume != -1f) {
                client.field_1690.method_45578(class_3419.field_15256).method_41748((double) originalAmbientVolume);
                client.method_1483().method_4865(class_3419.field_15256, originalAmbientVolume);
                originalAmbientVolume = -1f;
            }
            class_1113 voice = voiceInstance;
            if (voice instanceof OffsettableSound vs) vs.velneza$setVolumeMultiplier(1f);
            class_1113 action = actionInstance;
            if (action instanceof OffsettableSound as) as.velneza$setVolumeMultiplier(1f);
        });
        if (attenuationTimer != null) { attenuationTimer.cancel(); attenuationTimer = null; }
    }

    /**
     * Builds the sound and returns it at once; the start waits for the client thread and happens
     * only if thisSessionId is still the channel's session.
     */
    public static class_1113 playLocalAt(class_2960 id, class_3419 category, float volume, String mode,
            float durationMin, float offsetSec, double x, double y, double z, boolean relative, String thisSessionId,
            String targetChannel) {
        final class_310 client = class_310.method_1551();

        // Resolved again because callers, including downloadAndPlayAt with a cache ID, may pass
        // IDs that differ from the registered one.
        class_2960 finalId = findBestActionableId(id);
        if (finalId == null) {
            VelneZaMod.LOGGER.error("[SoundManager] Sound not found: " + id);
            return null;
        }

        // LOOP_TIME, UNTIL_NEXT and LOOP make the sound loop; any other mode, including null,
        // plays it once.
        final boolean loop = ("LOOP_TIME".equals(mode) || "UNTIL_NEXT".equals(mode) || "LOOP".equals(mode));
        final float finalVol = Math.max(0.01f, volume);

        final class_1109 sound;

        // Relative = sound follows the player without attenuation
        // Non-relative = world sound with linear attenuation
        sound = new class_1109(finalId, category, finalVol, 1.0f,
                class_5819.method_43047(), loop, 0,
                relative ? class_1113.class_1114.field_5478 : class_1113.class_1114.field_5476, x, y, z, relative);

        // The offset and the speaker flag apply only to sounds that implement OffsettableSound.
        if (sound instanceof OffsettableSound os) {
            os.velneza$setOffsetSec(offsetSec);
            os.velneza$setSpatialSpeaker(targetChannel.startsWith("SPEAKER:"));
        }

        // Execute on MAIN THREAD
        client.execute(() -> {
            try {
                // Double check validity before starting
                String currentSession = getChannelSession(targetChannel);
                if (!thisSessionId.equals(currentSession)) {
                    VelneZaDiagnostics.info(
                            "[SoundManager] Discarding local play for {} (session {} invalidated by {})",
                            finalId, thisSessionId, currentSession);
                    return;
                }

                String modeLabel = relative ? "2D (HEADPHONE)" : "3D (WORLD/SPEAKER)";
                double dist = client.field_1724 != null
                        ? client.field_1724.method_19538().method_1022(new class_243(x, y, z))
                        : 0;
                VelneZaDiagnostics.info("[SoundManager] Successfully playing {} sound: {} at {},{},{} | Distance: {} (Session: {})",
                        modeLabel, finalId, x, y, z, String.format("%.2f", dist), thisSessionId);

                // The listener radius is 35.05 for speaker channels and 32.05 for all others,
                // compared against the player's distance computed above.
                final double hardDistance = targetChannel.startsWith("SPEAKER:") ? 35.05 : 32.05;
                if (!relative && dist > hardDistance) {
                    VelneZaDiagnostics.debug("[SoundManager] Spatial source starts outside its listener radius {}: {}",
                            hardDistance, String.format("%.2f", dist));
                }
                // Outside the radius, start a near-silent world sound instead
                class_1113 soundToPlay = (!relative && dist > hardDistance)
                        ? new class_1109(finalId, category, 0.01f, 1.0f,
                                class_5819.method_43047(), loop, 0,
                                class_1113.class_1114.field_5476, x, y, z, false)
                        : sound;

                client.method_1483().method_4873(soundToPlay);

                // The random suffix lets several sounds with the same ID share a channel in
                // ACTIVE_SOUNDS.
                String key = targetChannel + ":" + finalId.toString() + ":" + UUID.randomUUID();
                ACTIVE_SOUNDS.put(key, soundToPlay);

                // Remove from active mapping after duration. Speaker channels
                // stay until explicitly replaced or stopped.
                if (!targetChannel.startsWith("SPEAKER:")) {
                    // An entry lasts durationMin minutes, or 5 minutes when durationMin is 0 or
                    // less; for example, 2.5 gives 150 000 ms.
                    float cleanupMin = durationMin > 0 ? durationMin : 5.0f;
                    CompletableFuture.delayedExecutor((long) (cleanupMin * 60.0f * 1000.0f),
                            TimeUnit.MILLISECONDS).execute(() -> {
                                ACTIVE_SOUNDS.remove(key);
                                // Only LOOP_TIME and LOOP sounds are stopped when the time runs
                                // out; UNTIL_NEXT loops and one-shot sounds only lose their entry.
                                if ("LOOP_TIME".equals(mode) || "LOOP".equals(mode)) {
                                    class_310.method_1551().execute(
                                            () -> class_310.method_1551().method_1483().method_4870(soundToPlay));
                                }
                            });
                }
            } catch (Exception e) {
                VelneZaMod.LOGGER.error("[SoundManager] Async play failure", e);
            }
        });

        // Returns the full-volume sound, even in the case where the near-silent replacement was
        // started instead.
        return sound;
    }

    /**
     * Searches in this order: cache IDs, minecraft IDs, registered IDs with an .ogg or .wav file,
     * the path without its folders, any registered ID with the same file name, the velneza alias
     * of a poketunes ID, an exact text match, and finally numeric paths. The cache check comes
     * before the client check, so cache IDs are accepted even without a sound system.
     */
    private static class_2960 findBestActionableId(class_2960 id) {
        // If it's a local cache ID, it's definitely actionable
        if (id.method_12832().contains("cache/"))
            return id;

        class_310 client = class_310.method_1551();
        if (client == null || client.method_1483() == null)
            return null;

        // Vanilla sounds are exempt from this check
        if ("minecraft".equals(id.method_12836()))
            return id;

        // Check if the ID exists in the registry
        class_1146 soundSet = client.method_1483().method_4869(id);
        if (soundSet != null) {
            try {
                // Picks one random variant of the set and checks only that variant's file.
                class_1111 sound = soundSet.method_4887(class_5819.method_43047());
                if (sound != null) {
                    class_2960 loc = sound.method_4766();
                    
                    if (loc != null) {
                        // Example: a variant at velneza:ambient/wind is looked for as
                        // velneza:sounds/ambient/wind.ogg or as the .wav file.
                        class_2960 oggId = class_2960.method_60655(loc.method_12836(), "sounds/" + loc.method_12832() + ".ogg");
                        class_2960 wavId = class_2960.method_60655(loc.method_12836(), "sounds/" + loc.method_12832() + ".wav");
                        
                        boolean oggExists = client.method_1478().method_14486(oggId).isPresent();
                        boolean wavExists = client.method_1478().method_14486(wavId).isPresent();
                        
                        // Only accept the registered ID if its audio file is actually present
                        if (oggExists || wavExists) {
                            return id;
                        }
                    }
                }
            } catch (Exception e) {
                // Assume the ID is usable if inspection fails
                return id;
            }
            
            // Registered but without a physical file: continue so the other
            // lookups or the HTTP fallback can take over.
        }

        // Handle nested paths: strip them if the short alias exists
        String path = id.method_12832();
        String namespace = id.method_12836();

        String filename = path;
        // Example: velneza:music/town becomes velneza:town if that ID is registered.
        if (path.contains("/")) {
            filename = path.substring(path.lastIndexOf('/') + 1);
            class_2960 strippedId = class_2960.method_60655(namespace, filename);
            if (client.method_1483().method_4869(strippedId) != null)
                return strippedId;
        }

        // Match the file name in any namespace, treating '-' and '_' alike
        String targetFilename = filename.replace('-', '_');
        for (class_2960 regId : client.method_1483().method_4864()) {
            String regPath = regId.method_12832();
            String regFilename = regPath.contains("/") ? regPath.substring(regPath.lastIndexOf('/') + 1) : regPath;
            if (regFilename.replace('-', '_').equals(targetFilename)) {
                return regId;
            }
        }

        if (namespace.equals("poketunes")) {
            // Try velneza alias
            class_2960 lwId = class_2960.method_60655("velneza", path);
            // The alias has the "velneza" namespace, so this recursion goes at most one level
            // deep.
            class_2960 found = findBestActionableId(lwId);
            if (found != null)
                return found;
        }

        // Standard ID matching in all namespaces
        String fullId = namespace + ":" + path;
        for (class_2960 regId : client.method_1483().method_4864()) {
            if (regId.toString().equals(fullId))
                return regId;
        }

        // Numeric paths: match registered IDs ending with that number
        if (path.matches("\\d+")) {
            for (class_2960 regId : client.method_1483().method_4864()) {
                if (regId.method_12832().endsWith("/" + path) || regId.method_12832().equals(path)) {
                    return regId;
                }
            }
        }

        return null;
    }

    /** Shared across all simultaneous triggers so one sound is downloaded once. */
    private static CompletableFuture<File> getOrDownload(String soundId) {
        // Every character other than letters, digits, '.' and '-' becomes '_' and the name is
        // lowercased: "poketunes:Battle Theme" is cached as "poketunes_battle_theme.ogg".
        String safeName = soundId.replaceAll("[^a-zA-Z0-9.-]", "_").toLowerCase();
        // An ID that already ends in ".ogg" keeps a single extension, so "x.ogg" stays "x.ogg".
        if (!safeName.endsWith(".ogg"))
            safeName += ".ogg";
        final File cachedFile = new File(getCacheDir(), safeName);

        // An existing file is reused without any network request.
        if (cachedFile.exists()) {
            PRELOADED_SOUNDS.add(soundId);
            return CompletableFuture.completedFuture(cachedFile);
        }

        // Callers that arrive while a download is running share its future.
        CompletableFuture<File> pendingDownload = SOUND_DOWNLOADS.get(soundId);
        if (pendingDownload != null)
            return pendingDownload;

        CompletableFuture<String> urlFuture;
        // URLs are downloaded as given; other IDs use the URL stored from an earlier lookup or ask
        // fetchSound for one.
        if (soundId.startsWith("http")) {
            urlFuture = CompletableFuture.completedFuture(soundId);
        } else if (RESOLVED_URLS.containsKey(soundId)) {
            urlFuture = CompletableFuture.completedFuture(RESOLVED_URLS.get(soundId));
        } else {
            urlFuture = VelneZaMod.getNpcRestClient().fetchSound(soundId)
                    .thenApply(json -> {
                        if (json != null && json.has("url")) {
                            String relativeUrl = json.get("url").getAsString();
                            String baseUrl = VelneZaMod.getNpcRestClient().getBaseUrl();
                            // Relative URLs are joined to the base with exactly one slash, so base
                            // "h/" and "/s/a.ogg" give "h/s/a.ogg".
                            String fullUrl = relativeUrl.startsWith("http") ? relativeUrl
                                    : (baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl)
                                            + (relativeUrl.startsWith("/") ? relativeUrl : "/" + relativeUrl);
                            RESOLVED_URLS.put(soundId, fullUrl);
                            return fullUrl;
                        }
                        // Fall back to a predicted URL if the sound is not listed
                        String baseUrl = VelneZaMod.getNpcRestClient().getBaseUrl();
                        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
                        String cleanName = soundId;
                        if (cleanName.contains(":"))
                            cleanName = cleanName.substring(cleanName.indexOf(':') + 1);
                        if (cleanName.contains("/"))
                            cleanName = cleanName.substring(cleanName.lastIndexOf('/') + 1);
                        return base + "/sounds/" + (cleanName.endsWith(".ogg") ? cleanName : cleanName + ".ogg");
                    });
        }

        // The HTTP request runs on HttpExecutor.INSTANCE. A status other than 200, or any
        // exception in this block, completes the future with null instead of an error.
        CompletableFuture<File> created = urlFuture.thenCompose(urlStr -> CompletableFuture.supplyAsync(() -> {
            try {
                VelneZaDiagnostics.info("[SoundManager] Resolved URL for {}: {}", soundId, urlStr);
                URL url = URI.create(urlStr).toURL();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // The 5 s timeouts apply separately to connecting and to each read.
                if (conn.getResponseCode() == 200) {
                    try (InputStream in = conn.getInputStream();
                            FileOutputStream out = new FileOutputStream(cachedFile)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1)
                            out.write(buffer, 0, read);
                    }
                    PRELOADED_SOUNDS.add(soundId);
                    return cachedFile;
                }
                VelneZaMod.LOGGER.error("[SoundManager] Download failed (HTTP {}): {}", conn.getResponseCode(),
                        urlStr);
            } catch (Exception e) {
                VelneZaMod.LOGGER.error("[SoundManager] Download error for {}: {}", soundId, e.getMessage());
                // A partly written file is deleted so that the exists check above does not reuse
                // it later.
                cachedFile.delete();
            }
            return null;
        }, HttpExecutor.INSTANCE));
        // If another caller registered a download first, that caller's future is returned instead
        // of this one.
        CompletableFuture<File> existing = SOUND_DOWNLOADS.putIfAbsent(soundId, created);
        if (existing != null)
            return existing;
        // remove(key, value) drops only this exact future, so a newer download for the same ID
        // keeps its entry.
        created.whenComplete((file, error) -> SOUND_DOWNLOADS.remove(soundId, created));
        return created;
    }

    /**
     * Returns null at once. When the file arrives, the sound is played through playLocalAt under
     * the original session and voiceInstance or actionInstance is updated then; a null file,
     * meaning a failed download, plays nothing.
     */
    private static class_1113 downloadAndPlayAt(String soundId, class_3419 category, float volume, String mode,
            float durationMin, float offsetSec, double x, double y, double z, boolean relative, String thisSessionId,
            String targetChannel) {
        getOrDownload(soundId).thenAccept(file -> {
            if (file != null) {
                class_310.method_1551().execute(() -> {
                    // Check if session is still valid
                    String currentSession = getChannelSession(targetChannel);
                    // The session is checked here and again when playLocalAt's own task runs.
                    if (!thisSessionId.equals(currentSession)) {
                        VelneZaDiagnostics.info("[SoundManager] Discarding download result for {} (session {} invalidated by {})", soundId, thisSessionId, currentSession);
                        return;
                    }
                    
                    // Gives the same velneza:cache ID that resolveForPlayback builds for the same
                    // file.
                    String safeName = file.getName().replace(".ogg", "");
                    class_2960 cacheId = class_2960.method_60655("velneza", "cache/" + safeName);
                    class_1113 playing = playLocalAt(cacheId, category, volume, mode, durationMin, offsetSec, x, y, z, relative, thisSessionId, targetChannel);
                    if (playing != null) {
                        if ("VOICE".equals(targetChannel))
                            voiceInstance = playing;
                        else if ("ACTION".equals(targetChannel))
                            actionInstance = playing;
                    }
                });
            }
        });
        return null;
    }

}
