package net.velneza.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_7923;
import net.velneza.Play;
import net.velneza.client.gui.LeagueBattleStartScreen;
import org.junit.jupiter.api.Test;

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
        for (class_3414 sound : class_7923.field_41172) {
            class_2960 id = sound.method_14833();
            if (!id.method_12836().equals("velneza")) continue;
            registered++;
            if (!listed.has(id.method_12832())) unlisted.add(id.toString());
        }
        assertTrue(registered > 0 && ModSounds.LG_OST != null);
        assertEquals(List.of(), unlisted);
    }

    /**
     * A battle start screen (opened for a Cobblemon battle) asks the backend which music to play; with no decision
     * (the backend answers on an official server only) the default battle track plays after one retry, and it
     * stops once no battle screen is open.
     */
    @Test
    void battleStartPlaysTheDefaultTrackUntilNoBattleScreen() {
        Play.game();
        class_310 client = class_310.method_1551();
        client.execute(() -> client.method_1507(new LeagueBattleStartScreen("Rival", "Rival", null)));
        long end = System.currentTimeMillis() + 5_000;
        while (BattleMusicManager.getCurrentTrackId() == null && System.currentTimeMillis() < end) Play.type(":tick 1");
        assertEquals("velneza:battledefautsound", BattleMusicManager.getCurrentTrackId());

        client.method_1507(null);
        Play.type(":tick 2");
        assertNull(BattleMusicManager.getCurrentTrackId());
    }
}
