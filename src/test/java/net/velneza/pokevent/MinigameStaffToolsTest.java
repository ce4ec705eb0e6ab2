/*
 * Drives the Pokévent and PokéAdventure staff tools as an admin on the game's server. @BeforeAll
 * joins with a validated session and stubs an NPC zone holding one quest NPC along with the admin
 * check-session. It then ticks until PokeventState.isAdmin is set and closes the onboarding
 * screen. Most tests open a screen and click at offsets from a frame computed from field_22789 and
 * field_22790, then check the screen dump and the logged request. Many end with Escape or :clear
 * to undo what they opened or gave. openQuickConsole is shared by three tests.
 */
package net.velneza.pokevent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.pokeadventure.PokeAdventureUi;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Staff tools of Pokévent and PokéAdventure for a player the backend knows as a global and Pokévent admin. */
class MinigameStaffToolsTest {
    @BeforeAll
    static void asAnAdmin() {
        Play.joinServer("alpha.example"); // the crate admin's calls need the validated session
        // One quest NPC at (0, 0, 2): the dialogue editor test faces it with :look 0 0, and
        // openQuickConsole turns 180 away from it.
        Play.put("/api/npcs/zone", "[{\"id\":\"merchant_ranger\",\"name\":\"Ranger\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":0,\"z\":2,\"interaction_type\":\"pokevent_quest\",\"interaction_target\":\"q1\"}]");
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae",
                "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true,\"pokeventAdmin\":true}}");
        Play.game();
        // Waits for the check-session answer before polling the flag it sets.
        Play.requestUntil("GET /api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae -> 200");
        long end = System.currentTimeMillis() + 10_000;
        // Ticks with no sleep until isAdmin is set or 10 s pass; on timeout it goes on, and the
        // admin-only steps fail later.
        while (!PokeventState.isAdmin && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
        }
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** Right-clicks the named admin console in the main hand; answers the screen once the quick admin console is shown. */
    static String openQuickConsole() {
        // turned away from the NPC, the right-click uses the held item
        return Play.screenAfter("PokeventQuickAdminScreen", ":give feather Console d'Administration Pokévent", ":look 180", ":rightclick");
    }

    /** Right-clicking the named admin console opens the quick admin console. */
    @Test
    void adminConsoleItemOpensTheQuickConsole() {
        String shown = openQuickConsole();
        assertTrue(shown.contains("[screen] net.velneza.pokevent.PokeventQuickAdminScreen"), shown);
        // its dashboard row opens the admin dashboard with the backend's admin log
        Play.put("/api/pokevent/admin/logs", "[{\"admin\":\"Tester\",\"action\":\"Executed start\"}]");
        var screen = class_310.method_1551().field_1755;
        int fx = screen.field_22789 / 2 - 180;
        int fy = screen.field_22790 / 2 - 116;
        // Row 5 of the console, with rows 25 px apart from 35 and 10 px into the row, is at fy +
        // 170. With field_22789 854 and field_22790 480, fx is 247, fy is 124, and the click lands
        // at (322, 294).
        Play.type(":click " + (fx + 75) + " " + (fy + 35 + 5 * 25 + 10));
        String dashboard = Play.screenUntil("Executed start");
        // Each log entry is rendered as admin, a colon, then the action.
        assertTrue(dashboard.contains("[screen] net.velneza.pokevent.PokeventAdminMenuScreen") && dashboard.contains("§bTester §7: §fExecuted start"), dashboard);
        Play.type(":esc", ":esc", ":clear");
    }

    /** The dashboard's console kicks the player whose name is typed in its field; Escape closes it while the field has the focus. */
    @Test
    void consoleKicksTheTypedPlayerAndEscapeClosesIt() {
        openQuickConsole();
        var screen = class_310.method_1551().field_1755;
        // The same dashboard row as in the previous test, at fy + 170.
        Play.type(":click " + (screen.field_22789 / 2 - 180 + 75) + " " + (screen.field_22790 / 2 - 116 + 35 + 5 * 25 + 10));
        Play.screenUntil("PokeventAdminMenuScreen");
        Play.type(":click Console");
        Play.screenUntil("[screen] net.velneza.pokevent.PokeventAdminScreen");
        screen = class_310.method_1551().field_1755;
        // The console's frame uses different offsets (190 and 120) than the quick console's.
        int fx = screen.field_22789 / 2 - 190;
        int fy = screen.field_22790 / 2 - 120;
        String field = ":click " + (fx + 40) + " " + (fy + 128);
        // The field is focused first, then "ash" is typed key by key and the button on the same
        // row at fx + 200 is clicked.
        Play.type(field, ":press a", ":press s", ":press h", ":click " + (fx + 200) + " " + (fy + 128));
        assertTrue(Play.requestUntil("POST /api/pokevent/admin/eliminate").contains("\"targetUsername\":\"ash\""));
        // The field is focused again before Escape, which must close the whole screen rather than
        // only the field.
        String closed = Play.type(field, ":esc", ":screen");
        assertTrue(closed.contains("[screen] none"), closed);
        Play.type(":clear");
    }

    /** The quick console's rows run the /pokevent admin client commands: opening registrations, an access key's spawn. */
    @Test
    void quickConsoleRowsRunTheAdminCommands() {
        openQuickConsole();
        var screen = class_310.method_1551().field_1755;
        int fx = screen.field_22789 / 2 - 180;
        int fy = screen.field_22790 / 2 - 116;
        // Row 2 sits at fy + 35 + 50 + 10 = fy + 95.
        String opened = Play.type(":click " + (fx + 75) + " " + (fy + 35 + 2 * 25 + 10)) + Play.tickUntil("exécutée");
        // The action runs inside the client, so no /pokevent command may be forwarded to the
        // server.
        assertTrue(opened.contains("§aAction §eopen §aexécutée.") && !opened.contains("[to server] /pokevent"), opened);
        assertTrue(Play.requestUntil("POST /api/pokevent/admin/open").contains("\"signature\":\""));
        Play.type(":click " + (fx + 260) + " " + (fy + 105));
        // The spawn request carries the id temp_id.
        assertTrue(Play.requestUntil("POST /api/pokevent/admin/set-spawn-acces").contains("\"id\":\"temp_id\""));
        Play.type(":esc", ":clear");
    }

    /** Whitelist, unban and password reset go to the backend signed, with the player named. */
    @Test
    void whitelistUnbanAndPasswordReset() {
        // The reply is kept only as the message of the assertion below.
        String added = Play.said("/velneza admin whitelist add Steve", "exécutée");
        assertTrue(Play.requestUntil("POST /api/pokevent/admin/global-whitelist-add").contains("\"signature\":\""), added);
        Play.said("/velneza admin unban Griefer", "exécutée");
        assertTrue(Play.requestUntil("POST /api/pokevent/admin/global-unban").contains("Griefer"));
        String reset = Play.said("/velneza admin psw-reset Steve", "réinitialisé");
        assertTrue(reset.contains("§aLe mot de passe a été réinitialisé."), reset);
        assertTrue(Play.requestUntil("POST /api/pokevent/admin/psw-reset").contains("Steve"));
    }

    /** /velneza login sends the password to the local backend's admin login. */
    @Test
    void adminLogin() {
        String said = Play.said("/velneza login secret42", "Connexion réussie");
        assertTrue(said.contains("§2Connexion réussie !"), said);
        // The body must carry the password exactly as it was typed on the command.
        assertTrue(Play.requestUntil("POST /api/pokevent/admin/login").contains("\"password\":\"secret42\""));
    }

    /** The crate admin lists a player's case lots from the backend. */
    @Test
    void playerCaseLotsAreListed() {
        Play.put("/api/casino/admin/players/Steve/cases-inventory", "[{\"id\":12,\"name\":\"Golden Kart\",\"tier\":\"Rare\",\"is_claimed\":0}]");
        String said = Play.said("/velneza admin cases inv-list Steve", "Golden Kart");
        // is_claimed 0 is shown as still to be handed over, with the tier in brackets and the
        // lot's ID.
        assertTrue(said.contains("Golden Kart §7[Rare] §eà remettre §8(ID 12)"), said);
    }

    /** The PokéAdventure admin screen opens the map editor on the selected map, loaded from the backend. */
    @Test
    void mapEditorOpensOnTheSelectedMap() {
        Play.put("/api/poke-adventure/maps", "{\"success\":true,\"maps\":[{\"id\":\"route_1\",\"name_fr\":\"Route Une\",\"width\":3,\"height\":2}]}");
        Play.put("/api/poke-adventure/maps/route_1", "{\"success\":true,\"map\":{\"id\":\"route_1\",\"width\":3,\"height\":2,"
                + "\"tile_data\":[[\"G\",\"G\",\"G\"],[\"G\",\"W\",\"G\"]]}}");
        Play.type("/velneza admin pokeadventure menu");
        Play.screenUntil("Route Une");
        var screen = class_310.method_1551().field_1755;
        // Clicks 30 right of and 82 below (32 + 24 + 18 + 8) the frame's corner from
        // PokeAdventureUi, then the map editor button.
        Play.type(":click " + (PokeAdventureUi.frameX(screen.field_22789) + 30) + " " + (PokeAdventureUi.frameY(screen.field_22790) + 32 + 24 + 18 + 8));
        Play.type(":click ✏ Éditeur carte");
        String shown = Play.screenUntil("MapEditorScreen");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureMapEditorScreen"), shown);
        assertTrue(Play.requestUntil("GET /api/poke-adventure/maps/route_1").contains("-> 200"));
        Play.type(":esc", ":esc");
    }

    /** In the map editor, a map grown with W+ and brought back with Undo is saved at its own size. */
    @Test
    void mapEditorUndoOfAResizeSavesTheMapAtItsSize() {
        Play.put("/api/poke-adventure/maps", "{\"success\":true,\"maps\":[{\"id\":\"route_1\",\"name_fr\":\"Route Une\",\"width\":3,\"height\":2}]}");
        Play.put("/api/poke-adventure/maps/route_1", "{\"success\":true,\"map\":{\"id\":\"route_1\",\"width\":3,\"height\":2,"
                + "\"tile_data\":[[\"G\",\"G\",\"G\"],[\"G\",\"W\",\"G\"]]}}");
        Play.type("/velneza admin pokeadventure menu");
        Play.screenUntil("Route Une");
        var screen = class_310.method_1551().field_1755;
        Play.type(":click " + (PokeAdventureUi.frameX(screen.field_22789) + 30) + " " + (PokeAdventureUi.frameY(screen.field_22790) + 32 + 24 + 18 + 8));
        Play.type(":click ✏ Éditeur carte");
        Play.screenUntil("Carte chargée");
        // W+ widens the 3x2 map and ↩ undoes that, so the save must send width 3 and height 2.
        Play.type(":click W+", ":click ↩", ":click 💾 Sauver");
        String sent = Play.requestUntil("PUT /api/poke-adventure/maps/route_1");
        assertTrue(sent.contains("\"width\":3,\"height\":2"), sent);
        Play.type(":esc", ":esc");
    }

    /** /velneza admin cases edit opens the crate editor with the backend's crates. */
    @Test
    void crateEditorListsTheCrates() {
        Play.put("/api/casino/admin/crates", "[{\"id\":\"crate_pokevent\",\"name\":\"Caisse Pokévent\",\"name_en\":\"Pokévent Crate\",\"cost\":2,\"active\":1}]");
        Play.type("/velneza admin cases edit");
        // The count in the title is the number of stubbed crates, here 1.
        String shown = Play.screenUntil("Liste des Caisses (1)");
        assertTrue(shown.contains("[screen] net.velneza.pokevent.PokeventCrateEditScreen") && shown.contains("Liste des Caisses (1)"), shown);
        assertTrue(Play.requestUntil("GET /api/casino/admin/crates").contains("-> 200"));
        Play.type(":esc", ":esc");
    }

    /** A crate's empty loot pool is fetched once as its loot editor opens, not again on every rebuild that the answer brings. */
    @Test
    void emptyLootPoolIsFetchedOnce() throws InterruptedException {
        Play.put("/api/casino/admin/crates", "[{\"id\":\"crate_new\",\"name\":\"Caisse Neuve\",\"cost\":1,\"active\":1}]");
        Play.put("/api/casino/admin/crates/pokevent", "{\"items\":[]}");
        Play.type("/velneza admin cases edit");
        Play.screenUntil("Liste des Caisses (1)");
        Play.type(":click 📦");
        // Waits for the first fetch as the loot editor opens.
        Play.requestUntil("GET /api/casino/admin/crates/pokevent?crateId=crate_new");
        // Fifty ticks with 20 ms sleeps (about 1 s) give any rebuild time to fetch again.
        for (int i = 0; i < 50; i++) {
            Play.type(":tick 1");
            Thread.sleep(20);
        }
        String fetches = Play.requests("GET /api/casino/admin/crates/pokevent?crateId=crate_new");
        // Exactly one logged fetch line is allowed.
        assertEquals(1, fetches.lines().count(), fetches);
        Play.type(":esc", ":esc");
    }

    /** The NPC Pokévent tool on an event quest NPC opens its dialogue editor; saving sends the dialogue to the backend. */
    @Test
    void questNpcDialogueEditor() throws InterruptedException {
        class_310 client = class_310.method_1551();
        Thread.sleep(150); // two clicks closer than 100 ms count as one
        // the tool is the pickaxe the stand-in's item registry holds as item_8335
        String shown = Play.screenAfter("Enregistrer", ":give item_8335 NPC Pokévent Tool", ":look 0 0", ":tick 2", ":rightclick");
        assertTrue(shown.contains("[screen] net.velneza.pokevent.PokeventDialogueEditorScreen"), shown);
        var screen = client.field_1755;
        // The box is 540x285 at the screen's center and Save sits at (460, 259) within it. With
        // field_22789 854 and field_22790 480, the click lands at (617, 356).
        int boxX = (screen.field_22789 - 540) / 2;
        int boxY = (screen.field_22790 - 285) / 2;
        Play.type(":click " + (boxX + 460) + " " + (boxY + 259));
        String sent = Play.requestUntil("POST /api/pokevent/admin/merchant/update-dialogue");
        // The stubbed NPC's id is merchant_ranger, yet the body must carry the id ranger exactly,
        // along with a signature and dialogue_json.
        assertTrue(sent.contains("\"id\":\"ranger\"") && sent.contains("\"signature\":\"") && sent.contains("dialogue_json"), sent);
        Play.type(":clear", ":esc");
    }

    /** Right-clicking with the chest tool opens the item spawn list from the backend. */
    @Test
    void chestToolListsTheItemSpawns() {
        Play.put("/api/pokevent/admin/poi/item-spawns", "[{\"id\":5,\"x\":10,\"y\":64,\"z\":-3}]");
        // Escape closes any screen first; the right mouse button is then held across two ticks
        // before it is released.
        Play.type(":give item_8335 Chest Tool", ":esc", ":tick 1", ":hold key.mouse.right", ":tick 2", ":release key.mouse.right");
        String shown = Play.screenUntil("10,64,-3");
        // The spawn's coordinates show as 10,64,-3 and the total is the stub's single entry.
        assertTrue(shown.contains("[screen] net.velneza.pokevent.PokeventChestToolScreen") && shown.contains("§7Total: §f1"), shown);
        assertTrue(Play.requestUntil("GET /api/pokevent/admin/poi/item-spawns").contains("-> 200"));
        Play.type(":clear", ":esc");
    }

    /** A PokeKart ban reaches the backend with the reason, and the admin is told. */
    @Test
    void pokeKartBan() {
        Play.put("/api/pokekart/admin/ban-player", "{\"success\":true}");
        // The last word of the command is the reason the body must carry.
        String said = Play.said("/velneza admin parcours pokekart ban Steve Ramming", "banned from");
        assertTrue(said.contains("§a[PokeKart] §fSteve §ais now banned from PokéKart."), said);
        String sent = Play.requestUntil("POST /api/pokekart/admin/ban-player");
        assertTrue(sent.contains("Steve") && sent.contains("Ramming"), sent);
    }

    /** The Pokévent socket switch closes the socket and opens it again. */
    @Test
    void pokeventSocketOffAndOn() {
        // Waits for the socket this player opened after joining.
        Play.requestUntil("WS open /ws?uuid=f3d28cb072253cb1baeb2dadd2be89ae (");
        String status = Play.type("/velneza admin pokevent ws status");
        long end = System.currentTimeMillis() + 10_000;
        // Polls the status, ticking in between, until it reads connected or 10 s pass.
        while (!status.contains("§aconnecté") && System.currentTimeMillis() < end) {
            status = Play.type(":tick 1", "/velneza admin pokevent ws status");
        }
        assertTrue(status.contains("§7WebSocket : §aconnecté"), status);
        assertTrue(Play.type("/velneza admin pokevent ws off").contains("§cWebSocket fermé."));
        assertTrue(Play.type("/velneza admin pokevent ws status").contains("§7WebSocket : §cdéconnecté"));
        // Counts every socket open so far, for any hex uuid, so that only a new one after the
        // switch counts.
        long opened = Play.backend().log().stream().filter(l -> l.matches(".*WS open /ws\\?uuid=[0-9a-f]+ .*")).count();
        assertTrue(Play.type("/velneza admin pokevent ws on").contains("§aConnexion WebSocket relancée."));
        end = System.currentTimeMillis() + 10_000;
        // Ticks until a new open is logged or 10 s pass.
        while (Play.backend().log().stream().filter(l -> l.matches(".*WS open /ws\\?uuid=[0-9a-f]+ .*")).count() == opened
                && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
        }
        assertTrue(Play.backend().log().stream().filter(l -> l.matches(".*WS open /ws\\?uuid=[0-9a-f]+ .*")).count() > opened);
    }

    /** Registering for Pokévent is refused while the player carries a Pokémon: no starter choice opens. */
    @Test
    void registrationNeedsAnEmptyParty() {
        // The event is starting and open for registration.
        Play.put("/api/pokevent/config", "{\"config\":{\"state\":\"STARTING\",\"is_open\":true}}");
        // The captured Pikachu is what makes the party non-empty.
        Play.type(":capture pikachu 12", "/pokevent");
        Play.screenUntil("JOIN THE EVENT");
        var screen = class_310.method_1551().field_1755;
        int fx = screen.field_22789 / 2 - 225;
        int fy = screen.field_22790 / 2 - 130;
        // The click lands at fx + 50 and fy + 171 (52 + 24 + 70 + 25). With field_22789 854 and
        // field_22790 480, the frame corner is (202, 110) and the click is at (252, 281).
        String said = Play.type(":click " + (fx + 50) + " " + (fy + 52 + 24 + 70 + 25));
        assertTrue(said.contains("§c[Pokevent] You must have no Pokémon, items, backpack, or card folder on you or equipped!"), said);
        // The main menu stays open and no starter choice replaces it.
        assertTrue(Play.type(":tick 2", ":screen").contains("[screen] net.velneza.pokevent.PokeventMainMenuScreen"));
        Play.type(":esc");
    }
}
