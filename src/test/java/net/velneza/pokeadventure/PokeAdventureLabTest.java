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

    /** Presses a key on the open screen, as the window hands it over, then ticks. */
    static String key(int code) {
        class_310 client = class_310.method_1551();
        client.field_1755.method_25404(code, 0, 0);
        return Play.type(":tick 2");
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

    static void openLab(String status) {
        Play.put("/api/poke-adventure/status", status);
        class_310.method_1551().method_1507(null);
        Play.type("/velneza poke-adventure");
        Play.screenUntil("[E]");
    }

    /** A named trainer without a Pokémon opens the suitcase: the backend's bag, then the starter pick reaches the backend. */
    @Test
    @Order(1)
    void starterFromTheSuitcase() {
        openLab("{\"player\":{\"username\":\"Sacha\",\"tutorial_completed\":0,\"intro_stage\":0},\"pokemons\":[]}");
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
                + "\"generator_level\":" + generatorLevel + ",\"pokedollars\":500},\"pokemons\":[{\"id\":\"p1\",\"species\":\"charmander\",\"level\":5}],"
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
        Play.put("/api/poke-adventure/generator/status", "{\"success\":true,\"generator_level\":1,\"pending_energy\":12}");
        openLab(trainer(1));
        key(265);
        key(69);
        String shown = Play.screenUntil("Collecter 12");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureGeneratorScreen") && shown.contains("Collecter 12"), shown);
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

    /** Escape opens the 4G side menu; its bag shows the backend's items. */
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
    }
}
