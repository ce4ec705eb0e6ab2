/*
 * Runs the Safari features against one set of backend answers seeded before all tests: an active
 * solo safari hunt, no head hunt, and an artisan NPC two blocks along +z that opens the instrument
 * crafter. Tests type commands or push a socket event, then wait for the chat, the screen or the
 * request log to show the outcome.
 */
package net.velneza.safarihunt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SafariJobsTest {
    static {
        Play.joinServer("alpha.example");
    }

    /** A safari hunt is running; the session grants progression, as battle requests need. */
    @BeforeAll
    static void huntRunning() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // Two targets, one of them claimed by another player, and a score of 13, which both the
        // hunt screen and event-info show.
        Play.put("/api/events/safari-hunt/active", "{\"active\":true,\"event\":{\"id\":\"e7\",\"title\":\"Chasse Safari\",\"title_en\":\"Safari Chase\","
                + "\"config\":{\"mode\":\"SOLO\",\"end_time_ms\":4102444800000,\"total_pokemon\":2}},"
                + "\"targets\":[{\"species\":\"pikachu\",\"points\":5},{\"species\":\"eevee\",\"points\":8,\"claimed\":true,\"claimed_by\":\"Ash\"}],"
                + "\"my_stats\":{\"score\":13}}");
        Play.put("/api/events/head-hunt/active", "{\"active\":false}");
        // The artisan stands at 0,0,2, straight ahead of a player at the origin looking at yaw 0.
        Play.put("/api/npcs/zone", "[{\"id\":\"artisan\",\"name\":\"Artisan\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":0,\"z\":2,\"interaction_type\":\"safari_instrument_craft\"}]");
        Play.put("/api/safari-npcs/craft/catalog", "{\"instruments\":[{\"key\":\"flute\",\"name_en\":\"Safari Flute\",\"name_fr\":\"Flute\",\"pieces\":[]}]}");
        // 120 ticks let the zone, hunt and catalogue loads land before the first test runs.
        Play.type(":tick 120", ":esc");
    }

    /** /safari warps to the Safari. */
    @Test
    void safariWarps() {
        assertTrue(Play.type("/safari").contains("[to server] /warp safari"));
    }

    /** Abandoning an interrupted Safari trainer battle reaches the backend and is confirmed in chat. */
    @Test
    void abandonAnInterruptedTrainerBattle() throws InterruptedException {
        String chat = "";
        // The command is retried up to 50 times, 100 ms apart, until chat reports the battle
        // abandoned, so early tries that get no answer don't fail the test.
        for (int i = 0; i < 50 && !chat.contains("abandoned"); i++) {
            Thread.sleep(100);
            chat = Play.type("/velneza safari-battle abandon b42") + Play.tickUntil("VelneZa-Trainer");
        }
        assertTrue(chat.contains("The Trainer battle has been abandoned."), chat);
        assertTrue(Play.requestUntil("POST /api/battles/safari-trainer/recovery/b42/abandon").contains("-> 200"));
    }

    /** /safari-hunt shows the hunt's targets and claims; the side HUD toggles. */
    @Test
    void followTheHuntAndToggleItsHud() throws InterruptedException {
        Play.type("/safari-hunt");
        String hunt = Play.screenUntil("Pikachu");
        assertTrue(hunt.contains("[screen] net.velneza.safarihunt.gui.SafariHuntScreen"), hunt);
        // 13 is my_stats.score, and "By:" names whoever claimed the claimed target.
        assertTrue(hunt.contains("§a13 §2Pts") && hunt.contains("§8By: Ash"), hunt);
        Play.type(":esc");
        assertTrue(Play.type("/safari-hunt hud off").contains("Right sidebar HUD: §cDISABLED"));
        assertTrue(Play.type("/safari-hunt hud on").contains("Right sidebar HUD: §aENABLED"));
    }

    /** /velneza event-info resyncs the hunts and tells the running one, its scoring and my score. */
    @Test
    void eventInfoTellsTheRunningHunt() {
        Play.type("/velneza event-info");
        String info = Play.tickUntil("Tip:");
        assertTrue(info.contains("SAFARI / WILD HUNT ACTIVE §8· §fSafari Chase"), info);
        assertTrue(info.contains("§eScore: §613 pts"), info);
    }

    /** A Safari trainer's appearance, pushed over the backend's socket, is announced in chat with its place and tier. */
    @Test
    void aSafariTrainerAppearanceIsAnnounced() throws InterruptedException {
        // The push needs the socket open, so the test first waits for the log to show it connected
        // for the tester's uuid.
        assertTrue(Play.requestUntil("WS open /ws?uuid=f3d28cb072253cb1baeb2dadd2be89ae (").contains("connected"));
        // The tier and coordinates in the payload come back in the chat line as Tier 3 and 10, 64,
        // -5.
        Play.backend().push("{\"event\":\"SAFARI_TRAINER_ANNOUNCE\",\"payload\":{\"trainer\":{\"spawn_id\":\"sp4\",\"tier\":3,"
                + "\"x\":10,\"y\":64,\"z\":-5}}}");
        String chat = Play.tickUntil("appeared at");
        assertTrue(chat.contains("Safari Trainer §f(Tier §c3§f) appeared at §b10, 64, -5"), chat);
    }

    /** Right-clicking the artisan NPC opens the crafter with the backend's instruments. */
    @Test
    void theArtisanShowsItsInstruments() throws InterruptedException {
        // Stands at the origin facing +z toward the artisan; :esc and two ticks settle the view
        // before the click.
        Play.type(":tp 0 0 0", ":look 0", ":esc", ":tick 2");
        String clicked = Play.type(":rightclick");
        // No [game] line means the click wasn't passed on to the game.
        assertTrue(!clicked.contains("[game]"), clicked);
        String crafter = Play.screenUntil("Safari Flute");
        assertTrue(crafter.contains("[screen] net.velneza.safari.SafariInstrumentCrafterScreen") && crafter.contains("Safari Flute"), crafter);
        Play.type(":esc");
    }
}
