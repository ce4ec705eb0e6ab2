/*
 * Takes the community owner from the hub NPC through every sidebar tab, then through the
 * management tab's actions, against backend answers seeded once for community c1. Each tab is
 * clicked by position and its title is awaited in the dumped screen. Then the management tab's
 * buttons are clicked to accept Eve's pending application and to send an invitation, and the
 * requests they log are checked.
 */
package net.velneza.community;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.velneza.Play;
import net.velneza.community.gui.CommunityHubNavigation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The owner of a community opens the hub NPC and goes through its tabs, with the community's data on the backend. */
class CommunityMemberHubTest {
    static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // The hub NPC stands at z=2, straight ahead of a player at 0,0,0 with yaw 0.
        Play.put("/api/npcs/zone", "[{\"id\":\"hub\",\"name\":\"Hub\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":2,"
                + "\"interaction_type\":\"menu\",\"interaction_target\":\"community_hub\"}]");
        // Two members here and in the members list give the "MEMBERS (2)" title that the social
        // tab must show.
        Play.put("/api/community/communities/mine", "[{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"type\":\"open\",\"my_role\":\"owner\",\"level\":3,\"members_count\":2}]");
        Play.put("/api/community/communities/c1", "{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"type\":\"open\",\"level\":3,\"members_count\":2,\"treasury\":1200}");
        Play.put("/api/community/communities/c1/members", "[{\"player_uuid\":\"" + ME + "\",\"username\":\"Tester\",\"role\":\"owner\"},"
                + "{\"player_uuid\":\"b0b\",\"username\":\"Bob\",\"role\":\"member\"}]");
        Play.put("/api/community/communities/c1/channels", "[{\"id\":\"ch1\",\"name\":\"general\",\"type\":\"general\"}]");
        Play.put("/api/community/channels/ch1/messages", "[]");
        Play.put("/api/community/active", "{\"community_id\":\"c1\"}");
        Play.put("/api/community/communities/c1/expertise", "[{\"domain\":\"commerce\",\"level\":2,\"xp\":50,\"level_cap\":5}]");
        // The pending application the management tab lists and the test then accepts.
        Play.put("/api/community/communities/c1/applications", "[{\"id\":\"ap1\",\"status\":\"PENDING\",\"username\":\"Eve\",\"message\":\"Hi\"}]");
        Play.put("/api/community/communities/c1/invite", "{\"id\":\"inv4\"}");
        Play.put("/api/community/leaderboard", "[{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"level\":3}]");
        Play.requestUntil("GET /api/npcs/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    @Test
    void everyTabOfTheHub() throws InterruptedException {
        // Waits past the right-click handler's 100 ms debounce.
        Thread.sleep(150);
        assertTrue(!Play.type(":tp 0 0 0", ":look 0 0", ":tick 2", ":rightclick").contains("[game]")); // no screen kept the click, and the game didn't use it itself
        Play.screenUntil("Management");
        int[] p = HubLayout.panel();
        int px = p[0], py = p[1], panelW = p[2];
        // The titles below must have one entry per tab returned here, in the same order, or the
        // loop fails or throws.
        List<Integer> tabs = CommunityHubNavigation.tabs(true);
        // the title each tab draws, in the order of the sidebar: home, explore, community, technology, progression,
        // shop, social (channels and members), leaderboard, management
        List<String> titles = List.of("TOP COMMUNITIES", "EXPLORER LES COMMUNAUTÉS", "Overview", "DETAILS", "COMMUNITY PROGRESSION",
                "COMMUNITY SHOP", "MEMBERS (2)", "GLOBAL LEADERBOARD", "MANAGEMENT & SECURITY");
        for (int i = 0; i < tabs.size(); i++) {
            HubLayout.clickTab(p, i, tabs.size());
            String shown = Play.screenUntil(titles.get(i));
            assertTrue(shown.contains(titles.get(i)), tabs.get(i) + " -> " + shown);
        }
        // The social tab asked the backend for the member list itself.
        assertTrue(Play.requested("GET /api/community/communities/c1/members"));
        // the management tab lists Eve's pending application; its accept button answers it
        Play.screenUntil("Eve");
        // Example with panelW 400: colW = max(95, (400 - 140) / 2) = 130. The accept button is 25
        // px left of the first column's right edge and 24 px below the list top.
        int contentX = px + 117, top = py + 45 + 25 + 17, colW = Math.max(95, (panelW - 132 - 8) / 2);
        Play.type(":click " + (contentX + colW - 25) + " " + (top + 24));
        // tickUntil advances ticks until the text appears; the status carries the green formatting
        // code.
        assertTrue(Play.tickUntil("Application accepted").contains("§aApplication accepted."));
        assertTrue(Play.requestUntil("/api/community/applications/ap1/respond").contains("POST"));
        // its invite button opens the invitation form
        Play.type(":click " + (contentX + colW - 30) + " " + (top + 10));
        // Waits for the form's send button so the next clicks land on a drawn form.
        String form = Play.screenUntil("✔ SEND");
        assertTrue(form.contains("CommunityInviteScreen"), form);
        // Focuses the Player field by its label, types the name and sends.
        Play.type(":click Player", ":type Zoe", ":click ✔ SEND");
        assertTrue(Play.screenUntil("Invitation sent").contains("✔ Invitation sent to Zoe."));
        // The invitation body carries only the typed username.
        assertTrue(Play.requestUntil("POST /api/community/communities/c1/invite").contains("{\"username\":\"Zoe\"}"));
    }
}
