/*
 * Runs the staff tools of several events as a global admin: the PokeQuiz panel, creators and caps;
 * the werewolf admin menu and commands; parcours creation, editing, scores and moderators; safari
 * and head hunts; and trainer events. @BeforeAll stubs the session, the admin rights and one
 * running hunt of each kind, whose ids e7 and h3 reappear in the finish and reroll paths, then
 * ticks until ClientAdminPermissions reports global admin. Each test stubs the endpoints it calls,
 * runs a command or clicks through a screen, and checks the request body the backend received and
 * the message shown.
 */
package net.velneza.minigames;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import net.velneza.client.permissions.ClientAdminPermissions;
import net.velneza.client.commands.VelneZaCommands;
import net.velneza.parcours.ParcoursEditMode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The staff tools of the quiz, werewolf, parcours, safari and hunt events, for a global admin. */
class MinigameAdminJobsTest {
    static {
        // Joined when the class loads, before @BeforeAll stubs anything.
        Play.joinServer("alpha.example");
    }

    private static final String TESTER = "f3d28cb0-7225-3cb1-baeb-2dadd2be89ae";

    @BeforeAll
    static void adminJoins() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/pokevent/admin/check-session/" + TESTER.replace("-", ""), "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        Play.put("/api/events/safari-hunt/active", "{\"active\":true,\"event\":{\"id\":\"e7\",\"title\":\"Chase\",\"config\":{\"mode\":\"SOLO\"}},\"targets\":[]}");
        Play.put("/api/events/head-hunt/active", "{\"active\":true,\"event\":{\"id\":\"h3\",\"title\":\"Heads\",\"config\":{\"mode\":\"SOLO\"}}}");
        Play.type(":tick 120", ":esc");
        long end = System.currentTimeMillis() + 10_000; // the admin commands answer once the session check is applied
        // The loop ends as soon as canGlobalAdmin turns true, or after 10 seconds; either way the
        // tests run, and a command sent without the rights answers otherwise.
        while (!ClientAdminPermissions.canGlobalAdmin() && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
        }
    }

    /** The PokeQuiz admin panel opens; creators are granted and listed. */
    @Test
    void pokeQuizAdminAndCreators() throws InterruptedException {
        Play.put("/api/pokequiz/admin/creators", "{\"creators\":[{\"username\":\"Misty\",\"active\":true}]}");
        Play.type("/velneza admin pokequiz creator list");
        assertTrue(Play.tickUntil("Misty").contains("§a[Actif] §fMisty"));
        Play.type("/velneza admin pokequiz creator add Brock");
        assertTrue(Play.tickUntil("Brock §aautorisé").contains("Créateur §fBrock §aautorisé avec succès."));
        // Adding a creator posts the name with active set to true.
        assertTrue(Play.requestUntil("POST /api/pokequiz/admin/creators").contains("{\"player\":\"Brock\",\"active\":true}"));
        Play.type("/velneza admin pokequiz");
        assertTrue(Play.screenUntil("PokeQuizAdminScreen").contains("[screen] net.velneza.pokequiz.PokeQuizAdminScreen"));
        Play.type(":esc");
    }

    /** The werewolf admin menu opens with the backend's settings; force_start reaches the backend. */
    @Test
    void werewolfAdmin() throws InterruptedException {
        Play.put("/api/loupgarou/admin/start", "{\"success\":true}");
        String menu = Play.type("/werewolf admin menu", ":tick 1", ":screen");
        assertTrue(menu.contains("[screen] net.velneza.loupgarou.LoupGarouAdminMenuScreen"), menu);
        // The settings are read with Tester's dashed id as the player_uuid query.
        assertTrue(Play.requestUntil("GET /api/loupgarou/admin/settings").contains("player_uuid=" + TESTER));
        Play.type(":esc", "/werewolf admin force_start");
        assertTrue(Play.requestUntil("POST /api/loupgarou/admin/start").contains("\"player_uuid\":\"" + TESTER + "\""));
        // Nobody is not a player in any game known to the client, so kick is refused with the
        // not-found message.
        assertTrue(Play.type("/werewolf admin kick Nobody").contains("Player 'Nobody' not found."));
    }

    /** Both hunt admin menus open; finishing each running hunt reaches the backend. */
    @Test
    void huntEventAdmin() throws InterruptedException {
        // The finish paths use the ids of the running hunts that @BeforeAll stubbed.
        Play.put("/api/events/admin/e7/finish", "{\"success\":true}");
        Play.put("/api/events/admin/h3/finish", "{\"success\":true}");
        Play.type("/velneza admin safari-hunt");
        assertTrue(Play.screenUntil("AdminSafariHuntMenuScreen").contains("AdminSafariHuntMenuScreen"));
        Play.type(":esc", "/velneza admin head-hunt");
        assertTrue(Play.screenUntil("AdminHeadEventMenuScreen").contains("AdminHeadEventMenuScreen"));
        Play.type(":esc", "/velneza admin safari-hunt finish", "/velneza admin head-hunt finish");
        assertTrue(Play.requestUntil("POST /api/events/admin/e7/finish").contains("-> 200"));
        assertTrue(Play.requestUntil("POST /api/events/admin/h3/finish").contains("-> 200"));
    }

    /** Head hunt edit mode: in the Garden category, a left click (the client's attack hook) places a head there on the backend; the mode then turns off. */
    @Test
    void headEditModePlacesAHead() {
        Play.put("/api/events/head-hunt/categories", "{\"categories\":[{\"id\":4,\"name\":\"Garden\",\"instance_type\":\"Spawn\"}]}");
        Play.put("/api/events/head-hunt/categories/4/points", "{\"point_id\":9}");
        assertTrue(Play.type("/velneza admin head-hunt edit-mode Garden").contains("[Head Edit] §aMode Enabled!"));
        Play.tickUntil("GET /api/events/head-hunt/categories/4/points"); // the category is set and its heads are read
        // handleAttack stands in for the left click and returns true once the click has been
        // handled in edit mode.
        assertTrue(net.velneza.headevent.HeadEventEditMode.handleAttack());
        // The stubbed point_id 9 becomes the head's number in the message, along with the
        // category's name.
        assertTrue(Play.tickUntil("Head #9").contains("in 'Garden'"));
        assertTrue(Play.requestUntil("POST /api/events/head-hunt/categories/4/points").contains("\"placement\":\"FLOOR\""));
        assertTrue(Play.type("/velneza admin head-hunt edit-mode").contains("Edit Mode Disabled."));
    }

    /** A course is built ring by ring where the admin stands and saved; scores are set; a moderator is added. */
    @Test
    void parcoursAdmin() throws InterruptedException {
        assertTrue(Play.type("/velneza admin parcours add volcan2").contains("Creation session started: §fvolcan2"));
        // The first ring is added where the admin stands now and the second after the teleport to
        // 0 2 12, so the saved course holds z = 12.0.
        Play.type("/velneza admin parcours ring add", ":tp 0 2 12", "/velneza admin parcours ring add", "/velneza admin parcours save");
        // The log line being waited for carries the method, path, status and body in that order,
        // so this match needs a 200 answer and a body that starts with the course's name.
        String saved = Play.requestUntil("POST /api/parcours/ -> 200 {\"name\":\"volcan2\"");
        assertTrue(saved.contains("\"name\":\"volcan2\"") && saved.contains("\"z\":12.0"), saved);

        assertTrue(Play.type("/velneza admin parcours points set " + TESTER + " 10").contains("Points set: §f10"));
        // Points are set for Tester's dashed id, and the body starts with points 10.
        assertTrue(Play.requestUntil("POST /api/parcours/scores/" + TESTER + "/set").contains("{\"points\":10,"));
        Play.type("/velneza admin parcours add-modo Brock");
        assertTrue(Play.tickUntil("Parcours Moderator").contains("Brock §ais now Parcours Moderator"));
        assertTrue(Play.requestUntil("POST /api/parcours/add-modo").contains("{\"username\":\"Brock\"}"));
    }

    /** Safari trainers and wild NPCs are listed; the trainer-boost status is read. */
    @Test
    void safariAndWildNpcAdmin() {
        Play.put("/api/safari-npcs/admin/list", "{\"trainers\":[{\"spawn_id\":\"sp1\"}]}");
        Play.put("/api/wild-npcs/admin/events/status", "{\"active\":false}");
        Play.type("/velneza admin safari-npc list");
        // The trainer list shows each spawn_id with its trainers.
        assertTrue(Play.tickUntil("sp1").contains("• §bsp1 §7trainers"));
        Play.type("/velneza admin npc-events status");
        assertTrue(Play.tickUntil("Wild:").contains("Safari: §cOFF §7| §fWild: §cOFF"));
    }

    /** A trainer boost is started for the Safari; a wild trainer is not spawned outside a Wild server. */
    @Test
    void trainerBoostStartsAndWildSpawnsNeedAWildServer() {
        Play.put("/api/wild-npcs/admin/events/start", "{\"success\":true}");
        Play.type("/velneza admin npc-events start safari x2 30m");
        assertTrue(Play.tickUntil("event started").contains("Official Trainer event started."));
        // The arguments are read as: safari becomes scope SAFARI, x2 becomes multiplier 2, and 30m
        // becomes duration_minutes 30.
        assertTrue(Play.requestUntil("POST /api/wild-npcs/admin/events/start").contains("{\"scope\":\"SAFARI\",\"multiplier\":2,\"duration_minutes\":30}"));

        Play.type("/velneza admin wild-npc spawn-trainer-npc 3");
        assertTrue(Play.tickUntil("Wild or Community Server").contains("This action is available only in a Wild or Community Server."));
        // The refusal comes before any request, so no trainer POST is logged.
        assertTrue(!Play.requested("POST /api/wild-npcs/admin/trainers"));
    }

    /** A stored course is loaded for editing; in edit mode a left click (the client's attack hook calls the command's ring adder) adds a ring where the admin stands; saving sends both rings; the course is then deleted. */
    @Test
    void aCourseIsEditedInEditModeThenDeleted() {
        Play.put("/api/parcours/volcan3", "{\"name\":\"volcan3\",\"display_name\":\"Volcan 3\",\"rings\":[{\"x\":0,\"y\":0,\"z\":20,\"radius\":3}]}");
        Play.type("/velneza admin parcours edit volcan3");
        // The stubbed course has one ring at z = 20 and radius 3, hence 1 ring in the message.
        assertTrue(Play.tickUntil("Editing started").contains("Editing started: §fVolcan 3 §7(1 rings"));
        assertTrue(Play.type("/velneza admin parcours edit-mode").contains("Edit Mode Enabled!"));
        Play.type(":tp 0 1 30");
        // Calling the ring adder directly stands in for the left click; it adds a ring where the
        // admin stands, at z = 30, with the edit mode's current radius.
        VelneZaCommands.parcoursAdminAddRingFromEditMode(net.minecraft.class_310.method_1551().field_1724, ParcoursEditMode.getCurrentRadius());
        assertTrue(Play.type("/velneza admin parcours edit-mode").contains("Edit Mode Disabled."));
        Play.type("/velneza admin parcours save");
        String saved = Play.requestUntil("POST /api/parcours/ -> 200 {\"name\":\"volcan3\"");
        // The save must carry the stored ring at z = 20.0 and the new one at z = 30.0.
        assertTrue(saved.startsWith("HTTP POST /api/parcours/ ") && saved.contains("\"z\":20.0") && saved.contains("\"z\":30.0"), saved);
        Play.type("/velneza admin parcours delete volcan3");
        // No delete answer is stubbed, so the check only needs the request to have been answered
        // with some status.
        assertTrue(Play.requestUntil("DELETE /api/parcours/volcan3").contains("-> "));
    }

    /** The running safari hunt's targets are rerolled on the backend. */
    @Test
    void theSafariHuntTargetsAreRerolled() {
        Play.put("/api/events/admin/e7/reroll", "{\"success\":true}");
        Play.type("/velneza admin safari-hunt reroll");
        assertTrue(Play.tickUntil("rerolled").contains("Safari Hunt target list rerolled successfully."));
        assertTrue(Play.requestUntil("POST /api/events/admin/e7/reroll").contains("-> 200"));
    }

    /** From the admin menu, a safari hunt is configured and launched; the backend gets its settings and the admin is back on the menu. */
    @Test
    void aSafariHuntIsLaunchedFromTheAdminMenu() {
        Play.put("/api/events/safari-hunt/create", "{\"success\":true}");
        Play.type("/velneza admin safari-hunt");
        assertTrue(Play.screenUntil("Configure & Start").contains("AdminSafariHuntMenuScreen"));
        Play.type(":click ✦ Configure & Start Safari Hunt ✦");
        assertTrue(Play.screenUntil("Launch Safari Hunt").contains("AdminSafariHuntCreateScreen"));
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        client.field_1755.method_25410(client, 640, 400); // a window tall enough that Launch doesn't lie under Duration
        Play.type(":click ✦ Launch Safari Hunt ✦");
        String created = Play.requestUntil("POST /api/events/safari-hunt/create");
        // No field is filled in, so the title and type sent are the ones the create screen starts
        // with.
        assertTrue(created.contains("\"title\":\"Special Safari Hunt\"") && created.contains("\"hunt_type\":\"SAFARI\""), created);
        assertTrue(Play.screenUntil("[screen] net.velneza.safarihunt.gui.AdminSafariHuntMenuScreen").contains("AdminSafariHuntMenuScreen"));
        Play.type(":esc");
    }

    /** From the admin menu, a head hunt is configured in a category and launched; the backend gets it. */
    @Test
    void aHeadHuntIsLaunchedFromTheAdminMenu() {
        Play.put("/api/events/head-hunt/categories", "{\"categories\":[{\"id\":4,\"name\":\"Garden\",\"instance_type\":\"Spawn\",\"points_count\":12}]}");
        Play.put("/api/events/head-hunt/create", "{\"success\":true}");
        Play.type("/velneza admin head-hunt");
        assertTrue(Play.screenUntil("Configure & Start Event").contains("AdminHeadEventMenuScreen"));
        Play.type(":click ✦ Configure & Start Event ✦");
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        assertTrue(Play.screenUntil("AdminHeadEventCreateScreen").contains("AdminHeadEventCreateScreen"));
        client.field_1755.method_25410(client, 640, 400); // a window tall enough for every row
        assertTrue(Play.screenUntil("Category: Garden").contains("Category: Garden (Spawn)"));
        Play.type(":click ✦ Launch Head Hunt ✦");
        String created = Play.requestUntil("POST /api/events/head-hunt/create");
        // The category's points_count of 12 is sent as the spawn_count.
        assertTrue(created.contains("\"category_id\":4,\"spawn_count\":12"), created);
        assertTrue(Play.screenUntil("[screen] net.velneza.headevent.gui.AdminHeadEventMenuScreen").contains("AdminHeadEventMenuScreen"));
        Play.type(":esc");
    }

    /** In the werewolf admin menu, a role is turned off and the settings are saved on the backend. */
    @Test
    void werewolfRoleSettingsAreSaved() {
        // roles_config is a JSON array held inside a string, hence the escaped quotes; its one
        // role, villageois, starts out active.
        Play.put("/api/loupgarou/admin/settings", "{\"success\":true,\"settings\":{\"roles_config\":\"[{\\\"id\\\":\\\"villageois\\\",\\\"active\\\":true}]\"}}");
        Play.type(":esc", "/werewolf admin menu", ":tick 1");
        assertTrue(Play.screenUntil("Save Settings").contains("LoupGarouAdminMenuScreen"));
        net.minecraft.class_437 menu = net.minecraft.class_310.method_1551().field_1755;
        // The 320 by 240 panel is centred and raised 12 px. For a screen of 427 by 240, x = 107 /
        // 2 = 53 and y = 0 - 12 = -12, so the toggle click lands at 318, 42 and Save at 73, 178.
        int x = (menu.field_22789 - 320) / 2, y = (menu.field_22790 - 240) / 2 - 12;
        Play.type(":click " + (x + 265) + " " + (y + 54), ":click " + (x + 20) + " " + (y + 190));
        String saved = Play.requestUntil("POST /api/loupgarou/admin/settings");
        // The villageois role is saved with active set to false, still inside the escaped string.
        assertTrue(saved.contains("{\\\"id\\\":\\\"villageois\\\",\\\"active\\\":false"), saved);
        assertTrue(Play.screenUntil("Settings saved").contains("Settings saved successfully!"));
        Play.type(":esc");
    }

    /** The PokeQuiz caps are read from the backend into the policy screen and saved back. */
    @Test
    void pokeQuizCapsAreSaved() throws InterruptedException {
        Play.put("/api/pokequiz/admin/policy", "{\"max_xp\":5000,\"max_lwrc\":250}");
        Play.type(":esc", "/velneza admin pokequiz");
        assertTrue(Play.screenUntil("Plafonds").contains("PokeQuizAdminScreen"));
        // The caps are fetched when the admin screen opens. The test waits for that request and
        // then lets it settle before opening the policy screen, so the screen shows the stubbed
        // caps.
        Play.requestUntil("GET /api/pokequiz/admin/policy");
        Thread.sleep(100);
        Play.type(":tick 2", ":click Plafonds");
        assertTrue(Play.screenUntil("PokeQuizPolicyScreen").contains("PokeQuizPolicyScreen"));
        Play.type(":click ✓ Sauvegarder");
        String saved = Play.requestUntil("PUT /api/pokequiz/admin/policy?");
        // Nothing is edited, so the caps saved are the ones read: 5000 xp and 250 lwrc.
        assertTrue(saved.contains("\"max_xp\":5000") && saved.contains("\"max_lwrc\":250"), saved);
        assertTrue(Play.screenUntil("[screen] net.velneza.pokequiz.PokeQuizAdminScreen").contains("PokeQuizAdminScreen"));
        Play.type(":esc");
    }

    /** A course's leaderboard is reset on the backend. */
    @Test
    void aCourseLeaderboardIsReset() {
        Play.put("/api/parcours/volcan/reset", "{\"success\":true}");
        Play.type("/velneza admin parcours points reset volcan");
        assertTrue(Play.tickUntil("was reset").contains("Leaderboard for course §fvolcan §awas reset successfully!"));
        assertTrue(Play.requestUntil("POST /api/parcours/volcan/reset").contains("-> 200"));
    }
}
