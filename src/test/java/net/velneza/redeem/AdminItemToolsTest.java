/*
 * Checks the global admin tools against set backend answers. Screens opened by /velneza admin
 * subcommands are read back for their class and rows, and typed commands are checked through the
 * chat lines they print and the request bodies the backend log records. The @BeforeAll step sets a
 * session and an admin check-session answer, then ticks until
 * ClientAdminPermissions.canGlobalAdmin() turns true, since every test here runs as that admin on
 * one shared client.
 */
package net.velneza.redeem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.velneza.Play;
import net.velneza.client.permissions.ClientAdminPermissions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Admin tools a global admin opens with /velneza admin: redeem codes, the player journal, the PokéMap markers, the Cheezy Loops studio, item and music chip grants, Grade set, the Cheezer artist roster, world speakers, the cosmetics editor. */
class AdminItemToolsTest {
    static {
        Play.joinServer("alpha.example");
    }

    /**
     * The tester's uuid written without dashes, the form used in the check-session path, the
     * journal path and the give-all body.
     */
    private static final String TESTER_UUID = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void signedInAsAdmin() throws InterruptedException {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/pokevent/admin/check-session/" + TESTER_UUID, "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        Play.type(":tick 60", ":esc");
        // Waits at most 100 rounds of one tick and 50 ms, about five seconds, for the admin check
        // to land; the loop ends quietly if it never does, and the tests then fail on their own
        // checks.
        for (int i = 0; i < 100 && !ClientAdminPermissions.canGlobalAdmin(); i++) {
            Play.type(":tick 1");
            Thread.sleep(50);
        }
    }

    /** The redeem admin lists the backend's codes; a new code typed in the editor is created with its reward pack. */
    @Test
    void redeemAdminListsCodesAndCreatesOne() throws InterruptedException {
        // One code with 7 of 100 claims; the screen reports "1 code(s) loaded" once the list is
        // read.
        Play.put("/api/redeem/admin/codes", "{\"success\":true,\"codes\":[{\"code\":\"WINTER26\",\"description\":\"Winter\",\"max_claims\":100,\"claim_count\":7,"
                + "\"rewards\":[{\"type\":\"xp\",\"amount\":1000}]}],\"history\":[]}");
        String screen = Play.screenAfter("1 code(s) loaded", "/velneza admin redeem");
        assertTrue(screen.contains("[screen] net.velneza.redeem.AdminRedeemCodeScreen") && screen.contains("WINTER26"), screen);
        // The two clicks pick the code field and the rewards field by position; xp:500 becomes a
        // reward of type xp and amount 500, and fields left empty go out as empty strings,
        // max_claims 0 and active true.
        Play.type(":click 185 55", ":type SPRING", ":click 185 163", ":type xp:500", ":click Save");
        Play.tickUntil("SPRING");
        // The whole backend log is the failure message, so a mismatched body shows in full.
        assertTrue(Play.requested("POST /api/redeem/admin/codes -> 200 {\"code\":\"SPRING\",\"description\":\"\",\"max_claims\":0,\"expires_at\":\"\",\"active\":true,"
                + "\"rewards\":[{\"type\":\"xp\",\"amount\":500}]"), String.join("\n", Play.backend().log()));
        Play.type(":esc");
    }

    /** The journal of a player shows the backend's activity rows. */
    @Test
    void journalShowsThePlayersRows() throws InterruptedException {
        Play.put("/api/progression/" + TESTER_UUID + "/journal", "{\"success\":true,\"rows\":[{\"title_en\":\"Opened a Rare crate\",\"title\":\"Caisse rare ouverte\",\"xp\":25}]}");
        String screen = Play.screenAfter("Opened a Rare crate", "/velneza admin journal");
        assertTrue(screen.contains("[screen] net.velneza.journal.PlayerJournalScreen") && screen.contains("+25 XP"), screen);
        Play.type(":esc");
    }

    /** PokéMap markers are listed in chat and in the admin menu. */
    @Test
    void pokemapAdminListsMarkers() throws InterruptedException {
        Play.put("/api/pokemap/admin/markers", "{\"markers\":[{\"id\":\"m1\",\"type\":\"STRUCTURE\",\"name\":\"Dojo Volcan\"}]}");
        String listed = Play.type("/velneza admin pokemap marker list STRUCTURE 1") + Play.tickUntil("Dojo Volcan");
        assertTrue(listed.contains("Markers: 1") && listed.contains("m1 §8— §dSTRUCTURE §7Dojo Volcan"), listed);
        // The chat arguments become the type and instance query parameters, and lang=en is added
        // to the request.
        assertTrue(Play.requested("GET /api/pokemap/admin/markers?type=STRUCTURE&instance=1&lang=en -> 200"));
        String menu = Play.screenAfter("Dojo Volcan", "/velneza admin pokemap menu");
        assertTrue(menu.contains("[screen] net.velneza.pokemap.PokeMapAdminScreen"), menu);
        Play.type(":esc");
    }

    /** In the admin menu at the game's default size, a click on a marker's Name field only edits it; SAVE, below the fields, saves it once. */
    @Test
    void pokemapAdminFieldClickDoesNotSave() {
        Play.put("/api/pokemap/admin/markers", "{\"markers\":[{\"id\":\"m2\",\"type\":\"STRUCTURE\",\"name\":\"Dojo Glace\"}]}");
        Play.screenAfter("Dojo Glace", "/velneza admin pokemap menu");
        // Each :drag starts and ends on one point; these positions hold only at the default window
        // size.
        Play.type(":drag 60 110 60 110"); // the marker's row
        Play.screenUntil("SAVE");
        Play.type(":drag 250 156 250 156", ":type  II", ":drag 210 226 210 226"); // the Name field, then SAVE
        String saved = Play.requestUntil("PATCH /api/pokemap/admin/markers/m2");
        assertTrue(saved.contains("\"name\":\"Dojo Glace II\""), Play.requests("/api/pokemap/admin/markers/m2"));
        // Exactly one PATCH: a second one would mean the click into the Name field also saved.
        assertTrue(Play.requests("PATCH /api/pokemap/admin/markers/m2").lines().count() == 1, Play.requests("/api/pokemap/admin/markers/m2"));
        Play.type(":esc");
    }

    /** The Cheezy Loops studio boots in the Onyx OS on the admin's storage drives. */
    @Test
    void cheezyStudioOpensWithTheDrives() throws InterruptedException {
        Play.put("/api/cheezy/drives", "{\"success\":true,\"drives\":[{\"id\":\"d1\",\"name\":\"Beats drive\"}]}");
        String studio = Play.screenAfter("Beats drive", "/velneza admin clstudio");
        assertTrue(studio.contains("[screen] net.velneza.client.gui.OnyxOsScreen") && studio.contains("CHOOSE YOUR STORAGE"), studio);
        Play.type(":esc");
    }

    /** Items and music chips are given through the backend to a player on the server's list; an absent player is refused. */
    @Test
    void adminGivesItemsAndMusicChips() {
        // The expected uuid is the name-based one built from "OfflinePlayer:" plus the name, and
        // it is sent without dashes as player_uuid.
        UUID sacha = UUID.nameUUIDFromBytes("OfflinePlayer:Sacha".getBytes(StandardCharsets.UTF_8));
        // Puts that player on the server's list at 3 0 0, so the give command finds them online.
        Play.type(":player Sacha 3 0 0");
        String sachaId = sacha.toString().replace("-", "");
        String given = Play.type("/velneza admin dressing item give Sacha rare_candy 2") + Play.tickUntil("Gift confirmed");
        assertTrue(given.contains("Gift confirmed by backend."), given);
        assertTrue(Play.requested("POST /api/items/give") && Play.requested("\"player_uuid\":\"" + sachaId + "\"") && Play.requested("\"template_id\":\"rare_candy\""));

        // The give-all confirmation comes in French; the test waits on one word of it.
        String chips = Play.type("/velneza admin dressing music-chip give-all") + Play.tickUntil("données");
        assertTrue(chips.contains("Toutes les musiques existantes ont été données à Tester !"), chips);
        // The admin's own name and uuid go out, so give-all targets the player running it.
        assertTrue(Play.requested("POST /api/items/give-all-music-chips?username=Tester -> 200 {\"player_uuid\":\"" + TESTER_UUID + "\"}"));

        assertTrue(Play.type("/velneza admin dressing item give Nobody rare_candy").contains("Joueur introuvable en ligne : Nobody"));
    }

    /** An admin sets a player's Grade on the backend; a Grade above 7 is refused before any request. */
    @Test
    void adminSetsAGrade() {
        Play.put("/api/ranks/admin/set", "{\"success\":true,\"changed\":true}");
        String set = Play.type("/velneza admin rank set Sacha 3") + Play.tickUntil("Grade is now");
        assertTrue(set.contains("§fSacha§a's Grade is now §e3§a."), set);
        // The body ends with a request_id starting with rank-admin:, whose remainder varies, so
        // only that prefix is matched.
        assertTrue(Play.requested("POST /api/ranks/admin/set -> 200 {\"player\":\"Sacha\",\"tier\":3,\"request_id\":\"rank-admin:"));
        // The bound sits on the tier argument, so 8 fails with the command parser's own error
        // text.
        assertTrue(Play.type("/velneza admin rank set Sacha 8").contains("[error] Integer must not be more than 7, found 8"));
    }

    /** The Cheezer artist roster is listed from the admin endpoint, active or not. */
    @Test
    void cheezerArtistRosterIsListed() {
        Play.put("/api/cheezy/admin/artists", "{\"success\":true,\"artists\":[{\"artist_name\":\"DJ Pika\",\"active\":true,\"releases\":4},"
                + "{\"artist_name\":\"Old Band\",\"releases\":1}]}");
        String roster = Play.type("/velneza admin cheezer artist list") + Play.tickUntil("Old Band");
        // An artist without an active field is listed as inactive: a grey ○ instead of a green ●.
        assertTrue(roster.contains("Cheezer artists: 2") && roster.contains("§a● DJ Pika §8· §f4 releases")
                && roster.contains("§7○ Old Band §8· §f1 releases"), roster);
    }

    /** Permanent world speakers are listed from the backend for the admin. */
    @Test
    void worldSpeakersAreListed() {
        Play.put("/api/speakers/world", "{\"success\":true,\"speakers\":[{\"speaker_id\":\"w1\",\"x\":10,\"y\":64,\"z\":5}]}");
        String listed = Play.type("/velneza admin speaker world list") + Play.tickUntil("World speakers");
        // A speaker answer with no playback state is shown as STOPPED.
        assertTrue(listed.contains("World speakers: 1") && listed.contains("[§bw1§8] §7STOPPED"), listed);
    }

    /** The cosmetics display-name editor lists the backend's cosmetics catalogue. */
    @Test
    void cosmeticsEditorListsTheCatalogue() throws InterruptedException {
        // This endpoint answers a bare JSON array, not an object with a success field.
        Play.put("/api/dressing/admin/list", "[{\"id\":\"hat_crown\",\"name\":\"Couronne\",\"name_en\":\"Crown\",\"category\":\"hat\"}]");
        String editor = Play.screenAfter("hat_crown", "/velneza admin cosmetics");
        // The editor shows the name field, here the French one, not name_en.
        assertTrue(editor.contains("[screen] net.velneza.dressing.gui.AdminCosmeticScreen") && editor.contains("[text] Couronne"), editor);
        Play.type(":esc");
    }
}
