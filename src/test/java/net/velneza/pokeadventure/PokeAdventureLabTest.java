package net.velneza.pokeadventure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.client.session.SessionManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The laboratory of PokéAdventure, loaded from the backend's laboratory map: the player faces a tile and presses E. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PokeAdventureLabTest {
    /** Around the spawn S: the generator above, the PC to the left, the plans shop to the right, the suitcase below. */
    private static final String MAP = "{\"map\":{\"id\":\"laboratory\",\"width\":5,\"height\":5,\"tile_data\":["
            + "[\"W\",\"W\",\"W\",\"W\",\"W\"],[\"W\",\"1_0_0\",\"Y\",\"1_0_0\",\"W\"],[\"W\",\"X\",\"S\",\"V\",\"W\"],"
            + "[\"W\",\"1_0_0\",\"O\",\"1_0_0\",\"W\"],[\"W\",\"W\",\"W\",\"W\",\"W\"]]}}";

    /** Around the spawn: a Poké Ball in the grass above, a rock to the left, the merchant to the right, the Onyx teleporter below. */
    private static final String FIELD_MAP = "{\"map\":{\"id\":\"laboratory\",\"width\":5,\"height\":5,\"tile_data\":["
            + "[\"W\",\"W\",\"W\",\"W\",\"W\"],[\"W\",\"1_0_0\",\"1_0_0:PKB_1\",\"1_0_0\",\"W\"],[\"W\",\"ROCK_T0\",\"S\",\"H\",\"W\"],"
            + "[\"W\",\"1_0_0\",\"I\",\"1_0_0\",\"W\"],[\"W\",\"W\",\"W\",\"W\",\"W\"]]}}";

    /** Around the spawn: the mine above, the furnace to the left, the study center to the right, the nursery below. */
    private static final String MACHINES_MAP = "{\"map\":{\"id\":\"laboratory\",\"width\":5,\"height\":5,\"tile_data\":["
            + "[\"W\",\"W\",\"W\",\"W\",\"W\"],[\"W\",\"1_0_0\",\"N\",\"1_0_0\",\"W\"],[\"W\",\"U\",\"S\",\"E\",\"W\"],"
            + "[\"W\",\"1_0_0\",\"R\",\"1_0_0\",\"W\"],[\"W\",\"W\",\"W\",\"W\",\"W\"]]}}";

    /** An expedition on a 3 by 3 grass field, the player in its middle. */
    private static final String SAFARI = "{\"id\":\"s1\",\"revision\":1,\"destination_id\":\"route_1\",\"name_en\":\"Verdant Route\",\"name_fr\":\"Route Verdoyante\",\"travel_state\":\"ACTIVE\",\"zone_id\":1,"
            + "\"steps_limited\":false,\"steps_left\":0,\"grid_data\":{\"grid\":[[\"G\",\"G\",\"G\"],[\"G\",\"G\",\"G\"],[\"G\",\"G\",\"G\"]],"
            + "\"player_x\":1,\"player_y\":1,\"interactions\":[{\"id\":\"ranger\",\"x\":1,\"y\":0,\"kind\":\"DIALOGUE\"}]}}";

    @BeforeAll
    static void onTheServer() {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.game();
        long end = System.currentTimeMillis() + 10_000;
        while (SessionManager.getAuthenticatedPlayerUuid() == null && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
        }
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
        Play.put("/api/poke-adventure/access", "{\"can_play\":true}");
        Play.put("/api/poke-adventure/groups", "{\"group\":null}");
        Play.put("/api/poke-adventure/maps/laboratory", MAP);
    }

    /** Presses and lets go a key (by its code) on the open screen, then ticks; answers the output. */
    static String key(int code) {
        return Play.type(":press " + code, ":tick 2");
    }

    static void pause() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Clicks a widget of a PokéAdventure menu, whose widgets stand in the scaled viewport's coordinates. */
    static void press(String label) {
        class_310 client = class_310.method_1551();
        PokeAdventureViewport view = PokeAdventureViewport.fit(client.method_22683().method_4486(), client.method_22683().method_4502());
        for (var child : client.field_1755.method_25396()) {
            if (child instanceof net.minecraft.class_339 widget && widget.method_25369().getString().equals(label)) {
                Play.type(":click " + (int) view.actualX(widget.method_46426() + widget.method_25368() / 2.0)
                        + " " + (int) view.actualY(widget.method_46427() + widget.method_25364() / 2.0));
                return;
            }
        }
        throw new AssertionError("no widget " + label);
    }

    /** Clicks the n-th widget (from 0) whose class has the simple name, in the menu's scaled viewport. */
    static void pressNth(String kind, int n) {
        class_310 client = class_310.method_1551();
        PokeAdventureViewport view = PokeAdventureViewport.fit(client.method_22683().method_4486(), client.method_22683().method_4502());
        for (var child : client.field_1755.method_25396()) {
            if (child instanceof net.minecraft.class_339 widget && widget.getClass().getSimpleName().equals(kind) && n-- == 0) {
                Play.type(":click " + (int) view.actualX(widget.method_46426() + widget.method_25368() / 2.0)
                        + " " + (int) view.actualY(widget.method_46427() + widget.method_25364() / 2.0));
                return;
            }
        }
        throw new AssertionError("no widget " + kind);
    }

    static void openLab(String status) {
        openLab(status, "[E]");
    }

    /** Opens the laboratory and waits until it shows the text (the prompt of the tile faced, once map and status are in). */
    static void openLab(String status, String ready) {
        Play.put("/api/poke-adventure/status", status);
        class_310.method_1551().method_1507(null);
        Play.type("/velneza poke-adventure");
        Play.screenUntil(ready);
    }

    /** A named trainer without a Pokémon opens the suitcase: the backend's bag, then the starter pick reaches the backend. */
    @Test
    @Order(1)
    void starterFromTheSuitcase() {
        openLab("{\"player\":{\"username\":\"Sacha\",\"tutorial_completed\":0,\"intro_stage\":0},\"pokemons\":[]}", "RESTORATION");
        Play.put("/api/poke-adventure/intro/bag", "{\"success\":true,\"intro_stage\":1,\"loot\":{}}");
        // the wake-up scene plays first: E reads it through, then opens the suitcase
        for (int i = 0; i < 40 && !(class_310.method_1551().field_1755 instanceof PokeAdventureStarterSelectionScreen); i++) {
            key(69);
            Play.type(":tick 10");
        }
        assertTrue(Play.requestUntil("POST /api/poke-adventure/intro/bag").contains("\"uuid\""));
        assertTrue(Play.screenUntil("CHOOSE YOUR FIRST").contains("Bulbasaur"));
        key(69);
        key(257);
        String sent = Play.requestUntil("POST /api/battles/poke-adventure/starters");
        assertTrue(sent.contains("\"species\""), sent);
        assertTrue(Play.screenUntil("Lab2DScreen").contains("[screen] net.velneza.pokeadventure.PokeAdventureLab2DScreen"));
    }

    /** A trainer with a starter and the intro behind them, the generator built to the given level. */
    private static String trainer(int generatorLevel) {
        return "{\"success\":true,\"player\":{\"username\":\"Sacha\",\"tutorial_completed\":1,\"intro_stage\":6,\"intro_diagnostic_at\":\"2026-01-01\","
                + "\"generator_level\":" + generatorLevel + ",\"pokedollars\":500},\"pokemons\":[{\"id\":\"p1\",\"species\":\"charmander\",\"level\":5,\"slot_index\":0}],"
                + "\"laboratory_catalog\":{\"repairs\":{\"generator\":{\"pokedollars\":100}}}}";
    }

    /** An unbuilt generator asks to be built; confirming sends the repair with its request id to the backend. */
    @Test
    @Order(2)
    void buildTheGenerator() {
        openLab(trainer(0));
        key(265); // turn to face the generator
        key(69);
        key(69);
        String sent = Play.requestUntil("POST /api/poke-adventure/machine/repair");
        assertTrue(sent.contains("\"machine\":\"generator\"") && sent.contains("\"request_id\""), sent);
    }

    /** A built generator opens its screen with the backend's generator status. */
    @Test
    @Order(3)
    void runTheGenerator() {
        Play.put("/api/poke-adventure/maps/laboratory", MAP);
        Play.put("/api/poke-adventure/generator/status", "{\"success\":true,\"generator_level\":1,\"pending_energy\":12}");
        openLab(trainer(1));
        key(265);
        key(69);
        String shown = Play.screenUntil("Collecter 12");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureGeneratorScreen") && shown.contains("Collecter 12"), shown);
    }

    /** The mine station, the furnace, the study center and the nursery open their screens, each loading from the backend. */
    @Test
    @Order(3)
    void theOtherMachinesOpen() {
        Play.put("/api/poke-adventure/maps/laboratory", MACHINES_MAP);
        String[][] machines = {{"265", "PokeAdventureMiningScreen", "GET /api/poke-adventure/mining"},
            {"263", "PokeAdventureFurnaceScreen", "GET /api/poke-adventure/furnace/status"},
            {"262", "PokeAdventureStudyScreen", "GET /api/poke-adventure/study/status"},
            {"264", "PokeAdventureNurseryScreen", "GET /api/poke-adventure/status"}};
        for (String[] machine : machines) {
            openLab(trainer(1));
            key(Integer.parseInt(machine[0]));
            key(69);
            String shown = Play.screenUntil(machine[1]);
            assertTrue(shown.contains("[screen] net.velneza.pokeadventure." + machine[1]), shown);
            assertTrue(!Play.requestUntil(machine[2]).isEmpty(), machine[2]);
        }
        Play.put("/api/poke-adventure/maps/laboratory", MAP);
    }

    /** The PC terminal opens the PC with the backend's boxes. */
    @Test
    @Order(4)
    void pcTerminal() {
        Play.put("/api/poke-adventure/pc", "{\"success\":true,\"player\":{\"pc_level\":1},"
                + "\"team\":[{\"id\":\"p1\",\"species\":\"charmander\",\"nickname\":\"Flammy\",\"level\":5}],\"pc\":[]}");
        openLab(trainer(1));
        key(263);
        key(69);
        String shown = Play.screenUntil("PcScreen");
        shown = Play.screenUntil("(0/15)");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventurePcScreen") && shown.contains("Niv. §f1 §7(0/15)"), shown);
    }

    /** The plans merchant opens the shop with the backend's plans. */
    @Test
    @Order(5)
    void plansShop() {
        Play.put("/api/poke-adventure/merchant/plans", "{\"success\":true,\"plans\":[{\"key\":\"plan_a\",\"names\":{\"en\":\"Plan Alpha\"},\"cost\":{\"pokedollars\":50}}],\"owned\":[]}");
        openLab(trainer(1));
        key(262);
        key(69);
        String shown = Play.screenUntil("Plan Alpha");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureShopScreen"), shown);
        press("Buy");
        String sent = Play.requestUntil("POST /api/poke-adventure/merchant/plans/buy");
        assertTrue(sent.contains("\"shop\":\"NPC_SHOP_UPGRADES\"") && sent.contains("\"plan_key\":\"plan_a\""), sent);
    }

    /** Escape opens the 4G side menu; its bag and its Pokédex show the backend's items and entries. */
    @Test
    @Order(6)
    void bagFromTheSideMenu() {
        Play.put("/api/poke-adventure/bag", "{\"success\":true,\"items\":[{\"id\":\"great_ball\",\"names\":{\"en\":\"Great Ball\"},\"category\":\"BALLS\",\"quantity\":3}]}");
        openLab(trainer(1));
        key(256);
        Play.screenUntil("SideMenu4G");
        Play.type(":click Bag  §7[2]");
        String shown = Play.screenUntil("Great Ball");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureCollectionScreen") && shown.contains("Great Ball"), shown);
        // back in the side menu, the Pokédex shows the backend's entries
        Play.put("/api/poke-adventure/pokedex", "{\"success\":true,\"entries\":[{\"id\":\"pikachu\",\"number\":25,"
                + "\"names\":{\"en\":\"Pikachu\",\"fr\":\"Pikachu\"},\"seen\":true,\"caught\":true}]}");
        Play.type(":esc");
        Play.screenUntil("SideMenu4G");
        Play.type(":click Pokédex  §7[3]");
        shown = Play.screenUntil("#025 Pikachu");
        assertTrue(shown.contains("POKÉDEX") && shown.contains("SEEN: 1   CAUGHT: 1"), shown);
        // the search keeps its focus while the list refilters, so every letter typed reaches it
        press("Search");
        Play.type(":type Pik");
        shown = Play.screenUntil("[text] Pik");
        assertTrue(shown.contains("[text] Pik\n") && shown.contains("#025 Pikachu"), shown);
    }

    /** Field chores: a Poké Ball picked from the grass gives the backend's reward; a rock is broken on the backend. */
    @Test
    @Order(7)
    void fieldChores() {
        Play.put("/api/poke-adventure/maps/laboratory", FIELD_MAP);
        Play.put("/api/poke-adventure/map/collect-pokeball", "{\"success\":true,\"rewardMsg\":\"+1 Poké Ball\"}");
        openLab(trainer(1));
        key(265);
        String said = key(69);
        if (!said.contains("+1 Poké Ball")) {
            said += Play.tickUntil("+1 Poké Ball");
        }
        assertTrue(said.contains("[chat] §a+1 Poké Ball"), said);
        assertTrue(Play.requestUntil("POST /api/poke-adventure/map/collect-pokeball").contains("\"mapId\":\"laboratory\",\"x\":2,\"y\":1"));
        // the reward reloads the status, which holds the keys meanwhile
        for (int i = 0; i < 50 && !Play.requested("POST /api/poke-adventure/mining/rock"); i++) {
            key(263);
            key(69);
            pause();
        }
        String sent = Play.requestUntil("POST /api/poke-adventure/mining/rock");
        assertTrue(sent.contains("\"scope\":\"LAB\"") && sent.contains("\"x\":1,\"y\":2,\"rock_type\":\"ROCK_T0\""), sent);
    }

    /** The lab merchant opens the market with the backend's goods. */
    @Test
    @Order(7)
    void merchantMarket() {
        Play.put("/api/poke-adventure/market", "{\"success\":true,\"balance\":500,\"items\":[{\"id\":\"potion\",\"category\":\"ITEMS\","
                + "\"names\":{\"en\":\"Fresh Potion\",\"fr\":\"Potion\"},\"price\":20}]}");
        Play.put("/api/poke-adventure/maps/laboratory", FIELD_MAP);
        openLab(trainer(1));
        key(262);
        key(69);
        String shown = Play.screenUntil("Fresh Potion");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureJournalScreen") && shown.contains("Fresh Potion"), shown);
    }

    /** The Onyx teleporter opens the zone dial with the backend's destinations; the roulette starts the expedition. */
    @Test
    @Order(8)
    void expeditionFromTheTeleporter() {
        Play.put("/api/poke-adventure/travel", "{\"energy\":20,\"energy_cost\":10,\"session\":null,\"discoveries\":[],"
                + "\"destinations\":[{\"id\":\"route_1\",\"kind\":\"SAFARI\",\"zone_id\":1,\"name_en\":\"Verdant Route\",\"name_fr\":\"Route Verdoyante\"}],"
                + "\"roulette\":{\"major_chance\":0.1,\"protected_trips_remaining\":0,\"entries\":[{\"id\":\"route_1\",\"chance\":1.0}]}}");
        Play.put("/api/poke-adventure/safari/start", "{\"resumed\":true,\"session\":" + SAFARI + "}");
        Play.put("/api/poke-adventure/maps/laboratory", FIELD_MAP);
        openLab(trainer(1));
        key(264);
        key(69);
        String shown = Play.screenUntil("⚡ 20 Energy");
        Play.type(":click 🎰 Roulette (10 ⚡)");
        String sent = Play.requestUntil("POST /api/poke-adventure/safari/start");
        assertTrue(sent.contains("\"mode\":\"ROULETTE\""), sent);
        assertTrue(Play.screenUntil("SafariScreen").contains("[screen] net.velneza.pokeadventure.PokeAdventureSafariScreen"));
    }

    /** Beside a ranger on the expedition, E opens the backend's dialogue; the chosen answer goes back as an interaction. */
    @Test
    @Order(9)
    void expeditionDialogue() {
        Play.put("/api/poke-adventure/travel/interact", "{\"session\":" + SAFARI + ",\"effect\":{\"kind\":\"DIALOGUE\","
                + "\"text\":{\"en\":\"Welcome to the route, trainer!\"},\"choices\":[{\"id\":\"accept\",\"label\":{\"en\":\"Gladly\"}}]}}");
        Play.type(":tick 25");
        key(69);
        String shown = Play.screenUntil("Welcome to the route");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureConversationScreen"), shown);
        press("Gladly");
        String sent = Play.requestUntil("\"choice\":\"accept\"");
        assertTrue(sent.contains("POST /api/poke-adventure/travel/interact") && sent.contains("\"interaction_id\":\"ranger\""), sent);
    }

    /** The side menu's party shows the backend's team; a Pokémon's moves are put in another order. */
    @Test
    @Order(10)
    void partyFromTheSideMenu() {
        Play.put("/api/poke-adventure/team", "{\"success\":true,\"revision\":3,\"team\":[{\"id\":\"p1\",\"species\":\"charmander\",\"display_name\":\"Flammy\",\"gender\":\"MALE\",\"level\":7,\"hp\":20,\"max_hp\":24,"
                + "\"moves\":[\"ember\",\"scratch\"],\"move_pp\":[{\"pp\":25},{\"pp\":35}]}]}");
        Play.put("/api/poke-adventure/maps/laboratory", MAP);
        openLab(trainer(1));
        key(256);
        Play.screenUntil("SideMenu4G");
        Play.type(":click Pokémon party  §7[1]");
        String shown = Play.screenUntil("Flammy");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventurePartyOverviewScreen") && shown.contains("Flammy"), shown);
        // the first card's drawer offers the move order: swapping the two moves reaches the backend
        class_310 client = class_310.method_1551();
        int w = client.field_1755.field_22789;
        int h = client.field_1755.field_22790;
        int cardW = (w - 62) / 2;
        int cardH = Math.min(88, (h - 158) / 3);
        clickLogical(24 + cardW / 2, 60 + cardH / 2);
        int drawerX = Math.min(w - 144 - 20, Math.max(20, 24 + cardW - 144 - 4));
        int drawerY = 60 + cardH + 88 + 4 <= h - 42 ? 60 + cardH - 10 : Math.max(54, 60 + cardH - 88 - 4);
        clickLogical(drawerX + 40, drawerY + 6 + 2 * 19 + 9);
        Play.screenUntil("PokeAdventureMoveOrderScreen");
        pressNth("MoveCartridgeButton", 0);
        pressNth("MoveCartridgeButton", 1);
        String sent = Play.requestUntil("POST /api/poke-adventure/pokemon/p1/moves/order");
        assertTrue(sent.contains("\"moves\":[\"scratch\",\"ember\"]"), sent);
    }

    /** Clicks a point given in the menu's scaled viewport. */
    static void clickLogical(int x, int y) {
        class_310 client = class_310.method_1551();
        PokeAdventureViewport view = PokeAdventureViewport.fit(client.method_22683().method_4486(), client.method_22683().method_4502());
        Play.type(":click " + (int) view.actualX(x) + " " + (int) view.actualY(y));
    }

    /** T opens the chat over the laboratory; the message is sent and the laboratory comes back. */
    @Test
    @Order(11)
    void chatInTheLaboratory() {
        openLab(trainer(1));
        for (int i = 0; i < 40 && !(class_310.method_1551().field_1755 instanceof PokeAdventureChatScreen); i++) {
            key(84); // the laboratory's wake-up fade holds the keys at first
            pause();
        }
        assertTrue(Play.screenUntil("PokeAdventureChatScreen").contains("[screen] net.velneza.pokeadventure.PokeAdventureChatScreen"));
        Play.type(":type hello lab");
        String said = key(257);
        assertTrue(said.contains("[to server] hello lab"), said);
        assertTrue(Play.type(":screen").contains("[screen] net.velneza.pokeadventure.PokeAdventureLab2DScreen"));
    }

    /** A trainer who fainted wakes in the laboratory: the wake-up reaches the backend with the battle. */
    @Test
    @Order(12)
    void blackoutWakesInTheLaboratory() {
        class_310.method_1551().method_1507(null);
        Play.put("/api/poke-adventure/status", trainer(1).replace("\"success\":true,", "\"success\":true,\"recovery\":{\"wake_pending\":true,\"battle_id\":\"b7\"},"));
        Play.type("/velneza poke-adventure");
        String shown = Play.screenUntil("BlackoutScreen");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureBlackoutScreen"), shown);
        Play.put("/api/poke-adventure/status", trainer(1));
        String sent = Play.requestUntil("POST /api/poke-adventure/recovery/wake");
        assertTrue(sent.contains("{\"battle_id\":\"b7\"}"), sent);
        assertTrue(Play.screenUntil("Lab2DScreen").contains("[screen] net.velneza.pokeadventure.PokeAdventureLab2DScreen"));
    }

    /** J opens the journal with the backend's campaign entries. */
    @Test
    @Order(13)
    void journalFromTheLaboratory() {
        Play.put("/api/poke-adventure/campaign", "{\"success\":true,\"campaign\":{\"journal\":[{\"id\":\"ch1\",\"names\":{\"en\":\"Chapter One: Awakening\",\"fr\":\"Chapitre un\"}}]}}");
        Play.put("/api/poke-adventure/maps/laboratory", MAP);
        openLab(trainer(1));
        for (int i = 0; i < 40 && !(class_310.method_1551().field_1755 instanceof PokeAdventureJournalScreen); i++) {
            key(74);
            pause();
        }
        String shown = Play.screenUntil("Chapter One");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureJournalScreen") && shown.contains("[widget]  \"Chapter One: Awaken\""), shown);
    }

    /** The side menu's journal index opens the quest log with the backend's quests. */
    @Test
    @Order(13)
    void questLogFromTheJournalIndex() {
        Play.put("/api/poke-adventure/quests", "{\"success\":true,\"quests\":[{\"key\":\"first_catch\",\"name_en\":\"Catch a Pokémon\","
                + "\"name_fr\":\"Capturer un Pokémon\",\"desc_en\":\"Go on an expedition\",\"desc_fr\":\"Partez en expédition\",\"progress\":0,"
                + "\"target\":1,\"completed\":0,\"claimable\":0,\"claimed\":0}]}");
        Play.put("/api/poke-adventure/maps/laboratory", MAP);
        openLab(trainer(1));
        key(256);
        Play.screenUntil("SideMenu4G");
        Play.type(":click Journal  §7[4]");
        Play.screenUntil("PokeAdventureJournalIndexScreen");
        pressNth("JournalCardButton", 1);
        String shown = Play.screenUntil("Catch a Pokémon");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureQuestScreen") && shown.contains("Go on an expedition"), shown);
    }

    /** A quest list the backend refuses ends the loading: the quest log tells it. */
    @Test
    @Order(13)
    void refusedQuestListIsTold() {
        Play.put("/api/poke-adventure/quests", "{\"success\":false}");
        Play.put("/api/poke-adventure/maps/laboratory", MAP);
        openLab(trainer(1));
        key(256);
        Play.screenUntil("SideMenu4G");
        Play.type(":click Journal  §7[4]");
        Play.screenUntil("PokeAdventureJournalIndexScreen");
        pressNth("JournalCardButton", 1);
        String shown = Play.screenUntil("Erreur de chargement des quêtes");
        assertTrue(shown.contains("§cErreur de chargement des quêtes.") && !shown.contains("Loading quests"), shown);
    }

    /** Without a starter, or while a machine is being upgraded, the machines stay shut; nothing reaches the backend. */
    @Test
    @Order(14)
    void machinesStayShutWithoutAStarterOrWhileBuilding() {
        openLab(trainer(1).replace("\"pokemons\":[{\"id\":\"p1\",\"species\":\"charmander\",\"level\":5,\"slot_index\":0}]", "\"pokemons\":[]"));
        int pcRequests = (int) Play.backend().log().stream().filter(l -> l.contains("GET /api/poke-adventure/pc")).count();
        key(263);
        String said = key(69);
        assertTrue(said.contains("§cVous devez d'abord récupérer votre Pokémon de départ dans la valise au milieu du labo !"), said);
        Play.type(":tick 5");
        assertTrue(Play.type(":screen").contains("[screen] net.velneza.pokeadventure.PokeAdventureLab2DScreen"));
        assertTrue(pcRequests == Play.backend().log().stream().filter(l -> l.contains("GET /api/poke-adventure/pc")).count());

        openLab(trainer(1).replace("\"laboratory_catalog\"", "\"constructions\":[{\"structure_key\":\"generator\",\"remaining_seconds\":90}],\"laboratory_catalog\""));
        int generatorRequests = (int) Play.backend().log().stream().filter(l -> l.contains("/generator/status")).count();
        key(265);
        said = key(69);
        assertTrue(said.contains("§cCette structure est en cours d'amélioration ! Temps restant : "), said);
        Play.type(":tick 5");
        assertTrue(Play.type(":screen").contains("[screen] net.velneza.pokeadventure.PokeAdventureLab2DScreen"));
        assertTrue(generatorRequests == Play.backend().log().stream().filter(l -> l.contains("/generator/status")).count());
    }

    /** In a party, the group's scene arrives with the socket's nudge and is acknowledged on the backend. */
    @Test
    @Order(15)
    void groupSceneIsShownAndAcknowledged() {
        Play.put("/api/poke-adventure/groups", "{\"group\":{\"id\":\"g1\",\"mode\":\"SHARED\",\"state\":\"OPEN\","
                + "\"host_uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\",\"members\":[]}}");
        Play.put("/api/poke-adventure/groups/travel", "{}");
        Play.put("/api/poke-adventure/groups/scene", "{\"scene\":{\"id\":\"sc1\",\"read\":false,"
                + "\"content\":{\"text\":{\"en\":\"The Onyx gate hums as the party gathers.\",\"fr\":\"La porte Onyx vibre.\"}}}}");
        openLab(trainer(1), "Lab2DScreen");
        Play.backend().push("{\"event\":\"POKEADVENTURE_GROUP_SCENE\",\"payload\":{}}");
        String shown = Play.screenUntil("Onyx gate hums");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureGroupStoryScreen"), shown);
        press("Continue");
        assertTrue(Play.requestUntil("POST /api/poke-adventure/groups/scene/ack").contains("{\"scene_id\":\"sc1\"}"));
        Play.put("/api/poke-adventure/groups", "{\"group\":null}");
    }

    /** The host confirms restarting the party's stage: back on the co-op screen, the restart reaches the backend. */
    @Test
    @Order(16)
    void hostRestartsTheStage() {
        Play.put("/api/poke-adventure/groups", "{\"in_laboratory\":true,\"group\":{\"id\":\"g1\",\"mode\":\"MULTIPLAYER\",\"state\":\"OPEN\","
                + "\"waiting_for_host\":false,\"host_uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\",\"members\":[]}}");
        Play.put("/api/poke-adventure/groups/travel", "{\"trip\":{\"id\":\"t1\",\"state\":\"ACTIVE\",\"members\":[],"
                + "\"campaign\":{\"can_restart\":true,\"id\":\"run1\",\"attempt\":2}}}");
        Play.put("/api/poke-adventure/groups/scene", "{}");
        Play.put("/api/poke-adventure/coop/campaign/restart", "{}");
        class_310.method_1551().method_1507(null);
        Play.type("/velneza poke-adventure invitations");
        Play.screenUntil("Restart stage with this party");
        press("Restart stage with this party");
        Play.screenUntil("Restart this stage?");
        Play.type(":click gui.yes");
        String sent = Play.requestUntil("POST /api/poke-adventure/coop/campaign/restart");
        assertTrue(sent.contains("\"stage_run_id\":\"run1\",\"expected_attempt\":2"), sent);
        Play.put("/api/poke-adventure/groups", "{\"group\":null}");
    }
}
