/*
 * Runs everyday client features on alpha.example, each test setting backend answers with Play.put
 * or pushing socket events, then checking chat, screens, the HUD and the logged requests. @Order
 * fixes the sequence because tests share state: the speaker spk9 and the two NPCs set in
 * @BeforeAll are used late, Sacha is placed at step 4 and never removed, and group L7 is closed
 * before L8 is built. Sleeps and tick loops wait for replies that arrive on later ticks, and log
 * sizes taken before a step let a test check that no request followed it.
 */
package net.velneza.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_1145;
import net.minecraft.class_2338;
import net.minecraft.class_2625;
import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.dressing.RemoteDressingCache;
import net.velneza.ranks.RankDisplayCache;
import net.velneza.ranks.WarpSignManager;
import net.velneza.npc.NpcCache;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs every player meets in the world: the paid-kit reward pop-up, the wallet, warp signs, other players' cosmetics, the Onyx Speaker, team and map commands. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemJobsTest {
    static {
        // Joining at class load fixes alpha.example as the server scope that sign requests carry.
        Play.joinServer("alpha.example");
    }

    /**
     * The tester's id without dashes, the form the speaker, backpack and group payloads use;
     * ownedHatIsEquipped builds the dashed form itself.
     */
    private static final String TESTER = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void signedInPastTheWelcome() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // The speaker spk9 at 0 1 2 belongs to the tester;
        // ownSpeakerRightClickedConnectsTheMusicApp right-clicks it at yaw 0.
        Play.put("/api/world_objects/zone", "[{\"id\":\"spk9\",\"object_id\":\"onyx_speaker\",\"name\":\"onyx_speaker\",\"type\":\"head\",\"is_active\":true,"
                + "\"dimension\":\"minecraft:overworld\",\"x\":0,\"y\":1,\"z\":2,\"scale\":2,\"player_uuid\":\"" + TESTER + "\"}]");
        // The Guide at x -2 opens the teams menu and the Producer at x 2 opens the cheezy one; the
        // right-clicks at yaw 90 and -90 in tests 17 and 18 aim at them.
        Play.put("/api/npcs/zone", "[{\"id\":\"npc-teams\",\"name\":\"Guide\",\"dimension\":\"minecraft:overworld\",\"x\":-2,\"y\":0,\"z\":0,"
                + "\"interaction_type\":\"menu\",\"interaction_target\":\"teams\"},"
                + "{\"id\":\"npc-daw\",\"name\":\"Producer\",\"dimension\":\"minecraft:overworld\",\"x\":2,\"y\":0,\"z\":0,"
                + "\"interaction_type\":\"menu\",\"interaction_target\":\"cheezy\"}]");
        // The answers are put before the ticks, so whatever the ticks fetch already sees them.
        Play.type(":tick 60", ":esc");
    }

    /** A paid kit confirmed by the server is receipted; the backend's grant then opens the reward reel, acknowledged once it stops. */
    @Test
    @Order(1)
    void paidKitRewardSpinsAndIsAcknowledged() {
        Play.put("/api/rank-kits/confirm", "{\"success\":true}");
        Play.put("/api/rank-kits/pending", "{\"success\":true,\"pending\":true,\"grant_id\":\"g1\",\"kit_name\":\"stellardaily\","
                + "\"reel\":[{\"name_en\":\"Rare Candy\",\"tier_en\":\"Rare\"}],\"item\":{\"name_en\":\"Master Ball\",\"tier_en\":\"Legendary\"}}");
        Play.put("/api/rank-kits/ack", "{\"success\":true}");
        // The :server line feeds the server's claim message to the client after the kit answers
        // are ready.
        Play.type("/kit stellardaily", ":server You have claimed the kit stellardaily.");
        String reel = Play.screenUntil("RANK CASE REWARD");
        assertTrue(reel.contains("[screen] net.velneza.rankkits.RankKitRewardScreen"), reel);
        // From here the backend reports nothing pending, while the reel already open keeps showing
        // g1.
        Play.put("/api/rank-kits/pending", "{\"success\":true,\"pending\":false}");
        String won = Play.tickUntil("Rank Case reward: §fMaster Ball");
        assertTrue(won.contains("[VelneZa Kit] §aRank Case reward: §fMaster Ball"), won);
        Play.type(":click Continue");
        // Continue on the stopped reel sends the acknowledgement carrying grant_id g1.
        assertTrue(Play.requestUntil("POST /api/rank-kits/ack").contains("{\"grant_id\":\"g1\""), String.join("\n", Play.backend().log()));
    }

    /** A wallet update pushed on the items socket shows the new P$ balance in the open backpack. */
    @Test
    @Order(2)
    void pushedWalletUpdateShowsInTheBackpack() {
        // The backpack is open before the push arrives, so the update lands on the open screen.
        Play.type(":esc", ":key open_backpack", ":tick 1");
        // The balance 12345 is drawn grouped as '$ 12,345', which screenUntil waits for.
        Play.backend().push("{\"event\":\"WALLET_UPDATE\",\"payload\":{\"wallet\":{\"pokdollar_balance\":12345,\"lwc_balance\":2}}}");
        String shown = Play.screenUntil("$ 12,345");
        assertTrue(shown.contains("[screen] net.velneza.backpack.PokemonBackpackScreen") && shown.contains("$ 12,345"), shown);
        Play.type(":esc");
    }

    /** A library sign runs the warp command the backend resolves it to, or says the sign is not active; a sign with no marker is left to the game. */
    @Test
    @Order(3)
    void librarySignRunsTheResolvedWarp() {
        Play.put("/api/warp-library/signs/resolve", "{\"success\":true,\"active\":true,\"action\":\"WARP\",\"command\":\"warp arena\"}");
        // '|' splits the sign's lines: the marker <wl:Tester:1> goes on the first line and Arena
        // on the second.
        Play.type(":block 3 64 2 minecraft:oak_sign <wl:Tester:1>|Arena");
        String used = Play.type(":use 3 64 2") + Play.tickUntil("[to server] /warp arena");
        assertTrue(used.contains("[to server] /warp arena"), used);
        // The resolve request names the joined server as its scope and the marker read from the
        // sign.
        assertTrue(Play.requested("\"server_scope\":\"alpha.example\"") && Play.requested("\"marker\":\"<wl:Tester:1>\""), String.join("\n", Play.backend().log()));

        Play.put("/api/warp-library/signs/resolve", "{\"success\":true,\"active\":false}");
        // The same sign, now answered as inactive, tells the player instead of warping.
        assertTrue((Play.type(":use 3 64 2") + Play.tickUntil("not active")).contains("This sign is not active."));

        // The log size is taken before the plain sign, so only requests made after it are
        // searched.
        int before = Play.backend().log().size();
        Play.type(":block 4 64 2 minecraft:oak_sign Welcome|home");
        // A sign with no marker is used as the game would and never asks the backend to resolve
        // it.
        assertTrue(Play.type(":use 4 64 2", ":tick 5").contains("[game] the block at 4 64 2 is used as the game would"));
        assertFalse(Play.backend().log().subList(before, Play.backend().log().size()).stream().anyMatch(l -> l.contains("signs/resolve")));
    }

    /** Turns the player to the yaw and right-clicks; true when something of the mod took the click. */
    private static boolean rightClick(float yaw) throws InterruptedException {
        Thread.sleep(150); // clicks closer than 100 ms to the last one are swallowed
        return !Play.type(":look " + yaw, ":tick 2", ":rightclick").contains("used as the game would");
    }

    private static String hat(UUID player) {
        try {
            // A short pause on each call spaces out the polling loops that call this; an interrupt
            // is restored, not thrown.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        RemoteDressingCache.RemoteEquipment equipment = RemoteDressingCache.get(player);
        // Null when the cache holds nothing for the player; otherwise the HAT item id.
        return equipment == null ? null : equipment.getItemId("HAT");
    }

    /** Another player coming into view gets the cosmetics the backend lists for them; a pushed update reloads them. */
    @Test
    @Order(4)
    void anotherPlayersCosmeticsAreLoaded() {
        // The same name-based UUID as Sacha's player in the world; its undashed form is the batch
        // id.
        UUID sacha = UUID.nameUUIDFromBytes("OfflinePlayer:Sacha".getBytes());
        String id = sacha.toString().replace("-", "");
        Play.put("/api/dressing/public/cosmetics/batch", "{\"players\":[{\"uuid\":\"" + id + "\",\"equipped\":{\"HAT\":[{\"slot\":0,\"itemId\":\"hat_crown\",\"name_en\":\"Crown\"}]}}]}");
        // Sacha is placed at 0 0 -5, and nothing later in the class removes him.
        Play.type(":player Sacha 0 0 -5");
        // The batch request lists only Sacha's undashed id.
        assertTrue(Play.requestUntil("POST /api/dressing/public/cosmetics/batch").contains("{\"uuids\":[\"" + id + "\"]}"));
        // Up to 100 ticks for the batch reply to fill the cache.
        for (int i = 0; i < 100 && hat(sacha) == null; i++) Play.type(":tick 1");
        assertEquals("hat_crown", hat(sacha));

        Play.put("/api/dressing/public/cosmetics/batch", "{\"players\":[{\"uuid\":\"" + id + "\",\"equipped\":{}}]}");
        // The update push makes the client fetch again; the new reply has nothing equipped, so the
        // hat clears.
        Play.backend().push("{\"event\":\"DRESSING_PUBLIC_UPDATED\",\"payload\":{\"player_uuid\":\"" + id + "\"}}");
        for (int i = 0; i < 100 && hat(sacha) != null; i++) Play.type(":tick 1");
        assertNull(hat(sacha));
    }

    /** The backpack's Onyx Speaker is placed where the player stands, the backend asked to use that entry there (with none, the player is told); another player is let control it. */
    @Test
    @Order(5)
    void onyxSpeakerIsPlacedFromTheBackpack() {
        String none = Play.type("/velneza onyx-speaker place");
        // No inventory has been pushed yet, so nothing is found.
        assertTrue(none.contains("No available Onyx Speaker was found in your VelneZa backpack."), none);
        Play.type(":key open_backpack");
        // The inventory pushed while the backpack is open gives the single speaker entry spk-item.
        Play.backend().push("{\"event\":\"INVENTORY_UPDATE\",\"payload\":{\"items\":[{\"instance_id\":\"spk-item\",\"template_id\":\"onyx_speaker\","
                + "\"name\":\"Onyx Speaker\",\"name_en\":\"Onyx Speaker\",\"category\":\"EQUIPMENTS\",\"item_type\":\"normal\",\"quantity\":1,\"rarity\":\"rare\"}]}}");
        String backpack = Play.screenUntil("Onyx Speaker");
        assertTrue(backpack.contains("Onyx Speaker"), backpack);
        Play.type(":esc");
        Play.put("/api/v1/backpack/" + TESTER + "/use", "{\"success\":true}");
        // Now the place command finds spk-item and asks the backend to use it.
        String placed = Play.type("/velneza onyx-speaker place") + Play.tickUntil("Onyx Speaker placed");
        assertTrue(placed.contains("✓ Onyx Speaker placed."), placed);
        // The use request carries the entry id and the player's position at the block centre, 0.5,
        // 0, 0.5.
        assertTrue(Play.requestUntil("POST /api/v1/backpack/" + TESTER + "/use").contains("{\"entry_id\":\"spk-item\",\"x\":0.5,\"y\":0,\"z\":0.5"),
                String.join("\n", Play.backend().log()));

        Play.put("/api/speakers/access", "{\"success\":true,\"access\":{\"controller_name\":\"Sacha\"}}");
        // The scope 'all' is sent upper-cased as ALL, together with the target name.
        String shared = Play.type("/velneza onyx-speaker add-player Sacha all") + Play.tickUntil("Speaker access updated");
        assertTrue(shared.contains("Speaker access updated for §fSacha §7(ALL)"), shared);
        assertTrue(Play.requestUntil("POST /api/speakers/access").contains("{\"target\":\"Sacha\",\"scope\":\"ALL\"}"), String.join("\n", Play.backend().log()));
    }

    /** A world speaker group the player may control opens the phone's music app on it; an unknown group is told. */
    @Test
    @Order(6)
    void speakerGroupControlOpensTheMusicApp() {
        // The control reply for plaza names the group, and the music app opens on it.
        Play.put("/api/speakers/world-groups/plaza/control", "{\"success\":true,\"group\":{\"group_id\":\"grp-plaza\",\"name\":\"Plaza\"}}");
        Play.type("/speaker control plaza");
        String phone = Play.screenUntil("ModernLeaguePhoneScreen");
        assertTrue(phone.contains("[screen] net.velneza.client.phone.gui.ModernLeaguePhoneScreen"), phone);
        Play.type(":esc");
        // No answer is put for nowhere, so the command ends in an [error] line.
        String unknown = Play.type("/speaker control nowhere") + Play.tickUntil("[error]");
        assertTrue(unknown.contains("[error]"), unknown);
    }

    /** The P$ balance the server prints after /bal is kept (and synced to the backend when the mod asked for it) and shown in the backpack. */
    @Test
    @Order(7)
    void balanceFromTheServerShowsInTheBackpack() throws InterruptedException {
        assertTrue(Play.type("/bal").contains("[to server] /bal"));
        // The server's balance line in its own format, 4,321 with a comma, is what the backpack
        // must come to show.
        Play.type(":server Solde : 4,321 $");
        String shown = "";
        // The backpack is reopened every round, up to 60 rounds of 50 ms, so each dump is taken on
        // a fresh opening.
        for (int i = 0; i < 60 && !shown.contains("$ 4,321"); i++) {
            Thread.sleep(50);
            shown = Play.type(":esc", ":key open_backpack", ":tick 1", ":screen");
        }
        assertTrue(shown.contains("$ 4,321"), shown);
        Play.type(":esc");
    }

    /** The leader of a group the backend pushed lists its members, invites a player, then closes the group by leaving it. */
    @Test
    @Order(8)
    void groupLeaderListsInvitesAndLeaves() {
        // The tester is both the leader_uuid and a member with the leader role in L7, with Ondine
        // as the second member.
        Play.backend().push("{\"event\":\"GROUP_UPDATE\",\"payload\":{\"id\":\"L7\",\"leader_uuid\":\"" + TESTER + "\",\"leader_name\":\"Tester\","
                + "\"activity_type\":\"raid\",\"entry_mode\":\"free\",\"status\":\"open\",\"title\":\"Raid night\",\"max_members\":4,"
                + "\"members\":[{\"uuid\":\"" + TESTER + "\",\"name\":\"Tester\",\"role\":\"leader\"},{\"uuid\":\"bb\",\"name\":\"Ondine\",\"role\":\"member\"}]}}");
        // Waits for the sync message before the list is read.
        Play.tickUntil("Group synchronized!");
        String listed = Play.type("/portal-teams list");
        // Two members out of max_members 4 gives (2/4), and the roles select the Leader and Member
        // tags.
        assertTrue(listed.contains("=== Group Members (2/4) ===") && listed.contains("§b[Leader] §fTester") && listed.contains("§7[Member] §fOndine"), listed);

        String invited = Play.type("/portal-teams invite Sacha") + Play.tickUntil("Invitation sent");
        assertTrue(invited.contains("Invitation sent to §6Sacha"), invited);
        // requested looks only at what is logged now, without waiting.
        assertTrue(Play.requested("POST /api/v1/portalteams/listings/L7/invite -> 200 {\"requester_uuid\":\"" + TESTER + "\",\"target_name\":\"Sacha\"}"));

        Play.put("/api/v1/portalteams/listings/L7", "{\"success\":true}");
        // As leader, leaving sends a DELETE for the listing, and the group is closed.
        String left = Play.type("/portal-teams leave") + Play.tickUntil("Group closed.");
        assertTrue(left.contains("[PortalTeams] §fGroup closed."), left);
        assertTrue(Play.requested("DELETE /api/v1/portalteams/listings/L7?requester=" + TESTER));
        // The group is dropped on the client after the close.
        assertTrue(Play.type("/portal-teams list").contains("You are not in a group."));
    }

    /** A warp is linked to a map marker the player manages; a marker they don't manage is refused before any change. */
    @Test
    @Order(9)
    void warpIsLinkedToAManagedMarker() {
        Play.put("/api/pokemap/mine", "{\"manageable_markers\":[{\"id\":\"mk1\",\"name\":\"Dojo\"}]}");
        // The marker is looked up by name among the player's manageable markers, so Dojo maps to
        // mk1.
        String linked = Play.type("/pokemap setwarp Dojo dojo_warp") + Play.tickUntil("Warp linked");
        assertTrue(linked.contains("Warp linked: dojo_warp"), linked);
        assertTrue(Play.requestUntil("PUT /api/pokemap/markers/mk1/warp").contains("\"warp\":\"dojo_warp\""), String.join("\n", Play.backend().log()));

        int before = Play.backend().log().size();
        // Only Dojo is manageable, so Tower must be refused.
        String refused = Play.type("/pokemap setwarp Tower tower_warp") + Play.tickUntil("You cannot edit this marker.");
        assertTrue(refused.contains("You cannot edit this marker."), refused);
        // No warp change request is logged after the refusal.
        assertFalse(Play.backend().log().subList(before, Play.backend().log().size()).stream().anyMatch(l -> l.contains("/warp ->")), refused);
    }

    /** A cosmetic among a case's drops opens its preview. */
    @Test
    @Order(10)
    void caseDropCosmeticOpensItsPreview() {
        // The case itself lists no items; its drops come from the lootpool answer, a single
        // hat_crown cosmetic in the HAT category.
        Play.put("/api/casino/crates/list", "[{\"id\":\"c1\",\"name\":\"Caisse Dorée\",\"name_en\":\"Golden Case\",\"cost\":3,\"active\":1,\"item_count\":1,\"items\":[]}]");
        Play.put("/api/casino/crates/pokevent/lootpool", "[{\"id\":7,\"name\":\"Couronne\",\"name_en\":\"Crown\",\"tier\":\"rare\",\"item_id\":\"hat_crown\","
                + "\"template_category\":\"COSMETIC\",\"dressing_category\":\"HAT\",\"weight\":1}]");
        Play.type("/velneza crates");
        String library = Play.screenUntil("Golden Case");
        assertTrue(library.contains("Golden Case"), library);
        // The click at 60 90 picks the Golden Case in the library, and the Drops button then lists
        // its loot pool.
        Play.type(":click 60 90", ":tick 1", ":click 🔍 Drops");
        String drops = Play.screenUntil("◉");
        Play.type(":click ◉");
        String preview = Play.screenUntil("LARGE PREVIEW");
        // The preview shows the French name Couronne and the Hat category taken from
        // dressing_category HAT.
        assertTrue(drops.contains("Crown") && preview.contains("[screen] net.velneza.dressing.gui.CosmeticRewardPreviewScreen")
                && preview.contains("[text] Couronne") && preview.contains("[text] Hat"), drops + preview);
        Play.type(":click Back");
        // Back returns to the crate screen, not to the game.
        assertTrue(Play.type(":screen").contains("[screen] net.velneza.pokevent.PokeventCrateScreen"));
        Play.type(":esc");
    }

    /** The backend's online Grade directory gives other players the tag drawn before their name. */
    @Test
    @Order(11)
    void onlineGradeDirectoryTagsOtherPlayers() throws InterruptedException {
        // Ondine's id comes from her bare name, unlike Sacha's offline-player form, and the
        // directory answer uses the same id without dashes.
        UUID ondine = UUID.nameUUIDFromBytes("Ondine".getBytes());
        Play.put("/api/ranks/online-display", "{\"success\":true,\"players\":[{\"uuid\":\"" + ondine.toString().replace("-", "")
                + "\",\"name\":\"Ondine\",\"tier\":3,\"roman\":\"III\"}]}");
        // 300 rounds of 50 ms plus a tick come to about 15 s, more than the 10 s wait.
        for (int i = 0; i < 300 && RankDisplayCache.get(ondine) == null; i++) { // with Sacha in the player list, its ranks are asked first and the directory waits 10 s
            Thread.sleep(50);
            Play.type(":tick 1");
        }
        // The roman numeral III becomes the prefix '[III] ', trailing space included.
        assertEquals("[III] ", RankDisplayCache.publicPrefix(RankDisplayCache.get(ondine)).getString());
    }

    /**
     * A sign edited with a warp marker is registered (the stand-in game applies no mixins, so the test hands the edited
     * lines on as the sign-edit hook does); a sign the backend announces gets its marker back on a blank sign.
     */
    @Test
    @Order(12)
    void markerSignIsRegisteredAndRestored() {
        Play.put("/api/warp-library/signs/register", "{\"success\":true}");
        Play.type(":block 6 64 2 minecraft:oak_sign <w:plaza>");
        // The last argument is the front side, sent back as front true along with the four lines.
        WarpSignManager.onSignEdited(new class_2338(6, 64, 2), new String[] {"<w:plaza>", "", "", ""}, true);
        assertTrue(Play.tickUntil("Sign registered.").contains("[Warp Library] Sign registered."));
        assertTrue(Play.requestUntil("POST /api/warp-library/signs/register").contains("\"x\":6,\"y\":64,\"z\":2,\"front\":true,\"lines\":[\"<w:plaza>\",\"\",\"\",\"\"]"));

        // A sign with two blank lines, ready to receive the marker.
        Play.type(":block 7 64 2 minecraft:oak_sign  | ");
        Play.backend().push("{\"event\":\"WARP_SIGN_UPDATED\",\"payload\":{\"sign\":{\"id\":\"s2\",\"server_scope\":\"alpha.example\","
                + "\"dimension\":\"minecraft:overworld\",\"x\":7,\"y\":64,\"z\":2,\"marker\":\"<w:plaza>\"}}}");
        String line = "";
        for (int i = 0; i < 100 && !line.equals("<w:plaza>"); i++) {
            Play.type(":tick 1");
            line = ((class_2625) class_310.method_1551().field_1687.method_8321(new class_2338(7, 64, 2))).method_49843(true).method_49859(0, false).getString();
        }
        assertEquals("<w:plaza>", line);
    }

    /** Notes a Cheezy artist streams live to a floor speaker near the player are played at that speaker. */
    @Test
    @Order(13)
    void liveStreamedNotesPlayAtTheSpeaker() throws InterruptedException {
        List<String> heard = new CopyOnWriteArrayList<>();
        // The listener records each played sound's id with two integer coordinates, which must
        // match the speaker's 4 and 0.
        class_1145 ear = (sound, set, range) -> heard.add(sound.method_4775() + " at " + (int) sound.method_4784() + "," + (int) sound.method_4779());
        class_310.method_1551().method_1483().method_4878(ear);
        Play.backend().push("{\"event\":\"CHEEZY_LIVE_EVENTS\",\"payload\":{\"live_session_id\":\"live1\",\"seq\":1,"
                + "\"speaker\":{\"dimension\":\"minecraft:overworld\",\"placement_mode\":\"FLOOR\",\"x\":4,\"y\":0,\"z\":0},"
                + "\"events\":[{\"kind\":\"NOTE_ON\",\"voice\":\"lead\",\"instrument\":\"PIANO\",\"note\":60,\"velocity\":100}]}}");
        for (int i = 0; i < 100 && heard.isEmpty(); i++) {
            Thread.sleep(20);
            Play.type(":tick 1");
        }
        // Removed before the assertion, so later sounds don't land in the list.
        class_310.method_1551().method_1483().method_4866(ear);
        // Exactly one sound for the one NOTE_ON event, played at the floor speaker's place.
        assertTrue(heard.size() == 1 && heard.get(0).endsWith(" at 4,0"), heard.toString());
    }

    /** The Swiss tool's interaction logger, switched on, writes each block the player right-clicks in chat. */
    @Test
    @Order(14)
    void swissToolLogsBlockClicks() {
        // A barrier at 9 64 2 is used once before the logger is on, to show that nothing is logged
        // yet.
        Play.type(":block 9 64 2 minecraft:barrier");
        String before = Play.type(":use 9 64 2");
        assertFalse(before.contains("[Log]"), before);
        // dev_probe opens the Swiss tool, the click at 300 205 switches the logger on, and Esc
        // leaves the tool.
        Play.type(":key dev_probe", ":tick 2", ":click 300 205", ":esc");
        String logged = Play.type(":use 9 64 2");
        // The log line names the block id and its coordinates.
        assertTrue(logged.contains("[Log] §eBLOCK: §fminecraft:barrier @ 9, 64, 2"), logged);
    }

    /** Right-clicking the player's own speaker in the world (`:rightclick`, the player looking at it) connects the phone's music app to it. */
    @Test
    @Order(15)
    void ownSpeakerRightClickedConnectsTheMusicApp() throws InterruptedException {
        Play.put("/api/speakers/spk9", "{\"success\":true,\"speaker\":{\"speaker_id\":\"spk9\",\"status\":\"STOPPED\"}}");
        // Yaw 0 faces the speaker spk9 at z 2, placed in @BeforeAll.
        assertTrue(rightClick(0f));
        String connected = Play.screenUntil("CHEEZER");
        assertTrue(connected.contains("[screen] net.velneza.client.phone.gui.ModernLeaguePhoneScreen") && connected.contains("CHEEZER"), connected);
        // Once connected, the app fetches the speaker by its id.
        assertTrue(Play.requestUntil("GET /api/speakers/spk9").contains("spk9"), String.join("\n", Play.backend().log()));
        Play.type(":esc");
    }

    /** A join request pushed to the group leader shows on the team HUD and is accepted by name; a name with no request is told. */
    @Test
    @Order(16)
    void leaderAcceptsAJoinRequest() {
        // The same group JSON is pushed now and later put as the reply to the accept.
        String group = "{\"id\":\"L8\",\"leader_uuid\":\"" + TESTER + "\",\"leader_name\":\"Tester\",\"activity_type\":\"dungeon\",\"entry_mode\":\"free\","
                + "\"status\":\"open\",\"title\":\"Cave\",\"max_members\":4,\"members\":[{\"uuid\":\"" + TESTER + "\",\"name\":\"Tester\",\"role\":\"leader\"}]}";
        Play.backend().push("{\"event\":\"GROUP_UPDATE\",\"payload\":" + group + "}");
        Play.tickUntil("Group synchronized!");
        Play.backend().push("{\"event\":\"JOIN_REQUEST\",\"payload\":{\"request_id\":\"r1\",\"listing_id\":\"L8\",\"player_uuid\":\"cc\",\"player_name\":\"Misty\",\"title\":\"Cave\"}}");
        assertTrue(Play.tickUntil("wants to join your group!").contains("Misty §ewants to join your group!"));
        // The HUD shows the title, 1 of 4 members and the pending request by name.
        String hud = Play.type(":hud");
        assertTrue(hud.contains("[hud] §lCave §7(1/4)") && hud.contains("[hud] §6Join Request") && hud.contains("[hud] §fMisty"), hud);
        // Brock has no request, so the player is told.
        assertTrue(Play.type("/portal-teams accept Brock").contains("No pending request found for §6Brock"));

        Play.put("/api/v1/portalteams/listings/L8/respond", group);
        String accepted = Play.type("/portal-teams accept Misty") + Play.tickUntil("accepted!");
        assertTrue(accepted.contains("Player §6Misty §aaccepted!"), accepted);
        // The respond body carries the request id, the tester as both actor and leader, Misty's id
        // and name, and accept true.
        assertTrue(Play.requestUntil("POST /api/v1/portalteams/listings/L8/respond").contains("{\"request_id\":\"r1\",\"actor_uuid\":\"" + TESTER + "\",\"leader_uuid\":\""
                + TESTER + "\",\"player_uuid\":\"cc\",\"player_name\":\"Misty\",\"accept\":true}"), String.join("\n", Play.backend().log()));
    }

    /** The Portal Teams guide NPC opens the group finder on the backend's open groups; a group created there is published. */
    @Test
    @Order(17)
    void teamsGuideOpensTheGroupFinderAndAGroupIsCreated() throws InterruptedException {
        Play.put("/api/v1/portalteams/listings", "{\"listings\":[{\"id\":\"L9\",\"leader_uuid\":\"aa\",\"leader_name\":\"Sacha\","
                + "\"activity_type\":\"raid\",\"entry_mode\":\"free\",\"status\":\"open\",\"title\":\"Volcano raid\",\"max_members\":5,\"members\":[]}],"
                + "\"total\":1,\"page\":0,\"limit\":20}");
        // Waits up to 50 rounds of 50 ms for npc-teams to reach NpcCache before aiming at it.
        for (int i = 0; i < 50 && NpcCache.get("npc-teams") == null; i++) {
            Thread.sleep(50);
            Play.type(":tick 1");
        }
        // Yaw 90 faces the Guide at x -2.
        assertTrue(rightClick(90f));
        // The total of 1 shows as '1 groups found'.
        String finder = Play.screenUntil("1 groups found");
        assertTrue(finder.contains("[screen] net.velneza.portalteams.PortalDungeonNpcScreen") && finder.contains("[text] Volcano") && finder.contains("[text] §7Sacha"), finder);
        Play.type(":click + Create Group");
        Play.screenUntil("LISTING SETTINGS");
        Play.type(":click 100 0", ":type Lava run", ":click ✔ VALIDATE AND PUBLISH", ":tick 2");
        // No activity is chosen in the form, yet the body carries dungeon.
        assertTrue(Play.requestUntil("POST /api/v1/portalteams/listings -> ").contains("{\"leader_uuid\":\"" + TESTER + "\",\"leader_name\":\"Tester\","
                + "\"activity_type\":\"dungeon\",\"entry_mode\":\"free\",\"title\":\"Lava run\""), String.join("\n", Play.backend().log()));
        // the listing screen closes back to the finder once the backend has answered
        Play.screenUntil("[screen] net.velneza.portalteams.PortalDungeonNpcScreen");
        Play.type(":esc");
    }

    /** The producer NPC boots the Cheezy Loops studio on the player's storage drives, once the Onyx PC is open to the player. */
    @Test
    @Order(18)
    void producerOpensTheCheezyLoopsStudio() throws InterruptedException {
        // The drives list, open Onyx access (block_quest false) and a progression reply are put so
        // the studio can boot.
        Play.put("/api/cheezy/drives", "{\"success\":true,\"drives\":[{\"id\":\"d1\",\"name\":\"My beats\"}]}");
        Play.put("/api/progression/" + TESTER + "/onyx-access", "{\"success\":true,\"block_quest\":false}");
        Play.put("/api/progression/" + TESTER, "{\"success\":true}");
        // Yaw -90 faces the Producer at x 2.
        assertTrue(rightClick(-90f));
        String studio = Play.screenUntil("My beats");
        assertTrue(studio.contains("[screen] net.velneza.client.gui.OnyxOsScreen") && studio.contains("My beats"), studio);
        Play.type(":esc");
    }

    /** In the dressing room, an owned hat clicked in the Hat tab (the pointer over it first, as the cell reacts to what it is drawn under) is equipped on the backend. */
    @Test
    @Order(19)
    void ownedHatIsEquipped() {
        // This endpoint takes the dashed id, unlike TESTER.
        String dashed = "f3d28cb0-7225-3cb1-baeb-2dadd2be89ae";
        Play.put("/api/dressing/player/" + dashed, "{\"globalLevel\":30,\"expertiseLevel\":5}");
        Play.put("/api/dressing/player/" + dashed + "/items", "[{\"id\":\"hat_crown\",\"name\":\"Couronne\",\"name_en\":\"Crown\",\"rarity\":\"RARE\",\"owned\":true}]");
        Play.put("/api/dressing/player/" + dashed + "/equip", "{\"success\":true}");
        Play.type(":key open_side_menu", ":tick 1", ":click Dressing");
        Play.screenUntil("▸ Skin");
        // The click at 40 84 opens the Hat tab, whose single owned item shows as UNLOCKED (1).
        Play.type(":click 40 84");
        String hats = Play.screenUntil("═ UNLOCKED  (1)");
        assertTrue(hats.contains("[text] ▸ Hat") && hats.contains("[text] Click: equip"), hats);
        // The first click and the :screen dump put the pointer over the cell, and the second click
        // then equips it.
        Play.type(":click 138 124", ":screen", ":click 138 124");
        // The equip request sends the item id, the lowercase category hat and slot 0.
        assertTrue(Play.requestUntil("POST /api/dressing/player/" + dashed + "/equip").contains("{\"itemId\":\"hat_crown\",\"category\":\"hat\",\"slot\":0}"),
                String.join("\n", Play.backend().log()));
        Play.type(":esc");
    }
}
