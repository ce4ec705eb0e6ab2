package net.velneza.arena;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * In a structure's attempt begun within a campaign run: a trainer battle with the caught party, a documentary PC
 * locked by a hack game, a glyph puzzle assembled from the pieces found in the world, then the campaign's pushed
 * transition. Then the owner's sound library: a music trigger's sound and a disc from the bag.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StructureLeftoversTest {
    private static final String DOJO = "11111111-1111-1111-1111-111111111111";
    private static final String TOWER = "77777777-7777-7777-7777-777777777777";
    private static final String DUEL = "33333333-3333-3333-3333-333333333333";
    private static final String GLYPHS = "99999999-9999-9999-9999-999999999999";

    @BeforeAll
    static void seed() throws InterruptedException {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/npcs/zone", "[{\"id\":\"desk\",\"name\":\"Receptionist\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":0,\"z\":2,\"interaction_type\":\"arena_receptionist\",\"interaction_target\":\"" + DOJO + "\"},"
                + "{\"id\":\"tower_desk\",\"name\":\"Tower desk\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":-2,"
                + "\"interaction_type\":\"arena_receptionist\",\"interaction_target\":\"" + TOWER + "\"},"
                + "{\"id\":\"rival\",\"name\":\"Rival\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":3,\"y\":0,\"z\":3,"
                + "\"interaction_type\":\"arena_trainer\",\"structure_id\":\"" + DOJO + "\"}]");
        Play.put("/api/arenas/" + TOWER, "{\"arenaId\":\"" + TOWER + "\",\"name\":\"Tour Sombre\",\"structure_kind\":\"STRUCTURE\","
                + "\"ownerUUID\":\"f3d28cb0-7225-3cb1-baeb-2dadd2be89ae\",\"hasFeaturePermit\":true,\"hasAudioPermit\":true,\"published\":true,"
                + "\"active\":true,\"questSteps\":[]}");
        Play.put("/api/sounds", "[{\"id\":\"velneza:crater_theme\",\"name\":\"Crater Theme\",\"category\":\"Music\"}]");
        Play.put("/api/world_objects/zone", "[" + wo("pc2", "structure_document_pc", -2, 1) + "," + wo("glyph1", "head", 2, 1.5) + "]");
        Play.put("/api/arenas/" + DOJO, "{\"arenaId\":\"" + DOJO + "\",\"name\":\"Dojo Volcan\",\"structure_kind\":\"STRUCTURE\","
                + "\"published\":true,\"active\":true}");
        Play.put("/api/structures/" + DOJO + "/attempt/start", "{\"attemptId\":\"att1\",\"campaign_run_id\":\"run1\",\"definition\":{\"arenaId\":\""
                + DOJO + "\",\"name\":\"Dojo Volcan\",\"structure_kind\":\"STRUCTURE\",\"published\":true,\"active\":true,\"questSteps\":[{\"stepId\":\""
                + GLYPHS + "\",\"type\":\"PUZZLE\",\"label\":\"Glyph wall\",\"completionCondition\":\"{\\\"puzzleType\\\":\\\"GLYPH\\\","
                + "\\\"solutionWord\\\":\\\"ONIX\\\",\\\"glyphKeywords\\\":[\\\"ON\\\"],\\\"sourceMaps\\\":[{\\\"woId\\\":\\\"glyph1\\\",\\\"pieceIndex\\\":1}]}\"},{\"stepId\":\"" + DUEL + "\",\"type\":\"TRAINER_BATTLE\","
                + "\"label\":\"Beat the rival\",\"targetNpcId\":\"rival\",\"completionCondition\":\"{\\\"preBattleTextEn\\\":\\\"Show me your team!\\\"}\"}]}}");
        Play.put("/api/battles/npc/start", "{\"battle\":{\"battle_id\":\"bt1\",\"opponent_name\":\"Rival Blue\"}}");
        Play.put("/api/structures/" + DOJO + "/attempt/att1/steps/" + GLYPHS + "/complete", "{}");
        String pc = "/api/structures/" + DOJO + "/attempt/att1/document-pcs/pc2";
        Play.put(pc, "{\"pc\":{\"unlocked\":false,\"lock_mode\":\"HACK\"}}");
        Play.put(pc + "/hack", "{\"challenge_id\":\"h1\",\"game_type\":\"MATH\",\"challenge\":{\"a\":6,\"op\":\"x\",\"b\":7}}");
        Play.put(pc + "/hack/submit", "{\"pc\":{\"unlocked\":true,\"name_en\":\"Lab PC\",\"documents\":[{\"title_en\":\"Report\"}]}}");
        Play.put("/api/structures/campaign-runs/run1/choose", "{\"run\":{\"run_id\":\"run1\",\"status\":\"ACTIVE\",\"revision\":3,"
                + "\"current_node_id\":\"n2\",\"target\":{\"structure_id\":\"" + DOJO + "\",\"warp_start\":\"crater\"}}}");
        Play.put("/api/items/player/f3d28cb072253cb1baeb2dadd2be89ae/inventory", "[{\"instance_id\":\"d1\",\"template_id\":\"disc_lava\","
                + "\"name\":\"Lava Disc\",\"category\":\"MUSIC_DISC\",\"item_type\":\"music_chip\",\"quantity\":1,\"rarity\":\"rare\"}]");
        Play.put("/api/arenas/" + TOWER + "/discs/d1", "{}");
        Play.tickUntil("/api/world_objects/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
        StructurePlayTest.rightClick(":look 0");
        Play.screenUntil("Start Structure");
        Play.type(":click Start Structure");
        Play.tickUntil("Structure started");
    }

    private static String wo(String id, String type, int x, double y) {
        return "{\"id\":\"" + id + "\",\"object_id\":\"" + id + "\",\"name\":\"" + id + "\",\"type\":\"" + type + "\",\"is_active\":true,"
                + "\"dimension\":\"minecraft:overworld\",\"x\":" + x + ",\"y\":" + y + ",\"z\":0,\"scale\":2,\"structure_id\":\"" + DOJO + "\"}";
    }

    /** A documentary PC locked by a hack asks the backend for a game; the right answer opens its files. */
    @Test
    @Order(2)
    void hackedDocumentPcOpensItsFiles() throws InterruptedException {
        Play.type(":esc");
        StructurePlayTest.rightClick(":look 90");
        String game = Play.screenUntil("6 x 7 = ?");
        assertTrue(game.contains("StructureDocumentPcHackScreen"), game);
        Play.type(":click 180 148", ":type 42", ":click VALIDER");
        String sent = Play.requestUntil("POST /api/structures/" + DOJO + "/attempt/att1/document-pcs/pc2/hack/submit");
        assertTrue(sent.contains("\"challenge_id\":\"h1\"") && sent.contains("\"answer\":42"), sent);
        assertTrue(Play.screenUntil("OnyxOsScreen").contains("OnyxOsScreen"));
    }

    /** A glyph piece found in the world opens the puzzle; placed in its slot, the name it spells completes the step. */
    @Test
    @Order(3)
    void glyphPuzzleIsSolved() throws InterruptedException {
        Play.type(":esc", ":esc");
        String found = StructurePlayTest.rightClick(":look -90");
        assertTrue(found.contains("Glyph piece found!") || Play.tickUntil("Glyph piece found!").contains("Glyph piece found!"), found);
        assertTrue(Play.screenUntil("LeagueDynamicPuzzleScreen").contains("LeagueDynamicPuzzleScreen"));
        Play.type(":click 30 55", ":click 315 58", ":click 300 190", ":type onix", ":click Validate");
        assertTrue(!Play.requestUntil("POST /api/structures/" + DOJO + "/attempt/att1/steps/" + GLYPHS + "/complete").isEmpty());
        assertTrue(Play.screenUntil("[screen] none").contains("[screen] none"), "the solved puzzle closes itself 2 s later");
    }

    /** The structure's trainer, after its pre-battle line, starts the battle at the backend with the caught party; the backend's win is told. */
    @Test
    @Order(1)
    void trainerBattleStartsWithTheParty() throws InterruptedException {
        Play.type(":esc", ":capture eevee 15");
        StructurePlayTest.rightClick(":look -45");
        assertTrue(Play.screenUntil("Show me your team!").contains("DialogueScreen"));
        Play.screenUntil("Battle!");
        Play.type(":press enter");
        String sent = Play.requestUntil("POST /api/battles/npc/start");
        assertTrue(sent.contains("\"attempt_id\":\"att1\",\"step_id\":\"" + DUEL + "\"") && sent.contains("eevee"), sent);
        assertTrue(Play.screenUntil("LeagueBattleStartScreen").contains("LeagueBattleStartScreen"));
        Play.put("/api/battles/bt1", "{\"battle\":{\"battle_id\":\"bt1\",\"status\":\"ENDED\",\"result\":\"WIN\",\"rewards\":{\"result\":\"WIN\"}}}");
        Play.type(":press f"); // F pressed and released skips the intro
        assertTrue(Play.screenUntil("FORFEIT").contains("AuthoritativeBattleScreen"));
        String won = Play.tickUntil("victory validated"); // the battle screen asks for the battle's state every 5 s
        assertTrue(won.contains("§a[VelneZa] Showdown victory validated: Beat the rival"), Play.type(":screen").lines().findFirst().orElse(""));
    }

    /** The campaign's pushed transition ends the run's attempt and offers the routes; the chosen one is sent, then its next structure. */
    @Test
    @Order(4)
    void pushedCampaignTransitionOffersTheNextRoute() {
        Play.type(":esc");
        Play.backend().push("{\"event\":\"STRUCTURE_CAMPAIGN_TRANSITION\",\"payload\":{\"run_id\":\"run1\",\"status\":\"AWAITING_CHOICE\","
                + "\"revision\":2,\"choices\":[{\"edge_id\":\"e7\",\"choice_en\":\"Climb the crater\"}]}}");
        String choice = Play.screenUntil("Climb the crater");
        assertTrue(choice.contains("StructureCampaignTransitionScreen"), choice);
        assertTrue(!ArenaAttemptState.current.inProgress, "the run's attempt ends");
        Play.type(":click Climb the crater");
        String sent = Play.requestUntil("POST /api/structures/campaign-runs/run1/choose");
        assertTrue(sent.contains("\"edge_id\":\"e7\",\"expected_revision\":2"), sent);
        assertTrue(Play.screenUntil("Start this Structure").contains("🌀 Travel to Structure"));
    }

    /**
     * The owner's library picks a music trigger's sound from the sound library (the backend's sounds, with the
     * structure's audio permit); the trigger added to the graph carries it.
     */
    @Test
    @Order(5)
    void musicTriggerTakesASoundFromTheLibrary() throws InterruptedException {
        Play.type(":esc");
        StructurePlayTest.rightClick(":look 180");
        Play.screenUntil("Manage Structure");
        Play.type(":click Manage Structure");
        Play.screenUntil("ArenaQuestGraphScreen");
        Play.type(":click 50 132"); // the graph's Library
        Play.screenUntil("➕ Add to Graph");
        Play.type(":click 60 68", ":click 150 185", ":click 520 130"); // Triggers, the music trigger, then Choisir… (past the edge, below Param EN)
        String sounds = Play.screenUntil("ArenaSoundLibraryScreen");
        assertTrue(sounds.contains("ArenaSoundLibraryScreen"), sounds);
        Play.type(":click 40 92"); // the Ambience tab
        assertTrue(Play.screenUntil("§fCrater").contains("§aPermis Audio ✓"), "the backend's sound, with the audio permit");
        Play.type(":click 120 50", ":click Select");
        Play.screenUntil("➕ Add to Graph");
        Play.type(":click ➕ Add to Graph");
        String saved = Play.requestUntil("\"type\":\"TRIGGER\"");
        assertTrue(saved.startsWith("HTTP PUT /api/arenas/" + TOWER) && saved.contains("velneza:crater_theme"), saved);
    }

    /** A music disc from the owner's bag is associated with the structure at the backend, then saved with it; Escape goes back to the library. */
    @Test
    @Order(6)
    void ownersDiscIsAssociatedWithTheStructure() throws InterruptedException {
        Play.type(":esc", ":esc", ":esc");
        StructurePlayTest.rightClick(":look 180");
        Play.screenUntil("Manage Structure");
        Play.type(":click Manage Structure");
        Play.screenUntil("ArenaQuestGraphScreen");
        Play.type(":click 50 132", ":click 60 68", ":click 150 185", ":click 520 130");
        Play.screenUntil("ArenaSoundLibraryScreen");
        Play.type(":click 40 145", ":click + Add Disc"); // the Discs tab
        assertTrue(Play.screenUntil("Lava Disc (disc_lava)").contains("AdminSelectionScreen"));
        Play.type(":click 100 40", ":click 100 40"); // a double click picks it
        assertTrue(!Play.requestUntil("POST /api/arenas/" + TOWER + "/discs/d1").isEmpty());
        String saved = Play.tickUntil("associé avec succès");
        assertTrue(saved.contains("§a✓ Disque 'Lava Disc' associé avec succès !"), saved);
        String stored = Play.get("/api/arenas/" + TOWER);
        assertTrue(stored.contains("disc_lava"), "saved with the structure: " + stored);
        String back = Play.type(":esc", ":screen");
        assertTrue(back.contains("[screen] net.velneza.arena.gui.ArenaLibraryScreen"), back);
    }
}
