/*
 * End-to-end client tests that drive PokéAdventure, PokeKart admin and crate admin flows by typing
 * commands, clicking widgets and reading back the screens, chat and requests the client produced.
 * Each test first stubs backend replies with Play.put, then acts, then waits with screenUntil,
 * said or requestUntil before asserting. Stubs stay in place between tests, so tests that join a
 * party put the empty group and travel replies back before they return. The map, expedition and
 * trainer JSON constants are shared by several tests, which open the lab through
 * PokeAdventureLabTest helpers.
 */
package net.velneza.pokeadventure;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.client.session.SessionManager;
import net.velneza.pokevent.PokeventState;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PokéAdventure's campaign admin and options, the crate admin's and PokeKart admin's other subcommands, for a global admin. */
class PokeAdventureLeftoversTest {
    @BeforeAll
    static void asAnAdminOnTheServer() {
        Play.joinServer("alpha.example");
        // The sync reply marks the session validated and allows progression, which the later
        // PokéAdventure flows depend on.
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // The admin check is keyed by the player's uuid in the path and grants both globalAdmin
        // and pokeventAdmin.
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae",
                "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true,\"pokeventAdmin\":true}}");
        Play.game();
        // Ticks the client one at a time, for at most 10 s of wall time, until it has an
        // authenticated uuid and has marked the player as admin; if the deadline passes first,
        // setup simply goes on.
        long end = System.currentTimeMillis() + 10_000;
        while ((SessionManager.getAuthenticatedPlayerUuid() == null || !PokeventState.isAdmin) && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
        }
        Play.type(":tick 50", ":esc"); // the first-join onboarding opens 40 ticks after joining
    }

    /** /velneza admin pokeadventure campaign lists the backend's campaign stages in order. */
    @Test
    void campaignAdminListsTheStages() {
        // Stage st1 carries localized names and st2 has none, so the listing has to fall back to
        // the id for the second stage.
        Play.put("/api/poke-adventure/admin/campaign", "{\"success\":true,\"stages\":[{\"id\":\"st1\",\"kind\":\"STORY\","
                + "\"names\":{\"en\":\"The Awakening\",\"fr\":\"Le Réveil\"},\"map_id\":\"laboratory\"},{\"id\":\"st2\",\"kind\":\"SAFARI\",\"map_id\":\"route_1\"}]}");
        Play.type("/velneza admin pokeadventure campaign");
        // Waits for the second row, so both rows are on screen before the checks run.
        String shown = Play.screenUntil("2. §6SAFARI");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureCampaignAdminScreen")
                && shown.contains("1. §6STORY §fThe Awakening §8(laboratory)") && shown.contains("2. §6SAFARI §fst2 §8(route_1)"), shown);
        class_310.method_1551().method_1507(null);
    }

    /** PokeKart's admin gives an item, switches Rocket drops, sets the party limit, closes a queue and resets a leaderboard after its preview. */
    @Test
    void pokeKartAdminTools() {
        Play.put("/api/pokekart/admin/give-item", "{\"success\":true,\"grant\":{\"player_name\":\"Steve\",\"item\":\"banana\",\"charges\":1}}");
        Play.put("/api/pokekart/admin/rocket-items", "{\"success\":true,\"enabled\":true}");
        // The reply gives the previous limit of 2, and the command sets 3, which the chat check
        // below expects to read "2 → 3".
        Play.put("/api/pokekart/admin/number-party-max", "{\"success\":true,\"previous\":2}");
        Play.put("/api/pokekart/admin/queue-override", "{\"success\":true}");
        // The reply's affected total and audit_id of 41 are what the confirmed reset prints as
        // "Audit #41".
        Play.put("/api/pokekart/admin/leaderboard/reset", "{\"success\":true,\"affected\":{\"total\":7},\"audit_id\":41}");
        String said = Play.said("/velneza admin parcours pokekart give Steve banana", "banana §7to");
        said += Play.said("/velneza admin parcours pokekart rocket-items on", "Rocket");
        said += Play.said("/velneza admin parcours pokekart numberpartymax 3", "→");
        said += Play.said("/velneza admin parcours pokekart queue quick close", "quick");
        // Without confirm, the reset only previews and prints the confirm command; the next line
        // repeats it with confirm to send it for real.
        said += Play.said("/velneza admin parcours pokekart leaderboard reset quick", "Confirmation");
        said += Play.said("/velneza admin parcours pokekart leaderboard reset quick confirm", "Audit");
        // The give is expected to go out with force false, as the command passed no force
        // argument.
        assertTrue(Play.requestUntil("POST /api/pokekart/admin/give-item").contains("\"target\":\"Steve\",\"item\":\"banana\",\"force\":false"));
        assertTrue(Play.requestUntil("POST /api/pokekart/admin/rocket-items").contains("\"enabled\":true"));
        assertTrue(Play.requestUntil("POST /api/pokekart/admin/number-party-max").contains("\"value\":3"));
        assertTrue(Play.requestUntil("POST /api/pokekart/admin/queue-override").contains("\"queue\":\"quick\",\"action\":\"close\""));
        // This looks up the request by its confirm flag and then checks the path, so it matches
        // the confirmed reset and not the preview.
        assertTrue(Play.requestUntil("\"confirm\":true").contains("POST /api/pokekart/admin/leaderboard/reset"));
        assertTrue(said.contains("§a[PokeKart] Parties simultanées : §f2 §7→ §f3§a."), said);
        assertTrue(said.contains("Confirmation required: §f/velneza admin parcours pokekart leaderboard reset quick confirm"), said);
        assertTrue(said.contains("§a[PokeKart] §fSteve §areceived §ebanana§a.") && said.contains("Audit §f#41"), said);
    }

    /** The crate admin resolves one lot or all of a player's, lists pending lots, gives keys, and clears or claims a player's crates. */
    @Test
    void crateAdminSubcommands() {
        Play.put("/api/casino/admin/crates/pokevent/claim-resolve", "{\"success\":true,\"removedItemName\":\"Golden Kart\"}");
        Play.put("/api/casino/admin/crates/pokevent/claim-resolve-all", "{\"success\":true,\"count\":3}");
        Play.put("/api/casino/admin/pending-claims", "{\"total_items\":1,\"requested_items\":1,\"players\":[{\"username\":\"Steve\","
                + "\"items\":[{\"id\":12,\"name\":\"Golden Kart\",\"crate\":\"Caisse Pokévent\",\"age_hours\":50,\"requested\":true,\"request_count\":1}]}]}");
        Play.put("/api/casino/admin/players/Steve/give-tokens", "{\"success\":true}");
        Play.put("/api/casino/admin/players/Steve/cases-clear-or-claim", "{\"success\":true}");
        // Lot id 12 matches the pending claim stubbed above, and the reply's removedItemName is
        // what the chat line names.
        String said = Play.said("/velneza admin cases claimed Steve 12", "remis");
        said += Play.said("/velneza admin cases pending", "Golden Kart");
        said += Play.said("/velneza admin cases resolve-all Steve", "3");
        said += Play.said("/velneza admin cases give-key Steve 2", "réussie");
        said += Play.said("/velneza admin cases clear Steve", "Steve");
        said += Play.said("/velneza admin cases claim-all Steve", "Steve");
        assertTrue(said.contains("§aLot §fGolden Kart §ade §eSteve §amarqué comme remis."), said);
        // The trailing space keeps this from matching the claim-resolve-all request.
        assertTrue(Play.requestUntil("POST /api/casino/admin/crates/pokevent/claim-resolve ").contains("{\"username\":\"Steve\",\"itemId\":12}"));
        assertTrue(Play.requestUntil("POST /api/casino/admin/crates/pokevent/claim-resolve-all").contains("{\"username\":\"Steve\"}"));
        assertTrue(Play.requestUntil("POST /api/casino/admin/players/Steve/give-tokens").contains("{\"quantity\":2}"));
        // Clear and claim-all post to the same endpoint, so each request is found by its action
        // field instead.
        assertTrue(Play.requestUntil("\"action\":\"clear-all\"").contains("/cases-clear-or-claim"));
        assertTrue(Play.requestUntil("\"action\":\"claim-all\"").contains("/cases-clear-or-claim"));
        assertTrue(said.contains("§e• §fSteve §7— 1 lot"), said);
        assertTrue(said.contains("§aAttribution réussie ! §eSteve§a a reçu ses jetons/clés§a."), said);
    }

    /** Around the spawn: walls, and the Onyx teleporter below. */
    private static final String TELEPORTER_MAP = "{\"map\":{\"id\":\"laboratory\",\"width\":3,\"height\":4,\"tile_data\":["
            + "[\"W\",\"W\",\"W\"],[\"W\",\"S\",\"W\"],[\"W\",\"I\",\"W\"],[\"W\",\"W\",\"W\"]]}}";

    /** An expedition on a 3 by 3 grass field, the player in its middle, a wild Pokémon stirring in the grass above. */
    private static final String SAFARI = "{\"id\":\"s1\",\"revision\":1,\"destination_id\":\"route_1\",\"name_en\":\"Verdant Route\",\"name_fr\":\"Route Verdoyante\","
            + "\"travel_state\":\"ACTIVE\",\"zone_id\":1,\"steps_limited\":false,\"steps_left\":0,\"pending\":{},"
            + "\"grid_data\":{\"grid\":[[\"G\",\"G\",\"G\"],[\"G\",\"G\",\"G\"],[\"G\",\"G\",\"G\"]],"
            + "\"player_x\":1,\"player_y\":1,\"interactions\":[{\"id\":\"rustle\",\"x\":1,\"y\":0,\"kind\":\"ENCOUNTER\"}]}}";

    /**
     * Gives a trainer who has finished the tutorial, with one Charmander in slot 0, so the lab
     * opens straight into play.
     */
    private static final String TRAINER = "{\"success\":true,\"player\":{\"username\":\"Sacha\",\"tutorial_completed\":1,\"intro_stage\":6,"
            + "\"intro_diagnostic_at\":\"2026-01-01\",\"generator_level\":1,\"pokedollars\":500},"
            + "\"pokemons\":[{\"id\":\"p1\",\"species\":\"charmander\",\"level\":5,\"slot_index\":0}]}";

    /** On an expedition, the rustling grass's encounter is created and started on the backend and opens the battle against the wild Pokémon. */
    @Test
    void wildEncounterOpensTheBattle() {
        Play.put("/api/poke-adventure/access", "{\"can_play\":true}");
        Play.put("/api/poke-adventure/groups", "{\"group\":null}");
        Play.put("/api/poke-adventure/maps/laboratory", TELEPORTER_MAP);
        // With 20 energy and a cost of 10 the roulette can be afforded, and its only entry, at
        // chance 1.0, always leads to route_1.
        Play.put("/api/poke-adventure/travel", "{\"energy\":20,\"energy_cost\":10,\"session\":null,\"discoveries\":[],"
                + "\"destinations\":[{\"id\":\"route_1\",\"kind\":\"SAFARI\",\"zone_id\":1,\"name_en\":\"Verdant Route\",\"name_fr\":\"Route Verdoyante\"}],"
                + "\"roulette\":{\"major_chance\":0.1,\"protected_trips_remaining\":0,\"entries\":[{\"id\":\"route_1\",\"chance\":1.0}]}}");
        Play.put("/api/poke-adventure/safari/start", "{\"resumed\":true,\"session\":" + SAFARI + "}");
        // The interact reply returns the same session but with a pending ENCOUNTER holding token
        // t1, which is what moves the client on to create the encounter.
        Play.put("/api/poke-adventure/travel/interact", "{\"session\":" + SAFARI.replace("\"pending\":{}", "\"pending\":{\"kind\":\"ENCOUNTER\",\"token\":\"t1\"}")
                + ",\"effect\":{\"kind\":\"ENCOUNTER\"}}");
        Play.put("/api/battles/poke-adventure/encounters", "{\"encounter\":{\"encounter_id\":\"e1\",\"pokemon\":{\"species\":\"pidgey\",\"level\":3}}}");
        Play.put("/api/battles/poke-adventure/start", "{\"battle\":{\"battle_id\":\"b1\",\"encounter_kind\":\"WILD\"}}");
        PokeAdventureLabTest.openLab(TRAINER);
        PokeAdventureLabTest.key(264);
        PokeAdventureLabTest.key(69);
        Play.screenUntil("⚡ 20 Energy");
        Play.type(":click 🎰 Roulette (10 ⚡)");
        Play.screenUntil("SafariScreen");
        Play.type(":tick 25");
        PokeAdventureLabTest.key(69);
        assertTrue(Play.requestUntil("POST /api/poke-adventure/travel/interact").contains("\"interaction_id\":\"rustle\""));
        // The encounter request must carry a nonce; its value is not checked.
        assertTrue(Play.requestUntil("POST /api/battles/poke-adventure/encounters").contains("\"nonce\""));
        assertTrue(Play.requestUntil("POST /api/battles/poke-adventure/start").contains("\"encounter_id\":\"e1\""));
        String shown = Play.screenUntil("AuthoritativeBattleScreen");
        // a wild Pokémon can be fled from
        assertTrue(shown.contains("[screen] net.velneza.arena.gui.AuthoritativeBattleScreen") && shown.contains("[text] FLEE"), shown);
    }

    /** The side menu's options switch reduced motion; the setting is written to the mod's config file at once. */
    @Test
    void optionsFromTheSideMenu() throws java.io.IOException {
        Play.put("/api/poke-adventure/access", "{\"can_play\":true}");
        Play.put("/api/poke-adventure/groups", "{\"group\":null}");
        Play.put("/api/poke-adventure/maps/laboratory", TELEPORTER_MAP);
        // The current value is read first, so the check below holds whichever way the option
        // starts out.
        boolean before = net.velneza.config.VelneZaConfig.get().pokeAdventureReducedMotion;
        PokeAdventureLabTest.openLab(TRAINER);
        PokeAdventureLabTest.key(256);
        Play.screenUntil("SideMenu4G");
        Play.type(":click Options  §7[6]");
        Play.screenUntil("PokeAdventureOptionsScreen");
        // Presses the DsOptionButton at index 1 on the options screen.
        PokeAdventureLabTest.pressNth("DsOptionButton", 1);
        assertTrue(net.velneza.config.VelneZaConfig.get().pokeAdventureReducedMotion != before);
        // Reads velneza.json back from Fabric's config directory to prove the toggle was written
        // to disk and not just held in memory.
        String file = java.nio.file.Files.readString(net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("velneza.json"));
        // The expected text has a space after the colon, so it depends on how the config file is
        // formatted.
        assertTrue(file.contains("\"pokeAdventureReducedMotion\": " + !before), file);
        class_310.method_1551().method_1507(null);
    }

    /** From a Pokémon's move order, the relearner lists the backend's forgotten moves; one is learnt into the empty slot. */
    @Test
    void relearnAMoveFromTheParty() {
        Play.put("/api/poke-adventure/access", "{\"can_play\":true}");
        Play.put("/api/poke-adventure/groups", "{\"group\":null}");
        Play.put("/api/poke-adventure/maps/laboratory", TELEPORTER_MAP);
        // The team has two moves, so the learning screen can offer an empty slot for the relearned
        // move.
        Play.put("/api/poke-adventure/team", "{\"success\":true,\"revision\":3,\"team\":[{\"id\":\"p1\",\"species\":\"charmander\",\"display_name\":\"Flammy\",\"gender\":\"MALE\",\"level\":7,\"hp\":20,\"max_hp\":24,"
                + "\"moves\":[\"ember\",\"scratch\"],\"move_pp\":[{\"pp\":25},{\"pp\":35}]}]}");
        Play.put("/api/battles/poke-adventure/pokemon/p1/relearnable", "{\"pokemon\":{\"id\":\"p1\",\"species\":\"charmander\",\"moves\":[\"ember\",\"scratch\"]},"
                + "\"moves\":[{\"move_id\":\"growl\",\"name\":\"Growl\"}]}");
        Play.put("/api/battles/poke-adventure/pokemon/p1/relearn", "{\"success\":true,\"pokemon\":{\"id\":\"p1\",\"moves\":[\"ember\",\"scratch\",\"growl\"]}}");
        PokeAdventureLabTest.openLab(TRAINER);
        PokeAdventureLabTest.key(256);
        Play.screenUntil("SideMenu4G");
        Play.type(":click Pokémon party  §7[1]");
        Play.screenUntil("Flammy");
        // the first card's drawer offers the move order
        class_310 client = class_310.method_1551();
        int w = client.field_1755.field_22789;
        int h = client.field_1755.field_22790;
        // Cards sit in two columns: for example, w 480 gives cardW (480 - 62) / 2 = 209, and h 270
        // gives cardH min(88, 112 / 3) = 37.
        int cardW = (w - 62) / 2;
        int cardH = Math.min(88, (h - 158) / 3);
        // Clicks the middle of the first card, which starts at 24, 60; with the numbers above that
        // is 128, 78.
        PokeAdventureLabTest.clickLogical(24 + cardW / 2, 60 + cardH / 2);
        // The drawer, 144 wide, ends 4 left of the card's right edge, held at least 20 from either
        // screen edge; with w 480 that is min(316, max(20, 85)) = 85.
        int drawerX = Math.min(w - 144 - 20, Math.max(20, 24 + cardW - 144 - 4));
        // The drawer, 88 high, opens just under the card's top when it fits above h - 42 and
        // otherwise sits above the card; here 189 <= 228, so drawerY is 87.
        int drawerY = 60 + cardH + 88 + 4 <= h - 42 ? 60 + cardH - 10 : Math.max(54, 60 + cardH - 88 - 4);
        // The offset 6 + 2 * 19 + 9 lands 53 below the drawer's top, so y 140 in the example, and
        // 40 in from its left edge.
        PokeAdventureLabTest.clickLogical(drawerX + 40, drawerY + 6 + 2 * 19 + 9);
        Play.screenUntil("PokeAdventureMoveOrderScreen");
        PokeAdventureLabTest.press("✦ Relearn / Replace");
        String shown = Play.screenUntil("Growl");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureMoveLearningScreen") && shown.contains("Empty slot"), shown);
        // The size is read again because another screen is now open.
        int sw = client.field_1755.field_22789;
        int sh = client.field_1755.field_22790;
        // Clicks the first scanned point that moveRowAt maps to row 0, the only relearnable move
        // (Growl).
        clickWhere((x, y) -> PokeAdventureLayout.moveRowAt(sw, sh, x, y, 0, 1) == 0);
        int[] learn = PokeAdventureLayout.moveLearnButton(sw, sh);
        // The button's array is used as x, y, width and height, and the click goes to its centre.
        Play.type(":click " + (learn[0] + learn[2] / 2) + " " + (learn[1] + learn[3] / 2));
        String sent = Play.requestUntil("POST /api/battles/poke-adventure/pokemon/p1/relearn");
        assertTrue(sent.contains("{\"move_id\":\"growl\"}"), sent);
    }

    /** Clicks the first point of the screen, scanned in steps of 4, where the test holds. */
    private static void clickWhere(java.util.function.BiPredicate<Integer, Integer> hit) {
        // field_22789 and field_22790 bound the x and y of the scan.
        var screen = class_310.method_1551().field_1755;
        // The scan runs row by row, each row left to right, so the match clicked is the topmost,
        // then the leftmost.
        for (int y = 0; y < screen.field_22790; y += 4) {
            for (int x = 0; x < screen.field_22789; x += 4) {
                if (hit.test(x, y)) {
                    Play.type(":click " + x + " " + y);
                    return;
                }
            }
        }
        // Fails the test when no point on the 4-pixel grid satisfies the predicate.
        throw new AssertionError("nowhere to click");
    }

    /** Around the spawn: walls, and the PC terminal below. */
    private static final String PC_MAP = "{\"map\":{\"id\":\"laboratory\",\"width\":3,\"height\":4,\"tile_data\":["
            + "[\"W\",\"W\",\"W\"],[\"W\",\"S\",\"W\"],[\"W\",\"X\",\"W\"],[\"W\",\"W\",\"W\"]]}}";

    /** In the PC, a team member's evolutions come from the backend; the one confirmed is sent with its rule. */
    @Test
    void evolveFromThePc() throws ReflectiveOperationException {
        Play.put("/api/poke-adventure/access", "{\"can_play\":true}");
        Play.put("/api/poke-adventure/groups", "{\"group\":null}");
        Play.put("/api/poke-adventure/maps/laboratory", PC_MAP);
        Play.put("/api/poke-adventure/pc", "{\"success\":true,\"player\":{\"pc_level\":1,\"unlocked_slots\":1},"
                + "\"team\":[{\"id\":\"p1\",\"species\":\"charmander\",\"nickname\":\"Flammy\",\"level\":16,\"slot_index\":0}],\"pc\":[]}");
        Play.put("/api/poke-adventure/pokemon/p1/evolutions", "{\"success\":true,\"evolutions\":[{\"rule_id\":\"r1\",\"to_species\":\"charmeleon\","
                + "\"names\":{\"en\":\"Charmeleon\",\"fr\":\"Reptincel\"},\"can_evolve\":true}]}");
        Play.put("/api/poke-adventure/pokemon/p1/evolve", "{\"success\":true}");
        PokeAdventureLabTest.openLab(TRAINER);
        PokeAdventureLabTest.key(264);
        PokeAdventureLabTest.key(69);
        // "(0/15)" appears once the PC screen has loaded the empty box stubbed above.
        Play.screenUntil("(0/15)");
        var pc = class_310.method_1551().field_1755;
        // Reads the layout from the PC screen's private methods, then aims 10 pixels into the team
        // column at the middle of the first slot.
        int x = call(pc, "teamX") + 10;
        int y = call(pc, "topY") + call(pc, "teamSlotH") / 2;
        PokeAdventureLabTest.clickLogical(x, y);
        Play.screenUntil("🧬 Evolutions");
        PokeAdventureLabTest.press("🧬 Evolutions");
        Play.screenUntil("[widget]  \"Charmeleon\"");
        Play.type(":click Charmeleon");
        Play.screenUntil("[widget]  \"Evolve\"");
        Play.type(":click Evolve");
        String shown = Play.screenUntil("confirm evolution");
        assertTrue(shown.contains("Charmeleon — confirm evolution?"), shown);
        // Only after this confirm is the evolve request expected, carrying rule r1 and
        // confirm_assignments true.
        Play.type(":click gui.yes");
        String sent = Play.requestUntil("POST /api/poke-adventure/pokemon/p1/evolve");
        assertTrue(sent.contains("\"rule_id\":\"r1\"") && sent.contains("\"confirm_assignments\":true"), sent);
    }

    private static int call(Object screen, String method) throws ReflectiveOperationException {
        // Looks up a no-argument method declared on PokeAdventurePcScreen itself; a missing name
        // throws NoSuchMethodException, and a screen of another class makes invoke throw.
        var m = PokeAdventurePcScreen.class.getDeclaredMethod(method);
        m.setAccessible(true);
        // The boxed result is cast and unboxed, so the method must return an int.
        return (int) m.invoke(screen);
    }

    /** In a party, a trip the group set off on shows the Onyx departure, then the expedition the backend opened for the group. */
    @Test
    void groupDepartureLeadsToTheExpedition() {
        Play.put("/api/poke-adventure/access", "{\"can_play\":true}");
        Play.put("/api/poke-adventure/maps/laboratory", TELEPORTER_MAP);
        Play.put("/api/poke-adventure/groups/scene", "{}");
        Play.put("/api/poke-adventure/groups/travel", "{\"trip\":{\"id\":\"trip1\",\"state\":\"TRAVELLING\",\"starts_at\":"
                + (System.currentTimeMillis() - 60_000) + ",\"session\":" + SAFARI + "}}");
        Play.put("/api/poke-adventure/groups", "{\"group\":{\"id\":\"g1\",\"mode\":\"SHARED\",\"state\":\"OPEN\","
                + "\"host_uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\",\"members\":[]}}");
        // The second argument is the screen name openLab waits for, since the group flow switches
        // screens on its own.
        PokeAdventureLabTest.openLab(TRAINER, "Lab2DScreen");
        String shown = Play.screenUntil("GroupDepartureScreen");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureGroupDepartureScreen"), shown);
        shown = Play.screenUntil("SafariScreen");
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureSafariScreen"), shown);
        // Puts back a groupless player and no trip, so later tests do not start inside this party.
        Play.put("/api/poke-adventure/groups", "{\"group\":null}");
        Play.put("/api/poke-adventure/groups/travel", "{}");
    }

    /** An invitation accepted from the co-op screen joins the host's laboratory: the arrival screen follows the backend's answer. */
    @Test
    void acceptedInvitationShowsTheArrival() {
        class_310.method_1551().method_1507(null);
        // The group reply has no group but carries one invitation from Ash, which the co-op screen
        // lists with an Accept button.
        Play.put("/api/poke-adventure/groups", "{\"group\":null,\"capabilities\":{\"coop\":true,\"multiplayer\":true},\"invitations\":[{\"invite_id\":\"inv1\",\"host_name\":\"Ash\",\"mode\":\"SHARED\"}]}");
        Play.put("/api/poke-adventure/groups/accept", "{\"joined\":true,\"mode\":\"SHARED\",\"host_name\":\"Ash\"}");
        Play.type("/velneza poke-adventure invitations");
        Play.screenUntil("[widget]  \"Accept\"");
        // the screen polls the group every 1.5 s and drops a click made while a poll is in flight
        for (int i = 0; i < 20 && !Play.requested("POST /api/poke-adventure/groups/accept"); i++) {
            Play.type(":tick 1");
            // Presses Accept once per tick, stopping as soon as the accept request is recorded or
            // after 20 attempts.
            PokeAdventureLabTest.press("Accept");
            PokeAdventureLabTest.pause();
        }
        assertTrue(Play.requestUntil("POST /api/poke-adventure/groups/accept").contains("\"invite_id\":\"inv1\""));
        String shown = Play.screenUntil("GroupArrivalScreen");
        // The arrival screen is shown from the accept reply's joined flag and host name.
        assertTrue(shown.contains("[screen] net.velneza.pokeadventure.PokeAdventureGroupArrivalScreen") && shown.contains("Joining the party…"), shown);
        class_310.method_1551().method_1507(null);
    }

    /** A departure the host proposed is told in chat; a ready member confirms it from the co-op screen. */
    @Test
    void proposedDepartureIsConfirmed() {
        class_310.method_1551().method_1507(null);
        Play.put("/api/poke-adventure/groups/scene", "{}");
        // The only member is this player: not yet confirmed, but ready, so the co-op screen offers
        // "Ready to travel".
        Play.put("/api/poke-adventure/groups/travel", "{\"trip\":{\"id\":\"trip2\",\"state\":\"PROPOSED\",\"members\":[{\"player_uuid\":"
                + "\"f3d28cb072253cb1baeb2dadd2be89ae\",\"confirmed\":0,\"readiness\":{\"ready\":true}}]}}");
        Play.put("/api/poke-adventure/groups/travel/confirm", "{\"success\":true}");
        // The host is a different uuid, so this player is a member and has to confirm the
        // departure.
        Play.put("/api/poke-adventure/groups", "{\"group\":{\"id\":\"g2\",\"mode\":\"MULTIPLAYER\",\"state\":\"OPEN\",\"host_uuid\":\"0000000000000000000000000000beef\",\"waiting_for_host\":false,"
                + "\"members\":[]},\"capabilities\":{\"coop\":true,\"multiplayer\":true}}");
        Play.put("/api/poke-adventure/access", "{\"can_play\":true}");
        Play.put("/api/poke-adventure/maps/laboratory", TELEPORTER_MAP);
        PokeAdventureLabTest.openLab(TRAINER, "Lab2DScreen");
        // The pushed group event makes the client fetch the group again and print the
        // waiting-departure notice in chat.
        Play.backend().push("{\"event\":\"POKEADVENTURE_GROUP_UPDATED\",\"payload\":{}}");
        String said = Play.tickUntil("A departure is waiting");
        class_310.method_1551().method_1507(null);
        Play.type("/velneza poke-adventure invitations");
        assertTrue(said.contains("§6A departure is waiting for your confirmation — open \"Play together\"."), said);
        String shown = Play.screenUntil("[widget]  \"Ready to travel\"");
        // The same bounded retry as for the invitation, in case a press is dropped during a poll.
        for (int i = 0; i < 20 && !Play.requested("POST /api/poke-adventure/groups/travel/confirm"); i++) {
            Play.type(":tick 1");
            PokeAdventureLabTest.press("Ready to travel");
            PokeAdventureLabTest.pause();
        }
        // The confirm body names only the proposed trip's id.
        assertTrue(Play.requestUntil("POST /api/poke-adventure/groups/travel/confirm").contains("{\"trip_id\":\"trip2\"}"), shown);
        // Clears the party and trip stubs, as the departure test does.
        Play.put("/api/poke-adventure/groups", "{\"group\":null}");
        Play.put("/api/poke-adventure/groups/travel", "{}");
        class_310.method_1551().method_1507(null);
    }
}
