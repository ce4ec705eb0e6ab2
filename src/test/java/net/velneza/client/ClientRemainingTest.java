/*
 * Drives a joined client through the later jobs: desktop apps opened from a PC object, phone apps
 * unlocked by the app catalog, League event links, arena trial puzzles, and bank transactions
 * pushed as backend events. seed() places four head objects two blocks from the origin, one on
 * each side. rightClickObject turns by yaw to face one of them: yaw 180 faces -z (the PC), 0 faces
 * +z (the terminal), -90 faces +x (the grid) and 90 faces -x (the fresco). JUnit runs the @Order
 * tests first: phone, then teleport, then balance (one bank transaction runs at a time), then Vol.
 * Unordered tests run after these.
 */
package net.velneza.client;

import static net.velneza.client.phone.PhoneTaps.after;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import net.velneza.client.phone.PhoneTaps;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Client jobs left after the first screens: the Onyx OS desktop's apps, the locked phone apps, the League events' links, the other arenas' trials and puzzles, the bank's polling. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientRemainingTest {
    static {
        Play.joinServer("alpha.example");
    }

    private static final String TESTER = "f3d28cb072253cb1baeb2dadd2be89ae";
    /**
     * The ids are fixed so that asserted request paths can be built from them; GRID_STEP also
     * seeds the Lights Out scramble.
     */
    private static final String ARENA = "22222222-2222-2222-2222-222222222222";
    private static final String PC_STEP = "55555555-5555-5555-5555-555555555555";
    private static final String GRID_STEP = "66666666-6666-6666-6666-666666666666";
    private static final String GLYPH_STEP = "77777777-7777-7777-7777-777777777777";

    @BeforeAll
    static void seed() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // Each head sits two blocks out on one axis, so a single yaw reaches it. Only the PC
        // carries a menu interaction, and its target is onyx_os.
        Play.put("/api/world_objects/zone", "[{\"id\":\"pc1\",\"object_id\":\"school_pc\",\"name\":\"PC\",\"type\":\"head\",\"is_active\":true,\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":1,\"z\":-2,\"scale\":2,\"interaction_type\":\"menu\",\"interaction_target\":\"onyx_os\"},"
                + "{\"id\":\"pz2\",\"object_id\":\"sol_terminal\",\"name\":\"Terminal\",\"type\":\"head\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":1,\"z\":2,\"scale\":2},"
                + "{\"id\":\"pz3\",\"object_id\":\"sol_grid\",\"name\":\"Grid\",\"type\":\"head\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":2,\"y\":1,\"z\":0,\"scale\":2},"
                + "{\"id\":\"pz4\",\"object_id\":\"sol_fresco\",\"name\":\"Fresco\",\"type\":\"head\",\"is_active\":true,\"dimension\":\"minecraft:overworld\",\"x\":-2,\"y\":1,\"z\":0,\"scale\":2}]");
        // Each completionCondition is a JSON string inside JSON, hence the doubled escapes. Its
        // sourceMaps tie the step to the world object it names (pz2, pz3, pz4).
        Play.put("/api/arenas/arena_sol", "{\"arenaId\":\"" + ARENA + "\",\"rawId\":\"arena_sol\",\"name\":\"Sol Arena\",\"type\":\"OFFICIAL\",\"published\":true,\"active\":true,\"questSteps\":["
                + "{\"stepId\":\"" + PC_STEP + "\",\"type\":\"PUZZLE\",\"label\":\"Terminal\",\"completionCondition\":\"{\\\"puzzleType\\\":\\\"PC_CODE\\\",\\\"pcGameType\\\":3,\\\"pcDifficulty\\\":1,\\\"sourceMaps\\\":[{\\\"woId\\\":\\\"pz2\\\"}]}\"},"
                + "{\"stepId\":\"" + GRID_STEP + "\",\"type\":\"PUZZLE\",\"label\":\"Grid\",\"completionCondition\":\"{\\\"puzzleType\\\":\\\"LIGHTS_OUT\\\",\\\"gridSize\\\":3,\\\"lightsOutDifficulty\\\":1,\\\"sourceMaps\\\":[{\\\"woId\\\":\\\"pz3\\\"}]}\"},"
                + "{\"stepId\":\"" + GLYPH_STEP + "\",\"type\":\"PUZZLE\",\"label\":\"Fresco\",\"completionCondition\":\"{\\\"puzzleType\\\":\\\"GLYPH\\\",\\\"solutionWord\\\":\\\"ONIX\\\",\\\"glyphKeywords\\\":[\\\"ROCK\\\"],\\\"sourceMaps\\\":[{\\\"woId\\\":\\\"pz4\\\",\\\"pieceIndex\\\":1}]}\"}]}");
        // att1 is the attempt id under which every step-complete request below is asserted.
        Play.put("/api/structures/" + ARENA + "/attempt/start", "{\"attemptId\":\"att1\"}");
        Play.put("/api/progression/" + TESTER, "{\"global\":{\"level\":3}}");
        Play.put("/api/progression/" + TESTER + "/onyx-access", "{\"mode\":\"DESKTOP\",\"block_quest\":false,\"initialized\":true,\"tour_completed\":true}");
        // duration_ms 125000 is shown later as 2:05 (125 s = 2 min 5 s).
        Play.put("/api/cheezy/releases", "{\"success\":true,\"releases\":[{\"release_id\":\"r1\",\"title\":\"Night Drive\",\"owner_name\":\"Alice\",\"duration_ms\":125000,\"plays\":3}]}");
        // This single listed arena, Cerulean Gym, is what both A&S views must show.
        Play.put("/api/arenas", "[{\"arenaId\":\"44444444-4444-4444-4444-444444444444\",\"rawId\":\"arena_eau\",\"name\":\"Cerulean Gym\",\"type\":\"OFFICIAL\",\"published\":true,\"active\":true}]");
        // This waits until the client has requested the zone's world objects, so the heads exist
        // before any right-click.
        Play.tickUntil("/api/world_objects/zone");
        Play.type(":tick 50", ":esc");
    }

    /** Turns the player to the yaw and right-clicks; true when something of the mod took the click. */
    private static boolean rightClickObject(float yaw) throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        // That phrase appears when a click falls through to the game, so its absence means the mod
        // handled the click.
        return !Play.type(":look " + yaw, ":tick 2", ":rightclick").contains("used as the game would");
    }

    /** Taps the phone icon at X Y and answers the app once it draws the text, then closes it by its bottom bar. */
    private static String phoneApp(int x, int y, String text) {
        Play.type(":click " + x + " " + y);
        String shown = Play.screenUntil(text);
        Play.type(":click 213 220", ":screen");
        // Portals is a second-page label, so seeing it confirms the second page is back before the
        // next tap.
        Play.screenUntil("[text] Portals");
        return shown;
    }

    /**
     * Music, Portal Teams and A&S stay locked until the backend's app catalog makes them eligible; then they are installed
     * on the second home page and show the backend's releases, groups and arenas.
     */
    @Test
    @Order(1)
    void lockedPhoneAppsOpenOnceTheCatalogUnlocksThem() throws InterruptedException {
        // The catalog now lists the three apps; they still appear only after the install step and
        // the swipe below.
        Play.put("/api/social/apps", "[{\"app_id\":\"MUSIC\",\"installed\":1},{\"app_id\":\"PORTAL_TEAMS\",\"installed\":1},{\"app_id\":\"ARENAS_STRUCTURES\",\"installed\":1}]");
        // The empty members list against max_members 5 is shown as 0/5.
        Play.put("/api/v1/portalteams/listings", "{\"listings\":[{\"id\":\"L1\",\"leader_uuid\":\"aa\",\"leader_name\":\"Sacha\","
                + "\"activity_type\":\"dungeon\",\"entry_mode\":\"free\",\"status\":\"open\",\"title\":\"Ice cave run\",\"max_members\":5,\"members\":[]}],\"total\":1,\"page\":0,\"limit\":20}");
        // Escape first, so the phone opens from the world; openAndUnlock returns the home page it
        // drew.
        Play.type(":esc");
        String home = PhoneTaps.openAndUnlock();
        // The first page shows neither Cheezer nor Portals, even with the catalog seeded.
        assertTrue(home.contains("[text] Poké-Apps") && !home.contains("Cheezer") && !home.contains("Portals"), home);
        // The same install step as the first test: an Installed screen, then back to the first
        // page.
        Play.type(":click 246 121", ":screen");
        assertTrue(after(1500).contains("Installed"));
        Play.type(":click 213 220", ":screen");
        Play.screenUntil("[text] Poké-Apps");
        Play.type(":drag 280 140 150 140");
        String page2 = after(1000);
        // The labels follow one another in this order, matching the icons at x 180, 202 and 224.
        assertTrue(page2.contains("[text] Cheezer\n[text] Portals\n[text] A&S"), page2);
        // The track row joins the owner's name and play count, as in the seeded release.
        assertTrue(phoneApp(180, 90, "Alice · 3 ▶").contains("[text] 🔥 Popular Tracks\n[text] ✦\n[text] Night Drive"));
        String teams = phoneApp(202, 90, "Ice cave run");
        assertTrue(teams.contains("[text] §b§lPORTAL TEAMS") && teams.contains("§f§lIce cave run\n[text] §a👤 0/5\n[text] §8● §7Leader: §fSacha"), teams);
        assertTrue(phoneApp(224, 90, "Cerulean Gym").contains("[text] §lCerulean Gym\n[text] OFFICIAL • ARENA"));
        Play.type(":esc");
    }

    /** Opens the desktop from its PC, taps the icon at X Y and answers the app's window once it draws the text. */
    private static String desktopApp(int x, int y, String text) throws InterruptedException {
        // The PC is at z -2, so yaw 180 faces it.
        assertTrue(rightClickObject(180f));
        // The Settings label shows the desktop has been drawn.
        Play.screenUntil("[text] Settings");
        Thread.sleep(300); // the boot animation runs on the wall clock
        Play.type(":screen", ":click " + x + " " + y);
        String shown = Play.screenUntil(text);
        Play.type(":click 67 50", ":esc", ":tick 2"); // the window's close button (Cheezer keeps every key), then Escape leaves the desktop
        return shown;
    }

    /** The desktop's School, Cheezer and A&S windows show the backend's courses, released tracks and arenas. */
    @Test
    void desktopAppsShowTheBackendsData() throws InterruptedException {
        Play.put("/api/academy/catalog", "{\"courses\":[{\"id\":\"types\",\"title\":\"Type matchups\"}],\"progress\":{\"revision\":1}}");
        // The tap at 172 60 opens the School icon. The taps at 94 130 and 250 130 below open
        // Cheezer and A&S.
        String school = desktopApp(172, 60, "Type matchups");
        assertTrue(school.contains("[text] §lCourses\n[text] Type matchups\n[text] §lONYX SCHOOL"), school);
        String cheezer = desktopApp(94, 130, "Alice · 3 ▶");
        // 2:05 is the seeded 125000 ms duration.
        assertTrue(cheezer.contains("[text] 🔥 Popular Tracks") && cheezer.contains("[text] Night Drive\n[text] Alice · 3 ▶\n[text] 2:05"), cheezer);
        String arenas = desktopApp(250, 130, "Cerulean Gym");
        assertTrue(arenas.contains("[text] §lCerulean Gym\n[text] OFFICIAL • ARENA") && arenas.contains("§a● Active"), arenas);
    }

    /** A tournament event links to its bracket, a PokéKart event and a finished Parcours event to their leaderboards, all from the backend. */
    @Test
    void leagueEventsLinkToTheirBracketAndLeaderboard() {
        // Three events, one for each link kind: id 11 has is_tournament, id 12 has event_type
        // pokekart, and id 13 is a parcours with status completed.
        Play.put("/api/events", "[{\"id\":11,\"title\":\"Winter Cup\",\"description\":\"Bracket\",\"start_date\":\"2026-12-20\",\"start_time\":\"18:00\","
                + "\"type\":\"battle\",\"status\":\"ongoing\",\"is_tournament\":1},"
                + "{\"id\":12,\"title\":\"Kart Grand Prix\",\"description\":\"Race\",\"start_date\":\"2026-12-21\",\"start_time\":\"18:00\","
                + "\"type\":\"race\",\"event_type\":\"pokekart\",\"status\":\"ongoing\"},"
                + "{\"id\":13,\"title\":\"Sky Parcours\",\"description\":\"Jump\",\"start_date\":\"2026-12-19\",\"start_time\":\"18:00\","
                + "\"type\":\"parcours\",\"event_type\":\"parcours\",\"status\":\"completed\"}]");
        // The client puts evt_ in front of event ids, so event 13's leaderboard is fetched from
        // evt_13.
        Play.put("/api/events/evt_13/parcours-lb", "{\"global\":[{\"player_name\":\"Bob\",\"points\":12,\"parcours_completed\":2,\"total_time_ms\":61000,\"rank\":1}]}");
        Play.put("/api/events/evt_11/tournament", "{\"bracket_type\":\"single\",\"format\":\"bo1\",\"status\":\"ongoing\",\"current_round\":1,"
                + "\"matches\":[{\"round\":1,\"player1_name\":\"Alice\",\"player2_name\":\"Bob\",\"status\":\"pending\",\"best_of\":1}]}");
        Play.put("/api/pokekart/events/evt_12/leaderboard", "{\"leaderboard\":[{\"rank\":1,\"player_name\":\"Alice\",\"points\":30,\"wins\":3,\"games\":4}]}");
        // The Events entry of the side menu opens the event list.
        Play.type(":esc", ":esc", ":key open_side_menu", ":tick 1", ":click Events");
        Play.screenUntil("Kart Grand Prix");
        // The tap at 100 90 hits the kart event's card. The taps at 304 90 and 100 156 below hit
        // the tournament and parcours cards.
        Play.type(":click 100 90");
        Play.screenUntil("🏆 Rankings");
        Play.type(":click 🏆 Rankings");
        String kart = Play.screenUntil("30 pts");
        // "30 pts · 3 wins · 4 games" is built from points, wins and games; rank 1 is shown as
        // 1st.
        assertTrue(kart.contains("[screen] net.velneza.pokekart.PokeKartEventLeaderboardScreen") && kart.contains("[text] §fKart Grand Prix")
                && kart.contains("§e§l1st  §fAlice\n[text] §e30 pts §8· §73 wins · 4 games"), kart);
        // Escape leaves the leaderboard, and ← Retour goes back from the event to the list.
        Play.type(":esc", ":tick 2", ":click ← Retour", ":tick 2", ":click 304 90");
        Play.screenUntil("🏆 Bracket");
        Play.type(":click 🏆 Bracket");
        String bracket = Play.screenUntil("Alice");
        // A bracket with a single round and one match labels that round Final.
        assertTrue(bracket.contains("[screen] net.velneza.leaderboard.EventBracketScreen") && bracket.contains("§6🏆 Tournament Bracket §7— §fWinter Cup")
                && bracket.contains("[text] §d▶ Final\n[text] §fAlice\n[text] §8vs\n[text] §fBob"), bracket);
        // The backend log shows the tournament fetch answered with 200.
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP GET /api/events/evt_11/tournament -> 200")));
        Play.type(":esc", ":tick 2", ":click ← Retour", ":tick 2", ":click 100 156");
        Play.screenUntil("Sky Parcours");
        Play.type(":click 🏆 Rankings");
        String parcours = Play.screenUntil("§fBob");
        // "12 pts · 2p" comes from points and parcours_completed.
        assertTrue(parcours.contains("[screen] net.velneza.leaderboard.EventParcoursLbScreen") && parcours.contains("EVENT RANKING — SKY PARCOURS")
                && parcours.contains("[text] §fBob\n[text] §e12 pts §7· 2p"), parcours);
        Play.type(":esc", ":esc", ":esc");
    }

    /** In the Sol arena's trial, the terminal's PC_CODE puzzle (a sum) completes its step once rightly answered (a wrong answer completes nothing); the next step's LIGHTS_OUT grid, solved, completes its own, and the GLYPH fresco's piece, placed and named, the last. */
    @Test
    void trialPuzzlesOfTheOtherTypesCompleteTheirSteps() throws InterruptedException {
        // A white banner named sol_menu is the arena's reception; using it opens the arena menu.
        Play.type(":esc", ":block 0 1 5 white_banner sol_menu", ":use 0 1 5");
        Play.screenUntil("Sol Arena");
        Play.type(":click Trial (VS Clone)");
        Play.tickUntil("Gym trial started");
        Play.type(":esc");
        // Yaw 0 faces +z, where the terminal sits at z 2.
        assertTrue(rightClickObject(0f));
        String pc = Play.screenUntil("= §b?");
        // Captures both operands and the operator. For example, "§e12 §7+ §e7 §7= §b?" gives 12,
        // "+" and 7.
        java.util.regex.Matcher sum = java.util.regex.Pattern.compile("§e(\\d+) §7([+-]) §e(\\d+) §7= §b\\?").matcher(pc);
        assertTrue(pc.contains("[screen] net.velneza.client.gui.LeaguePcCodePuzzleScreen") && sum.find(), pc);
        int a = Integer.parseInt(sum.group(1)), b = Integer.parseInt(sum.group(3));
        // The tap at 213 128 focuses the answer field; 999 must be judged wrong.
        assertTrue(Play.type(":click 213 128", ":type 999", ":click ✓ Submit", ":tick 2", ":screen").contains("§c§lWRONG!"));
        assertTrue(!Play.requested("/steps/" + PC_STEP + "/complete"), "a wrong answer completes nothing");
        Play.type(":esc");
        assertTrue(rightClickObject(0f));
        Play.screenUntil("= §b?");
        // The answer is computed from the parsed sum: 12 + 7 sends 19, and 12 - 7 sends 5.
        String granted = Play.type(":click 213 128", ":type " + (sum.group(2).equals("+") ? a + b : a - b), ":click ✓ Submit", ":tick 2", ":screen");
        assertTrue(granted.contains("§a§lACCESS GRANTED") && granted.contains("Step completed: Terminal"), granted);
        assertTrue(Play.requestUntil("/steps/" + PC_STEP + "/complete").startsWith("HTTP POST /api/structures/" + ARENA + "/attempt/att1/steps/" + PC_STEP + "/complete"));
        Play.type(":esc");
        // Yaw -90 faces +x, where the grid sits at x 2.
        assertTrue(rightClickObject(-90f));
        String grid = Play.screenUntil("Lights Out Grid");
        assertTrue(grid.contains("[screen] net.velneza.client.gui.LeagueLightsOutPuzzleScreen"), grid);
        java.util.Random scramble = new java.util.Random(GRID_STEP.hashCode()); // difficulty 1: one press scrambled the solved grid
        // Row, then column, from the same seed. In Lights Out a press undoes itself, so pressing
        // the scrambled cell again restores the solved grid.
        int row = scramble.nextInt(3), col = scramble.nextInt(3);
        // Cells are 36 px apart from a grid origin at 162, 59, and +15 aims near a cell's centre.
        // For row 1, column 2 the click lands at 249, 110.
        String solved = Play.type(":click " + (162 + col * 36 + 15) + " " + (59 + row * 36 + 15), ":tick 2", ":screen");
        assertTrue(solved.contains("§a§lSolved!") && solved.contains("Step completed: Grid"), solved);
        assertTrue(Play.requestUntil("/steps/" + GRID_STEP + "/complete").startsWith("HTTP POST /api/structures/" + ARENA + "/attempt/att1/steps/" + GRID_STEP + "/complete"));
        Play.type(":esc");
        // Yaw 90 faces -x, where the fresco sits at x -2.
        assertTrue(rightClickObject(90f));
        String glyph = Play.screenUntil("My Glyph Pieces");
        // ROCK is the seeded glyph keyword.
        assertTrue(glyph.contains("[screen] net.velneza.client.gui.LeagueDynamicPuzzleScreen") && glyph.contains("[text] §lROCK"), glyph);
        // The tap at 37 57 picks up the loose piece, and the tap at 319 60 drops it into the first
        // slot.
        String placed = Play.type(":click 37 57", ":screen", ":click 319 60", ":screen");
        // ONIX is the seeded solutionWord, shown once the piece is placed.
        assertTrue(placed.contains("[text] §a§lONIX\n[text] §eType the keyword below:"), placed);
        // The tap at 300 190 focuses the keyword field; the word is typed in lower case.
        String named = Play.type(":click 300 190", ":type onix", ":click Validate", ":tick 2", ":screen");
        assertTrue(named.contains("Step completed: Fresco") && named.contains("§b§lSolved!"), named);
        assertTrue(Play.requestUntil("/steps/" + GLYPH_STEP + "/complete").startsWith("HTTP POST /api/structures/" + ARENA + "/attempt/att1/steps/" + GLYPH_STEP + "/complete"));
        Play.type(":esc");
    }

    /** As the banker, the backend's balance scan sends the server's /bal; the balance line it answers, and only one not naming the player, goes back as the stage's evidence. */
    @Test
    @Order(3) // after the location polling's transaction has ended: one bank transaction runs at a time
    void bankBalanceScanSendsTheServersBalanceAsEvidence() {
        // The tester is the banker here, unlike in tx5.
        String tx = "\"transactionId\":\"tx4\",\"challenge\":\"c4\",\"type\":\"DEPOSIT\",\"player_name\":\"Alice\",\"banker_name\":\"Tester\"";
        // Seeded before the scan, so the first evidence POST finds an answer.
        Play.put("/api/pokecrypto/bank/tx4/evidence", "{" + tx + ",\"state\":\"BANKER_CHECKED\"}");
        Play.type(":server Balance: 10,000 P$", ":tick 2"); // the server's answer to the silent /bal sent on joining
        Play.backend().push("{\"event\":\"BANK_BALANCE_SCAN\",\"payload\":{" + tx + ",\"stage\":\"BANKER_PRE\"}}");
        // The stage BANKER_PRE from the payload appears in the progress message.
        String asked = Play.tickUntil("[to server] /bal pokedollar");
        assertTrue(asked.contains("BANKER_PRE balance verification in progress..."), asked);
        Play.type(":server Balance of Alice: 9,000 P$", ":tick 2");
        assertTrue(Play.backend().log().stream().noneMatch(l -> l.startsWith("HTTP POST /api/pokecrypto/bank/tx4/evidence")), "the player's balance is not the banker's evidence");
        // This line names no player, so its 50,000 P$ is taken and sent as 50000.0.
        Play.type(":server Balance: 50,000 P$");
        String evidence = Play.requestUntil("POST /api/pokecrypto/bank/tx4/evidence");
        assertTrue(evidence.contains("\"stage\":\"BANKER_PRE\",\"challenge\":\"c4\",\"observed_balance_p$\":50000.0"), evidence);
    }

    /** As the player, the backend's teleport request sends /tpa to the banker, tells the backend, then polls the location until the backend ends the transaction. */
    @Test
    @Order(2)
    void bankTeleportPollsTheLocationUntilTheTransactionEnds() {
        // The tester is the player here and another name is the banker, the reverse of tx4.
        String tx = "\"transactionId\":\"tx5\",\"challenge\":\"c5\",\"type\":\"WITHDRAW\",\"player_name\":\"Tester\",\"banker_name\":\"Banker\"";
        Play.put("/api/pokecrypto/bank/tx5/tpa-sent", "{" + tx + ",\"state\":\"TPA_SENT\"}");
        // check-location first answers TPA_SENT, which keeps the client polling.
        Play.put("/api/pokecrypto/bank/tx5/check-location", "{" + tx + ",\"state\":\"TPA_SENT\"}");
        Play.backend().push("{\"event\":\"BANK_TPA_REQUIRED\",\"payload\":{" + tx + "}}");
        String sent = Play.tickUntil("[to server] /tpa Banker");
        assertTrue(sent.contains("Assigned banker: §eBanker§7. Starting secured teleport..."), sent);
        // The tpa-sent body carries only the challenge.
        assertTrue(Play.requestUntil("POST /api/pokecrypto/bank/tx5/tpa-sent").contains("{\"challenge\":\"c5\"}"));
        // Waits for one poll before reseeding COMPLETED, so the next poll is the one that ends the
        // transaction.
        Play.requestUntil("POST /api/pokecrypto/bank/tx5/check-location");
        Play.put("/api/pokecrypto/bank/tx5/check-location", "{" + tx + ",\"state\":\"COMPLETED\"}");
        assertTrue(Play.tickUntil("Transaction completed").contains("Transaction completed and written to the ledger."));
    }

    /** The Vol arena's trial: its five hidden button banners, each pressed once, complete the trial (a title). */
    @Test
    @Order(4)
    void volTrialButtonsCompleteTheTrial() throws InterruptedException {
        // No quest steps, so the trial consists only of the button banners.
        Play.put("/api/arenas/arena_vol", "{\"arenaId\":\"88888888-8888-8888-8888-888888888888\",\"rawId\":\"arena_vol\",\"name\":\"Vol Arena\",\"type\":\"OFFICIAL\",\"published\":true,\"active\":true,\"questSteps\":[]}");
        Play.put("/api/structures/88888888-8888-8888-8888-888888888888/attempt/start", "{\"attemptId\":\"att2\"}");
        // names[0] is the reception at x 10; buttons 1 to 5 follow at x 11 to 15, all at z 10.
        String[] names = {"vol_menu", "vol_epreuve_button_1", "vol_epreuve_button_2", "vol_epreuve_button_3", "vol_epreuve_button_4", "vol_epreuve_button_5"};
        for (int i = 0; i < names.length; i++) {
            Play.type(":block " + (10 + i) + " 1 10 white_banner " + names[i]);
        }
        Play.type(":esc", ":use 10 1 10");
        Play.screenUntil("Vol Arena");
        Play.type(":click Trial (VS Clone)");
        assertTrue(Play.tickUntil("Gym trial started").contains("Gym trial started: Vol Arena"));
        Play.type(":esc");
        String pressed = "";
        // Only buttons 1 to 4. The pause, the same as in rightClickObject, separates each pair of
        // uses from the previous one.
        for (int i = 1; i <= 4; i++) {
            Thread.sleep(150);
            pressed += Play.type(":use " + (10 + i) + " 1 10", ":use " + (10 + i) + " 1 10", ":tick 2"); // a button pressed twice counts once
        }
        // Four distinct buttons must not complete the trial.
        assertTrue(!pressed.contains("Trial Complete"), pressed);
        // The fifth button completes it, shown as a title.
        assertTrue(Play.type(":use 15 1 10", ":tick 2").contains("[title] §6§lTrial Complete"));
    }
}
