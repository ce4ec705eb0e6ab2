package net.velneza.npc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** NPCs loaded from the backend stand-in as the player joins, then right-clicked (`:rightclick`) with the player looking at the NPC. */
class NpcJobsTest {
    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/npcs/zone", "[{\"id\":\"oak\",\"name\":\"Oak\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":2,"
                + "\"interaction_type\":\"dialogue\",\"interaction_target\":\"welcome\"},"
                + "{\"id\":\"guide\",\"name\":\"Guide\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":-2,"
                + "\"interaction_type\":\"warp\",\"interaction_target\":\"OnyxCommunity\"},"
                + "{\"id\":\"trader\",\"name\":\"Trader\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":2,\"y\":0,\"z\":0,"
                + "\"interaction_type\":\"community_market\",\"interaction_target\":\"public:c1\"},"
                + "{\"id\":\"auctioneer\",\"name\":\"Auctioneer\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":-2,\"y\":0,\"z\":0,"
                + "\"interaction_type\":\"auction\",\"interaction_target\":\"h1\"},"
                + "{\"id\":\"banker\",\"name\":\"Banker\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":-2,\"y\":0,\"z\":2,"
                + "\"interaction_type\":\"dialogue\",\"interaction_target\":\"fee\"}]");
        Play.put("/api/dialogues/welcome", "{\"id\":\"welcome\",\"nodes\":[{\"id\":\"start\",\"character_name\":\"Professor Oak\","
                + "\"dialogue_lines\":[\"Bienvenue !\"],\"dialogue_lines_en\":[\"Welcome, trainer!\"]}]}");
        Play.put("/api/dialogues/fee", "{\"id\":\"fee\",\"nodes\":[{\"id\":\"start\",\"character_name\":\"Banker\","
                + "\"dialogue_lines_en\":[\"That will be five coins.\"],\"actions\":[{\"type\":\"SUB_VAR\",\"value\":\"coins|5\"}]}]}");
        Play.put("/api/auctions/houses/h1", "{\"success\":true,\"snapshot\":{\"house_id\":\"h1\",\"display_name_en\":\"Grand Hall\",\"enabled\":true}}");
        Play.tickUntil("/api/npcs/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** Turns the player to the yaw and right-clicks; answers what was printed (the game's own use when no NPC took the click). */
    private static String rightClick(float yaw) throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        return Play.type(":look " + yaw, ":tick 2", ":rightclick");
    }

    /** The NPC ahead opens its dialogue, read from the backend; the one behind warps. */
    @Test
    void clickedNpcsOpenTheirDialogueOrWarp() throws InterruptedException {
        Play.type(":esc");
        assertTrue(!rightClick(0f).contains("used as the game would"));
        Play.requestUntil("/api/dialogues/welcome");
        String dialogue = Play.screenUntil("[text] Welcome");
        assertTrue(dialogue.contains("DialogueScreen") && dialogue.contains("[text] Professor Oak") && dialogue.contains("[text] Welcome"), dialogue);
        Play.type(":esc", ":tick 3");
        String warp = rightClick(180f);
        assertTrue(warp.contains("[to server] /warp OnyxCommunity"), warp);
        assertTrue(rightClick(-45f).contains("[game] the right-click is used as the game would"), "nothing is clicked where no NPC stands");
    }

    /** A dialogue's SUB_VAR action with only a key and an amount (no scope) takes them off through the server's var command. */
    @Test
    void subVarActionWithoutScopeSendsVarSubtract() throws InterruptedException {
        Play.type(":esc");
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        Play.type(":look 45", ":tick 2");
        String sent = Play.said(":rightclick", "[to server] /var ");
        assertTrue(sent.contains("[to server] /var subtract coins 5") && !sent.contains("[to server] /var add"), sent);
    }

    /** A market NPC opens its community's market; an auctioneer opens its auction house. */
    @Test
    void marketAndAuctionNpcs() throws InterruptedException {
        Play.type(":esc");
        assertTrue(!rightClick(-90f).contains("used as the game would"));
        Play.tickUntil("/market/public");
        String market = Play.type(":tick 3", ":screen");
        assertTrue(market.contains("CommunityMarketScreen"), market);
        Play.type(":esc");
        assertTrue(!rightClick(90f).contains("used as the game would"));
        Play.tickUntil("/api/auctions/houses/h1");
        String auction = Play.type(":tick 3", ":screen");
        assertTrue(auction.contains("AuctionScreen") && auction.contains("Grand Hall"), auction);
    }

    /** /velneza tracknpc lights an NPC up under its shown name, and the same command turns it off. */
    @Test
    void trackAnNpc() {
        String on = Play.type("/velneza tracknpc oak Professor_Oak");
        assertTrue(on.contains("Professor Oak"), on);
        assertTrue(Play.type("/velneza tracknpc oak").contains("[Glow Disabled]"));
    }
}
