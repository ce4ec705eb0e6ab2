package net.velneza.pokevent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Pokévent is played on the game's server: the player is connected there, so the session and its socket run. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PokeventJobsTest {
    @BeforeAll
    static void onTheServer() {
        Play.put("/api/pokevent/config", "{\"config\":{\"state\":\"STARTING\",\"is_open\":true}}");
        Play.joinServer("alpha.example");
        Play.put("/api/npcs/zone", "[{\"id\":\"troubadour\",\"name\":\"Troubadour\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":0,\"z\":-2,\"interaction_type\":\"shop\",\"interaction_target\":\"shop_pokevent\"},"
                + "{\"id\":\"merchant_ranger\",\"name\":\"Ranger\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":0,\"z\":2,\"interaction_type\":\"pokevent_quest\",\"interaction_target\":\"q1\"}]");
        Play.game();
        // the first join's onboarding: accept the rules, then close the welcome hub
        Play.type(":tick 120", ":click 22 231", ":click Next ➔", ":tick 2", ":esc");
        // the resources-pack prompt comes once no screen is open: later
        Play.screenUntil("class_410");
        Play.type(":click Later");
        Play.waitFor(() -> Play.backend().log().stream().anyMatch(l -> l.matches(".*WS open /ws\\?uuid=[0-9a-f]+ .*")));
    }

    static void push(String event, String payload) {
        Play.backend().push("{\"event\":\"" + event + "\",\"payload\":" + payload + "}");
    }

    private static int[] frame(int w, int h) {
        class_437 screen = class_310.method_1551().field_1755;
        return new int[] {screen.field_22789 / 2 - w / 2, screen.field_22790 / 2 - h / 2};
    }

    /** /pokevent opens the lobby with the backend's config; Join opens the starters; confirming registers over the socket. */
    @Test
    @Order(1)
    void registerWithAStarter() {
        Play.type("/pokevent");
        Play.screenUntil("JOIN THE EVENT");
        int[] f = frame(450, 260);
        Play.type(":click " + (f[0] + 50) + " " + (f[1] + 52 + 24 + 70 + 25));
        assertTrue(Play.screenUntil("PokeventStarterSelectScreen").contains("PokeventStarterSelectScreen"));
        f = frame(400, 215);
        Play.type(":click " + (f[0] + 98 + 45) + " " + (f[1] + 32 + 60));
        String said = Play.type(":click " + (f[0] + 30) + " " + (f[1] + 215 - 20 + 7));
        assertTrue(said.contains("POKÉVENT REGISTRATION CONFIRMED!"), said);
        Play.put("/api/pokevent/stats/Tester", "{\"status\":\"ALIVE\",\"starter_id\":\"bulbasaur\"}");
        Play.waitFor(() -> Play.requested("POKEVENT_SELECT_STARTER"));
        assertTrue(Play.requested("POKEVENT_JOIN"));
        assertTrue(Play.requested("POKEVENT_SELECT_STARTER"));
        Play.waitFor(() -> Play.requested("POST /api/pokevent/join-fallback"));
        assertTrue(Play.requested("POST /api/pokevent/join-fallback"));
        Play.type(":esc");
    }

    /** The match state arrives over the socket: the HUD shows the match to a registered player. */
    @Test
    @Order(2)
    void matchStateFromTheSocketReachesTheHud() {
        Play.put("/api/pokevent/config", "{\"config\":{\"state\":\"INGAME\",\"is_open\":true}}");
        push("POKEVENT_GAME_STATE", "{\"gameState\":\"INGAME\",\"aliveCount\":5,\"deadCount\":1,"
                + "\"safezone\":{\"centerX\":0,\"centerZ\":0,\"radius\":300},\"beingTracked\":false,\"trackerCount\":0,\"hasAbilitySlow\":true}");
        String[] hud = {""};
        Play.waitFor(() -> (hud[0] = Play.type(":hud")).contains("Zone: §e300m"));
        assertTrue(hud[0].contains("§a🟢 5 §7Alive  §f|  §c☠ 1 §7Eliminated") && hud[0].contains("Zone: §e300m"), hud[0]);
    }

    /** A tracker asks which opponent to follow: the choice goes back over the socket. */
    @Test
    @Order(3)
    void pickATrackerTarget() {
        push("POKEVENT_CHEST_TRACKER_SELECT", "{\"opponents\":[{\"player_uuid\":\"abc\",\"username\":\"Rival\"}]}");
        Play.screenUntil("PokeventTrackerTargetSelectScreen");
        Play.type(":click Rival");
        Play.waitFor(() -> Play.requested("POKEVENT_CHEST_TRACKER_TARGET"));
        assertTrue(Play.requested("{\"type\":\"POKEVENT_CHEST_TRACKER_TARGET\",\"targetUuid\":\"abc\""));
    }

    /** Killing a player opens the steal screen with the victim's party; the pick goes back over the socket. */
    @Test
    @Order(4)
    void stealAPokemonFromAKill() {
        push("POKEVENT_DEATH", "{\"player\":\"Rival\",\"killer\":\"Tester\",\"victimParty\":[{\"species\":\"pikachu\",\"level\":12}]}");
        String shown = Play.screenUntil("pikachu Lvl 12");
        assertTrue(shown.contains("PokeventPokemonStealScreen"), shown);
        class_437 screen = class_310.method_1551().field_1755;
        int h = screen.field_22790;
        int panelY = (h - Math.min(330, Math.max(210, h - 32))) / 2;
        Play.type(":click " + screen.field_22789 / 2 + " " + (panelY + 48 + 14));
        Play.waitFor(() -> Play.requested("POKEVENT_POKEMON_STEAL"));
        assertTrue(Play.requested("{\"type\":\"POKEVENT_POKEMON_STEAL\",\"victim\":\"Rival\",\"index\":0"));
    }

    /** P opens the lobby on its abilities tab while the match runs; an owned ability is fired over the socket. */
    @Test
    @Order(5)
    void useAnAbility() {
        Play.type(":key open_abilities");
        Play.screenUntil("PokeventMainMenuScreen");
        int[] f = frame(450, 260);
        String said = Play.type(":click " + (f[0] + 16 + 60) + " " + (f[1] + 102 + 60));
        assertTrue(said.contains("§aAbility §fShockwave §atriggered!"), said);
        Play.waitFor(() -> Play.requested("POKEVENT_USE_ABILITY"));
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.contains("POKEVENT_USE_ABILITY") && l.contains("\"SLOW\"")));
        Play.type(":esc");
    }

    /** /velneza crates opens the case opening screen with the backend's crates. */
    @Test
    @Order(6)
    void cratesOpenWithTheBackendsCases() {
        Play.put("/api/casino/crates/list", "[{\"id\":\"c1\",\"name\":\"Caisse Dorée\",\"name_en\":\"Golden Case\",\"cost\":3,\"active\":1,\"item_count\":0,\"items\":[]}]");
        Play.type("/velneza crates");
        String shown = Play.screenUntil("Golden Case");
        assertTrue(shown.contains("[screen] net.velneza.pokevent.PokeventCrateScreen") && shown.contains("Golden Case"), shown);
        assertTrue(Play.requested("GET /api/casino/crates/list"));
        // eight lots fill the inventory's eight rows: the last one gets its claim button too
        StringBuilder lots = new StringBuilder();
        for (int i = 1; i <= 8; i++) {
            lots.append(i > 1 ? "," : "").append("{\"id\":").append(i).append(",\"name\":\"Lot ").append(i).append("\",\"crate\":\"c1\",\"claimable\":1}");
        }
        Play.put("/api/casino/f3d28cb072253cb1baeb2dadd2be89ae/inventory", "[" + lots + "]");
        Play.type(":click 📜 Inventory");
        Play.screenUntil("Lot 8");
        int[] f = frame(460, 265);
        Play.type(":click " + (f[0] + 460 - 55) + " " + (f[1] + 50 + 7 * 22 + 10));
        assertTrue(Play.requestUntil("POST /api/casino/f3d28cb072253cb1baeb2dadd2be89ae/claim-item").contains("\"itemId\":8"));
    }

    /** F claims the nearest death drop within 8 blocks over the socket; a drop farther away is left. */
    @Test
    @Order(7)
    void claimADeathDropNearby() {
        Play.type(":esc", ":esc");
        push("POKEVENT_DEATH_DROP_CREATED", "{\"id\":\"far\",\"victim\":\"Rival\",\"x\":30,\"z\":0}");
        Play.waitFor(() -> PokeventState.activeDeathDrops.stream().anyMatch(d -> d.id.equals("far")));
        Play.type(":key use_lg_item");
        assertTrue(!Play.requested("POKEVENT_CLAIM_DEATH_DROP"));
        push("POKEVENT_DEATH_DROP_CREATED", "{\"id\":\"near\",\"victim\":\"Rival\",\"x\":3,\"z\":4}");
        Play.waitFor(() -> PokeventState.activeDeathDrops.stream().anyMatch(d -> d.id.equals("near")));
        Play.type(":key use_lg_item");
        Play.waitFor(() -> Play.requested("POKEVENT_CLAIM_DEATH_DROP"));
        assertTrue(Play.requested("{\"type\":\"POKEVENT_CLAIM_DEATH_DROP\",\"id\":\"near\""));
        // the match state brings the drops again, one of them left by a death with no killer
        push("POKEVENT_GAME_STATE", "{\"gameState\":\"INGAME\",\"safezone\":{\"centerX\":0,\"centerZ\":0,\"radius\":300},\"beingTracked\":false,\"trackerCount\":0,"
                + "\"deathDrops\":[{\"id\":\"fall\",\"victim_username\":\"Rival\",\"killer_username\":null,\"x\":3,\"y\":64,\"z\":4,"
                + "\"dimension\":\"minecraft:overworld\",\"created_at\":" + System.currentTimeMillis() + "}]}");
        Play.waitFor(() -> PokeventState.activeDeathDrops.stream().anyMatch(d -> d.id.equals("fall")));
        Play.type(":key use_lg_item");
        Play.waitFor(() -> Play.requested("{\"type\":\"POKEVENT_CLAIM_DEATH_DROP\",\"id\":\"fall\""));
        assertTrue(Play.requested("{\"type\":\"POKEVENT_CLAIM_DEATH_DROP\",\"id\":\"fall\""));
    }

    /** A PokéAdventure party invitation arrives over the same socket: chat names the host and offers the party menu. */
    @Test
    @Order(8)
    void pokeAdventureInvitationIsToldInChat() {
        push("POKEADVENTURE_INVITATION", "{\"host_name\":\"Ondine\"}");
        String said = Play.tickUntil("open the party menu");
        assertTrue(said.contains("§6Ondine invites you to a PokéAdventure party.") && said.contains("§a▶ Click here to open the party menu and accept."), said);
    }

    /** Right-clicks what the player faces at that yaw; answers whether something of the mod's took the click. */
    private static boolean rightClick(int yaw) {
        Play.type(":look " + yaw);
        try {
            Thread.sleep(150); // two clicks closer than 100 ms count as one
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Play.type(":tick 2");
        return !Play.type(":rightclick").contains("[game]");
    }

    /** The event merchant opens the Pokévent shop; its TRs tab shows the blank TR and the moves the backend lists. */
    @Test
    @Order(9)
    void eventShopFromTheMerchant() {
        Play.type(":esc");
        Play.put("/api/pokevent/shop/dt-moves", "{\"moves\":[\"surf\",\"FlameThrower\"]}");
        assertTrue(rightClick(180));
        Play.screenUntil("PokeventShopScreen");
        Play.waitFor(() -> Play.requested("GET /api/pokevent/shop/dt-moves -> 200"));
        int[] f = frame(340, 220);
        Play.type(":click " + (f[0] + 180) + " " + (f[1] + 44));
        String shown = Play.screenUntil("§b§lTR §f§lFlamethrower");
        assertTrue(shown.contains("§b§lTR §f§lBlank TR") && shown.contains("§b§lTR §f§lSurf") && shown.contains("§b§lTR §f§lFlamethrower"), shown);
        Play.type(":esc");
    }

    /** An event quest NPC talks to a registered player; the end of its dialogue reaches the server over the socket. */
    @Test
    @Order(10)
    void eventNpcQuestDialogue() {
        assertTrue(rightClick(0));
        Play.screenUntil("PokeventQuestDialogueScreen");
        class_437 screen = class_310.method_1551().field_1755;
        String box = ":click " + screen.field_22789 / 2 + " " + (screen.field_22790 - 80 - 30 + 40);
        for (int i = 0; i < 8 && !Play.requested("POKEVENT_NPC_INTERACT"); i++) {
            Play.type(box, ":tick 5");
        }
        Play.waitFor(() -> Play.requested("POKEVENT_NPC_INTERACT"));
        assertTrue(Play.requested("\"type\":\"POKEVENT_NPC_INTERACT\""), Play.type(":screen"));
    }

    /** A server error pushed over the socket is shown in English to an English client. */
    @Test
    @Order(11)
    void serverErrorIsShownInEnglish() {
        push("POKEVENT_ERROR", "\"Vous êtes trop loin de la carte !\"");
        String said = Play.tickUntil("[Pokévent Error]");
        assertTrue(said.contains("§c§l[Pokévent Error] §eYou are too far from the card!"), said);
    }
}
