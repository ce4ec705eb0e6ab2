/*
 * Drives Portal Teams through its commands and socket events, checking chat, screens and the
 * backend's request log. The static block joins the server when the class loads, before setup.
 * Setup makes the session sync answer validated, ticks, closes the welcome screen and waits for
 * the socket that carries the Portal Teams events. The tests have no set order, so each one puts
 * its own backend answers and pushes its own events.
 */
package net.velneza.portalteams;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Portal Teams from its commands: the warp, the group finder, a join request, the notification centre. */
class PortalTeamsTest {
    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedInPastTheWelcome() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.type(":tick 60", ":esc");
        Play.requestUntil("WS open /ws?uuid=f3d28cb072253cb1baeb2dadd2be89ae&client=portalteams"); // the pushes below go to that socket
    }

    @Test
    void portalTeamsWarpsToTheHub() {
        assertTrue(Play.type("/portal-teams").contains("[to server] /warp PortalTeams"));
    }

    /** The group finder lists the backend's open groups; joining one sends the player's request. */
    @Test
    void groupFinderListsGroupsAndAJoinIsRequested() throws InterruptedException {
        Play.put("/api/v1/portalteams/listings", "{\"listings\":[{\"id\":\"L1\",\"leader_uuid\":\"aa\",\"leader_name\":\"Sacha\","
                + "\"activity_type\":\"dungeon\",\"entry_mode\":\"free\",\"status\":\"open\",\"title\":\"Ice cave run\",\"max_members\":5,\"members\":[]}],"
                + "\"total\":1,\"page\":0,\"limit\":20}");
        // Runs the info command and waits for the finder's text; the one listing put above must
        // show as "1 group".
        String finder = Play.screenAfter("1 group", "/portal-teams info L1");
        assertTrue(finder.contains("[screen] net.velneza.portalteams.PortalDungeonNpcScreen") && finder.contains("1 group"), finder);
        Play.type(":esc");

        // The command's output and the ticks up to the [PortalTeams] chat line are joined, so the
        // logged request is found in either.
        String join = Play.type("/portal-teams join L1") + Play.tickUntil("[PortalTeams]");
        // The request body must pair the player's uuid with the name Tester.
        assertTrue(join.contains("POST /api/v1/portalteams/listings/L1/request -> 200 {\"player_uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\",\"player_name\":\"Tester\"}"), join);
    }

    /**
     * Pushes a new open raid listing, waits 300 ms for delivery, then ticks twice and returns what
     * was printed, so callers check the chat for it.
     */
    private static String pushListing(String id) throws InterruptedException {
        Play.backend().push("{\"event\":\"LISTING_CREATED\",\"payload\":{\"id\":\"" + id + "\",\"activity_type\":\"raid\",\"tier\":\"T3\","
                + "\"is_open_group\":true,\"title\":\"Raid night\",\"max_members\":5}}");
        Thread.sleep(300);
        return Play.type(":tick 2");
    }

    /** New groups are announced only once subscribed; an ignored group is not announced again. */
    @Test
    void newGroupsAreAnnouncedToSubscribersUnlessIgnored() throws InterruptedException {
        String centre = Play.screenAfter("NOTIFICATION CENTER", "/portal-teams notifications");
        assertTrue(centre.contains("[screen] net.velneza.portalteams.PortalTeamNotificationScreen"), centre);
        Play.type(":esc");
        // Not subscribed yet, so nothing is announced.
        assertFalse(pushListing("L2").contains("[Portal Team]"));
        Play.type("/portal-teams notifications on");
        // Subscribed now: the announcement names the raid, its tier and that the group is open.
        assertTrue(pushListing("L3").contains("New §bRaid §fgroup §7• §eT3 §7• open to everyone"));
        Play.type("/portal-teams notifications ignore L3");
        // L3 is pushed a second time after being ignored, so no announcement may appear.
        assertFalse(pushListing("L3").contains("[Portal Team]"));
    }

    /** The backend asks the party bridge to invite a member: the server's /party command is sent, then the phase is reported. */
    @Test
    void partyBridgeInvitesAndReportsThePhase() {
        Play.backend().push("{\"event\":\"PARTY_INVITE_REQUIRED\",\"payload\":{\"listing_id\":\"L5\",\"target_uuid\":\"bb\",\"target_name\":\"Sacha\"}}");
        // The backend's request has to become the server's /party invite command for the named
        // target.
        String sent = Play.tickUntil("[to server] /party invite Sacha");
        assertTrue(sent.contains("[to server] /party invite Sacha"), sent);
        // After the invite the phase INVITE_SENT is reported to the listing's party-sync path.
        String reported = Play.tickUntil("/api/v1/portalteams/listings/L5/party-sync");
        assertTrue(reported.contains("POST /api/v1/portalteams/listings/L5/party-sync -> 200 {\"phase\":\"INVITE_SENT\""), reported);
    }

    /** A member typing /party leave leaves the group on the backend first, then the server's party. */
    @Test
    void partyLeaveLeavesTheGroupThenTheServerParty() {
        // Sets the backend's answer on the member path, which the leave is expected to call with
        // DELETE.
        Play.put("/api/v1/portalteams/listings/L6/members/f3d28cb072253cb1baeb2dadd2be89ae", "{}");
        Play.backend().push("{\"event\":\"GROUP_UPDATE\",\"payload\":{\"id\":\"L6\",\"leader_uuid\":\"aa\",\"title\":\"Ice cave run\"}}");
        // The group update makes L6 the current group; /party leave is typed only once the session
        // manager holds it.
        Play.waitFor(() -> GroupSessionManager.get().getCurrentGroup() != null && "L6".equals(GroupSessionManager.get().getCurrentGroup().id));
        String left = Play.type("/party leave") + Play.tickUntil("[to server] /party leave");
        // The backend DELETE must have been made, and the server's own /party leave must be sent
        // as well.
        assertTrue(Play.requested("DELETE /api/v1/portalteams/listings/L6/members/f3d28cb072253cb1baeb2dadd2be89ae"));
        assertTrue(left.contains("[to server] /party leave"), left);
    }
}
