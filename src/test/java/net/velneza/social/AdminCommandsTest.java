/*
 * Seeds an admin session and backend answers for communities, trade logs, an NPC and a world
 * object, then checks each /velneza admin command by the chat line it prints and the request body
 * the log shows. Joining and seeding both sit in @BeforeAll here, and setup waits until the
 * world-object zone and the admin check have been requested, so the tests start after both loads
 * were asked for.
 */
package net.velneza.social;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The global admin's typed commands for communities, auction houses, NPCs, world objects and trade logs. */
class AdminCommandsTest {
    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae", "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        Play.put("/api/community/admin/communities", "{\"communities\":[{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"revision\":5}]}");
        Play.put("/api/community/admin/communities/c1/identity", "{\"community\":{\"name\":\"North Star\",\"tag\":\"NA\"}}");
        Play.put("/api/community/admin/communities/c1/owner", "{\"owner_name\":\"Bob\"}");
        Play.put("/api/trade-v2/admin/player/Bob/logs", "{\"success\":true,\"logs\":[{\"id\":\"t2\",\"status\":\"CANCELLED\",\"player_a_name\":\"Bob\",\"player_b_name\":\"Eve\"}]}");
        Play.put("/api/npcs/zone", "[{\"id\":\"oak\",\"name\":\"oak\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":2}]");
        Play.put("/api/world_objects/zone", "[{\"id\":\"7\",\"object_id\":\"statue\",\"name\":\"statue\",\"type\":\"head\",\"is_active\":true,"
                + "\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":1,\"z\":-2}]");
        Play.put("/api/npcs/oak", "{\"id\":\"oak\"}");
        Play.put("/api/world_objects/7", "{\"id\":\"7\"}");
        Play.requestUntil("GET /api/world_objects/zone");
        Play.requestUntil("check-session");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** A community is renamed with its current revision, and handed to another owner. */
    @Test
    void communityIdentityAndOwner() {
        Play.type("/velneza admin community rename c1 North Star");
        assertTrue(Play.tickUntil("Identity updated").contains("§a[COMM] Identity updated: North Star [NA]"));
        // The rename sends the revision 5 read from the community list as expected_revision.
        assertTrue(Play.requests("POST /api/community/admin/communities/c1/identity").contains("\"name\":\"North Star\",\"expected_revision\":5"));
        Play.type("/velneza admin community owner c1 Bob confirm");
        assertTrue(Play.tickUntil("Owner changed").contains("Owner changed to Bob."));
        // The owner change needs the trailing confirm word, and the request carries the community
        // id c1 as its confirmation.
        assertTrue(Play.requests("POST /api/community/admin/communities/c1/owner").contains("\"target\":\"Bob\",\"confirmation\":\"c1\""));
    }

    /** An official house is created for its owner; deleting one needs its id typed again. */
    @Test
    void officialAuctionHouses() {
        assertTrue(Play.said("/velneza admin auction create h2 Bob", "admin action completed").contains("§aAuction admin action completed."));
        assertTrue(Play.requests("POST /api/auctions/admin/houses").contains("\"house_id\":\"h2\",\"owner\":\"Bob\""));
        // The second id must repeat the first; h3 differs from h2, so the delete is refused in the
        // client and no DELETE reaches the log.
        assertTrue(Play.type("/velneza admin auction delete h2 h3").contains("[error] Confirmation must exactly match the house ID."));
        assertTrue(Play.requests("DELETE /api/auctions/admin/houses").isEmpty());
    }

    /** NPCs and world objects are created where the admin stands, and removed by id; an unknown id is refused. */
    @Test
    void npcAndWorldObjectCreation() {
        assertTrue(Play.said("/velneza admin npc create guard Gate Guard", "NPC créé").contains("§aNPC créé avec succès !"));
        // The trailing space keeps longer paths under /api/npcs/ from matching; the id also
        // becomes the name, and the remaining words become display_name.
        assertTrue(Play.requestUntil("POST /api/npcs ").contains("\"id\":\"guard\",\"name\":\"guard\",\"display_name\":\"Gate Guard\""));
        assertTrue(Play.said("/velneza admin wo create sign Welcome Sign", "créé (Template").contains("§aObjet 'Welcome Sign' créé (Template: sign) !"));
        // oak is known from the zone answer, so removing it sends a DELETE by its id.
        assertTrue(Play.said("/velneza admin npc remove oak", "supprimé").contains("§aNPC 'oak' supprimé avec succès !"));
        assertTrue(!Play.requestUntil("DELETE /api/npcs/oak").isEmpty());
        assertTrue(Play.said("/velneza admin npc remove ghost", "inconnu").contains("§cID ou Nom NPC inconnu: ghost"));
        // statue is matched by its name and removed by its numeric id 7.
        assertTrue(Play.said("/velneza admin wo remove statue", "supprimé").contains("§aObjet 'statue' supprimé !"));
        assertTrue(!Play.requestUntil("DELETE /api/world_objects/7").isEmpty());
        assertTrue(Play.requestUntil("POST /api/world_objects ").contains("\"object_id\":\"sign\",\"name\":\"sign\",\"display_name\":\"Welcome Sign\""));
    }

    @Test
    void tradeLogsOfAPlayer() {
        // :esc closes any screen left open; the command then opens a screen of the player's trade
        // logs, where the cancelled trade t2 lists both trader names.
        Play.type(":esc", "/velneza admin trade logs check-player Bob");
        Play.requestUntil("/admin/player/Bob/logs");
        String shown = Play.screenUntil("t2");
        assertTrue(shown.contains("TradeAdminLogsScreen") && shown.contains("Bob") && shown.contains("Eve"), shown);
    }
}
