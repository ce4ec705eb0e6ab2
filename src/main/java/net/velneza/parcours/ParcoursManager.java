/*
 * Runs the client side of a timed ring course as a state machine held entirely in static fields.
 * startParcours loads the rings, resets the HUD texts and asks the backend for the ring colour and
 * playlist; onClientTick, called once per client tick, then moves the state forward: the player
 * holds still in ring 0, a five-second countdown runs, the backend confirms a session, and the
 * rings are crossed in order until finishRace or failRace. After 100 ticks in FINISHED the manager
 * resets to IDLE. lifecycleGeneration is bumped at every transition that cancels pending work, and
 * each async callback compares the value it captured with the current one, together with the
 * course name, to drop itself when stale. The public hud* strings are the only output other code
 * reads for on-screen text.
 */
package net.velneza.parcours;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.velneza.client.gui.ActionBarNotificationQueue;
import net.velneza.sound.SoundManager;
import net.velneza.util.LanguageUtil;
import net.velneza.util.VelneZaDiagnostics;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Gère l'état du parcours client VelneZa.
 *
 * Machine à états :
 *   IDLE → WAITING_FOR_START → COUNTDOWN → RUNNING → FINISHED
 */
public class ParcoursManager {

    // ─── États ─────────────────────────────────────────────────────────────────

    public enum State {
        /**
         * No course is loaded: onClientTick returns after the big-message timer, and getElapsedMs
         * and getUpcomingRings return empty results.
         */
        IDLE,
        /**
         * Rings are loaded and the player must stay inside ring 0, mounted unless the course is a
         * jump course, for two seconds of ticks.
         */
        WAITING_FOR_START,
        /**
         * The five-second count runs; dismounting or leaving ring 0 sends the state back to
         * WAITING_FOR_START.
         */
        COUNTDOWN,
        /**
         * Entered only from the startSession callback; the timer runs and rings from index 1
         * onward are validated.
         */
        RUNNING,
        /**
         * The result is shown while finishedTicks counts down from 100, then resetParcours returns
         * to IDLE.
         */
        FINISHED
    }

    // ─── Champs d'état ─────────────────────────────────────────────────────────

    private static State          state              = State.IDLE;
    /**
     * Index 0 is the start circle. startParcours replaces this with a copy, but resetParcours
     * clears it in place, so a list obtained from getRings is emptied too.
     */
    private static List<RingData> rings              = new ArrayList<>();
    /**
     * Index of the ring to cross next: 0 while waiting, set to 1 at GO, so the number of rings
     * passed is nextRingIndex - 1.
     */
    private static int            nextRingIndex       = 0;
    private static long           startTimeMs         = 0;
    private static long           finishTimeMs        = 0;
    private static String         currentParcoursName = "";
    /**
     * Holds the previous player position so a ring crossed between two ticks is still detected; it
     * is reset wherever position continuity should not count, such as while dismounted.
     */
    private static final RingPassTracker RING_PASS_TRACKER = new RingPassTracker();
    /**
     * Captured together with trackedRaceWorld in startParcours; each tick compares them with the
     * current world to detect a world change.
     */
    private static String         trackedRaceDimension = "";
    private static class_638      trackedRaceWorld = null;
    /**
     * Set when GO triggers startSession so the request is sent once while the count sits at or
     * below zero; the callback also requires it to still be true.
     */
    private static boolean        startSessionPending = false;
    /**
     * False only when one of the course types trims to "jump", ignoring case; null type lists keep
     * it true.
     */
    private static boolean        vehicleRequired      = true;
    /**
     * Throttles the warning sound in warnVehicleRequired to once per 4000 ms.
     */
    private static long           lastVehicleWarningMs = 0L;
    /**
     * Incremented on start, reset, countdown abort, finish and fail; async replies and scheduled
     * music tasks capture it and return without effect if it has changed.
     */
    private static long           lifecycleGeneration = 0L;
    /**
     * Together with cachedResourcePackLoaded, limits the resource lookup to one every 10 seconds;
     * 0 means not checked yet.
     */
    private static long           lastResourcePackCheckMs = 0L;
    private static boolean        cachedResourcePackLoaded = false;
    /**
     * Cache key for getUpcomingRings; Integer.MIN_VALUE never equals a real index, so it forces a
     * recompute after start or reset.
     */
    private static int            cachedUpcomingRingIndex = Integer.MIN_VALUE;
    private static List<RingData> cachedUpcomingRings = List.of();

    /**
     * Lowered by 0.05 on each COUNTDOWN tick, so 20 ticks remove one second.
     */
    private static float          countdownSeconds    = 5.0f;
    /**
     * Raised by 0.05 on each tick inside ring 0 and zeroed on leaving it or dismounting.
     */
    private static float          inStartRingSeconds  = 0.0f;

    /**
     * 5 × 60 × 1000 = 300000 ms, used when no positive limit is given.
     */
    private static final long     DEFAULT_MAX_RACE_TIME_MS = 5 * 60 * 1000L;
    private static final float    COURSE_MUSIC_VOLUME = 0.35f;     // 35% pendant le parcours

    private static long maxRaceTimeMs = DEFAULT_MAX_RACE_TIME_MS;

    // ─── HUD ───────────────────────────────────────────────────────────────────

    public  static String        hudTimerText        = "";          // chrono en cours
    public  static String        hudStatusText       = "";          // "Ring 3/10" ou consigne de départ
    public  static String        hudCountdownText    = "";          // grand décompte au centre
    public  static String        hudBigMessage       = "";          // message de fin
    /**
     * Set to 140 by finishRace; each tick lowers it and clears hudBigMessage when it reaches zero.
     */
    private static int           bigMessageTicks     = 0;           // ticks restants pour afficher le message
    /**
     * Replaced by the backend's ring_color when the getParcours reply is still current.
     */
    private static String        activeRingColor     = "green";     // couleur des anneaux suivants

    // ─── Getters public ────────────────────────────────────────────────────────

    public static State getState()             { return state; }
    public static List<RingData> getRings()    { return rings; }
    public static int getNextRingIndex()       { return nextRingIndex; }
    public static String getCurrentParcoursName() { return currentParcoursName; }
    public static long getMaxRaceTimeMs() { return maxRaceTimeMs; }
    /**
     * Whole seconds, at least one: 300000 ms gives 300 s and "5min", 90000 ms gives "1:30", and
     * 400 ms rounds up to 1 s, shown as "0:01".
     */
    private static String formatLimit(long ms) {
        long seconds = Math.max(1L, ms / 1000L);
        return seconds % 60L == 0L ? (seconds / 60L) + "min" : String.format("%d:%02d", seconds / 60L, seconds % 60L);
    }
    public static String getActiveRingColor() { return activeRingColor; }

    /**
     * Temps écoulé depuis le départ en millisecondes.
     */
    public static long getElapsedMs() {
        // Before GO there is no start time, so 0 is returned; in FINISHED the value is frozen at
        // finishTimeMs, and otherwise it is measured live from the monotonic clock.
        if (state == State.IDLE || state == State.WAITING_FOR_START || state == State.COUNTDOWN) return 0L;
        if (state == State.FINISHED) return finishTimeMs - startTimeMs;
        return VelneZaTime.monotonicMillis() - startTimeMs;
    }

    // ─── Playlist du parcours ──────────────────────────────────────────────────
    private static java.util.List<String> currentPlaylist = new ArrayList<>();
    private static int currentPlaylistTrackIndex = 0;
    /**
     * Assigned inside the task scheduled by playCurrentPlaylistTrack, so it stays null for a while
     * after a track is requested.
     */
    private static class_1113 activeMusicInstance = null;
    /**
     * True once a track has been requested; RUNNING uses it to step to the next track when
     * playback ends, and stopPlaylist clears it so a still-scheduled play task gives up.
     */
    private static boolean playlistTrackRequested = false;
    private static final String PARCOURS_MUSIC_CHANNEL = "PARCOURS_MUSIC";
    /**
     * Passed to SoundManager.isChannelPending so a channel start still in progress for up to 15 s
     * is not taken as finished.
     */
    private static final long PLAYLIST_ASYNC_GRACE_MS = 15_000L;

    /**
     * Music counts as playing if the manager's own instance is reported active by method_4877, or
     * if SoundManager reports the parcours channel as playing.
     */
    public static boolean isMusicPlaying() {
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1483() == null) return false;
        return (activeMusicInstance != null && client.method_1483().method_4877(activeMusicInstance))
                || SoundManager.isChannelPlaying(PARCOURS_MUSIC_CHANNEL);
    }

    /**
     * The result is cached for 10 seconds; a missing client or resource manager, or any exception,
     * counts as not loaded. The first call always checks because lastResourcePackCheckMs starts at
     * 0.
     */
    public static boolean isVelnezaResourcePackLoaded() {
        long now = VelneZaTime.monotonicMillis();
        if (lastResourcePackCheckMs > 0 && now - lastResourcePackCheckMs < 10_000) {
            return cachedResourcePackLoaded;
        }
        lastResourcePackCheckMs = now;
        try {
            class_310 mc = class_310.method_1551();
            if (mc == null || mc.method_1478() == null) {
                cachedResourcePackLoaded = false;
                return false;
            }
            
            // La présence d'un fichier connu indique que le pack de ressources est chargé.
            class_2960 testId = class_2960.method_60655("poketunes", "sounds/music/menu/season_15_vf-anime_pokemon.ogg");
            // The pack counts as loaded exactly when method_14486 returns a present value for this
            // one identifier.
            cachedResourcePackLoaded = mc.method_1478().method_14486(testId).isPresent();
        } catch (Exception e) {
            cachedResourcePackLoaded = false;
        }
        return cachedResourcePackLoaded;
    }

    // ─── Démarrage d'un parcours ───────────────────────────────────────────────

    public static void startParcours(String name, List<RingData> ringList) {
        // Uses the five-minute default and no course types, so a mount is required.
        startParcours(name, ringList, DEFAULT_MAX_RACE_TIME_MS);
    }

    public static void startParcours(String name, List<RingData> ringList, long maxTimeMs) {
        // An empty type list matches no "jump" entry, so vehicleRequired ends up true.
        startParcours(name, ringList, maxTimeMs, List.of());
    }

    /**
     * Parcours of type {@code jump} do not require the player to be in a vehicle.
     */
    public static void startParcours(String name, List<RingData> ringList, long maxTimeMs, List<String> parcoursTypes) {
        // Music from a previous course is stopped and the generation bumped before anything else,
        // so replies and play tasks for the earlier course are dropped.
        stopPlaylist();
        lifecycleGeneration++;
        // A zero or negative limit falls back to DEFAULT_MAX_RACE_TIME_MS.
        maxRaceTimeMs = maxTimeMs > 0 ? maxTimeMs : DEFAULT_MAX_RACE_TIME_MS;
        // Example: ["race", " Jump "] trims to "Jump", matches ignoring case, and gives false;
        // null entries are skipped by the filter.
        vehicleRequired = parcoursTypes == null || parcoursTypes.stream()
                .filter(Objects::nonNull)
                .noneMatch(type -> "jump".equalsIgnoreCase(type.trim()));
        lastVehicleWarningMs = 0L;
        currentParcoursName = name;
        // Copied so that later changes to the caller's list do not alter the course.
        rings               = new ArrayList<>(ringList);
        nextRingIndex       = 0;
        cachedUpcomingRingIndex = Integer.MIN_VALUE;
        cachedUpcomingRings = List.of();
        state               = State.WAITING_FOR_START;
        hudStatusText       = LanguageUtil.isEnglish()
                ? "§e➜ Head to the starting circle!"
                : "§e➜ Rendez-vous au cercle de départ !";
        hudTimerText        = "";
        hudCountdownText    = "";
        hudBigMessage       = "";
        bigMessageTicks     = 0;
        inStartRingSeconds  = 0.0f;
        countdownSeconds    = 5.0f;
        RING_PASS_TRACKER.reset();
        class_310 currentClient = class_310.method_1551();
        // The world and dimension at start become the reference for the world-change check in
        // onClientTick.
        trackedRaceWorld = currentClient == null ? null : currentClient.field_1687;
        trackedRaceDimension = trackedRaceWorld == null ? "" : trackedRaceWorld.method_27983().method_29177().toString();
        startSessionPending = false;
        activeRingColor     = "green";

        // Récupérer les infos du parcours (couleur anneau + playlist)
        currentPlaylist.clear();
        // The reply is applied only if the generation, the non-IDLE state and the course name all
        // still match what was captured here.
        long requestGeneration = lifecycleGeneration;
        String requestedParcours = currentParcoursName;
        BackendApi.getParcours(name, data -> {
            if (data == null
                    || !ParcoursLifecyclePolicy.requestIsCurrent(requestGeneration, lifecycleGeneration,
                            state != State.IDLE, requestedParcours, currentParcoursName)) {
                return;
            }
            if (data.has("ring_color") && !data.get("ring_color").isJsonNull()) {
                activeRingColor = data.get("ring_color").getAsString();
            }
            // Only primitive entries are read as sound ids; objects and nested arrays are skipped.
            if (data.has("playlist") && data.get("playlist").isJsonArray()) {
                for (JsonElement elem : data.getAsJsonArray("playlist")) {
                    if (elem.isJsonPrimitive()) {
                        currentPlaylist.add(elem.getAsString());
                    }
                }
            }
        });
    }

    // décompte entre FINISHED et IDLE (en ticks)
    private static int finishedTicks = 0;

    /** Reset total de l'état. */
    public static void resetParcours() {
        // maxRaceTimeMs and vehicleRequired are left as they are because startParcours always sets
        // them again; the generation bump cancels every pending callback.
        stopPlaylist();
        state                = State.IDLE;
        rings.clear();
        nextRingIndex        = 0;
        cachedUpcomingRingIndex = Integer.MIN_VALUE;
        cachedUpcomingRings = List.of();
        hudTimerText         = "";
        hudStatusText        = "";
        hudCountdownText     = "";
        hudBigMessage        = "";
        finishedTicks        = 0;
        activeRingColor      = "green";
        RING_PASS_TRACKER.reset();
        trackedRaceDimension = "";
        trackedRaceWorld = null;
        startSessionPending = false;
        lifecycleGeneration++;
    }

    public static void stopParcours() {
        // Only RUNNING has a session confirmed by the backend, so only then is it aborted before
        // the reset.
        if (state == State.RUNNING) BackendApi.abortSession(currentParcoursName);
        resetParcours();
    }

    // ─── Playlist logic ────────────────────────────────────────────────────────

    private static void startPlaylistForCurrentParcours() {
        if (currentPlaylist.isEmpty()) return;
        if (!isVelnezaResourcePackLoaded()) {
            VelneZaDiagnostics.info("[Parcours] Velneza resource pack not loaded. Custom music disabled.");
            return;
        }

        // Restarts at the first track and clears the flag so that the first play is not counted as
        // a finished track.
        currentPlaylistTrackIndex = 0;
        playlistTrackRequested = false;
        SoundManager.muteMusic();
        playCurrentPlaylistTrack();
    }

    /**
     * Stops whatever is playing and schedules the current track on the client executor. An
     * out-of-range index wraps to 0, so stepping past the last track loops the playlist: with
     * three tracks, index 3 becomes 0.
     */
    private static void playCurrentPlaylistTrack() {
        if (currentPlaylist == null || currentPlaylist.isEmpty()) return;
        if (currentPlaylistTrackIndex < 0 || currentPlaylistTrackIndex >= currentPlaylist.size()) {
            currentPlaylistTrackIndex = 0;
        }
        String soundId = currentPlaylist.get(currentPlaylistTrackIndex);
        if (soundId == null || soundId.trim().isEmpty()) return;

        class_310 mc = class_310.method_1551();
        if (mc == null) return;

        // Both the SoundManager channel and the manager's own instance are stopped before the new
        // request, so two tracks never overlap.
        SoundManager.stopChannel(PARCOURS_MUSIC_CHANNEL);
        class_1113 previous = activeMusicInstance;
        activeMusicInstance = null;
        if (previous != null && mc.method_1483() != null) {
            mc.method_1483().method_4870(previous);
        }
        // Set before scheduling so the RUNNING tick sees a request in flight, and so stopPlaylist
        // can cancel the task by clearing it.
        playlistTrackRequested = true;
        long requestGeneration = lifecycleGeneration;
        String requestedParcours = currentParcoursName;
        mc.execute(() -> {
            // The task runs later, so it checks again that the same course is still RUNNING in the
            // same generation.
            if (!ParcoursLifecyclePolicy.requestIsCurrent(requestGeneration, lifecycleGeneration,
                    state == State.RUNNING, requestedParcours, currentParcoursName)) {
                return;
            }
            if (!playlistTrackRequested) return;
            try {
                // SoundManager is tried first; a null result falls back to a looping sound
                // instance built here from the id.
                activeMusicInstance = SoundManager.playParcoursMusicById(
                        soundId.trim(), COURSE_MUSIC_VOLUME, "LOOP_TIME", 0.0f, 0.0f);
                if (activeMusicInstance == null) {
                    String cleanId = soundId.trim().toLowerCase();
                    class_2960 id;
                    // The id is lowercased and split at its first colon: "a:b:c" gives namespace
                    // "a" and path "b:c"; with no colon the namespace used by the pack check is
                    // taken.
                    if (cleanId.contains(":")) {
                        String[] parts = cleanId.split(":", 2);
                        id = class_2960.method_60655(parts[0], parts[1]);
                    } else {
                        id = class_2960.method_60655("poketunes", cleanId);
                    }
                    activeMusicInstance = new class_1109(
                            id, class_3419.field_15253, COURSE_MUSIC_VOLUME,
                            1.0f, class_5819.method_43047(), true, 0,
                            class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true
                    );
                    if (mc.method_1483() != null) mc.method_1483().method_4873(activeMusicInstance);
                }
            } catch (Throwable t) {
                ParcoursMod.LOGGER.warn("[Parcours] Cannot play music track '" + soundId + "': " + t.getMessage());
                activeMusicInstance = null;
            }
        });
    }

    /**
     * Can be called from any state. The reference is cleared right away, but the instance's own
     * stop is deferred to the client executor. The track index and the list are cleared, and the
     * muted game music is restored.
     */
    private static void stopPlaylist() {
        class_1113 toStop = activeMusicInstance;
        activeMusicInstance = null;
        SoundManager.stopChannel(PARCOURS_MUSIC_CHANNEL);
        if (toStop != null) {
            class_310 mc = class_310.method_1551();
            if (mc != null) {
                mc.execute(() -> {
                    try {
                        if (mc.method_1483() != null) {
                            mc.method_1483().method_4870(toStop);
                        }
                    } catch (Throwable ignored) {}
                });
            }
        }
        playlistTrackRequested = false;
        currentPlaylistTrackIndex = 0;
        currentPlaylist.clear();
        SoundManager.unmuteMusic();
    }

    // ─── Tick client ───────────────────────────────────────────────────────────

    public static void onClientTick(class_310 client) {

        // Mise à jour du compteur du message grand affichage
        if (bigMessageTicks > 0) {
            bigMessageTicks--;
            if (bigMessageTicks == 0) hudBigMessage = "";
        }

        // Countdown post-fin → retour IDLE
        if (state == State.FINISHED) {
            // Only a positive count runs down, and the reset happens exactly on the tick it
            // reaches zero.
            if (finishedTicks > 0) {
                finishedTicks--;
                if (finishedTicks == 0) resetParcours();
            }
            return;
        }

        if (state == State.IDLE) return;

        class_746 player = client.field_1724;
        if (player == null) return;

        final class_243 pos = player.method_19538();
        String currentRaceDimension = client.field_1687 == null ? "" : client.field_1687.method_27983().method_29177().toString();
        // Leaving the starting world or dimension ends the course through stopParcours and tells
        // the player in chat.
        if (ParcoursLifecyclePolicy.worldChanged(state != State.IDLE, trackedRaceWorld, client.field_1687,
                trackedRaceDimension, currentRaceDimension)) {
            leaveForWorldChange(player);
            return;
        }

        switch (state) {

            // ── Attente du joueur au cercle de départ ──────────────────────────
            case WAITING_FOR_START -> {
                // With no rings the state waits indefinitely.
                if (rings.isEmpty()) break;
                // Without a mount the wait restarts and the tracker is moved to the current
                // position, so no crossing spans the dismounted stretch.
                if (vehicleRequired && !isRiding(player)) {
                    // Le départ ne peut être validé que sur une monture.
                    inStartRingSeconds = 0.0f;
                    RING_PASS_TRACKER.reset(pos);
                    break;
                }

                RingData startRing = rings.get(0);
                if (startRing.isInsideStart(pos, 0.4)) {
                    // About 40 ticks in a row inside the circle reach 2.0 and switch to COUNTDOWN;
                    // the HUD shows the time left to one decimal.
                    inStartRingSeconds += 0.05f;
                    if (inStartRingSeconds >= 2.0f) {
                        // Passage vers le décompte !
                        state = State.COUNTDOWN;
                        countdownSeconds = 5.0f;
                    } else {
                        hudStatusText = (LanguageUtil.isEnglish() ? "§eStay in the circle... (" : "§eRestez dans le cercle... (")
                                + String.format("%.1f", 2.0f - inStartRingSeconds) + "s)";
                    }
                } else {
                    // Toute sortie du cercle remet l'attente à zéro.
                    if (inStartRingSeconds > 0) {
                        player.method_18800(0, player.method_18798().field_1351, 0); // stoppe l'élan
                        hudStatusText = LanguageUtil.isEnglish()
                                ? "§c§lRETURN TO THE CIRCLE!"
                                : "§c§lRETOURNEZ DANS LE CERCLE !";
                    } else {
                        hudStatusText = LanguageUtil.isEnglish()
                                ? "§e➜ Head to the starting circle!"
                                : "§e➜ Rendez-vous au cercle de départ !";
                    }
                    inStartRingSeconds = 0.0f;
                }
            }

            // ── Décompte 5...4...3...2...1...GO! ──────────────────────────────
            case COUNTDOWN -> {
                // Dismounting cancels the countdown. Bumping the generation and clearing
                // startSessionPending makes any startSession reply still pending do nothing.
                if (vehicleRequired && !isRiding(player)) {
                    state = State.WAITING_FOR_START;
                    hudCountdownText = "";
                    inStartRingSeconds = 0.0f;
                    startSessionPending = false;
                    lifecycleGeneration++;
                    RING_PASS_TRACKER.reset(pos);
                    return;
                }
                RingData countdownRing = rings.get(0);

                // The same 0.4 tolerance as the waiting phase decides whether the player is still
                // in the circle.
                if (!countdownRing.isInsideStart(pos, 0.4)) {
                    // Sortie du cercle pendant le décompte : retour à l'attente.
                    state = State.WAITING_FOR_START;
                    hudCountdownText = "";
                    inStartRingSeconds = 0.0f;
                    startSessionPending = false;
                    lifecycleGeneration++;
                    player.method_18800(0, player.method_18798().field_1351, 0);
                    hudStatusText = LanguageUtil.isEnglish()
                            ? "§c§lRETURN TO THE CIRCLE!"
                            : "§c§lRETOURNEZ DANS LE CERCLE !";
                    return;
                }

                // Each countdown tick stops the player's momentum again, so they stay in place
                // until GO.
                player.method_18800(0, player.method_18798().field_1351, 0);

                // Comparing the ceiling before and after the step finds second boundaries: going
                // from about 4.05 to 4.00 drops the ceiling from 5 to 4 and plays the tick sound,
                // while the HUD shows lastSec.
                int lastSec = (int) Math.ceil(countdownSeconds);
                countdownSeconds -= 0.05f;
                int newSec = (int) Math.ceil(countdownSeconds);

                // At zero the state stays COUNTDOWN and keeps showing GO until the backend
                // confirms the session; the flag keeps later ticks from sending the request again.
                if (countdownSeconds <= 0) {
                    hudCountdownText = LanguageUtil.isEnglish() ? "§a§lGO!" : "§a§lC'EST PARTI !";
                    if (!startSessionPending) {
                        startSessionPending = true;
                        long requestGeneration = lifecycleGeneration;
                        String requestedParcours = currentParcoursName;
                        player.method_5783(class_3417.field_14709, 1.0f, 1.0f);
                        player.method_5783(
                                class_3417.field_14622.comp_349(),
                                1.0f,
                                2.0f
                        );
                        // La course ne démarre qu'une fois la session confirmée par le backend.
                        BackendApi.startSession(requestedParcours, () -> {
                            // The callback is dropped if the countdown was cancelled, the
                            // generation changed, the state moved on or another course was started
                            // meanwhile.
                            if (!startSessionPending || requestGeneration != lifecycleGeneration
                                    || state != State.COUNTDOWN
                                    || !requestedParcours.equals(currentParcoursName)) {
                                return;
                            }
                            startSessionPending = false;
                            startTimeMs = VelneZaTime.monotonicMillis();
                            // Index 1 because ring 0 is the start circle, and the tracker starts
                            // from the player's position at confirmation.
                            nextRingIndex = 1;
                            RING_PASS_TRACKER.reset(player.method_19538());
                            state = State.RUNNING;

                            // If the policy already reports the course complete for this ring
                            // count, the race finishes at once and no music starts.
                            if (ParcoursLifecyclePolicy.classicCourseFinished(nextRingIndex, rings.size())) {
                                finishRace();
                            } else {
                                startPlaylistForCurrentParcours();
                            }
                        });
                    }
                } else {
                    hudCountdownText = (LanguageUtil.isEnglish() ? "§6§lStarting in: §f" : "§6§lDépart dans : §f") + lastSec + "s";
                    if (newSec < lastSec && newSec >= 1) {
                        player.method_5783(
                                class_3417.field_14622.comp_349(),
                                0.8f, 1.0f
                        );
                    }
                }
            }

            // ── Course en cours ────────────────────────────────────────────────
            case RUNNING -> {
                // Forcer la playlist si elle ne joue pas, mais seulement si la RP est chargée
                if (!currentPlaylist.isEmpty() && isVelnezaResourcePackLoaded()) {
                    if (!isMusicPlaying()) {
                        if (!SoundManager.isChannelPending(
                                PARCOURS_MUSIC_CHANNEL, PLAYLIST_ASYNC_GRACE_MS)) {
                            if (playlistTrackRequested) {
                                currentPlaylistTrackIndex++;
                            }
                            playCurrentPlaylistTrack();
                        }
                    }
                }

                long elapsed = getElapsedMs();
                hudTimerText      = formatTime(elapsed);
                hudCountdownText  = "";

                // Counts rings passed against all rings, start included: nextRingIndex 4 with 10
                // rings shows "3 / 10".
                int displayPassed = Math.max(0, nextRingIndex - 1);
                int displayTotal  = rings.size();

                hudStatusText = (LanguageUtil.isEnglish() ? "§aRing: §f" : "§aCercle : §f") 
                        + displayPassed 
                        + "§a / §f" + displayTotal;

                // Time limit exceeded
                if (elapsed > maxRaceTimeMs) {
                    String limit = formatLimit(maxRaceTimeMs);
                    failRace(LanguageUtil.isEnglish()
                            ? "§cTime expired! (" + limit + " limit)"
                            : "§cTemps écoulé ! (Limite " + limit + ")");
                    return;
                }

                // While dismounted no ring is validated, and the tracker restarts from the current
                // position so that movement is never credited.
                if (vehicleRequired && !isRiding(player)) {
                    RING_PASS_TRACKER.reset(pos);
                    warnVehicleRequired(player);
                    return;
                }

                // Validate, in order, every ring crossed since the last tick.
                while (state == State.RUNNING
                        && ParcoursLifecyclePolicy.hasRemainingClassicRing(nextRingIndex, rings.size())) {
                    RingData next = rings.get(nextRingIndex);
                    class_243 crossing = RING_PASS_TRACKER.findCrossing(next, pos);
                    if (crossing == null) {
                        RING_PASS_TRACKER.advance(pos);
                        break;
                    }
                    RING_PASS_TRACKER.accept(crossing);
                    validateRing();
                }
            }
        }
    }

    // ─── Validation d'un anneau ────────────────────────────────────────────────

    private static void validateRing() {
        // passed is clamped to 0..rings.size(); the backend is told about progress only when the
        // first ring after the start is passed.
        nextRingIndex++;
        int passed = Math.max(0, Math.min(rings.size(), nextRingIndex - 1));

        // Signaler la progression au backend
        if (passed == 1) {
            BackendApi.reportProgress(
                    currentParcoursName,
                    passed,
                    !vehicleRequired || isRiding(class_310.method_1551().field_1724)
            );
        }

        class_310 mc = class_310.method_1551();
        // Either ends the race or plays the intermediate validation sound.
        if (ParcoursLifecyclePolicy.classicCourseFinished(nextRingIndex, rings.size())) {
            finishRace();
        } else {
            // Son de validation intermédiaire
            if (mc.field_1724 != null) {
                mc.field_1724.method_5783(class_3417.field_14627, 0.6f, 1.2f);
            }
        }
    }

    /**
     * Ends the race as a failure: the backend session is aborted, the timer freezes at
     * finishTimeMs, the reason replaces the status line, and the 100-tick return to IDLE begins.
     */
    private static void failRace(String reason) {
        BackendApi.abortSession(currentParcoursName);
        state = State.FINISHED;
        startSessionPending = false;
        lifecycleGeneration++;
        stopPlaylist();
        finishTimeMs = VelneZaTime.monotonicMillis();
        hudStatusText = reason;
        // 100 ticks in FINISHED before resetParcours runs.
        finishedTicks = 100;
        VelneZaDiagnostics.info("[Parcours] Échec : " + reason);
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_5783(class_3417.field_15008, 1.0f, 0.8f);
        }
    }

    // ─── Fin du parcours ───────────────────────────────────────────────────────

    private static void finishRace() {
        // Entering FINISHED and bumping the generation first stops the RUNNING loop and any
        // pending music task before the result is sent.
        state       = State.FINISHED;
        startSessionPending = false;
        lifecycleGeneration++;
        stopPlaylist();
        finishTimeMs = VelneZaTime.monotonicMillis();

        long elapsed = finishTimeMs - startTimeMs;
        hudTimerText = formatTime(elapsed);
        hudStatusText = (LanguageUtil.isEnglish() ? "§6★ FINISHED! §f" : "§6★ FINI ! §f") + formatTime(elapsed);
        finishedTicks = 100;
        // The 140-tick big-message window runs separately from the 100-tick return to IDLE.
        bigMessageTicks = 140;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_5783(class_3417.field_14709, 1.0f, 1.0f);
        }

        // Envoyer le temps au backend
        BackendApi.submitRun(
                currentParcoursName,
                elapsed,
                !vehicleRequired || isRiding(mc.field_1724),
                rings.size(),
                resp -> {
                    // A reply is used only if it has "rank"; "points" is then read without a
                    // presence check.
                    if (resp != null && resp.has("rank")) {
                        int rank = resp.get("rank").getAsInt();
                        int pts  = resp.get("points").getAsInt();
                        boolean isRecord = resp.has("isRecord") && resp.get("isRecord").getAsBoolean();

                        // Message de célébration selon le rang
                        String title;
                        // Ranks 1–3 get the title, fireworks and an extra sound; ranks 4–5 the
                        // title and fireworks; other ranks show a personal-best or plain finish
                        // title.
                        if (rank <= 3) {
                            title = LanguageUtil.isEnglish() ? "§e§lTOP " + rank + " REACHED!" : "§e§lTOP " + rank + " ATTEINT !";
                            spawnCelebrateFireworks();
                            if (mc.field_1724 != null) mc.field_1724.method_5783(class_3417.field_15195, 1.0f, 1.0f);
                        } else if (rank <= 5) {
                            title = LanguageUtil.isEnglish() ? "§e§lTOP " + rank + " REACHED!" : "§e§lTOP " + rank + " ATTEINT !";
                            spawnCelebrateFireworks();
                        } else if (isRecord) {
                            title = LanguageUtil.isEnglish() ? "§b§lPERSONAL BEST!" : "§b§lRECORD PERSONNEL !";
                        } else {
                            title = LanguageUtil.isEnglish() ? "§a§lCOURSE FINISHED!" : "§a§lPARCOURS FINIS !";
                        }

                        hudBigMessage = title + "\n§f§l" + formatTime(elapsed);
                        // The points line is added only for a positive value.
                        if (pts > 0) hudBigMessage += "\n§a+" + pts + " pts";
                        
                        // --- Système d'Expérience d'Exploration ---
                        int xpGranted = resp.has("xpGranted") ? resp.get("xpGranted").getAsInt() : 0;
                        int xpBonus   = resp.has("xpBonus")   ? resp.get("xpBonus").getAsInt()   : 0;
                        boolean firstRun    = resp.has("isFirstCompletion") && resp.get("isFirstCompletion").getAsBoolean();
                        boolean eventActive = resp.has("eventActive") && resp.get("eventActive").getAsBoolean();
                        
                        // The chat line and the XP notification appear only when some XP was
                        // granted and a player exists; the event and first-completion tags apply
                        // only to the granted part.
                        if ((xpGranted > 0 || xpBonus > 0) && mc.field_1724 != null) {
                            StringBuilder chatMsg = new StringBuilder();
                            if (xpGranted > 0) {
                                chatMsg.append(LanguageUtil.isEnglish()
                                        ? "§a✨ §l+" + xpGranted + " Course XP§r"
                                        : "§a✨ §l+" + xpGranted + " XP Parcours§r");
                                if (eventActive) {
                                    chatMsg.append(LanguageUtil.isEnglish()
                                            ? " §6[×2 Event]§r" : " §6[×2 Événement]§r");
                                }
                                if (firstRun) {
                                    chatMsg.append(LanguageUtil.isEnglish()
                                            ? " §7(1st completion)§r" : " §7(1ère complétion)§r");
                                }
                            }
                            if (xpBonus > 0) {
                                if (chatMsg.length() > 0) chatMsg.append("  ");
                                chatMsg.append(LanguageUtil.isEnglish()
                                        ? "§e⭐ +" + xpBonus + " XP §lBonus Top" + rank + "§r §7(Explorer)§r"
                                        : "§e⭐ +" + xpBonus + " XP §lBonus Top" + rank + "§r §7(Explorateur)§r");
                            }
                            mc.field_1724.method_7353(class_2561.method_30163(chatMsg.toString()), false);

                            String sourceFr = "Parcours · Explorateur" + (eventActive ? " [×2 Événement]" : "");
                            String sourceEn = "Course · Explorer" + (eventActive ? " [×2 Event]" : "");
                            // The key combines the course name and the elapsed time, and the
                            // amount shown is xpGranted + xpBonus.
                            ActionBarNotificationQueue.showXp(
                                "parcours:xp:" + currentParcoursName + ":" + elapsed,
                                xpGranted + xpBonus,
                                sourceFr,
                                sourceEn
                            );
                        }
                    } else {
                        // A null reply or one without "rank" still shows the finish title with the
                        // time.
                        hudBigMessage = (LanguageUtil.isEnglish() ? "§a§lCOURSE FINISHED!\n§f§l" : "§a§lPARCOURS FINIS !\n§f§l") + formatTime(elapsed);
                    }
                }
        );
    }

    // ─── Utilitaires et effets ─────────────────────────────────────────────────

    private static void leaveForWorldChange(class_746 player) {
        // Does nothing in IDLE; otherwise it stops the course, which aborts the backend session
        // only if RUNNING, then posts a chat message.
        if (state == State.IDLE) return;
        stopParcours();
        if (player != null) {
            player.method_7353(class_2561.method_43470(LanguageUtil.isEnglish()
                    ? "§e[Parcours] World changed: you left the course."
                    : "§e[Parcours] Changement de monde : vous avez quitté le parcours."), false);
        }
    }

    private static boolean isRiding(class_746 player) {
        // Le joueur doit être sur une monture distincte de lui-même.
        return player != null && player.method_5765()
                && player.method_5668() != player;
    }

    private static void warnVehicleRequired(class_746 player) {
        // The HUD warning is rewritten on every call, but the sound plays at most once every 4000
        // ms.
        long now = VelneZaTime.monotonicMillis();
        if (player == null) return;
        hudStatusText = LanguageUtil.isEnglish()
                ? "§cA mount is required for this course!"
                : "§cUne monture est obligatoire pour ce parcours !";
        if (now - lastVehicleWarningMs < 4_000L) return;
        lastVehicleWarningMs = now;
        player.method_5783(class_3417.field_15008, 0.45f, 1.25f);
    }

    /**
     * Draws 20 particles within ±2 blocks horizontally and 1 to 4 blocks above the player, each
     * with a random sideways speed of up to ±0.25 and an upward speed of 0.5.
     */
    private static void spawnCelebrateFireworks() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) return;

        class_243 p = mc.field_1724.method_19538();

        // Feux d'artifice de particules autour du joueur
        for (int i = 0; i < 20; i++) {
            mc.field_1687.method_8406(
                    class_2398.field_11248,
                    p.field_1352 + (Math.random() - 0.5) * 4,
                    p.field_1351 + 1 + Math.random() * 3,
                    p.field_1350 + (Math.random() - 0.5) * 4,
                    (Math.random() - 0.5) * 0.5,
                    0.5,
                    (Math.random() - 0.5) * 0.5
            );
        }
    }

    // ─── Calcul des points selon le temps ─────────────────────────────────────

    private static int computePoints(long ms) {
        if (ms < 15_000)  return 150;
        if (ms < 30_000)  return 100;
        if (ms < 60_000)  return 75;
        if (ms < 120_000) return 50;
        return 25;
    }

    // ─── Formatage du temps ────────────────────────────────────────────────────

    public static String formatTime(long ms) {
        // Minutes, seconds and hundredths, with minutes not capped: 83456 ms gives 1, 23 and 45,
        // shown as "01:23:45".
        long minutes = ms / 60_000;
        long seconds = (ms % 60_000) / 1_000;
        long centis  = (ms % 1_000) / 10;
        return String.format("%02d:%02d:%02d", minutes, seconds, centis);
    }

    // ─── Utilitaire : anneaux suivants (pour le rendu 3D) ─────────────────────

    /** Retourne les N prochains anneaux à afficher (max 3). */
    public static List<RingData> getUpcomingRings() {
        // Up to three rings starting at nextRingIndex, returned as an immutable copy and
        // recomputed only when the index changes. In WAITING_FOR_START and COUNTDOWN the index is
        // 0, so the start ring is included.
        if (state == State.IDLE || state == State.FINISHED) return List.of();
        if (cachedUpcomingRingIndex != nextRingIndex) {
            if (rings.isEmpty() || nextRingIndex < 0 || nextRingIndex >= rings.size()) {
                cachedUpcomingRings = List.of();
            } else {
                int count = Math.min(3, rings.size() - nextRingIndex);
                List<RingData> upcoming = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    upcoming.add(rings.get(nextRingIndex + i));
                }
                cachedUpcomingRings = List.copyOf(upcoming);
            }
            cachedUpcomingRingIndex = nextRingIndex;
        }
        return cachedUpcomingRings;
    }

    /**
     * Vrai pour le premier ou le dernier anneau du parcours.
     */
    public static boolean isStartFinishRing(RingData ring) {
        // Compares by identity, so only the exact RingData objects at the first and last positions
        // match, not equal copies.
        return ring != null && !rings.isEmpty()
                && (ring == rings.get(0) || ring == rings.get(rings.size() - 1));
    }
}
