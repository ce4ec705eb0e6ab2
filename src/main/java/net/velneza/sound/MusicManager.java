/*
 * Client-side control of arena music. preloadArenaOST maps an arena id to a registered sound,
 * picking it on the HttpExecutor and then, on the client thread, starting and at once stopping a
 * silent instance. playArenaOST replaces the current track with a looping music-category instance.
 * play, stop, isPlaying and tick share the static currentArenaOST and ostStartTime. tick is meant
 * to be called repeatedly: it stops the OST after AUTO_STOP_DURATION or when the default battle
 * track plays with no battle left, and stops the battle start sound in that same case.
 */
package net.velneza.sound;

import net.velneza.arena.gui.ArenaClientBattleScreen;
import net.velneza.arena.gui.AuthoritativeBattleScreen;
import net.velneza.util.VelneZaDiagnostics;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/**
 * Gère la musique des arènes.
 */
public class MusicManager {

    // L'instance unique de l'OST
    private static class_1113 currentArenaOST = null;
    /**
     * Wall-clock milliseconds when the current OST was started, or 0 when none is; tick measures
     * the auto-stop delay from it.
     */
    private static long ostStartTime = 0;
    private static final long AUTO_STOP_DURATION = 2700000L; // 45 minutes

    /**
     * Pré-charge le son de l'OST en mémoire.
     */
    public static void preloadArenaOST(String arenaId) {
        // Only the id lookup runs on the executor; the sound calls are passed back through
        // client.execute. An arena id other than the four listed leaves soundId null and does
        // nothing.
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            class_310 client = class_310.method_1551();
            class_2960 soundId = null;
            if (arenaId.equals("arena_vol")) soundId = ModSounds.ARENA_VOL_OST.method_14833();
            else if (arenaId.equals("arena_normal")) soundId = ModSounds.ARENA_NORMAL_OST.method_14833();
            else if (arenaId.equals("arena_poison")) soundId = ModSounds.ARENA_POISON_OST.method_14833();
            else if (arenaId.equals("arena_sol")) soundId = ModSounds.ARENA_SOL_OST.method_14833();
            if (soundId != null) {
                final class_2960 finalSoundId = soundId;
                client.execute(() -> {
                    // Volume 0.0 and the false flag keep this instance silent and non-repeating,
                    // so the play-then-stop below is not heard.
                    class_1109 preloadInstance = new class_1109(finalSoundId, class_3419.field_15253, 0.0f, 1.0f, class_5819.method_43047(), false, 0, class_1113.class_1114.field_5478, 0.0, 0.0, 0.0, true);
                    client.method_1483().method_4873(preloadInstance);
                    client.method_1483().method_4870(preloadInstance);
                });
            }
        }, net.velneza.util.HttpExecutor.INSTANCE);
    }

    /**
     * Lance l'OST d'arène.
     */
    public static void playArenaOST(class_3414 soundEvent) {
        // Tracks are compared by identifier only, so calling again with the same event keeps the
        // running instance, even if the configured volume has changed since.
        if (currentArenaOST != null && currentArenaOST.method_4775().equals(soundEvent.method_14833())) return;
        
        class_310 client = class_310.method_1551();
        VelneZaDiagnostics.info("[MusicManager] playArenaOST : " + soundEvent.method_14833());
        
        // Stopping first means only one instance is ever referenced; otherwise the previous
        // looping track would keep playing with nothing able to stop it.
        stopArenaOST();
        client.method_1538().method_4859();
        
        // masterSoundVolume is read as a percentage: 80 gives 0.8, so the track plays at 0.35 ×
        // 0.8 = 0.28, while the log below still reports 35%.
        float masterVol = net.velneza.config.VelneZaConfig.get().masterSoundVolume / 100f;
        currentArenaOST = new class_1109(
            soundEvent.method_14833(),
            class_3419.field_15253, // CATEGORY_MUSIC
            0.35f * masterVol,
            1.0f,
            class_5819.method_43047(),
            true,
            0,
            class_1113.class_1114.field_5478,
            0.0, 0.0, 0.0, true
        );
        
        client.method_1483().method_4873(currentArenaOST);
        ostStartTime = System.currentTimeMillis();
        VelneZaDiagnostics.info("[MusicManager] Son lancé (Volume: 35%, Catégorie: MUSIC)");
        client.method_1538().method_4859();
    }

    public static void stopArenaOST() {
        if (currentArenaOST != null) {
            VelneZaDiagnostics.info("[MusicManager] Arrêt de l'OST.");
            class_310.method_1551().method_1483().method_4870(currentArenaOST);
            // Clearing both fields makes isPlaying false and keeps tick from applying the time
            // limit to a track that no longer exists.
            currentArenaOST = null;
            ostStartTime = 0;
        }
    }

    public static boolean isPlaying() {
        // Both checks are needed: a sound that ended or was stopped elsewhere reports false here,
        // even though currentArenaOST still holds it.
        return currentArenaOST != null && class_310.method_1551().method_1483().method_4877(currentArenaOST);
    }

    public static boolean isPlayingTrack(String normalizedSoundId) {
        if (!isPlaying() || normalizedSoundId == null || normalizedSoundId.isBlank()) return false;
        // The whole identifier string is compared, ignoring case and surrounding spaces, so "
        // Namespace:Path " matches namespace:path.
        return currentArenaOST.method_4775().toString().equalsIgnoreCase(normalizedSoundId.trim());
    }
    public static void tick() {
        if (BattleMusicManager.hasActiveSession()) {
            class_310.method_1551().method_1538().method_4859();
        }
        if (isPlaying() || net.velneza.parcours.ParcoursManager.isMusicPlaying()) {
            class_310.method_1551().method_1538().method_4859();
            // With ostStartTime at T, the OST stops on the first tick after T + 2,700,000 ms, and
            // the league trial flag is cleared with it.
            if (currentArenaOST != null && System.currentTimeMillis() - ostStartTime > AUTO_STOP_DURATION) {
                stopArenaOST();
                net.velneza.client.gui.LeagueSideMenuScreen.enEpreuve = false;
            }
            // Auto-stop : si la musique de combat par défaut joue hors d'un écran de combat
            // ET qu'aucun combat n'est actif → l'arène a été terminée/abandonnée.
            if (currentArenaOST != null && currentArenaOST.method_4775().equals(net.velneza.sound.ModSounds.BATTLE_DEFAULT_SOUND.method_14833())) {
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                // Cobblemon's battle screen is matched by class name, so no compile-time reference
                // to that class is needed.
                boolean inBattleScreen = mc.field_1755 instanceof ArenaClientBattleScreen
                        || mc.field_1755 instanceof AuthoritativeBattleScreen
                        || mc.field_1755 instanceof net.velneza.client.gui.LeagueBattleStartScreen
                        || BattleMusicManager.hasAuthoritativeBattle()
                        || (mc.field_1755 != null && "com.cobblemon.mod.common.client.gui.battle.BattleGUI".equals(mc.field_1755.getClass().getName()));
                boolean hasActiveBattle = net.velneza.pokevent.PokeventCobblemonBridge.getActiveBattle() != null;
                // Only when no battle screen is open and no battle is active is the default battle
                // track treated as left over and stopped.
                if (!inBattleScreen && !hasActiveBattle) {
                    stopArenaOST();
                }
            }
        }
        // Son de synchronisation battle
        if (net.velneza.client.gui.LeagueBattleStartScreen.hasActiveSound()) {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            boolean inBattleScreen = mc.field_1755 instanceof ArenaClientBattleScreen
                    || mc.field_1755 instanceof AuthoritativeBattleScreen
                    || mc.field_1755 instanceof net.velneza.client.gui.LeagueBattleStartScreen
                    || BattleMusicManager.hasAuthoritativeBattle()
                    || (mc.field_1755 != null && "com.cobblemon.mod.common.client.gui.battle.BattleGUI".equals(mc.field_1755.getClass().getName()));
            boolean hasActiveBattle = net.velneza.pokevent.PokeventCobblemonBridge.getActiveBattle() != null;
            if (!inBattleScreen && !hasActiveBattle) {
                net.velneza.client.gui.LeagueBattleStartScreen.stopBattleSound();
            }
        }
    }
}
