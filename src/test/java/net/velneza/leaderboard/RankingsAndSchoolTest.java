/*
 * Covers the mod's in-world interactions and the admin commands. NPCs and world objects are seeded
 * around the origin, and each test faces one of them by yaw and right-clicks it. seed joins the
 * server, builds the NPC and object JSON with the npc and wo helpers, and seeds every backend
 * response the tests use. It then waits until the world objects have been fetched. The tests carry
 * no @Order, so each one starts by closing any open screen through rightClick or :esc rather than
 * relying on a previous test.
 */
package net.velneza.leaderboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import net.velneza.client.permissions.ClientAdminPermissions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rankings met in the world (a leaderboard NPC, a leaderboard panel), the admin placing one, a safari trainer
 * battle watched from its NPC, and Onyx School on an Onyx PC, each right-clicked (`:rightclick`) with the player
 * looking at it.
 */
class RankingsAndSchoolTest {
    private static final String ME = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/pokevent/admin/check-session/" + ME, "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        // The banker at z 2 is faced with yaw 0 and the ranger at x 2 with yaw -90, following
        // Minecraft's convention that yaw 0 looks toward +Z.
        Play.put("/api/npcs/zone", "[" + npc("banker", 0, 2, "\"leaderboard_type\":\"richest\"")
                + "," + npc("ranger", 2, 0, "\"interaction_type\":\"safari_trainer_spectate\",\"interaction_target\":\"spawn7\"") + "]");
        // The board at z -2 is faced with yaw 180 and the PC at x -2 with yaw 90. The race panel
        // at x -3, z 2 lies roughly along yaw 45.
        Play.put("/api/world_objects/zone", "[" + wo("board", 0, -2, "\"interaction_type\":\"leaderboard\",\"interaction_target\":\"general\"")
                + "," + wo("pc", -2, 0, "\"interaction_type\":\"menu\",\"interaction_target\":\"poketeach\"")
                + "," + wo("race", -3, 2, "\"interaction_type\":\"community_event\",\"interaction_target\":\"evt_8\"") + "]");
        Play.put("/api/events", "[{\"id\":8,\"title\":\"Spring Run\",\"description\":\"Three courses\",\"start_date\":\"2026-12-10\","
                + "\"start_time\":\"18:00\",\"type\":\"parcours\",\"status\":\"ongoing\"}]");
        Play.put("/api/events/evt_8/parcours-lb", "{\"global\":[{\"player_uuid\":\"u1\",\"player_name\":\"Ondine\",\"points\":30,"
                + "\"parcours_completed\":3,\"total_time_ms\":95000}]}");
        Play.put("/api/leaderboards/richest", "[{\"rank\":1,\"username\":\"Ondine\",\"score\":90000},{\"rank\":2,\"username\":\"Pierre\",\"score\":340}]");
        Play.put("/api/leaderboards/general", "[{\"rank\":1,\"username\":\"Sacha\",\"score\":900}]");
        Play.put("/api/battles/spectators/safari/spawn7/join", "{\"spectator_id\":\"sp1\",\"spectator_token\":\"st\",\"battle\":{\"battle_id\":\"b7\",\"opponent_name\":\"Ranger Max\"}}");
        Play.put("/api/progression/" + ME, "{\"global\":{\"level\":3}}");
        Play.put("/api/progression/" + ME + "/onyx-access", "{\"block_quest\":false}");
        Play.put("/api/academy/catalog", "{\"courses\":[{\"id\":\"types\",\"title\":\"Type matchups\",\"description\":\"Which type beats which\"}]}");
        Play.put("/api/academy/courses/types", "{\"course\":{\"id\":\"types\",\"title\":\"Type matchups\",\"sections\":[{\"id\":\"s1\","
                + "\"title\":\"Fire beats grass\",\"content\":\"Burns it.\"}]}}");
        Play.put("/api/academy/courses/types/read", "{\"progress\":{}}");
        Play.put("/api/academy/attempts", "{\"attempt\":{\"id\":\"a1\",\"revision\":1,\"questions\":[{\"id\":\"q1\",\"prompt\":\"Fire or grass?\","
                + "\"options\":[{\"id\":\"o1\",\"text\":\"Fire wins\"},{\"id\":\"o2\",\"text\":\"Grass wins\"}]}]}}");
        Play.put("/api/academy/attempts/a1/answers", "{\"review\":{\"correct\":true,\"explanation\":\"Fire burns grass.\"}}");
        Play.put("/api/academy/attempts/a1/submit", "{\"result\":{\"score\":1,\"total\":1}}");
        // Waits until the client has asked for world objects, so the panels and PC exist before
        // any test right-clicks them.
        Play.tickUntil("/api/world_objects/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /**
     * Builds one active overworld NPC at y 0. The caller passes `more` as already-formatted JSON
     * members, spliced in without quoting.
     */
    private static String npc(String id, int x, int z, String more) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":" + x
                + ",\"y\":0,\"z\":" + z + "," + more + "}";
    }

    /**
     * Builds a head object at y 1 and scale 2, with object_id and name both set to the id, so it
     * can be found by either field.
     */
    private static String wo(String id, int x, int z, String more) {
        return "{\"id\":\"" + id + "\",\"object_id\":\"" + id + "\",\"name\":\"" + id + "\",\"type\":\"head\",\"is_active\":true,"
                + "\"dimension\":\"minecraft:overworld\",\"x\":" + x + ",\"y\":1,\"z\":" + z + ",\"scale\":2," + more + "}";
    }

    /** Turns the player to the yaw and right-clicks the NPC or the object there; true when something of the mod took the click. */
    private static boolean rightClick(float yaw) throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        // The :esc first closes whatever screen the previous test left open, so the :look and the
        // click reach the world.
        return !Play.type(":esc", ":look " + yaw, ":tick 2", ":rightclick").contains("used as the game would");
    }

    /** A leaderboard NPC and a leaderboard panel open their rankings from the backend. */
    @Test
    void leaderboardNpcAndPanel() throws InterruptedException {
        assertTrue(rightClick(0f));
        String richest = Play.screenUntil("Ondine");
        assertTrue(richest.contains("LeaderboardScreen") && richest.contains("Pierre"), richest);
        assertTrue(richest.contains("[text] §e340"), richest); // an entry without a label shows its score
        assertTrue(rightClick(180f));
        String general = Play.screenUntil("Sacha");
        assertTrue(general.contains("LeaderboardScreen"), general);
    }

    /** An admin places a leaderboard NPC where he stands; an unknown type is refused without a request. */
    @Test
    void adminPlacesALeaderboardNpc() {
        // Waits up to 200 ticks for the check-session response to grant global admin, without
        // which the command below is refused.
        for (int i = 0; i < 200 && !ClientAdminPermissions.canGlobalAdmin(); i++) {
            Play.type(":tick 1");
        }
        // The "2" becomes leaderboard_rank in the saved NPC and is echoed as "Top 2" in the reply.
        String created = Play.type(":esc", "/velneza admin npc lb create richest 2");
        assertTrue(created.contains("NPC Leaderboard §eTop 2 : "), created);
        String saved = Play.requestUntil("POST /api/npcs");
        assertTrue(saved.contains("\"leaderboard_type\":\"richest\"") && saved.contains("\"leaderboard_rank\":2"), saved);
        // Only known leaderboard types are accepted: "badges" is rejected in the client with its
        // French message.
        assertTrue(Play.type("/velneza admin npc lb create badges 1").contains("Type invalide"));
    }

    /** A safari spectator NPC joins its trainer battle as a spectator. */
    @Test
    void watchASafariTrainerBattle() throws InterruptedException {
        assertTrue(rightClick(-90f));
        Play.requestUntil("/api/battles/spectators/safari/spawn7/join");
        String shown = Play.screenUntil("LIVE SPECTATOR MODE");
        assertTrue(shown.contains("AuthoritativeBattleScreen"), shown);
        Play.type(":esc");
        // Leaving the spectator screen must release the spectator slot under the id sp1 returned
        // by the join response.
        assertTrue(!Play.requestUntil("DELETE /api/battles/spectators/sp1").isEmpty());
    }

    /**
     * The Onyx PC boots to its desktop once the backend grants access; Onyx School lists the backend's courses, opens one
     * and marks its section read, then plays a random practice: a question answered, reviewed, and the attempt submitted.
     */
    @Test
    void onyxSchoolOnThePc() throws InterruptedException {
        assertTrue(rightClick(90f));
        String pc = Play.screenUntil("ONYX OS");
        assertTrue(pc.contains("OnyxOsScreen") && pc.contains("Onyx School"), pc);
        // Opens Onyx School from the desktop, then ticks so the catalogue request can answer
        // before the list is read.
        Play.type(":click 179 60", ":tick 5");
        String school = Play.screenUntil("Type matchups");
        assertTrue(school.contains("Type matchups"), school);
        // the course's row in the school window, then its section's "Mark as read"
        Play.type(":click 150 165", ":screen");
        assertTrue(Play.screenUntil("Fire beats grass").contains("✔ Mark as read"));
        Play.type(":click 150 167", ":screen");
        String read = Play.requestUntil("POST /api/academy/courses/types/read");
        assertTrue(read.contains("{\"section_id\":\"s1\"}"), read);

        // back to the courses, a random practice, its one question answered, then the attempt submitted
        Play.type(":click 150 100", ":screen", ":click 150 100", ":screen");
        String practice = Play.requestUntil("POST /api/academy/attempts");
        // A random practice is requested with course_id "random" and ten questions, even though
        // only one question is seeded.
        assertTrue(practice.contains("\"kind\":\"PRACTICE\",\"course_id\":\"random\",\"question_count\":10"), practice);
        assertTrue(Play.screenUntil("Fire or grass?").contains("Grass wins"));
        Play.type(":click 150 128", ":screen", ":click 150 176", ":screen");
        String answered = Play.requestUntil("PATCH /api/academy/attempts/a1/answers");
        // o1 in the answer shows that the first option, "Fire wins", was picked, which the seeded
        // review marks correct.
        assertTrue(answered.contains("\"question_id\":\"q1\",\"selected_option_ids\":[\"o1\"]"), answered);
        assertTrue(Play.screenUntil("Correct!").contains("Every question is answered."));
        Play.type(":click 150 135", ":screen");
        assertTrue(!Play.requestUntil("POST /api/academy/attempts/a1/submit").isEmpty());
    }

    /** An event panel opens its event; an ongoing parcours event shows its global ranking from the backend. */
    @Test
    void eventPanelShowsTheParcoursRanking() throws InterruptedException {
        // Yaw 45 looks toward -X and +Z, the direction of the event panel seeded at x -3, z 2.
        assertTrue(rightClick(45f));
        String event = Play.screenUntil("🏆 Rankings");
        assertTrue(event.contains("LeagueEventScreen") && event.contains("Spring Run"), event);
        Play.type(":click 🏆 Rankings");
        String ranking = Play.screenUntil("Ondine");
        assertTrue(ranking.contains("EventParcoursLbScreen") && ranking.contains("Ondine"), ranking);
        Play.type(":esc", ":esc"); // the ranking, then the event it was opened from
    }
}
