/*
 * Drives the structure hub end to end against a scripted backend. The seed method registers fixed
 * answers for the owner's structures, pending requests and history. Each test then types commands
 * or clicks through Play and reads the resulting screen dumps, chat output, backend request log or
 * stored backend state. The methods carry no order annotation, so any of them may run first. Two
 * of the tests write to the same stored arena, and each test presses Escape at the end so the next
 * one starts with no screen open.
 */
package net.velneza.arena;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StructureHubTest {
    /**
     * Runs once before all the tests, so every test sees the same owned structure "Dojo Volcan",
     * one pending request r1 and one history entry.
     */
    @BeforeAll
    static void seed() {
        Play.put("/api/arenas/mine", "[{\"arenaId\":\"11111111-1111-1111-1111-111111111111\",\"name\":\"Dojo Volcan\","
                + "\"structure_kind\":\"STRUCTURE\",\"published\":true,\"active\":true,\"revision\":3}]");
        Play.put("/api/arenas/requests", "[{\"request_id\":\"r1\",\"arena_name\":\"Dojo Volcan\",\"challenger_name\":\"Sacha\","
                + "\"status\":\"PENDING\",\"requested_at\":" + System.currentTimeMillis() + "}]");
        // duration_seconds 120 is what the history check below expects to see formatted as "2m
        // 00s".
        Play.put("/api/arenas/history", "{\"entries\":[{\"attempt_id\":\"a1\",\"arena_name\":\"Dojo Volcan\",\"challenger_name\":\"Sacha\","
                + "\"result\":\"WIN\",\"owner_result\":\"LOSE\",\"duration_seconds\":120}],\"summary\":{\"total\":1,\"wins\":1},\"total\":1}");
    }

    /** /arena opens the hub with the owner's pending requests; ✔ answers one at the backend. */
    @Test
    void hubShowsRequestsAndAcceptsOne() {
        Play.type("/arena");
        // screenUntil waits until the screen dump holds the text and returns that dump, which the
        // next line inspects.
        String shown = Play.screenUntil("[text] §fSacha");
        assertTrue(shown.contains("LeagueStructureManagementScreen") && shown.contains("[text] §bDojo Volcan"), shown);
        // The click's output and the ticks that follow are joined, so the confirmation is found
        // whichever of the two steps printed it.
        String accepted = Play.type(":click ✔") + Play.tickUntil("Request from Sacha accepted");
        assertTrue(accepted.contains("Request from Sacha accepted"), accepted);
        // Proves the ✔ button reached the backend, not only the chat: the log records the method,
        // path, status and body.
        assertTrue(Play.backend().log().contains("HTTP POST /api/arenas/requests/r1/respond -> 200 {\"status\":\"ACCEPTED\"}"));
        Play.type(":esc");
    }

    /** The subcommands the hub's command interception used to swallow reach their own screens and requests. */
    @Test
    void historyDashboardAndTypedAnswerRun() {
        Play.type("/arena history");
        String history = Play.screenUntil("[text] 2m 00s");
        assertTrue(history.contains("ArenaBattleHistoryScreen") && history.contains("[text] §7Challenger: Sacha"), history);
        // The dashboard is opened from a separate /structure command, after Escape has left the
        // history screen.
        Play.type(":esc", "/structure dashboard");
        String dashboard = Play.screenUntil("ArenaMasterDashboardScreen");
        assertTrue(dashboard.contains("[text] ✦ SETTINGS") && dashboard.contains("[text] Dojo Volcan"), dashboard);
        Play.type(":esc");
        // The answer is typed as a command rather than clicked, and it reaches the same respond
        // endpoint with REFUSED.
        String refused = Play.type("/velneza arena respond-participation r1 REFUSED") + Play.tickUntil("request refused");
        assertTrue(refused.contains("Participation request refused"), refused);
        assertTrue(Play.backend().log().contains("HTTP POST /api/arenas/requests/r1/respond -> 200 {\"status\":\"REFUSED\"}"));
    }

    /** An objective typed on the dashboard's Texts tab is what Save sends to the backend. */
    @Test
    void dashboardSavesTheTypedTexts() {
        Play.type("/structure dashboard");
        Play.screenUntil("ArenaMasterDashboardScreen");
        // Clicks the Texts tab at that position and waits until the Objective EN field is shown.
        Play.screenAfter("Objective EN", ":click 350 30");
        Play.type(":click 100 70", ":type Win three battles", ":click Save");
        String arena = "/api/arenas/11111111-1111-1111-1111-111111111111";
        // Saving is asynchronous, so the test polls the stored arena until the objective appears
        // instead of reading it once.
        Play.waitFor(() -> String.valueOf(Play.get(arena)).contains("\"objective\":\"Win three battles\""));
        Play.type(":esc");
        assertTrue(String.valueOf(Play.get(arena)).contains("\"objective\":\"Win three battles\""), Play.get(arena));
    }

    /** Clauses typed under Rules & Rewards outlive the 1V1/2V2 toggle's rebuild and are what Save sends. */
    @Test
    void combatRulesKeepTypedClausesOverTheFormatToggle() {
        Play.type("/structure dashboard");
        Play.screenUntil("ArenaMasterDashboardScreen");
        Play.screenAfter("Rules & Rewards", ":click 285 30");
        Play.screenAfter("COMBAT CONFIGURATION", ":click Rules & Rewards");
        // Types "sleep" into the clause field, then toggles the format, and expects the rebuilt
        // screen to still show the typed clause.
        String toggled = Play.screenAfter("2V2", ":click 260 138", ":type sleep", ":click 1V1");
        assertTrue(toggled.contains("sleep"), toggled);
        String done = Play.type(":click Save") + Play.tickUntil("Configuration combat sauvegardée");
        assertTrue(done.contains("Configuration combat sauvegardée"), done);
        Play.type(":esc");
        String saved = String.valueOf(Play.get("/api/arenas/11111111-1111-1111-1111-111111111111"));
        // The saved arena must hold both the clause and doubleBattle true, so neither the toggle
        // nor its rebuild may drop the other value.
        assertTrue(saved.contains("\"clauses\":[\"sleep\"]") && saved.contains("\"doubleBattle\":true"), saved);
    }

    /** /arena create needs a free creation permit; with one, the form saves a new unpublished structure. */
    @Test
    void createNeedsAPermitThenSavesTheDraft() {
        // The only creation permit is already assigned to an arena, so creation is expected to be
        // refused.
        Play.put("/api/arenas/permits", "[{\"type\":\"CREATION\",\"active\":true,\"assignedArenaId\":\"used\"}]");
        String refused = Play.type("/structure create Ruines") + Play.tickUntil("permis");
        assertTrue(refused.contains("Vous devez posséder un permis de création disponible pour créer une structure."), refused);
        // A permit without an assigned arena counts as free, and the same command now opens the
        // creation form.
        Play.put("/api/arenas/permits", "[{\"type\":\"CREATION\",\"active\":true}]");
        Play.type("/structure create Ruines");
        assertTrue(Play.screenUntil("CREATE A STRUCTURE").contains("[text] Ruines"));
        String created = Play.type(":click Create") + Play.tickUntil("créée avec succès");
        assertTrue(created.contains("Structure 'Ruines' créée avec succès"), created);
        // The new structure is saved with a PUT whose body names it and keeps it unpublished.
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP PUT /api/arenas/") && l.contains("\"name\":\"Ruines\"")
                && l.contains("\"published\":false")));
        Play.type(":esc");
    }

    /** /arena on|off saves an owned structure's new state; an unknown name is told. */
    @Test
    void openAndCloseAnOwnedStructure() {
        // Closing is checked both in the chat message and in the PUT carrying "active":false to
        // the owned arena.
        String closed = Play.type("/arena off Dojo Volcan") + Play.tickUntil("INACTIVE (Fermée)");
        assertTrue(closed.contains("L'arène 'Dojo Volcan' est maintenant §cINACTIVE (Fermée)"), closed);
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP PUT /api/arenas/11111111-1111-1111-1111-111111111111")
                && l.contains("\"active\":false")));
        // "Tour" matches neither the name nor the ID of an owned structure, so only the not-found
        // message is expected.
        String unknown = Play.type("/arena on Tour") + Play.tickUntil("Aucune arène");
        assertTrue(unknown.contains("Aucune arène trouvée avec le nom ou l'ID 'Tour'"), unknown);
    }
}
