/*
 * Drives every sound of the Loup-Garou minigame on the client from static state shared across its
 * methods. updateSounds is fed the current status, phase and subPhase, and starts or stops three
 * looping layers: a waiting ambience, the game OST and a quieter night ambience. One-shot effects
 * play immediately, but narrator voice lines are only queued by playVoiceIfExists or
 * playNarratorSound. They actually play when tick runs, one at a time and never while the intro
 * instance is still playing. stopAll and clearVoiceQueue drop all tracked instances and reset the
 * de-duplication state.
 */
package net.velneza.loupgarou;

import java.util.ArrayDeque;
import java.util.Deque;

import net.velneza.config.VelneZaConfig;
import net.velneza.sound.ModSounds;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/**
 * Centralized sound manager for the Loup-Garou minigame.
 * Handles background loops (waiting music, game OST, night ambiance)
 * and one-shot game events (night start, goat horn, intro, rooster).
 */
public class LoupGarouSoundManager {

    // Active loop instances
    private static class_1113 waitingLoop = null;
    private static class_1113 gameOST = null;
    /**
     * True when the current OST instance was built at the lowered intro volume, so updateSounds
     * knows to rebuild it once the intro ends.
     */
    private static boolean gameOSTMuted = false;
    private static class_1113 nightLoop = null;
    private static class_1113 introInstance = null;

    private static boolean musicStopped = false;

    // Sequential queue for narrator voice (to prevent overlapping audio)
    private static final Deque<class_3414> narratorVoiceQueue = new ArrayDeque<>();
    /**
     * Voice line currently playing from the queue; while non-null, tick starts nothing new.
     */
    private static class_1113 currentNarratorVoiceInstance = null;
    private static long narratorVoiceStartedAt = 0L;
    /**
     * Last line accepted by playVoiceIfExists and when, used to drop repeats within 1500 ms.
     */
    private static class_3414 lastQueuedVoiceEvent = null;
    private static long lastQueuedVoiceTime = 0L;

    // -------------------------------------------------------------------------
    // Main update (manages waiting loop, OST and night ambiance)
    // -------------------------------------------------------------------------

    public static void updateSounds(String status, String phase, String subPhase) {
        class_310 client = class_310.method_1551();
        if (client == null) return;

        // 1. Waiting loop
        if ("finished".equals(status) || "".equals(status)) {
            stopWaitingLoop();
        } else {
            // A loop is rebuilt when it was never made or has stopped playing, so this check also
            // restarts loops that were stopped elsewhere.
            if (waitingLoop == null || !client.method_1483().method_4877(waitingLoop)) {
                waitingLoop = createLoop(ModSounds.LG_CREEPY_AMBIENT, 0.15f);
                playIfPossible(client, waitingLoop);
            }
        }

        // 2. OST (night roles and day)
        boolean gameStarted = !"waiting".equals(status) && !"finished".equals(status) && !"".equals(status);
        if (gameStarted) {
            // Lower OST volume while intro is playing
            float ostVolume = 0.35f;
            if (introInstance != null && client.method_1483().method_4877(introInstance)) {
                ostVolume = 0.10f; // strongly muted for intro
            }
            // Rebuild the OST at its normal level once the intro is over
            if (gameOSTMuted && ostVolume > 0.10f) stopGameOST();

            if (gameOST == null || !client.method_1483().method_4877(gameOST)) {
                gameOST = createLoop(ModSounds.LG_OST, ostVolume);
                // Only a freshly built OST sets the flag, so an OST already playing at 0.35 is
                // never lowered by an intro that starts later.
                gameOSTMuted = ostVolume <= 0.10f;
                playIfPossible(client, gameOST);
            }
        } else {
            stopGameOST();
        }

        // 3. Night ambiance
        if ("night".equals(phase)) {
            // The night layer reuses the waiting ambience sound at 0.08, so at night it plays on
            // top of the 0.15 waiting loop.
            if (nightLoop == null || !client.method_1483().method_4877(nightLoop)) {
                nightLoop = createLoop(ModSounds.LG_CREEPY_AMBIENT, 0.08f);
                playIfPossible(client, nightLoop);
            }
        } else {
            stopNightLoop();
        }
    }

    // -------------------------------------------------------------------------
    // One-shot sounds
    // -------------------------------------------------------------------------

    public static void playNightStart() {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        try {
            // Played as a relative sound at offset 0,0,0, so it is heard at the listener rather
            // than at a world position; errors are swallowed.
            client.method_1483().method_4873(new class_1109(
                ModSounds.LG_WEREWOLF_HOWL.method_14833(),
                class_3419.field_15246,
                1.0f, 1.0f,
                class_5819.method_43047(),
                false, 0,
                class_1113.class_1114.field_5478,
                0.0, 0.0, 0.0,
                true // relative
            ));
        } catch (Exception ignored) {}
    }

    public static void playGoatHornDream() {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        try {
            // Uses a vanilla goat horn sound event built from its identifier rather than a mod
            // sound.
            client.method_1483().method_4873(
                class_1109.method_4758(
                    class_3414.method_47908(class_2960.method_60655("minecraft", "item.goat_horn.sound.5")),
                    1.0f
                )
            );
        } catch (Exception ignored) {}
    }

    public static void playIntro(boolean isFr) {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        try {
            // Any previous intro is stopped first, so two intros never overlap.
            stopIntro();
            // The French intro plays only when French is requested and audio is not forced to
            // English; otherwise the English one is used.
            boolean frVoice = isFr && !LanguageUtil.isAudioEnglish();
            // Config values are percentages clamped to 0..1; for example narrator 80 and master 50
            // give an intro volume of 0.8 × 0.5 = 0.4.
            float narratorVol = Math.max(0.0f, Math.min(1.0f, VelneZaConfig.get().werewolfNarratorVolume / 100.0f));
            float masterVol = Math.max(0.0f, Math.min(1.0f, VelneZaConfig.get().masterSoundVolume / 100.0f));
            introInstance = new class_1109(
                (frVoice ? ModSounds.LG_INTRO_FR : ModSounds.LG_INTRO_EN).method_14833(),
                class_3419.field_15246,
                1.0f * narratorVol * masterVol, 1.0f,
                class_5819.method_43047(),
                false, 0,
                class_1113.class_1114.field_5478,
                0.0, 0.0, 0.0,
                true
            );
            // Keeping the instance in introInstance is what lets tick hold back the voice queue
            // and updateSounds lower the OST while it plays.
            client.method_1483().method_4873(introInstance);
        } catch (Exception ignored) {}
    }

    public static void playRooster() {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        try {
            client.method_1483().method_4873(new class_1109(
                ModSounds.LG_ROOSTER.method_14833(),
                class_3419.field_15246,
                1.0f, 1.0f,
                class_5819.method_43047(),
                false, 0,
                class_1113.class_1114.field_5478,
                0.0, 0.0, 0.0,
                true
            ));
        } catch (Exception ignored) {}
    }

    /**
     * Plays immediately with no queueing, so calls made close together can overlap.
     */
    public static void playIfExists(class_3414 event) {
        if (event == null) return;
        class_310 client = class_310.method_1551();
        if (client == null) return;
        try {
            client.method_1483().method_4873(class_1109.method_4758(event, 1.0f));
        } catch (Exception ignored) {}
    }

    /**
     * Play a narrator/voice line sequentially to avoid overlapping loud voices.
     */
    public static void playVoiceIfExists(class_3414 event) {
        // Queues the line only; nothing plays until tick picks it up.
        if (event == null) return;
        // Voice narrator lines are French-only — silent in English mode
        if (LanguageUtil.isAudioEnglish()) return;

        // Avoid double queueing the same narrator line within a short window.
        long now = System.currentTimeMillis();
        // Example: the same line queued at t = 0 and again at t = 1000 is dropped; at t = 1600 it
        // is queued again. A different line in between resets the window.
        if (event.equals(lastQueuedVoiceEvent) && (now - lastQueuedVoiceTime) < 1500L) {
            return;
        }
        lastQueuedVoiceEvent = event;
        lastQueuedVoiceTime = now;

        // Queue access is synchronized because callers and tick may run on different threads.
        synchronized (narratorVoiceQueue) {
            narratorVoiceQueue.addLast(event);
        }
    }

    /**
     * Process queued narrator voice lines one by one.
     */
    public static void tick() {
        // Has to be called regularly; each call starts at most one voice line.
        class_310 client = class_310.method_1551();
        if (client == null || client.method_1483() == null) return;
        long now = System.currentTimeMillis();

        // Intro has top priority and should not overlap with narrator queue.
        if (introInstance != null) {
            // While the intro plays, queued lines wait. Once it stops, the field is cleared so the
            // next call goes on to the queue.
            if (client.method_1483().method_4877(introInstance)) return;
            introInstance = null;
        }

        if (currentNarratorVoiceInstance != null) {
            boolean playing = client.method_1483().method_4877(currentNarratorVoiceInstance);
            // Force-advance after a safe timeout to avoid permanent queue lock.
            if ((!playing && (now - narratorVoiceStartedAt) > 200L) || (now - narratorVoiceStartedAt) > 15000L) {
                currentNarratorVoiceInstance = null;
            }
        }

        if (currentNarratorVoiceInstance != null) return;

        class_3414 nextEvent = null;
        synchronized (narratorVoiceQueue) {
            if (!narratorVoiceQueue.isEmpty()) {
                // Lines are taken in FIFO order, the order playVoiceIfExists added them.
                nextEvent = narratorVoiceQueue.pollFirst();
            }
        }
        if (nextEvent == null) return;

        try {
            float narratorVol = Math.max(0.0f, Math.min(1.0f, VelneZaConfig.get().werewolfNarratorVolume / 100.0f));
            float masterVol = Math.max(0.0f, Math.min(1.0f, VelneZaConfig.get().masterSoundVolume / 100.0f));
            // Voice lines get 0.75 of the intro level; for example narrator 80 and master 50 give
            // 0.75 × 0.8 × 0.5 = 0.3.
            float finalVolume = Math.max(0.0f, 0.75f * narratorVol * masterVol);
            class_1109 instance = new class_1109(
                nextEvent.method_14833(),
                class_3419.field_15246,
                finalVolume, 1.0f,
                class_5819.method_43047(),
                false, 0,
                class_1113.class_1114.field_5478,
                0.0, 0.0, 0.0,
                true
            );
            // The instance and start time are recorded before playing, so the 200 ms grace in the
            // next ticks counts from here.
            currentNarratorVoiceInstance = instance;
            narratorVoiceStartedAt = now;
            client.method_1483().method_4873(instance);
        } catch (Exception ignored) {
            // Do not block queue forever on one failed line.
            currentNarratorVoiceInstance = null;
        }
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private static void playIfPossible(class_310 client, class_1113 instance) {
        // Tolerates the null that createLoop returns on failure; updateSounds then retries on its
        // next call because the field stays null or not playing.
        if (instance == null) return;
        try {
            client.method_1483().method_4873(instance);
        } catch (Exception ignored) {}
    }

    private static class_1113 createLoop(class_3414 event, float volume) {
        try {
            // Built with repeat on and zero delay, in a different sound category from the
            // one-shots, so it loops until stopped.
            return new class_1109(
                event.method_14833(),
                class_3419.field_15253,
                volume, 1.0f,
                class_5819.method_43047(),
                true, 0,
                class_1113.class_1114.field_5478,
                0.0, 0.0, 0.0,
                true
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Clearing the field after stopping makes the next updateSounds call build a new loop if the
     * status still calls for one.
     */
    public static void stopWaitingLoop() {
        if (waitingLoop != null) {
            try { class_310.method_1551().method_1483().method_4870(waitingLoop); } catch (Exception ignored) {}
            waitingLoop = null;
        }
    }

    public static void stopGameOST() {
        if (gameOST != null) {
            try { class_310.method_1551().method_1483().method_4870(gameOST); } catch (Exception ignored) {}
            gameOST = null;
        }
    }

    public static void stopNightLoop() {
        if (nightLoop != null) {
            try { class_310.method_1551().method_1483().method_4870(nightLoop); } catch (Exception ignored) {}
            nightLoop = null;
        }
    }

    public static void stopIntro() {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        try {
            if (introInstance != null) {
                client.method_1483().method_4870(introInstance);
                introInstance = null;
            }
            // Stop both versions by ID
            client.method_1483().method_4875(ModSounds.LG_INTRO_FR.method_14833(), class_3419.field_15246);
            client.method_1483().method_4875(ModSounds.LG_INTRO_EN.method_14833(), class_3419.field_15246);
        } catch (Exception ignored) {}
    }

    public static void playShieldBreak() {
        class_310 client = class_310.method_1551();
        if (client == null) return;
        try {
            client.method_1483().method_4873(class_1109.method_4758(class_3417.field_15239, 1.0f));
        } catch (Exception ignored) {}
    }

    public static void stopAll() {
        stopWaitingLoop();
        stopGameOST();
        stopNightLoop();
        stopIntro();
        clearVoiceQueue();
        // Resetting the last step lets the same step sound play again in a new game.
        lastPlayedStep = "";
    }

    private static String lastPlayedStep = "";

    /**
     * Joue le son spécifique à la phase d'action.
     */
    public static void playStepSound(String subPhase) {
        // Only a change of subPhase plays a sound: "loups", "loups" plays once, while "loups",
        // "voyante", "loups" plays three times. Unknown values still become the last step.
        if (subPhase == null || subPhase.isEmpty() || subPhase.equals(lastPlayedStep)) return;
        
        lastPlayedStep = subPhase;
        class_3414 stepEvent = switch (subPhase) {
            case "voyante" -> ModSounds.LG_STEP_VOYANTE;
            case "renard" -> ModSounds.LG_STEP_RENARD;
            case "loups" -> ModSounds.LG_STEP_LOUPS;
            case "sorciere" -> ModSounds.LG_STEP_SORCIERE;
            case "cupidon" -> ModSounds.LG_STEP_CUPIDON;
            case "voleur" -> ModSounds.LG_STEP_VOLEUR;
            case "tireur_de_carte" -> ModSounds.LG_STEP_TIREUR;
            case "joueur_flute" -> ModSounds.LG_STEP_FLUTE;
            case "infect_pere" -> ModSounds.LG_STEP_INFECT_PERE;
            // Both names map to the same step sound.
            case "bouclier", "salvateur" -> ModSounds.LG_STEP_BOUCLIER;
            case "corbeau" -> ModSounds.LG_STEP_CORBEAU;
            case "wakeup" -> ModSounds.LG_STEP_WAKEUP;
            default -> null;
        };

        // Step sounds use playIfExists and bypass the narrator queue, so they can overlap voice
        // lines.
        final class_3414 event = stepEvent;
        if (event != null) {
            playIfExists(event);
        }
    }

    /**
     * Maps a narrator subPhase + message to the correct narrator voice line.
     */
    public static void playNarratorSound(String subPhase, String msg) {
        // Every line is routed through playVoiceIfExists, so it gets the queue and the 1500 ms
        // repeat filter.
        if (subPhase == null || subPhase.isEmpty()) return;
        // Voice narrator lines are French-only — silent in English mode
        if (LanguageUtil.isAudioEnglish()) return;
        // Lower-casing makes the keyword checks below case-insensitive; a null message matches
        // none of them.
        String m = msg != null ? msg.toLowerCase() : "";
        switch (subPhase) {
            case "sunset" ->
                playVoiceIfExists(ModSounds.LG_SUNSET);
            case "wakeup" ->
                playVoiceIfExists(ModSounds.LG_SUN_RISES);
            case "repas" ->
                playVoiceIfExists(ModSounds.LG_REPAS_J1);
            case "hometime" ->
                playVoiceIfExists(ModSounds.LG_TIME_TO_GO_HOME);
            case "death_announce" -> {
                // The checks run in order, so a message containing both "nobody died" and "mayor"
                // picks the no-death line.
                if (m.contains("personne n'est mort") || m.contains("nobody died") || m.contains("bonne nouvelle")) {
                    playVoiceIfExists(ModSounds.LG_NO_DEAD);
                } else if (m.contains("maire") || m.contains("mayor")) {
                    playVoiceIfExists(ModSounds.LG_MAYOR_DEATH_NIGHT);
                } else {
                    playVoiceIfExists(ModSounds.LG_1_DEATH_NIGHT);
                }
            }
            case "corne_vagabond" ->
                playVoiceIfExists(ModSounds.LG_QUARTIER_LIBRE);
            case "shield_break" ->
                playVoiceIfExists(ModSounds.LG_SHIELD_SAVED_NO_DEAD);
            case "vote_maire" ->
                playVoiceIfExists(ModSounds.LG_MAYOR_VOTE_GATHERING);
            case "vote_maire_result" -> {
                if (m.contains("egalite") || m.contains("égalité") || m.contains("pas de maire")) {
                    playVoiceIfExists(ModSounds.LG_NO_MAYOR_EQUALITY);
                } else {
                    playVoiceIfExists(ModSounds.LG_MAYOR_ELECTED);
                }
            }
            case "vote" ->
                playVoiceIfExists(ModSounds.LG_MAYOR_VOTE_TIME);
            case "vote_result" -> {
                // Only a skipped or empty vote plays a line here; any other result message stays
                // silent.
                if (m.contains("personne n'est") || m.contains("skip") || m.contains("aucun")) {
                    playVoiceIfExists(ModSounds.LG_1DAY_NO_VOTE);
                }
            }
            case "heartbreak" ->
                playVoiceIfExists(ModSounds.LG_CUPIDON_DEATH);
            case "lobby_countdown" ->
                playVoiceIfExists(ModSounds.LG_5SEC_BEFORE_NIGHT);
        }
    }

    /**
     * Clear the voice queue and stop current voice.
     */
    public static void clearVoiceQueue() {
        // Clearing under the lock keeps it consistent with concurrent addLast and pollFirst.
        synchronized (narratorVoiceQueue) {
            narratorVoiceQueue.clear();
        }
        if (currentNarratorVoiceInstance != null) {
            class_310 client = class_310.method_1551();
            if (client != null && client.method_1483() != null) {
                try {
                    client.method_1483().method_4870(currentNarratorVoiceInstance);
                } catch (Exception ignored) {}
            }
            currentNarratorVoiceInstance = null;
        }
        // Forgetting the last queued line lets the same line be queued again right away after a
        // reset.
        lastQueuedVoiceEvent = null;
    }
}
