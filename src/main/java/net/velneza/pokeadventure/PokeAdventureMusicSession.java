/*
 * Keeps one looping music track going while adventure screens are open. enter registers a single
 * tick handler and marks the session active. Each tick stops everything unless there is a player
 * and the current screen is an adventure screen or a class_410; otherwise it makes sure a Track
 * exists and sets its target volume, which is 0 during battles, the TV intro, blackouts or any
 * active battle-music session. A track reported as not playing is dropped and started again after
 * a 2-second delay. All state is static and shared by every caller.
 */
package net.velneza.pokeadventure;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.velneza.arena.gui.AuthoritativeBattleScreen;
import net.velneza.config.VelneZaConfig;
import net.velneza.sound.BattleMusicManager;
import net.velneza.util.VelneZaTime;
import net.minecraft.class_1102;
import net.minecraft.class_1113;
import net.minecraft.class_1117;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_5819;

/**
 * Plays the looping PokeAdventure music while an adventure screen (or a
 * confirmation dialog over one) is open, and mutes it during battles.
 */
public final class PokeAdventureMusicSession {
    /**
     * The current looping sound; null when stopped or while waiting to retry.
     */
    private static Track track;
    /**
     * Ensures the tick handler is registered only once, however often enter runs.
     */
    private static boolean registered;
    private static boolean active;
    /**
     * Monotonic time before which no new track is started and the play check is skipped; stop
     * resets it to 0 so the next start is immediate.
     */
    private static long retryAt;

    private PokeAdventureMusicSession() {}

    public static boolean adventureScreen(class_437 screen) {
        // Any screen class in exactly this package matches, as does a battle screen flagged as an
        // adventure battle; subpackages don't match.
        return screen != null && (screen.getClass().getPackageName()
                .equals("net.velneza.pokeadventure")
                || screen instanceof AuthoritativeBattleScreen battle
                && battle.isPokeAdventureBattle());
    }

    public static void enter() {
        PokeAdventureGroupClient.register();
        if (!registered) {
            registered = true;
            ClientTickEvents.END_CLIENT_TICK.register(PokeAdventureMusicSession::tick);
        }
        active = true;
    }

    public static void stop() {
        active = false;
        retryAt = 0;
        if (track != null) {
            class_310.method_1551().method_1483().method_4870(track);
            track = null;
        }
    }

    private static void tick(class_310 client) {
        if (!active) return;
        class_437 screen = client.field_1755;
        // Leaving to any other screen, or losing the player, stops the music and deactivates the
        // session until enter runs again.
        if (client.field_1724 == null || (!adventureScreen(screen) && !(screen instanceof class_410))) {
            stop();
            return;
        }

        long now = VelneZaTime.monotonicMillis();
        boolean priority = screen instanceof AuthoritativeBattleScreen
                || screen instanceof PokeAdventureTvIntroScreen
                || screen instanceof PokeAdventureBlackoutScreen
                || BattleMusicManager.hasActiveSession();
        if (screen instanceof AuthoritativeBattleScreen battle && battle.isPokeAdventureBattle()) {
            BattleMusicManager.applyUserMixer();
        }
        // After starting a track, retryAt moves 2 s ahead so the play check below waits before it
        // can drop the new track.
        if (track == null && now >= retryAt) {
            track = new Track();
            client.method_1483().method_4873(track);
            retryAt = now + 2_000;
        }
        if (track != null) {
            // Configured volume 0–100 is scaled to 0–1, clamped, then multiplied by 0.4: a setting
            // of 75 gives a target of 0.3.
            track.target = priority
                    ? 0
                    : Math.clamp(VelneZaConfig.get().pokeAdventureMusicVolume / 100f, 0.0f, 1.0f) * 0.4f;
            // Priority screens cut the volume at once instead of fading down.
            if (priority) track.silence();
            // If method_4877 reports false once the wait is over, the track is discarded and
            // restarted 2 s later.
            if (now >= retryAt && !client.method_1483().method_4877(track)) {
                track = null;
                retryAt = now + 2_000;
            }
        }
    }

    private static final class Track extends class_1102 implements class_1117 {
        float target;

        Track() {
            super(class_3414.method_47908(class_2960.method_60655("poketunes", "route_42-43-44_lake_of_rage_epic_orchestral_remix-heart_gold_and_soul_silver")),
                    class_3419.field_15253, class_5819.method_43047());
            field_5442 = 0.0f; // starts silent and fades toward the target volume
            field_5441 = 1;
            field_5446 = true;
            field_5451 = 0;
            field_18936 = true;
            field_5440 = class_1113.class_1114.field_5478;
        }

        @Override
        public void method_16896() {
            // Moves the volume toward the target by at most 0.04 per call: from 0 to 0.3 takes 8
            // calls (seven steps of 0.04, then 0.02).
            field_5442 += Math.clamp(target - field_5442, -0.04f, 0.04f);
        }

        void silence() {
            field_5442 = 0.0f;
        }

        @Override
        public boolean method_4793() {
            return false;
        }

        @Override
        public boolean method_4785() {
            return true;
        }

        @Override
        public boolean method_26273() {
            return true;
        }
    }
}
