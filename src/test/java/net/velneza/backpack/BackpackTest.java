package net.velneza.backpack;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BackpackTest {
    static {
        System.setProperty("standin.server", "alpha.example");
    }

    @BeforeAll
    static void signedInPastTheWelcome() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.type(":tick 60", ":esc");
    }

    /** The backpack key shows the backend inventory; item templates (TPL_*) stay hidden. */
    @Test
    @Order(1)
    void backpackKeyShowsTheBackendInventory() throws InterruptedException {
        Play.put("/api/items/player/f3d28cb072253cb1baeb2dadd2be89ae/inventory",
                "[{\"instance_id\":\"i1\",\"template_id\":\"rare_candy\",\"name\":\"Super bonbon\",\"name_en\":\"Rare Candy\",\"category\":\"EQUIPMENTS\",\"item_type\":\"normal\",\"quantity\":3,\"rarity\":\"rare\"},"
                + "{\"instance_id\":\"i2\",\"template_id\":\"TPL_SECRET\",\"name\":\"Hidden Template\",\"rarity\":\"common\",\"name_en\":\"Hidden Template\",\"category\":\"EQUIPMENTS\",\"item_type\":\"normal\",\"quantity\":1}]");
        String shown = "";
        for (int i = 0; i < 30 && !shown.contains("Rare Candy"); i++) {
            shown = Play.type(":esc", ":key open_backpack", ":tick 1", ":screen");
            Thread.sleep(100);
        }
        assertTrue(shown.contains("[screen] net.velneza.backpack.PokemonBackpackScreen") && shown.contains("Rare Candy"), shown);
        assertFalse(shown.contains("Hidden Template"), shown);
    }

    /** An inventory update pushed on the items socket refreshes the open backpack. */
    @Test
    @Order(2)
    void pushedInventoryUpdateRefreshesTheOpenBackpack() throws InterruptedException {
        Play.type(":esc", ":key open_backpack", ":tick 1");
        Play.backend().push("{\"event\":\"INVENTORY_UPDATE\",\"payload\":{\"items\":[{\"instance_id\":\"i9\",\"template_id\":\"ultra_ball\","
                + "\"name\":\"Ultra Ball\",\"name_en\":\"Ultra Ball\",\"category\":\"EQUIPMENTS\",\"item_type\":\"normal\",\"quantity\":5,\"rarity\":\"rare\"}]}}");
        String shown = "";
        for (int i = 0; i < 30 && !shown.contains("Ultra Ball"); i++) {
            Thread.sleep(100);
            shown = Play.type(":tick 1", ":screen");
        }
        assertTrue(shown.contains("[screen] net.velneza.backpack.PokemonBackpackScreen") && shown.contains("Ultra Ball"), shown);
        Play.type(":esc");
    }
}
