/*
 * Seeds two NPCs around the origin, a shopkeeper at 0,0,2 and a permit seller at 2,0,0, plus a
 * wallet, then has the player turn and right-click them, reading the opened screen until the
 * backend's stock, balances or permits show. rightClick is the shared helper, and the NpcCache
 * wait in @BeforeAll keeps the first click from landing before the NPCs are known.
 */
package net.velneza.shop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import net.velneza.npc.NpcCache;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** NPC interactions of the shop and permit packages, right-clicked (`:rightclick`) with the player looking at the NPC. */
class ShopTest {
    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedInNextToTheShopkeeper() throws InterruptedException {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/npcs/zone", "[{\"id\":\"npc-shop\",\"name\":\"Marchand\",\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":0,\"z\":2,"
                + "\"interaction_type\":\"shop\",\"interaction_target\":\"general\"},"
                + "{\"id\":\"npc-permits\",\"name\":\"Architecte\",\"dimension\":\"minecraft:overworld\",\"x\":2,\"y\":0,\"z\":0,"
                + "\"interaction_type\":\"menu\",\"interaction_target\":\"structures_permits\"}]");
        // The wallet holds 12.5 LWC and 900 P$, shown later as 12.50 LWC and 900 P$.
        Play.put("/api/pokecrypto/wallet/f3d28cb072253cb1baeb2dadd2be89ae", "{\"lwc_balance\":12.5,\"pokdollar_balance\":900}");
        Play.type(":tick 60", ":esc");
        // Polls up to 50 times, 100 ms apart, until the permit seller, the last NPC listed, is
        // cached.
        for (int i = 0; i < 50 && NpcCache.get("npc-permits") == null; i++) {
            Thread.sleep(100);
            Play.type(":tick 1");
        }
    }

    /** Turns the player to the yaw and right-clicks; true when something of the mod took the click. */
    private static boolean rightClick(float yaw) throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        return !Play.type(":look " + yaw, ":tick 2", ":rightclick").contains("used as the game would");
    }

    /** Right-clicking the shopkeeper opens its shop with the backend's stock. */
    @Test
    void shopkeeperOpensTheShopWithItsStock() throws InterruptedException {
        Play.put("/api/shops/general", "{\"shop\":{\"id\":\"general\",\"name\":\"General Store\",\"currency\":\"pokedollar\",\"active\":true},"
                + "\"categories\":[{\"id\":\"balls\",\"shop_id\":\"general\",\"name\":\"Poké Balls\",\"icon\":\"◎\",\"sort_order\":1}]}");
        Play.put("/api/shops/general/categories/balls/items", "{\"items\":[{\"id\":\"s1\",\"shop_id\":\"general\",\"category_id\":\"balls\","
                + "\"template_id\":\"ultra_ball\",\"name\":\"Ultra Ball\",\"buy_price\":120,\"sell_price\":30,\"active\":true}]}");
        Play.type(":esc");
        assertTrue(rightClick(0f)); // facing +z, the shopkeeper
        String shown = "";
        // The items load after the categories, so the screen is re-read up to 30 times until the
        // 120 buy price appears, shown as 120.0.
        for (int i = 0; i < 30 && !shown.contains("120.0"); i++) {
            Thread.sleep(100);
            shown = Play.type(":tick 1", ":screen");
        }
        assertTrue(shown.contains("[screen] net.velneza.shop.ShopScreen") && shown.contains("GENERAL STORE"), shown);
        assertTrue(shown.contains("◎ Poké Balls") && shown.contains("[text] 120.0"), shown);
    }

    /** A shop opened right after the backpack (whose wallet read holds the next one back for 10 s) shows the wallet already read. */
    @Test
    void shopOpenedRightAfterTheBackpackShowsTheWallet() throws InterruptedException {
        Play.type(":esc", ":key open_backpack");
        Play.screenUntil("◈ 12.50 LWC");
        Play.type(":esc");
        assertTrue(rightClick(0f)); // facing +z, the shopkeeper
        String shown = Play.screenUntil("P$");
        // The wallet answer carries no LWRC balance, so it shows as 0.00 LWRC.
        assertTrue(shown.contains("[text] §b12.50 LWC §3+ 0.00 LWRC  §e900 P$"), shown);
        Play.type(":esc");
    }

    /** The permit seller's menu lists the backend's permits; only a permit of a reached Grade can be bought. */
    @Test
    void permitSellerSellsOnlyUnlockedPermits() throws InterruptedException {
        Play.put("/api/ranks/permits/catalog", "{\"success\":true,\"lwc_balance\":50,\"lwrc_balance\":0,\"permits\":["
                + "{\"type\":\"CREATION\",\"name_en\":\"Creation permit\",\"price_lwc\":40,\"minTier\":2,\"unlocked\":true},"
                + "{\"type\":\"EXPANSION\",\"name_en\":\"Expansion permit\",\"price_lwc\":90,\"minTier\":5,\"unlocked\":false}]}");
        Play.type(":esc");
        // Yaw -90 faces +x, where the permit seller stands at 2,0,0.
        assertTrue(rightClick(-90f)); // facing +x, the permit seller
        String shown = "";
        for (int i = 0; i < 30 && !shown.contains("Buy"); i++) {
            Thread.sleep(100);
            shown = Play.type(":tick 1", ":screen");
        }
        assertTrue(shown.contains("[screen] net.velneza.ranks.StructurePermitScreen") && shown.contains("Creation permit"), shown);
        // The 90 LWC Expansion permit needs tier 5 and isn't unlocked, so its button must send
        // nothing; the 40 LWC Creation permit is unlocked and within the 50 LWC balance, so it
        // buys.
        Play.type(":click Buy — 90 LWC", ":click Buy — 40 LWC");
        Play.tickUntil("permits/buy");
        var log = Play.backend().log();
        assertTrue(log.stream().anyMatch(l -> l.contains("POST /api/ranks/permits/buy -> 200 {\"type\":\"CREATION\"}")), String.join("\n", log));
        assertTrue(log.stream().noneMatch(l -> l.contains("permits/buy") && l.contains("EXPANSION")));
    }
}
