package net.velneza.community;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;
import net.velneza.Play;
import net.velneza.client.session.SessionManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The community jobs a member meets, on the official server, with the community on the backend stand-in. */
class CommunityJobsTest {
    static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";
    static final String MINE = "[{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\",\"my_role\":\"member\",\"level\":3},"
            + "{\"id\":\"c2\",\"name\":\"South Wind\",\"tag\":\"SW\",\"my_role\":\"member\"}]";

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/community/communities/mine", MINE);
        Play.put("/api/community/communities/c1/channels",
                "[{\"id\":\"ch1\",\"name\":\"general\",\"type\":\"general\"},{\"id\":\"ch2\",\"name\":\"trade\",\"order_index\":1}]");
        Play.put("/api/community/channels/ch1/messages", "[]");
        Play.put("/api/community/active", "{\"community_id\":null}");
        Play.put("/api/community/communities/c1/manage", "{\"rows\":[{\"id\":\"eq1\",\"kind\":\"job\",\"revision\":2},{\"id\":\"eq2\",\"kind\":\"shop\"}]}");
        Play.put("/api/community/communities/c1/event-managers", "{\"managers\":[{\"username\":\"Alice\"}]}");
        Play.put("/api/community/communities/c1/invite", "{\"id\":\"inv1\"}");
        Play.put("/api/community/active/context",
                "{\"community\":{\"id\":\"c1\",\"name\":\"North Alliance\",\"tag\":\"NA\"},\"membership\":{\"role\":\"member\",\"revision\":4},\"capabilities\":{\"manage\":true,\"manage_events\":true}}");
        Play.put("/api/speakers/community/c1/list", "{\"speakers\":[{\"community_slot\":1,\"speaker_id\":\"sp1\",\"revision\":3}]}");
        Play.put("/api/community/communities/c1/representative-npcs", "{\"representatives\":[{\"npc_kind\":\"MARKET\",\"placed\":false,\"revision\":2}]}");
        Play.tickUntil("client=community");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** Choosing the active community writes it on the backend; showing it reads it back. */
    @Test
    void activeCommunityIsChosenByTagAndReadBack() {
        String chosen = Play.type("/community active NA") + Play.tickUntil("Active community: §fNorth Alliance");
        assertTrue(chosen.contains("§aActive community: §fNorth Alliance §8[NA]"), chosen);
        assertTrue(Play.get("/api/community/active").contains("\"community_id\":\"c1\""));
        String shown = Play.type("/community active") + Play.tickUntil("Your communities");
        assertTrue(shown.contains("Active community: §fc1") && shown.contains("§d[NA] §fNorth Alliance"), shown);
        Play.type("/community active Nowhere");
        assertTrue(Play.tickUntil("not found").contains("Community not found among your memberships"));
    }

    /** /cc lists the channels and sends a message on the community socket; /lw sends on the global chat. */
    @Test
    void communityAndGlobalChat() {
        Play.type("/community active NA");
        Play.tickUntil("Active community");
        String list = Play.type("/cc list");
        assertTrue(list.contains("North Alliance §7(ID: c1)") && list.contains("#trade"), list);
        Play.type("/cc hello all");
        Play.tickUntil("COMMUNITY_CHAT");
        assertTrue(Play.requests("WS message").contains("\"content\":\"hello all\""), Play.requests("WS message"));
        Play.type("/lw hi world");
        Play.type("/lw hi world");
        Play.tickUntil("VELNEZA_GLOBAL_CHAT_SEND");
        assertTrue(Play.requests("VELNEZA_GLOBAL_CHAT_SEND").contains("hi world"), Play.requests("WS message"));
    }

    /** /community warps to the community area; an invitation reaches the backend; leaving asks first. */
    @Test
    void warpInviteAndLeave() {
        assertTrue(Play.type("/community").contains("[to server] /warp OnyxCommunity"));
        Play.type("/community active NA");
        Play.tickUntil("Active community");
        Play.type("/community invite player Bob");
        assertTrue(Play.tickUntil("Invitation sent to").contains("Invitation sent to §fBob"));
        assertTrue(Play.requests("/communities/c1/invite").contains("{\"username\":\"Bob\"}"), Play.requests("invite"));
        Play.type("/community leave");
        String asked = Play.screenUntil("Leave community?");
        assertTrue(asked.contains("Leave community?") && asked.contains("North Alliance [NA]"), asked);
        Play.type(":click gui.yes");
        Play.tickUntil("/leave");
        String leave = Play.requests("/communities/c1/leave");
        assertTrue(leave.contains("player_uuid=" + ME) && leave.contains("\"expected_membership_revision\":4"), leave);
    }

    /** A leave whose request and follow-up check both fail (the backend dropped the session meanwhile) is not told as done. */
    @Test
    void failedLeaveIsNotToldAsDone() throws Exception {
        Play.type("/community active NA");
        Play.tickUntil("Active community");
        Play.type("/community leave");
        Play.screenUntil("Leave community?");
        Play.put("/api/sessions/sync", "{\"validated\":false}");
        SessionManager.syncSessionFuture().get(10, TimeUnit.SECONDS);
        String said = Play.type(":click gui.yes") + Play.tickUntil("§d[COMM]");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        SessionManager.syncSessionFuture().get(10, TimeUnit.SECONDS);
        assertTrue(said.contains("Leave not confirmed") && !said.contains("You left"), said);
    }

    /** Community news and invitations arrive on the community socket; an invitation is answered by command. */
    @Test
    void newsAndInvitationsFromTheSocket() {
        Play.backend().push("{\"event\":\"COMMUNITY_EVENT\",\"payload\":{\"message\":\"Raid tonight\"}}");
        assertTrue(Play.tickUntil("Raid tonight").contains("§5[Onyx-Com] §fRaid tonight"));
        Play.backend().push("{\"event\":\"COMMUNITY_INVITE\",\"payload\":{\"id\":\"inv9\",\"sender_name\":\"Bob\",\"community_name\":\"South Wind\"}}");
        assertTrue(Play.tickUntil("invites you").contains("Bob invites you to join South Wind. [Accept] [Decline]"));
        Play.type("/community invite accept inv9");
        Play.tickUntil("/invites/inv9/respond");
        assertTrue(Play.requests("/api/community/invites/inv9/respond").contains("POST"), Play.requests("invites"));
    }

    /** Staff tools of the active community: the management screen, equipment, event managers, the warp library. */
    @Test
    void staffTools() {
        Play.type("/community active NA");
        Play.tickUntil("Active community");
        Play.type("/community manage");
        Play.tickUntil("/active/context");
        String manage = Play.type(":tick 3", ":screen");
        assertTrue(manage.contains("CommunityManageScreen"), manage);
        Play.type(":esc", "/community manage billboard job list");
        String equipment = Play.tickUntil("eq1");
        assertTrue(equipment.contains("§7• §beq1 §7(T2)") && !equipment.contains("eq2"), equipment);
        Play.type("/community event manager list");
        String managers = Play.tickUntil("Alice");
        assertTrue(managers.contains("Event managers for North Alliance") && managers.contains("§7• §fAlice"), managers);
        Play.type("/community wl");
        String library = Play.tickUntil("warp-library") + Play.type(":tick 3", ":screen");
        assertTrue(library.contains("WarpLibraryScreen"), library);
    }

    /** Staff place the community's speakers, representative NPCs and billboards where they stand. */
    @Test
    void speakersNpcsAndBillboardsArePlaced() {
        Play.type("/community active NA");
        Play.tickUntil("Active community");
        Play.type("/community manage speaker list");
        assertTrue(Play.tickUntil("sp1").contains("§7• §bSlot 1 §7sp1"));
        Play.type("/community manage speaker 1 place");
        assertTrue(Play.tickUntil("already exists").contains("This speaker already exists."));
        Play.type("/community manage speaker 2 place");
        assertTrue(Play.tickUntil("Speaker placed").contains("§d[COMM] §aSpeaker placed or moved."));
        assertTrue(Play.requests("POST /api/speakers/community/c1/2").contains("\"dimension\":\"minecraft:overworld\""), Play.requests("speakers"));
        Play.type("/community manage npc market place");
        assertTrue(Play.tickUntil("NPC placed").contains("§d[COMM] §aNPC placed or moved."));
        assertTrue(Play.requests("PUT /api/community/communities/c1/representative-npcs/MARKET").contains("\"expected_revision\":2"), Play.requests("representative"));
        Play.type("/community manage billboard job place Hiring miners");
        assertTrue(Play.tickUntil("equipment updated").contains("§d[COMM] §aCommunity equipment updated."));
        String placed = Play.requests("POST /api/community/communities/c1/manage/equipment");
        assertTrue(placed.contains("\"action\":\"place\"") && placed.contains("Hiring miners"), placed);
    }

    /** /community event propose opens the event form for the community; manage opens its events section. */
    @Test
    void communityEvents() {
        Play.type("/community active NA");
        Play.tickUntil("Active community");
        Play.type("/community event propose");
        assertTrue(Play.screenUntil("Proposer un Événement").contains("Proposer un Événement Communautaire"));
        Play.type(":esc", "/community event manage");
        String events = Play.screenUntil("Events & Tournaments");
        assertTrue(events.contains("CommunityManageScreen") && events.contains("GUILD EVENTS & TOURNAMENTS"), events);
    }

    /** /cc switch selects the community and one of its channels, which the next /cc message goes to; an unknown channel is refused. */
    @Test
    void chatChannelSwitch() {
        Play.type("/cc list", "/cc switch NA trade");
        assertTrue(Play.tickUntil("Canal").contains("§d[COMM] §7Canal sélectionné : §f#trade"));
        Play.type("/cc to the traders");
        Play.tickUntil("to the traders");
        assertTrue(Play.requests("WS message").contains("\"channel_id\":\"ch2\",\"content\":\"to the traders\""), Play.requests("WS message"));
        Play.type("/cc switch NA nowhere");
        assertTrue(Play.tickUntil("introuvable").contains("Canal introuvable dans cette communauté : nowhere"));
    }

    /** /cc switch to a channel the active community has, when the backend confirms the community before its channel list reloads. */
    @Test
    void channelSwitchConfirmedBeforeTheChannelsReload() {
        // the membership list unreadable meanwhile, so no refresh reloads the channels; a long channel list, whose reload
        // answers after the small confirmation of the community
        Play.put("/api/community/communities/mine", "{}");
        StringBuilder channels = new StringBuilder("[{\"id\":\"sw1\",\"name\":\"general\"}");
        for (int i = 0; i < 100_000; i++) {
            channels.append(",{\"id\":\"sw-").append(i).append("\",\"name\":\"room ").append(i).append("\"}");
        }
        Play.put("/api/community/communities/c2/channels", channels + "]");
        Play.put("/api/community/channels/sw1/messages", "[]");
        long loads = Play.requests("GET /api/community/channels/sw1/messages").lines().count();
        Play.said("/cc switch SW", "Active community: §fSouth Wind");
        // its channels are loaded once the first one is opened
        Play.waitFor(() -> Play.requests("GET /api/community/channels/sw1/messages").lines().count() > loads);
        String switched = Play.said("/cc switch SW general", "general");
        Play.put("/api/community/communities/mine", MINE);
        assertTrue(switched.contains("§d[COMM] §7Canal sélectionné : §f#general"), switched);
    }
}
