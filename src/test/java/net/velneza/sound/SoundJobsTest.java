/*
 * Checks the mod's sound wiring inside a running game. It compares the registered sound ids with
 * sounds.json, follows the battle music that a battle start screen starts and stops, and calls two
 * mixin hooks directly by reflection. The hook tests build their own CallbackInfo and read its
 * cancelled state, so no real sound has to play. Several tests set static flags on shared classes
 * and then restore or overwrite them, since one game serves every test.
 */
package net.velneza.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import net.velneza.Play;
import net.velneza.client.ArenaQuestState;
import net.velneza.client.gui.LeagueBattleStartScreen;
import net.velneza.client.gui.LeagueSideMenuScreen;
import net.velneza.mixin.SoundManagerMixin;
import net.velneza.mixin.sound.SoundSystemMixin;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class SoundJobsTest {
    /** Every sound the mod registers at start has its entry in the mod's sounds.json, or the game plays silence. */
    @Test
    void everyRegisteredSoundIsListed() throws Exception {
        Play.game();
        JsonObject listed;
        try (var in = SoundJobsTest.class.getResourceAsStream("/assets/velneza/sounds.json")) {
            listed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<String> unlisted = new ArrayList<>();
        int registered = 0;
        // Walks every entry of class_7923.field_41172 and keeps the ids whose method_12836 is
        // velneza. Each kept id's method_12832 is looked up as a key of sounds.json.
        for (class_3414 sound : class_7923.field_41172) {
            class_2960 id = sound.method_14833();
            if (!id.method_12836().equals("velneza")) continue;
            registered++;
            if (!listed.has(id.method_12832())) unlisted.add(id.toString());
        }
        // Guards against a pass where nothing was checked: with no velneza sounds, the unlisted
        // list would also be empty.
        assertTrue(registered > 0);
        // Comparing with an empty list makes a failure print every missing id at once.
        assertEquals(List.of(), unlisted);
    }

    /**
     * A battle start screen (opened for a Cobblemon battle) stops the arena music and asks the backend which battle
     * music to play; with no decision
     * (the backend answers on an official server only) the default battle track plays after one retry, and it
     * stops once no battle screen is open.
     */
    @Test
    void battleStartPlaysTheDefaultTrackUntilNoBattleScreen() {
        Play.game();
        class_310 client = class_310.method_1551();
        MusicManager.playArenaOST(ModSounds.ARENA_NORMAL_OST);
        assertTrue(MusicManager.isPlayingTrack("velneza:arena_normal_ost"));
        client.execute(() -> client.method_1507(new LeagueBattleStartScreen("Rival", "Rival", null)));
        // Ticks one at a time for up to five seconds, and stops as soon as a battle track id is
        // set.
        long end = System.currentTimeMillis() + 5_000;
        while (BattleMusicManager.getCurrentTrackId() == null && System.currentTimeMillis() < end) Play.type(":tick 1");
        assertEquals("velneza:battledefautsound", BattleMusicManager.getCurrentTrackId());
        // The arena track started above must have been stopped by the battle screen.
        assertFalse(MusicManager.isPlaying());

        client.method_1507(null);
        // Two ticks give the battle music a chance to see that no screen is open.
        Play.type(":tick 2");
        assertNull(BattleMusicManager.getCurrentTrackId());
    }

    /** The game reloading its sounds stops the battle music first (the sound system hook). */
    @Test
    void soundReloadStopsTheBattleMusic() throws Exception {
        Play.game();
        BattleMusicManager.playDefault();
        assertEquals("velneza:battledefautsound", BattleMusicManager.getCurrentTrackId());
        Method reload = SoundSystemMixin.class.getDeclaredMethod("onReloadSounds", CallbackInfo.class);
        reload.setAccessible(true);
        // The second CallbackInfo argument is false, so the instance is not cancellable. Only the
        // hook's side effect, the cleared track id, is observed.
        reload.invoke(new SoundSystemMixin(), new CallbackInfo("reloadSounds", false));
        assertNull(BattleMusicManager.getCurrentTrackId());
    }

    /** In the insect arena trial, the first sculk sensor click the game plays is replaced by the intro cinematic. */
    @Test
    void firstSculkClickInTheInsectTrialPlaysTheIntro() throws Exception {
        Play.game();
        // These static fields put the client inside the insect arena trial, with its intro not yet
        // played.
        LeagueSideMenuScreen.enEpreuve = true;
        LeagueSideMenuScreen.activeArenaId = "arena_insect";
        ArenaQuestState.insectIntroPlayed = false;
        assertTrue(replaced("minecraft:block.sculk_sensor.clicking"));
        assertTrue(ArenaQuestState.insectIntroPlayed);
        // A second sculk click passes through because the intro flag is now set, and a note block
        // sound is not taken.
        assertTrue(!replaced("minecraft:block.sculk_sensor.clicking") && !replaced("minecraft:block.note_block.bell"));
        // Clears the trial flag so later tests in the same game don't run inside the trial.
        LeagueSideMenuScreen.enEpreuve = false;
    }

    /** Whether the sound manager hook replaced the sound (cancelled the game's own play). */
    private static boolean replaced(String id) throws Exception {
        Method hook = SoundManagerMixin.class.getDeclaredMethod("onPlaySound", class_1113.class, CallbackInfo.class);
        hook.setAccessible(true);
        // The CallbackInfo is cancellable, so the hook can cancel the play, and isCancelled then
        // reports whether it did.
        CallbackInfo ci = new CallbackInfo("play", true);
        hook.invoke(new SoundManagerMixin(), new class_1109(class_2960.method_60654(id), class_3419.field_15245, 1f, 1f,
                class_5819.method_43047(), false, 0, class_1113.class_1114.field_5478, 0, 0, 0, false), ci);
        return ci.isCancelled();
    }
}
