/*
 * Drives one joined game client through the minigames met in the world, using scripted input lines
 * from Play.type and answers that Play.put sets for backend paths. The polling helpers
 * (screenUntil, requestUntil, hudUntil, tickUntil) wait until a text shows up in the screen, the
 * request log, the HUD or the tick output, and they return what they saw. Every test shares the
 * client and the answers set in joined(). The Safari NPCs stand at fixed points around the origin,
 * and facing() turns the player toward one of them before a right-click. Most tests first close
 * any open screen and tick, so that they do not depend on what an earlier test left open.
 */
package net.velneza.minigames;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.velneza.Play;
import java.lang.reflect.Method;
import net.velneza.mixin.PokeKartInputMixin;
import org.lwjgl.glfw.GLFW;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The minigames a player meets in the world: course signs, hunt heads, Safari trainers, drops and merchants. */
class MinigameWorldJobsTest {
    static {
        // The static initializer runs when the class loads, so the server is joined before the
        // @BeforeAll method sets the backend answers.
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void joined() {
        // The session sync is validated with progression allowed; the flows below assume that.
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // One course, volcan, with a single ring 30 blocks along +z from the origin; the
        // course-sign test opens it.
        Play.put("/api/parcours/volcan", "{\"name\":\"volcan\",\"display_name\":\"Volcan Express\",\"difficulty\":3,"
                + "\"rings\":[{\"x\":0,\"y\":0,\"z\":30,\"radius\":3}]}");
        // The leaderboard entry's name is what the course test waits for, so the menu is checked
        // only once the leaderboard has loaded.
        Play.put("/api/parcours/volcan/leaderboard", "[{\"player_name\":\"Ash\",\"time_ms\":61000}]");
        // An active SOLO head hunt with 4 heads in total and one head spawned at (0.5, 1, 2.5);
        // with the claim's score of 3 it gives the "1/4 · +3 Pts" line that the head test expects.
        Play.put("/api/events/head-hunt/active", "{\"active\":true,\"event\":{\"id\":\"h3\",\"title\":\"Heads\",\"config\":{\"mode\":\"SOLO\","
                + "\"total_heads\":4}},\"heads\":[{\"spawn_id\":7,\"x\":0.5,\"y\":1,\"z\":2.5}]}");
        Play.put("/api/events/head-hunt/claim", "{\"success\":true,\"items_count\":1,\"score\":3}");
        // The safari hunt starts inactive; the announcement test switches it on and sets it back
        // to inactive afterwards.
        Play.put("/api/events/safari-hunt/active", "{\"active\":false}");
        // The layout around the origin: spectate trainer sp4 at z 4 and the drop at z 3 (both
        // reached with yaw 0), trainer sp5 at z -3 (yaw 180), the artisan at x -3 (yaw 90) and the
        // merchant at x 4 (yaw -90).
        String safari = "{\"trainers\":[{\"id\":\"safari-trainer-sp4\",\"name\":\"Ranger\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0.5,\"y\":0,\"z\":4,\"interaction_type\":\"safari_trainer_spectate\",\"interaction_target\":\"sp4\"},"
                + "{\"id\":\"safari-trainer-sp5\",\"name\":\"Hiker\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0.5,\"y\":0,\"z\":-3,\"interaction_type\":\"safari_trainer\",\"interaction_target\":\"sp5\"}],"
                + "\"craft_npc\":{\"id\":\"safari-craft\",\"name\":\"Artisan\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":-3,\"y\":0,\"z\":0.5,\"interaction_type\":\"safari_instrument_craft\"},"
                + "\"merchant\":{\"id\":\"wild-merchant-m1\",\"name\":\"Merchant\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":4,\"y\":0,\"z\":0.5,\"interaction_type\":\"wild_merchant\",\"interaction_target\":\"m1\"},"
                + "\"drops\":[{\"drop_id\":\"d1\",\"name_en\":\"Flute Reed\",\"revision\":2,\"x\":0.5,\"y\":0,\"z\":3,\"expires_at_ms\":4102444800000}]}";
        // The same body answers both state and presence, so both reads see the same NPCs and drop.
        Play.put("/api/safari-npcs/state", safari);
        Play.put("/api/safari-npcs/presence", safari);
        // Runs 120 ticks before any test, then closes whatever screen is open.
        Play.type(":tick 120", ":esc");
    }

    /** The player stands at the origin, looking level at that yaw (0 along +z). */
    private static void facing(int yaw) {
        // Stands on the centre of the origin block with pitch 0, so a look along the yaw meets an
        // NPC placed on that axis.
        Play.type(":tp 0.5 0 0.5", ":look " + yaw + " 0");
    }

    /** Right-clicking a sign whose first line is parcours_volcan opens the course with its best time; Start sends the player to its start circle. */
    @Test
    void aCourseSignOpensTheCourseAndStartsIt() throws InterruptedException {
        // The '|' splits the sign's lines: the first is parcours_volcan and the second is Volcan;
        // the sign is then used at the same position.
        Play.type(":block 6 0 6 minecraft:oak_sign parcours_volcan|Volcan", ":use 6 0 6");
        String menu = Play.screenUntil("Ash");
        // The display name "Volcan Express" is expected in upper case in the menu.
        assertTrue(menu.contains("[screen] net.velneza.parcours.ParcoursBarrierMenu") && menu.contains("VOLCAN EXPRESS"), menu);
        // The button label contains two spaces after the arrow; the click text has to match it
        // exactly.
        String started = Play.type(":tick 1", ":click ▶  Start course", ":tick 1", ":hud");
        assertTrue(started.contains("Head to the starting circle!"), started);
        // Leaves the course so that later tests do not run while the player is on it.
        assertTrue(Play.type("/parcours leave").contains("You left the course."));
    }

    /** Right-clicks what the player looks at; answers the output. */
    private static String rightClickNpc() throws InterruptedException {
        Thread.sleep(120); // a click within 100 ms of the last one is swallowed
        // The tick after the click lets the client handle it before the output is returned.
        return Play.type(":rightclick", ":tick 1");
    }

    /** Right-clicking a Safari trainer's spectate NPC (from the Safari state) joins its battle as a spectator. */
    @Test
    void aSafariTrainerBattleIsSpectated() throws InterruptedException {
        // The join answer is set before the click, so the join request gets this body.
        Play.put("/api/battles/spectators/safari/sp4/join", "{\"spectator_id\":\"v1\",\"spectator_token\":\"t1\","
                + "\"battle\":{\"opponent_name\":\"Ranger Kai\"}}");
        Play.type(":esc", ":tick 2");
        facing(0);
        rightClickNpc();
        // requestUntil returns the logged request line; "-> 200" shows that the backend answered
        // it with success.
        assertTrue(Play.requestUntil("POST /api/battles/spectators/safari/sp4/join").contains("-> 200"));
        String battle = Play.screenUntil("AuthoritativeBattleScreen");
        assertTrue(battle.contains("[screen] net.velneza.arena.gui.AuthoritativeBattleScreen"), battle);
        Play.type(":esc");
    }

    /** A spectator of a Safari trainer battle that is won gets no trainer rewards of their own. */
    @Test
    void aSpectatorGetsNoRewardsForTheBattleWatched() throws InterruptedException {
        // The same battle fields go into the join body and the state body, so the watched battle
        // has the same id and origin in both.
        String battle = "\"battle_id\":\"b77\",\"origin\":\"SAFARI_TRAINER\",\"player_name\":\"Ash\",\"opponent_name\":\"Ranger Kai\"";
        Play.put("/api/battles/spectators/safari/sp4/join", "{\"spectator_id\":\"v2\",\"spectator_token\":\"t2\",\"battle\":{" + battle + "}}");
        // The state says the battle ENDED as a WIN with battle_xp 50; only the player in the
        // battle should see that reward.
        Play.put("/api/battles/spectators/v2/state", "{\"battle\":{" + battle + ",\"status\":\"ENDED\",\"result\":\"WIN\","
                + "\"rewards\":{\"battle_xp\":50}}}");
        Play.type(":esc", ":tick 2");
        facing(0);
        String seen = rightClickNpc();
        // Polls for up to 10 seconds, ticking and dumping the screen every 20 ms, and collects all
        // the output so the later asserts see everything shown.
        for (long end = System.currentTimeMillis() + 10_000; !seen.contains("Ash WINS!") && System.currentTimeMillis() < end; Thread.sleep(20)) {
            seen += Play.type(":tick 1", ":screen");
        }
        assertTrue(seen.contains("Ash WINS!"), seen);
        // No "Safari Trainer" text anywhere in the collected output is the check that the
        // spectator got no trainer reward.
        assertTrue(!seen.contains("Safari Trainer"), seen);
        Play.type(":esc");
    }

    /** A sign naming no course is left to the game, as is the bare prefix. */
    @Test
    void signsNamingNoCourseAreLeftToTheGame() {
        // The first sign's first line is "Welcome" (volcan only appears on the second line), and
        // the second sign holds just the bare prefix parcours_ with no name after it.
        String used = Play.type(":esc", ":block 7 0 7 minecraft:oak_sign Welcome|volcan", ":use 7 0 7", ":block 8 0 8 minecraft:oak_sign parcours_", ":use 8 0 8", ":tick 1", ":screen");
        assertTrue(used.contains("the block at 7 0 7 is used as the game would") && used.contains("the block at 8 0 8 is used as the game would"), used);
        // Neither sign may open a screen.
        assertTrue(used.contains("[screen] none"), used);
    }

    /** Resuming an interrupted Safari trainer battle reopens it against the backend's opponent. */
    @Test
    void anInterruptedTrainerBattleIsResumed() {
        // The resume answer names the opponent for battle b43.
        Play.put("/api/battles/safari-trainer/recovery/b43/resume", "{\"battle\":{\"battle_id\":\"b43\",\"opponent_name\":\"Ranger Lea\"}}");
        Play.type(":esc", "/velneza safari-battle resume b43");
        assertTrue(Play.requestUntil("POST /api/battles/safari-trainer/recovery/b43/resume").contains("-> 200"));
        assertTrue(Play.screenUntil("AuthoritativeBattleScreen").contains("[screen] net.velneza.arena.gui.AuthoritativeBattleScreen"));
        Play.type(":esc");
    }

    /** A Safari trainer is not claimed without a Pokémon able to fight; once one is caught, the claim starts the battle with the party. */
    @Test
    void aSafariTrainerIsBattledWithThePlayersParty() throws InterruptedException {
        Play.put("/api/battles/safari-trainer/start", "{\"battle\":{\"battle_id\":\"b9\",\"opponent_name\":\"Hiker Joe\"}}");
        Play.type(":esc", ":tick 2");
        facing(180);
        // Before any capture the player has no Pokémon able to fight, so the claim stops with this
        // message and never sends a start request.
        assertTrue(rightClickNpc().contains("No available Pokémon."));
        assertTrue(!Play.requested("POST /api/battles/safari-trainer/start"));

        // Captures a level 20 pikachu so that the party has a fighter.
        Play.type(":capture pikachu 20");
        Thread.sleep(1000); // a trainer is claimed at most once every 900 ms
        // The sleep above (1000 ms) plus the 120 ms in rightClickNpc gets past the 900 ms claim
        // spacing after the first attempt.
        assertTrue(rightClickNpc().contains("Claiming Safari Trainer"));
        String start = Play.requestUntil("POST /api/battles/safari-trainer/start");
        // The spawn_id sp5 comes from the trainer's interaction_target, and the party sent along
        // holds the pikachu just captured.
        assertTrue(start.contains("\"spawn_id\":\"sp5\"") && start.contains("pikachu"), start);
        assertTrue(Play.screenUntil("LeagueBattleStartScreen").contains("LeagueBattleStartScreen"));
        Play.type(":esc");
    }

    /** The artisan (from the Safari state) crafts an instrument whose parts are all owned. */
    @Test
    void theArtisanCraftsAnInstrument() throws Exception {
        // One craftable instrument, flute, whose only piece is owned once.
        Play.put("/api/safari-npcs/craft/catalog", "{\"instruments\":[{\"key\":\"flute\",\"name_en\":\"Safari Flute\",\"craftable\":true,"
                + "\"pieces\":[{\"name_en\":\"Reed\",\"owned\":1}]}]}");
        Play.put("/api/safari-npcs/craft/flute", "{\"success\":true}");
        Play.type(":esc", ":tick 2");
        facing(90);
        rightClickNpc();
        assertTrue(Play.screenUntil("Safari Flute").contains("[screen] net.velneza.safari.SafariInstrumentCrafterScreen"));
        class_310 client = class_310.method_1551();
        // The panel's origin is read from private fields of the open screen, so the click can be
        // placed relative to it.
        int x = panel(client, "panelX"), y = panel(client, "panelY");
        // Clicks at (x + 24, y + 148); with a panel at (100, 50) the click lands at (124, 198).
        Play.type(":click " + (x + 24) + " " + (y + 38 + 132 - 22));
        // The craft request carries a nonce that starts with "craft:".
        assertTrue(Play.requestUntil("POST /api/safari-npcs/craft/flute").contains("\"nonce\":\"craft:"));
        assertTrue(Play.screenUntil("Instrument crafted").contains("Instrument crafted and added to Equipment."));
        Play.type(":esc");
    }

    /** Where the open screen's panel is drawn (a field of the screen). */
    private static int panel(class_310 client, String field) throws ReflectiveOperationException {
        // Reads the named int field of the screen that the client has open; getDeclaredField only
        // sees fields declared on that screen's own class and throws if the name is absent.
        java.lang.reflect.Field f = client.field_1755.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(client.field_1755);
    }

    /** F facing an instrument part the Safari state shows picks it up (the HUD hints it first); F looking away does not. */
    @Test
    void fPicksUpAnInstrumentPart() throws Exception {
        // Yaw 0 faces +z, where the drop lies at z 3.
        facing(0);
        Play.type(":esc");
        // Waits for the HUD pickup hint before pressing F.
        String hint = Play.hudUntil("F — Pick up Flute Reed");
        assertTrue(hint.contains("F — Pick up Flute Reed"), hint);
        // The pickup answer is set only after the hint is shown, so no pickup can succeed before
        // that point.
        Play.put("/api/safari-npcs/drops/d1/pickup", "{\"received_units\":1}");
        // Calls the mixin's key handler directly by reflection with window 0, key F, scancode 0,
        // press and no modifiers.
        Method onKey = PokeKartInputMixin.class.getDeclaredMethod("velneza$usePokeKartItem", long.class, int.class, int.class, int.class, int.class, CallbackInfo.class);
        onKey.setAccessible(true);
        // The CallbackInfo is cancellable, so isCancelled() afterwards tells whether the handler
        // took the key.
        CallbackInfo away = new CallbackInfo("onKey", true);
        // Turning to yaw 180 puts the drop behind the player.
        Play.type(":look 180");
        onKey.invoke(new PokeKartInputMixin(), 0L, GLFW.GLFW_KEY_F, 0, GLFW.GLFW_PRESS, 0, away);
        assertTrue(!away.isCancelled(), "F looking away from the drop is left to the key bindings");
        Play.type(":look 0");
        CallbackInfo ci = new CallbackInfo("onKey", true);
        // Facing the drop again, the same press must now be taken by the handler.
        onKey.invoke(new PokeKartInputMixin(), 0L, GLFW.GLFW_KEY_F, 0, GLFW.GLFW_PRESS, 0, ci);
        assertTrue(ci.isCancelled());
        assertTrue(Play.tickUntil("collected").contains("Instrument part collected."));
        // expected_revision 2 is the drop's revision from the Safari state.
        assertTrue(Play.requestUntil("POST /api/safari-npcs/drops/d1/pickup").contains("\"expected_revision\":2"));
    }

    /** Right-clicking the wild merchant shows its offers; buying one sends its price, then the catalog is read again. */
    @Test
    void theWildMerchantSellsAnOffer() throws InterruptedException {
        // A balance of 500 units and one ITEM offer priced at 120, so the purchase is affordable.
        Play.put("/api/wild-npcs/merchant/m1/catalog", "{\"balance_units\":500,\"offers\":[{\"offer_key\":\"o1\",\"name_en\":\"Charm\","
                + "\"price_units\":120,\"offer_kind\":\"ITEM\"}]}");
        Play.put("/api/wild-npcs/merchant/m1/buy", "{\"success\":true}");
        Play.type(":esc", ":tick 2");
        facing(-90);
        rightClickNpc();
        class_310 client = class_310.method_1551();
        String shop = Play.screenUntil("§fCharm");
        assertTrue(shop.contains("[screen] net.velneza.safari.WildMerchantScreen") && shop.contains("§e◆ 120"), shop);
        // The open screen's width and height, used to find the same layout the screen computes.
        int w = client.field_1755.field_22789, h = client.field_1755.field_22790;
        // The shop panel is at most 640 × 440 and leaves 10 pixels on each side of smaller
        // screens.
        int pw = Math.min(640, w - 20), ph = Math.min(440, h - 20);
        // Clicks the first offer row; on an 854 × 480 screen, pw = 640 and ph = 440, so the click
        // is at (137, 134).
        Play.type(":click " + ((w - pw) / 2 + 30) + " " + ((h - ph) / 2 + 114));
        // The confirm dialog is at most 410 wide and is 190 high.
        int cw = Math.min(410, w - 32);
        // Clicks the dialog's button; on 854 × 480, cw = 410, x = 222 + 32 + 179 + 10 = 443 and y
        // = 145 + 160 = 305.
        Play.type(":click " + ((w - cw) / 2 + 32 + (cw - 52) / 2 + 10) + " " + ((h - 190) / 2 + 190 - 30));
        String buy = Play.requestUntil("POST /api/wild-npcs/merchant/m1/buy");
        // The request repeats the offer key and its price as expected_units.
        assertTrue(buy.contains("\"offer_key\":\"o1\",\"expected_units\":120"), buy);
        // The count covers every catalog GET in the log: the first comes from opening the shop and
        // the second from the reload after buying.
        long reads = 0;
        for (int i = 0; i < 200 && reads < 2; i++) { // the catalog is read again once the purchase is done
            Thread.sleep(20);
            Play.type(":tick 1");
            reads = Play.backend().log().stream().filter(l -> l.contains("GET /api/wild-npcs/merchant/m1/catalog")).count();
        }
        assertTrue(reads == 2, "catalog reads: " + reads);
        Play.type(":esc");
    }

    /** A safari hunt's start, pushed on the community socket, is announced and read; another player's capture is then told. */
    @Test
    void aStartedSafariHuntIsAnnouncedThenItsCaptures() throws InterruptedException {
        // Waits until the community socket client shows in the request log, so the pushed message
        // has a receiver.
        Play.requestUntil("client=community");
        // The active hunt is set before the push, so the read that follows the announcement finds
        // event e8 with eevee worth 8 points.
        Play.put("/api/events/safari-hunt/active", "{\"active\":true,\"event\":{\"id\":\"e8\",\"title\":\"Spring Chase\",\"config\":{\"mode\":\"SOLO\","
                + "\"end_time_ms\":4102444800000}},\"targets\":[{\"species\":\"eevee\",\"points\":8}]}");
        Play.backend().push("{\"event\":\"EVENT_GLOBAL_ANNOUNCE\",\"payload\":{\"event_type\":\"safari_hunt\",\"title\":\"Spring Chase\","
                + "\"rules_fr\":\"Capturez les cibles\",\"rules_en\":\"Catch the targets\"}}");
        String start = Play.tickUntil("Catch the targets");
        // The announcement uses the English rules and this header with the event title.
        assertTrue(start.contains("SAFARI / WILD HUNT STARTED §8· §fSpring Chase"), start);
        // Polls for up to 4 seconds until the hunt manager holds event e8; a capture pushed for e8
        // before that could not be matched to the hunt.
        for (int i = 0; i < 200 && !"e8".equals(net.velneza.safarihunt.SafariHuntManager.get().getEventId()); i++) {
            Thread.sleep(20);
            Play.type(":tick 1"); // until the hunt is read
        }
        Play.backend().push("{\"event\":\"SAFARI_POKEMON_CLAIMED\",\"payload\":{\"event_id\":\"e8\",\"species\":\"eevee\",\"points\":8,\"player_name\":\"Ash\"}}");
        // The species eevee is shown capitalised as Eevee.
        assertTrue(Play.tickUntil("has caught").contains("§fAsh §ahas caught §eEevee"));
        // Sets the hunt back to inactive for the tests that follow.
        Play.put("/api/events/safari-hunt/active", "{\"active\":false}");
    }

    /** A creator writes a new quiz in the editor; saving it sends its name and rounds to the backend. */
    @Test
    void aCreatorWritesANewQuiz() {
        // can_manage lets the manage screen offer "New"; the empty quiz list starts the editor
        // with nothing in it.
        Play.put("/api/pokequiz/capabilities", "{\"can_manage\":true}");
        Play.put("/api/pokequiz/quizzes/mine", "{\"quizzes\":[]}");
        Play.put("/api/pokequiz/quizzes", "{\"id\":\"q2\"}");
        Play.type(":esc", "/pokequiz manage");
        assertTrue(Play.screenUntil("＋ New").contains("PokeQuizManageScreen"));
        // Opens a new quiz, focuses the English name field, types the name and saves.
        Play.type(":click ＋ New", ":click Quiz Name (EN)", ":type Hoenn Quiz", ":click ✔ Save Quiz");
        // The trailing "?" matches the create request with its query string.
        String created = Play.requestUntil("POST /api/pokequiz/quizzes?");
        // round_count 2 is expected even though the script adds no round itself.
        assertTrue(created.contains("\"name_en\":\"Hoenn Quiz\"") && created.contains("\"round_count\":2"), created);
        assertTrue(Play.screenUntil("PokeQuizManageScreen").contains("PokeQuizManageScreen"));
        Play.type(":esc");
    }

    /** In a joined quiz with an open question, the typed name is sent as the player's answer. */
    @Test
    void aJoinedPlayerAnswersTheOpenQuestion() {
        // An open question in INPUT mode in a session the player has already joined, so the screen
        // offers a text answer and a Submit button.
        Play.put("/api/pokequiz/sessions/s3", "{\"id\":\"s3\",\"status\":\"QUESTION_OPEN\",\"revision\":4,\"title\":\"Kanto Trivia\","
                + "\"joined\":true,\"total_rounds\":1,\"question\":{\"answer_mode\":\"INPUT\",\"prompt_en\":\"Who's that Pokémon?\"}}");
        Play.put("/api/pokequiz/sessions/s3/answer", "{\"success\":true}");
        // Joins session s3 with access code 111111.
        Play.type(":esc", "/pokequiz join s3 111111");
        assertTrue(Play.screenUntil("✔ Submit").contains("PokeQuizLiveScreen"));
        Play.type(":click Pokémon", ":type Pikachu", ":click ✔ Submit");
        assertTrue(Play.requestUntil("POST /api/pokequiz/sessions/s3/answer").contains("\"answer_text\":\"Pikachu\""));
        Play.type(":esc");
    }

    /** The host of a private lobby draws a new access code; the lobby shows it. */
    @Test
    void theHostDrawsANewAccessCode() {
        // The player owns a lobby that needs a code, which is what shows the "New code" button.
        Play.put("/api/pokequiz/sessions/s4", "{\"id\":\"s4\",\"status\":\"LOBBY\",\"revision\":1,\"title\":\"Johto Night\",\"owner\":true,"
                + "\"code_required\":true,\"total_rounds\":2}");
        Play.put("/api/pokequiz/sessions/s4/code/regenerate", "{\"access_code\":\"775533\"}");
        Play.type(":esc", "/pokequiz join s4 111111");
        assertTrue(Play.screenUntil("↻ New code").contains("PokeQuizLiveScreen"));
        Play.type(":click ↻ New code");
        assertTrue(Play.requestUntil("POST /api/pokequiz/sessions/s4/code/regenerate").contains("-> 200"));
        // The regenerated code from the answer has to appear on the lobby screen.
        assertTrue(Play.screenUntil("775533").contains("775533"));
        Play.type(":esc");
    }

    /** Right-clicking a hunt head in reach claims it; the backend's count is told in chat and the head is hidden. */
    @Test
    void rightClickingAHeadClaimsIt() throws InterruptedException {
        // Polls for up to 4 seconds until the head event is active, so the head exists before it
        // is aimed at.
        for (int i = 0; i < 200 && !net.velneza.headevent.HeadEventManager.get().hasActiveEvent(); i++) {
            Thread.sleep(20);
            Play.type(":tick 1");
        }
        // from the east of the head, so that no NPC stands behind it
        assertTrue(!Play.type(":esc", ":tp 2.5 0 2.5", ":aim 0.5 1 2.5", ":rightclick").contains("used as the game would"));
        // The chat line joins items_count 1 with total_heads 4 and the claim's score of 3.
        assertTrue(Play.tickUntil("Head Hunt").contains("Head Hunt §7: §e1/4 §7· §a+3 Pts"));
        String claim = Play.requestUntil("POST /api/events/head-hunt/claim");
        // The claim names the event h3 and the head's spawn_id 7.
        assertTrue(claim.contains("\"event_id\":\"h3\"") && claim.contains("\"spawn_id\":7"), claim);
        // A second right-click on the same spot falls through to the game, which shows that the
        // claimed head was removed.
        assertTrue(Play.type(":rightclick").contains("[game] the right-click is used as the game would"), "the claimed head is gone");
    }
}
