package net.velneza.arena;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * A challenger plays a structure: checks in at its receptionist NPC, then meets its world objects during the
 * attempt, each right-clicked with `:rightclick`, turned or aimed at it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StructurePlayTest {
    private static final String DOJO = "11111111-1111-1111-1111-111111111111";
    private static final String VILLAGE = "44444444-4444-4444-4444-444444444444";
    private static final String RUINS = "55555555-5555-5555-5555-555555555555";
    private static final String TOWER = "77777777-7777-7777-7777-777777777777";

    @BeforeAll
    static void seed() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/npcs/zone", "[{\"id\":\"desk\",\"name\":\"Receptionist\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":0,\"z\":2,\"interaction_type\":\"arena_receptionist\",\"interaction_target\":\"" + DOJO + "\"},"
                + "{\"id\":\"rival\",\"name\":\"Rival\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":-2,"
                + "\"interaction_type\":\"arena_trainer\",\"structure_id\":\"" + DOJO + "\"},"
                + "{\"id\":\"tower_desk\",\"name\":\"Tower desk\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":-2,\"y\":0,\"z\":0,"
                + "\"interaction_type\":\"arena_receptionist\",\"interaction_target\":\"" + TOWER + "\"},"
                + "{\"id\":\"guard\",\"name\":\"Guard\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":30,\"y\":0,\"z\":0,"
                + "\"structure_id\":\"" + DOJO + "\"}]");
        Play.put("/api/world_objects/zone", "[" + wo("lever", "head", 0, 1, -2, ",\"interaction_type\":\"arena_step\"")
                + "," + wo("pc1", "structure_document_pc", -2, 1, 0, "")
                + "," + wo("vdoor", "head", -18, 1, -2, "").replace(DOJO, VILLAGE)
                + "," + wo("vmon", "head", -16, 1, 0, "").replace(DOJO, VILLAGE)
                + "," + wo("note1", "structure_note", 2, 1.5, 0, ",\"structure_note\":{\"title_en\":\"Old diary\",\"body_en\":\"The code is 1234\"}") + "]");
        Play.put("/api/arenas/" + DOJO, "{\"arenaId\":\"" + DOJO + "\",\"name\":\"Dojo Volcan\",\"structure_kind\":\"STRUCTURE\","
                + "\"published\":true,\"active\":true,\"warpStart\":\"dojo\"}");
        Play.put("/api/structures/" + DOJO + "/attempt/start", "{\"attemptId\":\"att1\",\"guard_token\":\"gt\",\"guards\":[{\"guard_id\":\"g1\","
                + "\"npc_id\":\"guard\",\"require_line_of_sight\":false,\"points\":[{\"x\":30,\"y\":0,\"z\":0,\"yaw\":0}]}],\"definition\":{\"arenaId\":\"" + DOJO + "\","
                + "\"name\":\"Dojo Volcan\",\"structure_kind\":\"STRUCTURE\",\"published\":true,\"active\":true,"
                + "\"questSteps\":[{\"stepId\":\"22222222-2222-2222-2222-222222222222\",\"type\":\"WORLD_INTERACT\",\"label\":\"Pull the lever\","
                + "\"targetWoId\":\"lever\"},{\"stepId\":\"33333333-3333-3333-3333-333333333333\",\"type\":\"TRAINER_BATTLE\","
                + "\"label\":\"Beat the rival\",\"targetNpcId\":\"rival\",\"completionCondition\":\"{\\\"preBattleTextEn\\\":\\\"You shall not pass!\\\"}\"},"
                + "{\"stepId\":\"99999999-9999-9999-9999-999999999999\",\"type\":\"PUZZLE\",\"label\":\"Glyph wall\","
                + "\"completionCondition\":\"{\\\"puzzleType\\\":\\\"GLYPH\\\",\\\"solutionWord\\\":\\\"ONIX\\\"}\"}]}}");
        String pc = "/api/structures/" + DOJO + "/attempt/att1/document-pcs/pc1";
        Play.put(pc, "{\"pc\":{\"unlocked\":false,\"lock_mode\":\"CODE\"}}");
        Play.put(pc + "/code", "{\"pc\":{\"unlocked\":true,\"name_en\":\"Lab PC\",\"documents\":[{\"title_en\":\"Report\"}]}}");
        Play.put("/api/structure-notes/note1/discover", "{\"first_discovery\":true,\"note\":{\"id\":\"note1\",\"title_en\":\"Old diary\"}}");
        Play.put("/api/arenas", "[{\"arenaId\":\"" + VILLAGE + "\",\"name\":\"Village\",\"runtime_mode\":\"GLOBAL_ONLY\",\"published\":true,"
                + "\"active\":true,\"zone\":" + zone(-20) + "},{\"arenaId\":\"" + RUINS + "\",\"name\":\"Ruines\",\"structure_kind\":\"STRUCTURE\","
                + "\"activationType\":\"ZONE\",\"published\":true,\"active\":true,\"zone\":" + zone(100) + "}]");
        Play.put("/api/structures/" + VILLAGE + "/runtime/presence", "{\"context_id\":\"ctx1\",\"door_links\":[{\"link_id\":\"gate\",\"monitor_id\":\"vmon\","
                + "\"doors\":[{\"world_object_id\":\"vdoor\"}]}],\"zones\":[{\"event_id\":\"e1\",\"actions\":[{\"type\":\"SHOW_MESSAGE\","
                + "\"config\":{\"text_en\":\"Welcome to the village\"}}]}]}");
        Play.put("/api/structures/" + VILLAGE + "/runtime/door-links/gate/submit", "{\"success\":true}");
        Play.put("/api/structures/" + VILLAGE + "/runtime/door-links/gate/reveal", "{\"code\":\"1234\"}");
        Play.put("/api/structures/" + RUINS + "/attempt/start", "{\"attemptId\":\"att0\",\"definition\":{\"arenaId\":\"" + RUINS + "\","
                + "\"name\":\"Ruines\",\"structure_kind\":\"STRUCTURE\",\"published\":true,\"active\":true,\"zone\":" + zone(100) + ","
                + "\"questSteps\":[{\"stepId\":\"66666666-6666-6666-6666-666666666666\",\"type\":\"FINAL_BATTLE\",\"targetNpcId\":\"Ondine\"}]}}");
        Play.put("/api/structures/" + RUINS + "/attempt/att0/steps/66666666-6666-6666-6666-666666666666/prepare-battle", "{}");
        Play.put("/api/structures/" + RUINS + "/attempt/att0/result", "{}");
        seedTower();
        Play.put("/api/structures/" + DOJO + "/bindings/runtime", "{\"interaction_token\":\"tok\",\"bindings\":[{\"binding_id\":\"b1\","
                + "\"target_kind\":\"BLOCK\",\"dimension\":\"minecraft:overworld\",\"x\":3,\"y\":0,\"z\":3,\"target\":{\"block_id\":\"minecraft:chiseled_bookshelf\"}}]}");
        Play.put("/api/structures/runtime/bindings/b1/activate", "{}");
        Play.put("/api/structures/runtime/bindings/b1/submit", "{}");
        String guard = "/api/structures/" + DOJO + "/attempt/att1/guards/g1";
        Play.put(guard + "/detect", "{\"pending\":true,\"guard_id\":\"g1\",\"detection_id\":\"d1\",\"sequence\":1,\"alert_text_en\":\"Halt, intruder!\"}");
        Play.put(guard + "/resolve", "{\"attempt_failed\":true}");
        Play.tickUntil("/api/world_objects/zone");
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    private static String wo(String id, String type, int x, double y, int z, String more) {
        return "{\"id\":\"" + id + "\",\"object_id\":\"" + id + "\",\"name\":\"" + id + "\",\"type\":\"" + type + "\",\"is_active\":true,"
                + "\"dimension\":\"minecraft:overworld\",\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + ",\"scale\":2,\"structure_id\":\"" + DOJO + "\"" + more + "}";
    }

    /** The owned structure as the backend holds it (the mod's saves replace it). */
    private static void seedTower() {
        Play.put("/api/arenas/" + TOWER, "{\"arenaId\":\"" + TOWER + "\",\"name\":\"Tour Sombre\",\"structure_kind\":\"STRUCTURE\","
                + "\"ownerUUID\":\"f3d28cb0-7225-3cb1-baeb-2dadd2be89ae\",\"hasFeaturePermit\":true,\"published\":true,\"active\":true,\"questSteps\":[{\"stepId\":"
                + "\"88888888-8888-8888-8888-888888888888\",\"type\":\"DIALOGUE\",\"label\":\"Talk to the sage\",\"x\":900,\"y\":900}]}");
    }

    /** A box of four blocks from x = z = from, one block high. */
    private static String zone(int from) {
        return "{\"dimension\":\"minecraft:overworld\",\"x1\":" + from + ",\"y1\":0,\"z1\":-2,\"x2\":" + (from + 4) + ",\"y2\":1,\"z2\":2}";
    }

    private static void moveTo(double x, double z) {
        Play.type(":tp " + x + " 0 " + z);
    }

    /** Turns (`:look YAW 0`) or aims (`:aim X Y Z`) the player, then right-clicks what he faces; answers what was printed. */
    static String rightClick(String turn) throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        return Play.type(turn, ":tick 2", ":rightclick");
    }

    /**
     * Walking into a structure open to everyone plays its zone's actions; its monitor reveals the door's code and the door
     * takes it, both through the backend.
     */
    @Test
    @Order(1)
    void passiveStructureZoneAndDoorCode() throws InterruptedException {
        moveTo(-18, 0);
        String entered = Play.tickUntil("Welcome to the village");
        assertTrue(entered.contains("> Welcome to the village"), entered);
        rightClick(":look -90 0");
        assertTrue(Play.screenUntil("1234").contains("PokeventTerminalScreen"), "the linked monitor shows the door's code");
        Play.type(":esc");
        rightClick(":look 180 0");
        assertTrue(Play.screenUntil("StructurePassiveDoorCodeScreen").contains("StructurePassiveDoorCodeScreen"));
        Play.type(":type 1234", ":click Valider");
        String sent = Play.requestUntil("POST /api/structures/" + VILLAGE + "/runtime/door-links/gate/submit");
        assertTrue(sent.contains("\"context_id\":\"ctx1\"") && sent.contains("\"code\":\"1234\""), sent);
        assertTrue(Play.screenUntil("[screen] none").contains("[screen] none"));
        moveTo(0, 0);
    }

    /**
     * Walking into a structure that starts by zone starts its attempt; its open final battle against a player champion
     * is prepared at the backend and announced, and a Pokédex held on the champion scans her; leaving ends the attempt.
     */
    @Test
    @Order(2)
    void zoneStartsTheStructure() {
        moveTo(102, 0);
        String started = Play.tickUntil("with a Pokédex to challenge!");
        assertTrue(started.contains("Structure started: Ruines"), started);
        assertTrue(started.contains("Arena Challenge Unlocked! Right-click Ondine with a Pokédex to challenge!"), started);
        Play.type(":give cobblemon:pokedex_red", ":player Ondine 102 0 2", ":look 0 0", ":hold key.mouse.right");
        String scanned = Play.tickUntil("Scan complete!");
        assertTrue(scanned.contains("Scan complete! §bNow start the battle with §fOndine §ethrough Cobblemon."), scanned);
        Play.type(":release key.mouse.right", ":clear");
        assertTrue(Play.type("/arena leave").contains("Épreuve abandonnée et réinitialisée."));
        moveTo(0, 0);
    }

    /**
     * The receptionist shows the structure and starts its trial (a refusal shows the backend's reason); the attempt's
     * first step completes at the backend.
     */
    @Test
    @Order(3)
    void receptionistStartsTheTrialAndAStepCompletes() throws InterruptedException {
        String early = rightClick(":look 180 0");
        assertTrue(early.contains("This Trainer is active only during their trial."), early);
        rightClick(":look 0 0");
        String desk = Play.screenUntil("Start Structure");
        assertTrue(desk.contains("ArenaReceptionistScreen") && desk.contains("Dojo Volcan"), desk);
        String start = "/api/structures/" + DOJO + "/attempt/start";
        String attempt = Play.get(start);
        Play.put(start, "{\"message\":\"Come back in 6 hours\"}");
        String refused = Play.type(":click Start Structure") + Play.tickUntil("Come back");
        assertTrue(refused.contains("§c[Structure] Come back in 6 hours"), refused);
        Play.put(start, attempt);
        String started = Play.type(":click Start Structure") + Play.tickUntil("Structure started");
        assertTrue(started.contains("Structure started: Dojo Volcan") && started.contains("[to server] /warp dojo"), started);
        String done = rightClick(":aim 0.5 1.5 -1.5"); // the lever, past the trainer below it
        assertTrue(done.contains("Step completed: Pull the lever"), done);
        assertTrue(!Play.requestUntil("/attempt/att1/steps/22222222-2222-2222-2222-222222222222/complete").isEmpty());
    }

    /** During the attempt, a locked documentary PC asks for its code and opens its files; a note is read and kept. */
    @Test
    @Order(4)
    void documentPcAndNoteDuringTheAttempt() throws InterruptedException {
        Play.type(":esc");
        rightClick(":aim -1.5 1.5 0.5"); // the PC, past the desk below it
        String code = Play.screenUntil("PC DOCUMENTAIRE");
        assertTrue(code.contains("StructureDocumentPcCodeScreen"), code);
        Play.type(":click 150 110", ":type 4321", ":click Valider");
        String files = Play.screenUntil("OnyxOsScreen");
        assertTrue(files.contains("OnyxOsScreen"), files);
        assertTrue(Play.requested("/document-pcs/pc1/code -> 200 {\"code\":\"4321\"}"));
        Play.type(":esc", ":esc");
        String note = rightClick(":look -90 0") + Play.tickUntil("Notes app");
        assertTrue(note.contains("Note “Old diary” saved in your PokéPhone Notes app!"), note);
        assertTrue(Play.screenUntil("Old diary").contains("StructureNoteReadScreen"));
    }

    /** In the attempt, the structure's trainer greets the challenger with its pre-battle dialogue; Battle! needs a party. */
    @Test
    @Order(5)
    void trainerOffersItsBattle() throws InterruptedException {
        Play.type(":esc");
        rightClick(":look 180 0");
        String dialogue = Play.screenUntil("You shall not pass!") + Play.screenUntil("Battle!");
        assertTrue(dialogue.contains("DialogueScreen") && dialogue.contains("Battle!"), dialogue);
        // Enter takes the first choice
        String battle = Play.type(":press enter");
        assertTrue(battle.contains("Impossible de charger votre équipe Cobblemon"), "no party, no battle: " + battle);
    }

    /** A block bound to the structure is reported on use; the text input the backend pushes back is answered, a pushed puzzle opens. */
    @Test
    @Order(6)
    void boundBlockAndItsTextInput() {
        Play.type(":esc", ":block 3 0 3 minecraft:chiseled_bookshelf", ":use 3 0 3");
        String used = Play.requestUntil("POST /api/structures/runtime/bindings/b1/activate");
        assertTrue(used.contains("\"interaction_token\":\"tok\"") && used.contains("\"block_id\":\"minecraft:chiseled_bookshelf\""), used);
        Play.backend().push("{\"event\":\"STRUCTURE_BINDING_ACTION\",\"payload\":{\"binding_id\":\"b1\",\"attempt_id\":\"att1\","
                + "\"challenge_id\":\"ch1\",\"action_type\":\"TEXT_INPUT\",\"action\":{\"title_en\":\"Say the word\"}}}");
        assertTrue(Play.screenUntil("Say the word").contains("StructureBindingActionScreen"));
        Play.type(":click 213 120", ":type open", ":click Validate");
        String answered = Play.requestUntil("POST /api/structures/runtime/bindings/b1/submit");
        assertTrue(answered.contains("\"challenge_id\":\"ch1\",\"value\":\"open\""), answered);
        Play.backend().push("{\"event\":\"STRUCTURE_BINDING_ACTION\",\"payload\":{\"binding_id\":\"b1\",\"attempt_id\":\"att1\","
                + "\"challenge_id\":\"ch2\",\"action_type\":\"OPEN_PUZZLE\",\"step_id\":\"99999999-9999-9999-9999-999999999999\"}}");
        assertTrue(Play.screenUntil("LeagueDynamicPuzzleScreen").contains("LeagueDynamicPuzzleScreen"), "the pushed puzzle opens");
        Play.type(":esc");
    }

    /** Stepping on a way pad reserves the journey, which carries the player along and completes at the backend. */
    @Test
    @Order(7)
    void wayPadCarriesThePlayer() {
        String pads = "/api/structures/" + DOJO + "/way-pad";
        Play.put(pads + "s/runtime", "{\"interaction_token\":\"wt\",\"interaction_token_expires_at_ms\":" + (System.currentTimeMillis() + 600_000)
                + ",\"pads\":[{\"id\":\"p1\",\"world_object_id\":\"pad\",\"dimension\":\"minecraft:overworld\",\"x\":-10,\"y\":0,\"z\":10,"
                + "\"descriptor\":{\"size\":2,\"direction_index\":0,\"max_distance\":6}}]}");
        Play.put(pads + "s/p1/reserve", "{\"journey_id\":\"j1\",\"center_ms\":0,\"spin_ms\":1,\"travel_speed\":20}");
        Play.put(pads + "-journeys/j1/complete", "{}");
        for (int z = 10; z <= 18; z++) {
            Play.type(":block -10 -1 " + z + " minecraft:barrier");
        }
        Play.requestUntil("/way-pads/runtime?attempt_id=att1 -> 200"); // the pads, once the backend answers them
        class_310.method_1551().field_1724.method_24830(true);
        moveTo(-10, 10);
        String reserved = Play.requestUntil("POST " + pads + "s/p1/reserve");
        assertTrue(reserved.contains("\"interaction_token\":\"wt\""), reserved);
        String done = Play.requestUntil("POST " + pads + "-journeys/j1/complete");
        assertTrue(done.contains("\"final_position\":{\"x\":-10.0,\"y\":0.0,\"z\":16.0"), done);
        assertTrue(class_310.method_1551().field_1724.method_23321() == 16.0, "the pad carried the player six blocks north");
        moveTo(0, 0);
    }

    /** Walking into a guard's view is reported; its alert dialogue closes on the backend's verdict: the trial fails. */
    @Test
    @Order(8)
    void guardSpotsTheChallenger() {
        Play.type(":esc");
        moveTo(30, 4);
        String seen = Play.requestUntil("POST /api/structures/" + DOJO + "/attempt/att1/guards/g1/detect");
        assertTrue(seen.contains("\"runtime_token\":\"gt\""), seen);
        assertTrue(Play.screenUntil("Halt, intruder!").contains("DialogueScreen"));
        String failed = Play.type(":esc") + Play.tickUntil("You were spotted by a guard.");
        assertTrue(failed.contains("[Structure] Trial failed §8— §fDojo Volcan"), failed);
        moveTo(0, 0);
    }

    /** The owner's receptionist opens the structure's quest graph; auto-layout then save sends the steps to the backend. */
    @Test
    @Order(9)
    void ownerEditsTheQuestGraph() throws InterruptedException {
        Play.type(":esc");
        rightClick(":look 90 0");
        Play.screenUntil("Manage Structure");
        Play.type(":click Manage Structure");
        String graph = Play.screenUntil("Talk to the sage");
        assertTrue(graph.contains("ArenaQuestGraphScreen") && graph.contains("§b§lTour Sombre"), graph);
        Play.type(":click 193 15", ":click 127 15"); // ⚠ auto-layout, 💾 save
        String saved = Play.requestUntil("PUT /api/arenas/" + TOWER);
        assertTrue(saved.contains("\"label\":\"Talk to the sage\"") && !saved.contains("\"x\":900.0"), saved);
    }

    /** Opens the owner's quest graph from the receptionist, then the graph's navigation row at that height. */
    private static String fromGraph(int navY, String shown) throws InterruptedException {
        Play.type(":esc", ":esc");
        rightClick(":look 90 0");
        Play.screenUntil("Manage Structure");
        Play.type(":click Manage Structure");
        Play.screenUntil("Talk to the sage");
        Play.type(":click 50 " + navY);
        return Play.screenUntil(shown);
    }

    /** A request line the backend got after the first {@code from} ones, waited for; "" when none came. */
    private static String requestAfter(int from, String text) {
        for (int tick = 0; tick < 200; tick++) {
            java.util.List<String> log = Play.backend().log();
            for (int i = from; i < log.size(); i++) {
                if (log.get(i).contains(text)) {
                    return log.get(i);
                }
            }
            Play.type(":tick 1");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return "";
    }

    /**
     * From the graph: zones and warps save the structure; the items, the NPC identity groups and the campaigns of
     * the structure are read from the backend, and a new campaign is created there.
     */
    @Test
    @Order(10)
    void ownerToolsFromTheGraph() throws InterruptedException {
        Play.put("/api/structures/" + TOWER + "/items", "{\"definitions\":[{\"definition_id\":\"i1\",\"name_fr\":\"Clé rouillée\",\"name_en\":\"Rusty key\"}]}");
        Play.put("/api/structures/" + TOWER + "/identity-groups", "{\"groups\":[{\"group_id\":\"g1\",\"name_en\":\"Rocket grunts\",\"name_fr\":\"Sbires Rocket\"}]}");
        Play.put("/api/structures/" + TOWER + "/campaigns", "{\"campaign\":{\"campaign_id\":\"c9\",\"name_en\":\"Night Road\",\"revision\":1}}");

        assertTrue(fromGraph(98, "ArenaZoneManagerScreen").contains("ArenaZoneManagerScreen"));
        int from = Play.backend().log().size();
        assertTrue(Play.type(":click 💾 Sauvegarder").contains("Erreur de saisie des coordonnées"), "a zone needs its corners");
        Play.type(":click 270 100", ":type 10", ":click 325 100", ":type 60", ":click 380 100", ":type 10",
                ":click 270 124", ":type 20", ":click 325 124", ":type 70", ":click 380 124", ":type 20", ":click 💾 Sauvegarder");
        String zone = requestAfter(from, "PUT /api/arenas/" + TOWER);
        assertTrue(zone.contains("\"x1\":10.0,\"y1\":60.0,\"z1\":10.0,\"x2\":20.0,\"y2\":70.0,\"z2\":20.0"), zone);

        assertTrue(fromGraph(149, "Rusty key").contains("StructureVirtualItemsScreen"));
        assertTrue(fromGraph(166, "Rocket grunts").contains("StructureIdentityGroupsScreen"));

        assertTrue(fromGraph(183, "CAMPAIGN BUILDER").contains("StructureCampaignBuilderScreen"));
        Play.type(":click 230 50", ":type Route de nuit", ":click 335 50", ":type Night Road", ":click 💾 Create");
        String created = requestAfter(0, "POST /api/structures/" + TOWER + "/campaigns");
        assertTrue(created.contains("\"name_fr\":\"Route de nuit\",\"name_en\":\"Night Road\""), created);
        Play.type(":esc");
    }

    /** With a feature permit, the library adds a trigger step to the structure's graph and saves the structure. */
    @Test
    @Order(11)
    void libraryAddsAStepToTheGraph() throws InterruptedException {
        seedTower();
        assertTrue(fromGraph(132, "ArenaLibraryScreen").contains("➕ Add to Graph"));
        int from = Play.backend().log().size();
        Play.type(":click 60 68", ":click 345 66", ":type Bell rings", ":click ➕ Add to Graph"); // the Triggers category
        String saved = requestAfter(from, "PUT /api/arenas/" + TOWER);
        assertTrue(saved.contains("\"type\":\"TRIGGER\",\"label\":\"DBell rings"), saved); // typed after the default name's first letter
    }

    /** A new event zone's universal interactions take a condition card; its condition negated (NON) is kept negated. */
    @Test
    @Order(12)
    void negatedZoneConditionKeepsItsNegation() throws InterruptedException {
        fromGraph(98, "ArenaZoneManagerScreen");
        Play.type(":click 95 14", ":click ⚙ Interactions universelles…", ":click ＋ Carte", ":click 100 10", ":type sinon"); // the zone's +
        Play.screenUntil("§81 items");
        Play.type(":click 100 40", ":click ✔ Select", ":click Condition…");
        Play.screenUntil("CONDITION UNIVERSELLE");
        Play.type(":click Groupe : TOUTES (ET)", ":click Groupe : AU MOINS UNE (OU)", ":click Valider");
        String card = Play.screenUntil("§dSI");
        assertTrue(card.contains("§dSI §fNOT · 1 règle(s)"), card);
    }

    /** In that condition, a key typed into its rule is kept when the operator is changed; Escape goes back to the condition, then to the zone's editor. */
    @Test
    @Order(13)
    void typedConditionKeyOutlastsTheOperator() {
        Play.type(":click Condition…");
        Play.screenUntil("CONDITION UNIVERSELLE");
        Play.type(":click 100 30", ":click Modifier"); // the rule, then its editor
        Play.screenUntil("CONDITION · VARIABLE");
        String changed = Play.type(":click 400 70", ":type _open", ":click Opérateur : EQ", ":screen");
        assertTrue(changed.contains("Opérateur : NEQ") && changed.contains("[text] structure.flag_open"), changed);
        String condition = Play.type(":esc", ":screen");
        assertTrue(condition.contains("CONDITION UNIVERSELLE") && !condition.contains("$Leaf"), condition);
        String zone = Play.type(":esc", ":screen");
        assertTrue(zone.contains("[screen] net.velneza.arena.gui.StructureUniversalZoneEditorScreen"), zone);
    }
}
