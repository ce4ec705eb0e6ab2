/*
 * Serves two world objects near the player in the zone answer, a billboard at z 2 and a menu head
 * at z -2, and checks what a right-click on each opens. seed also answers the market board and its
 * announcements, waits for the zone request and closes the onboarding. Each test first escapes any
 * open screen, then turns to one object with rightClick, which sleeps before every click so
 * consecutive clicks are not swallowed.
 */
package net.velneza.world;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** World objects loaded from the backend stand-in around the player, then right-clicked (`:rightclick`) with the player looking at the object. */
class WorldObjectJobsTest {
    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // The billboard's object_id ends in market, the id the board answers below are stored
        // under; the head's menu target community_hub is what opens the hub.
        Play.put("/api/world_objects/zone", "[{\"id\":\"1\",\"object_id\":\"billboard_market\",\"name\":\"Market board\",\"type\":\"billboard\","
                + "\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":1,\"z\":2,\"width\":2,\"height\":2.5},"
                + "{\"id\":\"2\",\"object_id\":\"hub_head\",\"name\":\"Hub\",\"type\":\"head\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":1,\"z\":-2,\"scale\":2,\"interaction_type\":\"menu\",\"interaction_target\":\"community_hub\"}]");
        // post_permission ALL is what lets the player open the post screen later.
        Play.put("/api/annonces/boards/market", "{\"id\":\"market\",\"display_name\":\"Market square\",\"post_permission\":\"ALL\","
                + "\"typeInfo\":{\"label\":\"Trade\",\"color\":\"#44AA44\"}}");
        // One announcement, Selling Eevee, which the board screen must list; can_post is true as
        // well.
        Play.put("/api/annonces/boards/market/annonces", "{\"annonces\":[{\"id\":\"a1\",\"board_id\":\"market\",\"title\":\"Selling Eevee\","
                + "\"content\":\"Ask Bob\",\"player_name\":\"Bob\"}],\"total\":1,\"can_post\":true}");
        Play.tickUntil("/api/world_objects/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** Turns the player to the yaw and right-clicks; true when something of the mod took the click. */
    private static boolean rightClick(float yaw) throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        // Yaw 0 faces +z and 180 faces -z, which is how the tests reach the board at z 2 and the
        // hub at z -2.
        return !Play.type(":look " + yaw, ":tick 2", ":rightclick").contains("used as the game would");
    }

    /** A notice board opens its announcements from the backend. */
    @Test
    void noticeBoardShowsItsAnnouncements() throws InterruptedException {
        Play.type(":esc");
        assertTrue(rightClick(0f));
        // Waits for the paged announcements request before reading the screen.
        Play.tickUntil("/annonces?page=");
        String board = Play.type(":tick 3", ":screen");
        assertTrue(board.contains("AnnonceBoardScreen") && board.contains("Market square") && board.contains("Selling Eevee"), board);
        Play.type(":click ✎ Post", ":tick 2");
        assertTrue(Play.type(":screen").contains("AnnoncePostScreen"), "a board open to all lets the player write an announcement");
        // Clicks the title and content fields at fixed points, types into each, then publishes.
        Play.type(":click 60 55", ":type Buying Ditto", ":click 60 100", ":type Paying well", ":click §a✔ Publish");
        Play.tickUntil("POST /api/annonces/boards/market/annonces");
        // The POST body must carry both typed fields.
        String posted = Play.requests("POST /api/annonces/boards/market/annonces");
        assertTrue(posted.contains("\"title\":\"Buying Ditto\"") && posted.contains("\"content\":\"Paying well\""), posted);
    }

    /** An object whose menu is the community hub opens the hub. */
    @Test
    void menuObjectOpensTheCommunityHub() throws InterruptedException {
        Play.type(":esc");
        // The hub head stands at z -2, behind the player, so the player turns to 180.
        assertTrue(rightClick(180f));
        String hub = Play.type(":tick 5", ":screen");
        assertTrue(hub.contains("CommunityHubScreen") && hub.contains("HUB COMMUNAUTAIRE"), hub);
    }
}
