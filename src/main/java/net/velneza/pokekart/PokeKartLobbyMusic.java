/*
 * Plays a looping title-theme track while the PokeKart menu screen is open or the player is queued
 * without a match. It stops the track otherwise, and also while the phone music app, parcours
 * music or MusicManager is playing. tick re-checks these conditions on each call and keeps one
 * sound instance in static state. It tries to start the track at most once a second and logs a
 * missing sound event only once. stop drops the instance and resets the retry timer, so the next
 * tick that qualifies can start the track at once.
 */
package net.velneza.pokekart;

import net.velneza.client.phone.apps.MusicApp;
import net.velneza.parcours.ParcoursManager;
import net.velneza.sound.MusicManager;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

final class PokeKartLobbyMusic {
    static final class_2960 SOUND_ID = class_2960.method_60655("velneza", "nitendo.music.new_super_mario_bros_wii_title_theme");
    private static class_1113 instance;
    /**
     * Earliest time, in ms, of the next start attempt; stop resets it to 0.
     */
    private static long nextRetryAtMs;
    private static boolean missingLogged;

    private PokeKartLobbyMusic() {}

    static void tick(class_310 client) {
        if (client == null || client.method_1483() == null) return;
        PokeKartState.Snapshot snapshot = PokeKartState.get();
        boolean lobbyScreen = client.field_1755 instanceof PokeKartMenuScreen;
        boolean searching = snapshot.queueJoined && snapshot.match == null;
        // An active match always suppresses the track, even with the menu open.
        boolean shouldPlay = snapshot.match == null && (lobbyScreen || searching);
        boolean higherPriorityMusic = MusicApp.PLAYER.playing || ParcoursManager.isMusicPlaying() || MusicManager.isPlaying();

        if (!shouldPlay || higherPriorityMusic) {
            stop();
            return;
        }
        // While the track is still playing, each tick calls method_4859 on method_1538() again and
        // returns without starting a second copy.
        if (instance != null && client.method_1483().method_4877(instance)) {
            client.method_1538().method_4859();
            return;
        }

        long now = System.currentTimeMillis();
        // Limits start attempts, including failed sound lookups, to one per second.
        if (now < nextRetryAtMs) return;
        nextRetryAtMs = now + 1000L;

        if (client.method_1483().method_4869(SOUND_ID) == null) {
            if (!missingLogged) {
                missingLogged = true;
                PokeKartMod.LOGGER.warn("[PokeKart] Lobby music event is missing: {}", SOUND_ID);
            }
            return;
        }

        // The instance is stored before it is played so that later ticks, stop and isPlaying can
        // all refer to it.
        instance = new class_1109(SOUND_ID, class_3419.field_15253, 0.35f, 1.0f, class_5819.method_43047(), true, 0, class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
        client.method_1538().method_4859();
        client.method_1483().method_4873(instance);
    }

    static void stop() {
        class_310 client = class_310.method_1551();
        if (instance != null && client != null && client.method_1483() != null) {
            // Anything thrown while stopping is swallowed so the instance and the timer are still
            // reset.
            try { client.method_1483().method_4870(instance); } catch (Throwable ignored) {}
        }
        instance = null;
        nextRetryAtMs = 0L;
    }

    static boolean isPlaying() {
        class_310 client = class_310.method_1551();
        // False when no instance exists or the sound system no longer reports it as playing.
        return instance != null && client != null && client.method_1483() != null && client.method_1483().method_4877(instance);
    }
}
