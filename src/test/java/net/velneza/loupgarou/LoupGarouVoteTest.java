/*
 * Exercises the werewolf day and night from Tester's client as an alive admin in game g1 alongside
 * Ash and Brock. The game helpers rewrite both the game page and the narrator feed, so every test
 * first sets the phase and sub-phase it needs, waits for the client to read it, and puts it back
 * to the day vote at the end. Each test then acts through the vote block at 4 0 4, the lectern at
 * 10 0 10, F or G held on the window, or a command. Brock is a client-side player placed with
 * :player. Item tests aim at him and check the target id sent, which has no dashes.
 */
package net.velneza.loupgarou;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoupGarouVoteTest {
    static {
        Play.joinServer("alpha.example");
    }

    private static final String TESTER = "f3d28cb0-7225-3cb1-baeb-2dadd2be89ae";

    /** Brock, another player in the game, brought beside Tester with `:player Brock X Y Z` (his id as the game derives it). */
    private static final String BROCK = UUID.nameUUIDFromBytes("OfflinePlayer:Brock".getBytes(StandardCharsets.UTF_8)).toString();

    /** Tester (a werewolf admin) is alive in a game, in the day; the lobby lectern stands at 10 0 10. */
    @BeforeAll
    static void inAGame() {
        Play.put("/api/loupgarou/config", "{\"success\":true,\"pupitre_coords\":\"10,0,10\"}");
        Play.put("/api/loupgarou/player-game/" + TESTER, "{\"success\":true,\"gameId\":\"g1\"}");
        Play.put("/api/pokevent/admin/check-session/" + TESTER.replace("-", ""), "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        game("vote");
        // The block at 4 0 4 is the vote block the tests use. The lectern at 10 0 10 matches
        // pupitre_coords in the stubbed config.
        Play.type(":tick 120", ":esc", ":block 4 0 4 minecraft:block_23860", ":block 10 0 10 minecraft:lectern");
    }

    /** The game at a sub-phase of the day, as its page and the narrator's poll tell it. */
    private static void game(String subPhase) {
        game(subPhase, "");
    }

    private static void game(String subPhase, String events) {
        game("day", subPhase, events, "");
    }

    /** The game at a phase and sub-phase, with Tester's own entry holding the fields given (such as his role or role item). */
    private static void game(String phase, String subPhase, String events, String testerFields) {
        String game = "\"game\":{\"id\":\"g1\",\"status\":\"playing\",\"phase\":\"" + phase + "\","
                + "\"sub_phase\":\"" + subPhase + "\",\"day_count\":2,\"timer\":600,\"players\":[{\"player_uuid\":\"" + TESTER
                + "\",\"player_username\":\"Tester\",\"is_alive\":true" + testerFields + "},{\"player_uuid\":\"u2\",\"player_username\":\"Ash\",\"is_alive\":true},"
                + "{\"player_uuid\":\"" + BROCK + "\",\"player_username\":\"Brock\",\"is_alive\":true}]}";
        Play.put("/api/loupgarou/game/g1", "{\"success\":true," + game + "}");
        // The narrator feed carries the same game object as the page, so whichever of the two the
        // client reads next brings in the new sub-phase.
        Play.put("/api/loupgarou/narrator-events/g1", "{\"success\":true,\"events\":[" + events + "]," + game + "}");
    }

    /** A click on the vote screen's first player button (the buttons have no label). */
    private static void clickFirstTarget(String screen) {
        // The dump lists the player buttons with empty labels as "" at x,y. The first one found is
        // clicked 5 px inside its corner; the pattern has no minus sign, so a negative position
        // would not match.
        Matcher at = Pattern.compile("\"\" at (\\d+),(\\d+)").matcher(screen);
        assertTrue(at.find(), screen);
        Play.type(":click " + (Integer.parseInt(at.group(1)) + 5) + " " + (Integer.parseInt(at.group(2)) + 5));
    }

    /** Uses the vote block until the output holds the text (the sub-phase comes with the narrator's next poll, 6 s apart). */
    private static String useVoteBlockUntil(String text) throws InterruptedException {
        String shown = "";
        // Each round closes any open screen before using the block, so a screen left over from an
        // earlier try never hides the new one. Up to 100 rounds of 100 ms cover the 6 s between
        // narrator polls.
        for (int i = 0; i < 100 && !shown.contains(text); i++) {
            Thread.sleep(100);
            shown = Play.type(":tick 1", ":esc", ":use 4 0 4", ":screen");
        }
        return shown;
    }

    /**
     * The vote block refuses a vote during the day's discussion; during the village vote it opens the day vote,
     * where picking a player sends the vote; during the mayor's election, the mayor vote likewise.
     */
    @Test
    void theVoteBlockOpensTheDayThenTheMayorVote() throws InterruptedException {
        game("discussion");
        // During discussion the vote block opens nothing and shows its refusal on the action bar.
        assertTrue(useVoteBlockUntil("It is not yet time to vote!").contains("[action bar] §cIt is not yet time to vote!"));

        game("vote");
        String day = useVoteBlockUntil("LoupGarouDayVoteScreen");
        assertTrue(day.contains("[screen] net.velneza.loupgarou.LoupGarouDayVoteScreen") && day.contains("Ash"), day);
        clickFirstTarget(day);
        String vote = Play.requestUntil("POST /api/loupgarou/vote-temp");
        // A first pick sends a day vote that is not locked.
        assertTrue(vote.contains("\"vote_type\":\"day\",\"is_locked\":false"), vote);

        game("vote_maire");
        String mayor = useVoteBlockUntil("LoupGarouMayorVoteScreen");
        assertTrue(mayor.contains("[screen] net.velneza.loupgarou.LoupGarouMayorVoteScreen"), mayor);
        clickFirstTarget(mayor);
        assertTrue(Play.requestUntil("\"vote_type\":\"mayor\"").contains("POST /api/loupgarou/vote-temp"));
        Play.type(":esc");
    }

    /** The mayor vote the backend holds for Tester (his own) is counted on its player, and picking him again locks it. */
    @Test
    void theMayorVoteHeldIsCountedAndLockedByPickingAgain() throws InterruptedException {
        // The live vote held for Tester is his own and not locked (is_locked 0), so the mayor
        // screen counts one vote on his button, which is the first one.
        Play.put("/api/loupgarou/live-votes/g1", "{\"success\":true,\"votes\":[{\"voter_uuid\":\"" + TESTER + "\",\"target_uuid\":\"" + TESTER + "\",\"is_locked\":0}]}");
        game("vote_maire");
        String mayor = useVoteBlockUntil("LoupGarouMayorVoteScreen");
        // Shown as 1✗ while the vote is not locked.
        String counted = Play.screenUntil("1✗");
        clickFirstTarget(mayor);
        // Picking the player the held vote already names sends the mayor vote again, now locked.
        String locked = Play.requestUntil("\"vote_type\":\"mayor\",\"is_locked\":true");
        // The live votes and the day vote are reset before the assertions run, so a failed
        // assertion still leaves the next tests with no held vote.
        Play.put("/api/loupgarou/live-votes/g1", "{\"success\":true,\"votes\":[]}");
        Play.type(":esc");
        game("vote");
        assertTrue(counted.contains("1✗"), counted);
        assertTrue(locked.contains("POST /api/loupgarou/vote-temp"), locked);
    }

    /** The narrator's events for the game are told in chat. */
    @Test
    void theNarratorTellsTheGame() {
        game("vote", "{\"id\":5,\"type\":\"event\",\"message_en\":\"The village wakes up.\"}");
        assertTrue(Play.tickUntil("The village wakes up.").contains("The village wakes up."));
    }

    /** Right-clicking the lectern at the configured lobby place opens the game menu. */
    @Test
    void theLobbyLecternOpensTheGameMenu() throws InterruptedException {
        String menu = "";
        for (int i = 0; i < 100 && !menu.contains("LoupGarouMenuScreen"); i++) {
            Thread.sleep(50);
            menu = Play.type(":esc", ":use 10 0 10", ":screen");
        }
        assertTrue(menu.contains("[screen] net.velneza.loupgarou.LoupGarouMenuScreen"), menu);
        Play.type(":esc");
    }

    /** In a game, an admin gives a player a role by name; a name not in the game is refused before any request. */
    @Test
    void anAdminSetsAPlayersRole() throws InterruptedException {
        Play.put("/api/loupgarou/admin/set-role", "{\"success\":true}");
        String refused = "";
        // The admin rights arrive after the session check. Until they do, the command answers
        // otherwise, so it is retried until the not-found reply shows.
        for (int i = 0; i < 100 && !refused.contains("not found"); i++) { // until the admin rights are read
            Thread.sleep(100);
            refused = Play.type(":tick 1", "/werewolf admin set_role Misty loup");
        }
        assertTrue(refused.contains("Player 'Misty' not found."), refused);
        // Misty is not among Tester, Ash and Brock, so the name is refused on the client and no
        // set-role request is sent.
        assertTrue(!Play.requested("POST /api/loupgarou/admin/set-role"));
        Play.type("/werewolf admin set_role Ash voyante");
        assertTrue(Play.tickUntil("role updated").contains("Ash's role updated (voyante)."));
        // Ash is resolved to his id u2 from the game's player list before the request.
        assertTrue(Play.requestUntil("POST /api/loupgarou/admin/set-role").contains("\"target_uuid\":\"u2\",\"role\":\"voyante\""));
    }

    /** In the day's free time the item the server placed is offered beside it: G on the window declines, F picks it up. */
    @Test
    void theDaysItemIsDeclinedWithGThenPickedUpWithF() {
        Play.put("/api/loupgarou/active-item/g1", "{\"success\":true,\"item\":{\"item_id\":\"it_9\",\"item_name\":\"Lantern\",\"x\":1,\"y\":0,\"z\":1}}");
        Play.put("/api/loupgarou/pickup-item", "{\"success\":true,\"message\":\"silent\"}");
        game("quartier_libre");
        assertTrue(Play.hudUntil("Pick up: §fLantern").contains("§a[F] Yes   §c[G] No"));
        // G is held for one tick and released, which declines the offer; the HUD drops the Lantern
        // right away.
        Play.type(":hold g", ":tick 1", ":release g");
        assertFalse(Play.type(":hud").contains("Lantern"), "declined");
        Play.hudUntil("Pick up: §fLantern"); // offered again on the next poll
        Play.type(":hold f", ":tick 1", ":release f");
        String picked = Play.requestUntil("POST /api/loupgarou/pickup-item");
        assertTrue(picked.contains("it_9"), picked);
        game("vote");
    }

    /** The wanderer's horn, Tester's role item, is blown with F during the day: the action reaches the backend. */
    @Test
    void theHornIsBlownWithF() {
        Play.put("/api/loupgarou/action", "{\"success\":true}");
        game("day", "vote", "", ",\"item_id\":\"corne_vagabond\"");
        // Role items are read from Tester's entry in the game, so the test waits until the client
        // holds corne_vagabond before pressing F.
        Play.waitFor(() -> "corne_vagabond".equals(LoupGarouState.getItemId()));
        // F is pressed at most three times, stopping once a corne_vagabond action is in the log;
        // requestUntil after each press gives the request time to arrive.
        for (int i = 0; i < 3 && !Play.requested("\"action_type\":\"corne_vagabond\""); i++) {
            Play.type(":hold f", ":tick 1", ":release f");
            Play.requestUntil("\"action_type\":\"corne_vagabond\"");
        }
        assertTrue(Play.requestUntil("\"action_type\":\"corne_vagabond\"").contains("POST /api/loupgarou/action"));
        Play.type(":click §c§lBack"); // the same F press, through its key binding, opened the horn's screen (Esc doesn't close it)
        game("vote");
    }

    /** F held on the window for a second during the game's intro skips it. */
    @Test
    void holdingFSkipsTheIntro() {
        game("intro");
        Play.waitFor(() -> "intro".equals(LoupGarouState.getSubPhase()));
        Play.type(":hold f");
        String hud = Play.hudUntil("Intro skipped");
        Play.type(":release f");
        // The game goes back to the day vote before the assertion, so a failure here does not
        // leave the later tests in the intro.
        game("vote");
        assertTrue(hud.contains("[Intro skipped]"), hud);
    }

    /** F pressed on the window a second after the last press (a role item is used once a second at most); answers the output. */
    private static String pressF() throws InterruptedException {
        Thread.sleep(1000);
        return Play.type(":hold f", ":tick 1", ":release f");
    }

    /**
     * At night F strikes with the werewolf's claw the player under the crosshair: looking at no one it is refused;
     * aiming at Brock, the strike on him reaches the backend, its answer is told and the claw shows as used.
     */
    @Test
    void theWolfsClawStrikesTheAimedPlayer() throws InterruptedException {
        Play.put("/api/loupgarou/action", "{\"success\":true,\"message\":\"Brock bears the mark.\"}");
        // Tester's role is set to loup at night; the claw depends on both, so the test waits for
        // isWolf and the night phase.
        game("night", "loups", "", ",\"role\":\"loup\"");
        Play.waitFor(() -> LoupGarouState.isWolf() && "night".equals(LoupGarouState.getPhase()));
        // Brock stands 2 blocks away along z, and :look 180 0 turns Tester's view so that no
        // player is under the crosshair.
        Play.type(":player Brock 0 0 2", ":tp 0 0 0", ":look 180 0");
        String refused = pressF();
        assertTrue(refused.contains("[action bar] §cTarget a player to use this item."), refused);

        // Aims at Brock's spot 1.5 above his feet, so he is under the crosshair.
        Play.type(":aim 0 1.5 2");
        pressF();
        assertTrue(Play.tickUntil("Brock bears the mark.").contains("[Claw] §fBrock bears the mark."));
        String claw = Play.requests("\"action_type\":\"wolf_claw\"");
        // The strike names Brock by his id without dashes.
        assertTrue(claw.contains("\"target_uuid\":\"" + BROCK.replace("-", "") + "\""), claw);
        assertTrue(Play.hudUntil("§8§lClaw").contains("§cLocked"));
        // Setting the role back to villageois and waiting for isWolf to turn false keeps the wolf
        // role out of later tests.
        game("day", "vote", "", ",\"role\":\"villageois\"");
        Play.waitFor(() -> !LoupGarouState.isWolf());
    }

    /** The rifle, Tester's role item, shoots with F the player aimed at within 3 blocks; one farther is refused before any request. */
    @Test
    void theRifleShootsTheAimedPlayerInReach() throws InterruptedException {
        Play.put("/api/loupgarou/action", "{\"success\":true,\"message\":\"Brock is shot.\"}");
        game("day", "vote", "", ",\"item_id\":\"fusil\"");
        Play.waitFor(() -> "fusil".equals(LoupGarouState.getItemId()));
        // Brock at 3.2 blocks is past the rifle's 3-block reach, so the shot is refused on the
        // client.
        Play.type(":player Brock 0 0 3.2", ":tp 0 0 0", ":aim 0 1.5 3.2");
        String far = pressF();
        assertTrue(far.contains("[action bar] §cTarget is too far."), far);
        // The refusal happens before any request, so no shoot action is logged.
        assertFalse(Play.requested("\"action_type\":\"shoot\""));

        Play.type(":player Brock 0 0 2", ":aim 0 1.5 2");
        pressF();
        assertTrue(Play.tickUntil("Brock is shot.").contains("[Rifle] §fBrock is shot."));
        String shot = Play.requests("\"action_type\":\"shoot\"");
        assertTrue(shot.contains("\"target_uuid\":\"" + BROCK.replace("-", "") + "\""), shot);
        game("vote");
    }

    /** The detector, Tester's role item, is used with F on the player aimed at; the backend's refusal is shown. */
    @Test
    void theDetectorsRefusalIsShown() throws InterruptedException {
        // The backend answers with success false, and its error text is what the action bar shows.
        Play.put("/api/loupgarou/action", "{\"success\":false,\"error\":\"The detector is jammed.\"}");
        game("day", "vote", "", ",\"item_id\":\"detecteur\"");
        Play.waitFor(() -> "detecteur".equals(LoupGarouState.getItemId()));
        Play.type(":player Brock 0 0 2", ":tp 0 0 0", ":aim 0 1.5 2");
        pressF();
        assertTrue(Play.tickUntil("jammed").contains("[action bar] §cThe detector is jammed."));
        String detected = Play.requests("\"action_type\":\"detecteur\"");
        assertTrue(detected.contains("\"target_uuid\":\"" + BROCK.replace("-", "") + "\""), detected);
        game("vote");
    }
}
