/*
 * Covers werewolf features left over from the other suites, plus two PokeQuiz admin flows, all
 * from a client where Tester is a global admin and an alive villager at night. @BeforeAll stubs
 * the game page and the narrator feed with the same game object, puts Tester near his house at
 * 40,64,40 and lets the client settle. The night test moves the phase start back by reflection and
 * then walks out of the house. The lectern test places two lecterns holding books. The PokeQuiz
 * tests find the creator field on the admin screen, click the first session row from there, and
 * follow the requests each step sends.
 */
package net.velneza.loupgarou;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoupGarouLeftoversTest {
    static {
        Play.joinServer("alpha.example");
    }

    private static final String TESTER = "f3d28cb0-7225-3cb1-baeb-2dadd2be89ae";

    /** Tester (a global admin) is an alive villager in a game, at night, at home in his house at 40 64 40. */
    @BeforeAll
    static void atNight() {
        Play.put("/api/loupgarou/config", "{\"success\":true}");
        Play.put("/api/loupgarou/player-game/" + TESTER, "{\"success\":true,\"gameId\":\"g1\"}");
        String game = "\"game\":{\"id\":\"g1\",\"status\":\"playing\",\"phase\":\"night\",\"sub_phase\":\"loups\",\"day_count\":1,\"timer\":60,"
                + "\"players\":[{\"player_uuid\":\"" + TESTER + "\",\"player_username\":\"Tester\",\"is_alive\":true,\"role\":\"villageois\","
                + "\"house_coords\":\"40,64,40\"},{\"player_uuid\":\"u2\",\"player_username\":\"Ash\",\"is_alive\":true}]}";
        Play.put("/api/loupgarou/game/g1", "{\"success\":true," + game + "}");
        Play.put("/api/loupgarou/narrator-events/g1", "{\"success\":true,\"events\":[]," + game + "}");
        Play.put("/api/loupgarou/die_out_of_bounds", "{\"success\":true}");
        // The admin check uses Tester's id without dashes; the globalAdmin permission lets him
        // reach the admin commands and screens used below.
        Play.put("/api/pokevent/admin/check-session/" + TESTER.replace("-", ""), "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        // The teleport to 40 64 42 leaves Tester two blocks from his house coordinates, and he
        // still counts as home, as the first mark-home check expects.
        Play.type(":tick 1", ":tp 40 64 42", ":tick 120", ":esc");
    }

    /**
     * At night a villager at home is left alone; outside his house, past the grace after the phase began, he dies
     * after three seconds out (the grace is counted from the phase's start time, moved back here rather than waited for).
     */
    @Test
    void aVillagerOutsideHisHouseAtNightDies() throws Exception {
        assertTrue(Play.requestUntil("POST /api/loupgarou/mark-home").contains("\"is_home\":true"));
        // phaseStartTime is a static field, so setLong takes null as its target. Setting it to now
        // minus 16 000 ms makes the phase look 16 seconds old, so the grace has run out without
        // being waited for.
        Field start = LoupGarouNightBlindness.class.getDeclaredField("phaseStartTime");
        start.setAccessible(true);
        start.setLong(null, System.currentTimeMillis() - 16_000);
        // For 80 ticks at home, no die_out_of_bounds request may show up in the backend's log.
        Play.type(":tick 80");
        assertFalse(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP POST /api/loupgarou/die_out_of_bounds")), "no death at home");

        // At 70 64 70 Tester is about 30 blocks from the house in each of x and z, so he is
        // outside it, and the death request follows after the three seconds out.
        Play.type(":tp 70 64 70");
        String death = Play.requestUntil("POST /api/loupgarou/die_out_of_bounds");
        assertTrue(death.contains("\"game_id\":\"g1\",\"player_uuid\":\"" + TESTER + "\""), death);
    }

    /** A lectern anywhere holding a book titled for the game opens the game menu; another book is left to the game. */
    @Test
    void aLecternWithTheGamesBookOpensTheMenu() throws InterruptedException {
        Play.type(":block 20 0 20 lectern Menu Loup-Garou", ":block 24 0 20 lectern Recettes");
        // The lectern's book has a title other than the game's, so using it must open no game
        // menu.
        String other = Play.type(":esc", ":use 24 0 20", ":tick 2", ":screen");
        assertFalse(other.contains("LoupGarouMenuScreen"), other);

        String menu = "";
        // Each round closes any screen and uses the game's lectern again, for up to 100 rounds of
        // 50 ms, until the menu opens.
        for (int i = 0; i < 100 && !menu.contains("LoupGarouMenuScreen"); i++) {
            Thread.sleep(50);
            menu = Play.type(":esc", ":use 20 0 20", ":screen");
        }
        assertTrue(menu.contains("[screen] net.velneza.loupgarou.LoupGarouMenuScreen"), menu);
        Play.type(":esc");
    }

    /** /werewolf rules and help tell the game, tp warps to its lobby, narrateur-chat puts the narrator's lines in chat. */
    @Test
    void rulesHelpTeleportAndNarratorChat() {
        assertTrue(Play.type("/werewolf rules").contains("If you are outside your house at nightfall, you die."));
        assertTrue(Play.type("/werewolf help").contains("/werewolf narrateur-chat§f : Enable/Disable narrator in chat."));
        assertTrue(Play.type("/werewolf tp").contains("[to server] /warp game14"));

        assertTrue(Play.type("/werewolf narrateur-chat").contains("Narrator messages in chat: §aenabled"));
        String game = "\"game\":{\"id\":\"g1\",\"status\":\"playing\",\"phase\":\"night\",\"sub_phase\":\"loups\",\"day_count\":1,\"timer\":60,"
                + "\"players\":[{\"player_uuid\":\"" + TESTER + "\",\"player_username\":\"Tester\",\"is_alive\":true,\"role\":\"villageois\","
                + "\"house_coords\":\"40,64,40\"}]}";
        // The stubbed event carries id 9 and an English message; the game object is sent along
        // with it, as in @BeforeAll.
        Play.put("/api/loupgarou/narrator-events/g1", "{\"success\":true,\"events\":[{\"id\":9,\"type\":\"narration\","
                + "\"message_en\":\"The wolves are hunting.\"}]," + game + "}");
        assertTrue(Play.tickUntil("The wolves are hunting.").contains("[Narrator] §fThe wolves are hunting."));
        // Toggling again turns narrator chat off, so it is left as it was before the test.
        assertTrue(Play.type("/werewolf narrateur-chat").contains("Narrator messages in chat: §cdisabled"));
    }

    /** An admin picks a recent quiz session, opens its rewards and applies them with the session's tiers, then controls it (pause). */
    @Test
    void anAdminSetsASessionsRewardsAndPausesIt() {
        Play.put("/api/pokequiz/admin/sessions", "{\"sessions\":[{\"id\":\"sess42abc\",\"status\":\"lobby\",\"current_round\":0}]}");
        Play.put("/api/pokequiz/admin/sessions/sess42abc", "{\"id\":\"sess42abc\",\"status\":\"QUESTION_OPEN\",\"admin\":true,\"revision\":1,\"reward_config\":{\"tiers\":{\"first\":{\"xp\":500,\"lwrc\":20,\"keys\":{\"default\":1},\"items\":[]}}}}");
        Play.put("/api/pokequiz/admin/sessions/sess42abc/rewards", "{\"success\":true}");
        Play.put("/api/pokequiz/admin/reward-catalog", "{\"items\":[]}");
        Play.type(":esc", "/velneza admin pokequiz");
        // The admin screen's dump gives the creator field's position. The session row appears with
        // the first eight characters of its id, sess42ab, and only once the stubbed session list
        // has loaded.
        Matcher field = Pattern.compile("class_342 \"Joueur\" at (-?\\d+),(-?\\d+)").matcher(Play.screenUntil("§bsess42ab §8• §flobby"));
        assertTrue(field.find());
        // The first session row lies 56 px under the creator field (the screen's own layout).
        Play.type(":click " + (Integer.parseInt(field.group(1)) + 20) + " " + (Integer.parseInt(field.group(2)) + 58), ":click Récompenses");
        String editor = Play.screenUntil("Catalogue chargé");
        assertTrue(editor.contains("[screen] net.velneza.pokequiz.PokeQuizRewardEditorScreen"), editor);
        // The session's own tiers come in a separate request from the catalog. Waiting for 500 on
        // screen means Apply sends those tiers and not an empty set.
        Play.screenUntil("[text] 500"); // the session's own tiers arrive apart from the catalog
        Play.type(":click ✓ Appliquer");
        // The trailing ? matches only a request line with a query string after the rewards path.
        String put = Play.requestUntil("PUT /api/pokequiz/admin/sessions/sess42abc/rewards?");
        // The PUT body carries the first tier exactly as the session page gave it: 500 xp, 20 lwrc
        // and one default key.
        assertTrue(put.contains("\"first\":{\"xp\":500,\"lwrc\":20,\"keys\":{\"default\":1}"), put);
        Play.put("/api/pokequiz/admin/sessions/sess42abc/actions/pause", "{\"success\":true}");
        Play.type(":click Annuler", ":click Contrôler");
        String live = Play.screenUntil("\"Ⅱ Pause\"");
        assertTrue(live.contains("[screen] net.velneza.pokequiz.PokeQuizLiveScreen") && live.contains("\"Ⅱ Pause\""), live);
        Play.type(":click Ⅱ Pause");
        assertFalse(Play.requestUntil("POST /api/pokequiz/admin/sessions/sess42abc/actions/pause").isEmpty());
        Play.type(":esc", ":esc");
    }

    /** When the session's own rewards can't be loaded, Apply sends nothing over them. */
    @Test
    void rewardsOfASessionThatDidNotLoadAreNotApplied() {
        // A distinct session id is used so that nothing stubbed for sess42abc answers here;
        // sess43xyz has no page of its own stubbed.
        Play.put("/api/pokequiz/admin/sessions", "{\"sessions\":[{\"id\":\"sess43xyz\",\"status\":\"lobby\",\"current_round\":0}]}");
        Play.put("/api/pokequiz/admin/reward-catalog", "{\"items\":[]}");
        Play.type(":esc", "/velneza admin pokequiz");
        Matcher field = Pattern.compile("class_342 \"Joueur\" at (-?\\d+),(-?\\d+)").matcher(Play.screenUntil("§bsess43xy §8• §flobby"));
        assertTrue(field.find());
        Play.type(":click " + (Integer.parseInt(field.group(1)) + 20) + " " + (Integer.parseInt(field.group(2)) + 58), ":click Récompenses");
        // With no stubbed answer, the session's GET gets a 404, so the editor never holds that
        // session's rewards. The ? after the id keeps the match on the session request and off its
        // /rewards path.
        assertTrue(Play.requestUntil("GET /api/pokequiz/admin/sessions/sess43xyz?").contains("-> 404"));
        Play.type(":tick 5", ":click ✓ Appliquer");
        String editor = Play.screenUntil("Session non chargée");
        assertTrue(editor.contains("Session non chargée"), editor);
        // Apply must send nothing: no request to the session's rewards path may appear at all,
        // with or without a query.
        assertFalse(Play.requested("/api/pokequiz/admin/sessions/sess43xyz/rewards"));
        Play.type(":click Annuler", ":esc");
    }
}
