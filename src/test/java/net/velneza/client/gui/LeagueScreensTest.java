package net.velneza.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The League screens a signed-in player opens by key, side menu or command, each with the backend's data and its action. */
class LeagueScreensTest {
    static {
        Play.joinServer("alpha.example");
    }

    private static final String TESTER = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void signedIn() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/progression/" + TESTER, "{\"global\":{\"level\":12,\"xp_current\":340,\"xp_required\":600},"
                + "\"progression\":{\"badges\":[1,0,0,0,0,0,0,0],\"badges_obtained\":1,\"badges_total\":8},"
                + "\"official_arenas\":[{\"arena_id\":\"a1\",\"display_name\":\"Pewter Gym\",\"master_name\":\"Brock\",\"badge_value\":1,\"pokemon_type\":\"rock\",\"status\":\"open\",\"warp_structure\":\"pewter\"},"
                + "{\"arena_id\":\"a2\",\"display_name\":\"Cerulean Gym\",\"master_name\":\"Misty\",\"badge_value\":2,\"pokemon_type\":\"water\",\"status\":\"open\","
                + "\"warp_structure\":\"cerulean\",\"description\":\"" + "The pool floor shifts under the challenger's feet. ".repeat(12) + "\"}],"
                + "\"expertise\":[{\"domain\":\"farmer\",\"level\":7,\"xp_current\":20,\"xp_required\":100,\"xp_total\":720,\"title_current\":\"Gatherer\"}]}");
        Play.put("/api/pokevent/admin/check-session/" + TESTER, "{\"loggedIn\":true,\"permissions\":{\"pokeventAdmin\":true}}");
        Play.tickUntil("check-session/" + TESTER + " -> 200");
        Play.type(":tick 60", ":esc");
    }

    /** The badge case shows the backend's gym on its slot as earned; its details' teleport button warps there. */
    @Test
    void badgeCaseShowsTheGymAndItsTeleportWarps() {
        String caseShown = Play.screenAfter("ROCK", ":esc", ":key open_menu", ":tick 2");
        assertTrue(caseShown.contains("[screen] net.velneza.client.gui.LeagueMenuScreen") && caseShown.contains("1 / 8"), caseShown);
        String details = Play.type(":click 50 100", ":screen");
        assertTrue(details.contains("§lPEWTER GYM") && details.contains("Champion: §eBrock") && details.contains("(Badge earned ✓)"), details);
        String warped = Play.type(":scroll 200 150 -5", ":screen", ":click 285 201", ":tick 1", ":screen");
        assertTrue(warped.contains("[to server] /warp pewter") && warped.contains("[screen] none"), warped);
    }

    /** A gym whose description runs long still scrolls its details down to the teleport button, which warps there. */
    @Test
    void longGymDetailsScrollDownToTheTeleport() {
        Play.screenAfter("ROCK", ":esc", ":key open_menu", ":tick 2");
        String details = Play.type(":click 156 100", ":screen");
        assertTrue(details.contains("§lCERULEAN GYM"), details);
        String warped = Play.type(":scroll 200 150 -40", ":screen", ":click 285 201", ":tick 1", ":screen");
        assertTrue(warped.contains("[to server] /warp cerulean") && warped.contains("[screen] none"), warped);
    }

    /** The profile's Expertises tab shows the backend's level for each domain; a domain's daily activities show its masteries. */
    @Test
    void profileExpertisesAndMasteriesShowTheBackendsLevels() throws InterruptedException {
        Play.put("/api/progression/" + TESTER + "/masteries", "{\"success\":true,\"domain\":\"farmer\",\"activities\":[{\"key\":\"harvest_wheat\",\"domain\":\"farmer\","
                + "\"name_en\":\"Wheat harvest\",\"name_fr\":\"Récolte de blé\",\"level\":3,\"mastery_points\":40,\"daily_used\":5,\"daily_cap\":100}]}");
        Play.screenAfter("XP: 340", ":esc", ":key open_side_menu", ":tick 1", ":click Profile");
        Thread.sleep(500); // the panel slides into place on the wall clock; its tabs are where it was last drawn
        Play.type(":screen");
        String expertises = Play.type(":click 90 25", ":screen");
        assertTrue(expertises.contains("⛏ Farmer\n[text] Lv. 7\n[text] §720/100 XP"), expertises);
        assertTrue(expertises.contains("🐾 Safari Hunter\n[text] Lv. 1"), expertises);
        String masteries = Play.screenAfter("Cap Reached", ":click 100 150", ":screen", ":click 60 112");
        assertTrue(Play.requestUntil("/masteries?domain=farmer").startsWith("HTTP GET /api/progression/" + TESTER + "/masteries?domain=farmer"));
        masteries = Play.screenUntil("[text] 3\n");
        assertTrue(masteries.contains("[screen] net.velneza.client.mastery.MasteryScreen") && masteries.contains("✦ FARMER")
                && masteries.contains("Maxed ★\n[text] Cap Reached !\n[text] 3\n"), masteries); // the activity's card, at its level
        Play.type(":esc", ":esc");
    }

    /** An event that takes registrations shows its Register button; it registers the player on the backend. */
    @Test
    void eventRegistrationReachesTheBackend() {
        Play.put("/api/events", "[{\"id\":9,\"title\":\"Spring Hunt\",\"description\":\"Catch them\",\"start_date\":\"2026-12-20\",\"start_time\":\"18:00\","
                + "\"type\":\"hunt\",\"status\":\"scheduled\",\"max_participants\":10,\"require_registration\":true}]");
        Play.screenAfter("Spring Hunt", ":esc", ":key open_side_menu", ":tick 1", ":click Events");
        String details = Play.screenAfter("[widget] LeagueButton \"Register\"", ":click 100 90");
        assertTrue(details.contains("§a§lRegistrants: 0 / 10"), details);
        String said = Play.type(":click Register") + Play.tickUntil("successfully registered");
        assertTrue(said.contains("You are successfully registered for the event!"), said);
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP POST /api/events/evt_9/register") && l.contains(TESTER)), said);
        Play.type(":esc");
    }

    /** An event stored with require_registration 1, as staff save it, takes registrations too. */
    @Test
    void eventStoredWithRegistrationOneShowsRegister() {
        Play.put("/api/events", "[{\"id\":10,\"title\":\"Summer Hunt\",\"description\":\"Catch them\",\"start_date\":\"2026-12-21\",\"start_time\":\"18:00\","
                + "\"type\":\"hunt\",\"status\":\"scheduled\",\"max_participants\":10,\"require_registration\":1}]");
        Play.screenAfter("Summer Hunt", ":esc", ":key open_side_menu", ":tick 1", ":click Events");
        String details = Play.screenAfter("[widget] LeagueButton \"Register\"", ":click 100 90");
        assertTrue(details.contains("[widget] LeagueButton \"Register\""), details);
        Play.type(":esc");
    }

    /** The owned structures hub lists a challenge request from the backend; accepting it answers the backend. */
    @Test
    void structureHubAcceptsAChallengeRequest() {
        Play.put("/api/arenas/requests", "[{\"request_id\":\"r1\",\"challenger_name\":\"Ash\",\"arena_name\":\"Dojo\",\"status\":\"PENDING\"}]");
        String hub = Play.screenAfter("§fAsh", ":esc", "/structures");
        assertTrue(hub.contains("§bDojo") && hub.contains("§ePending"), hub);
        String said = Play.type(":click ✔") + Play.tickUntil("accepted");
        assertTrue(said.contains("Request from Ash accepted!"), said);
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP POST /api/arenas/requests/r1/respond")), said);
        Play.type(":esc");
    }

    /** Staff create an event from /velneza admin event menu: without a title it is refused, with one it is sent to the backend. */
    @Test
    void staffCreateAnEventOnTheBackend() {
        Play.screenAfter("§a+ Créer", ":esc", "/velneza admin event menu");
        String form = Play.screenAfter("Titre (FR)", ":click §a+ Créer");
        assertTrue(form.contains("[screen] net.velneza.client.gui.LeagueAdminCreateEventScreen"), form);
        assertTrue(Play.type(":click §a✓ Créer L'Événement").contains("Le titre de l'événement est requis."));
        String said = Play.type(":click 60 15", ":type Summer Cup", ":click §a✓ Créer L'Événement") + Play.tickUntil("avec succès");
        assertTrue(said.contains("Événement §eSummer Cup §a"), said);
        String sent = Play.requestUntil("POST /api/events ");
        assertTrue(sent.contains("\"title\":\"Summer Cup\"") && sent.contains(java.time.LocalDate.now().toString()), sent);
        Play.type(":esc", ":esc");
    }

    /** Staff pick an event in the admin menu, then another tab: the picked event's status and delete buttons go with it. */
    @Test
    void adminEventTabDropsThePickedEventsButtons() {
        Play.put("/api/events", "[{\"id\":\"evt_5\",\"title\":\"Autumn Cup\",\"status\":\"PLANNED\",\"date_start\":\"2026-12-20\"}]");
        Play.screenAfter("Autumn Cup", ":esc", "/velneza admin event menu");
        assertTrue(Play.type(":click 100 45", ":screen").contains("\"§cSupprimer\""));
        String proposals = Play.type(":click Propositions", ":screen");
        assertTrue(!proposals.contains("\"§cSupprimer\"") && !proposals.contains("\"En Cours\""), proposals);
        Play.type(":esc");
    }

    /** A picked event's details lie clear of its buttons: a click on its id line presses none of them. */
    @Test
    void adminEventDetailsLieClearOfTheButtons() {
        Play.put("/api/events", "[{\"id\":\"evt_5\",\"title\":\"Autumn Cup\",\"status\":\"PLANNED\",\"date_start\":\"2026-12-20\"}]");
        Play.screenAfter("Autumn Cup", ":esc", "/velneza admin event menu");
        String details = Play.type(":click 100 45", ":click 301 50", ":screen");
        assertTrue(details.contains("[screen] net.velneza.client.gui.LeagueAdminEventScreen") && details.contains("ID : evt_5"), details);
        Play.type(":esc");
    }

    /** Typing /velneza opens the welcome hub on the next tick, with the backend's announcements. */
    @Test
    void velnezaCommandOpensTheWelcomeHub() {
        Play.put("/api/announcements", "[{\"id\":4,\"title\":\"Double XP weekend\",\"content\":\"From Friday\",\"date\":\"2026-12-14\",\"tag\":\"general\",\"visible\":1}]");
        String welcome = Play.screenAfter("Double XP weekend", ":esc", "/velneza", ":tick 1");
        assertTrue(welcome.contains("[screen] net.velneza.client.gui.OnyxLeagueWelcomeScreen") && welcome.contains("Double XP weekend"), welcome);
        Play.type(":esc");
    }
}
