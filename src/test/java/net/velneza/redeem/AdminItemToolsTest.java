package net.velneza.redeem;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.client.permissions.ClientAdminPermissions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Admin tools a global admin opens with /velneza admin: redeem codes, the player journal, the PokéMap markers, the Cheezy Loops studio, item and music chip grants, Grade set. */
class AdminItemToolsTest {
    static {
        System.setProperty("standin.server", "alpha.example");
    }

    private static final String TESTER_UUID = "f3d28cb072253cb1baeb2dadd2be89ae";

    @BeforeAll
    static void signedInAsAdmin() throws InterruptedException {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/pokevent/admin/check-session/" + TESTER_UUID, "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        Play.type(":tick 60", ":esc");
        for (int i = 0; i < 100 && !ClientAdminPermissions.canGlobalAdmin(); i++) {
            Play.type(":tick 1");
            Thread.sleep(50);
        }
    }

    private static String shown(String until, String... lines) throws InterruptedException {
        Play.type(lines);
        String seen = "";
        for (int i = 0; i < 40 && !seen.contains(until); i++) {
            Thread.sleep(100);
            seen = Play.type(":tick 1", ":screen");
        }
        return seen;
    }

    private static boolean requested(String text) {
        return Play.backend().log().stream().anyMatch(l -> l.contains(text));
    }

    /** The redeem admin lists the backend's codes; a new code typed in the editor is created with its reward pack. */
    @Test
    void redeemAdminListsCodesAndCreatesOne() throws InterruptedException {
        Play.put("/api/redeem/admin/codes", "{\"success\":true,\"codes\":[{\"code\":\"WINTER26\",\"description\":\"Winter\",\"max_claims\":100,\"claim_count\":7,"
                + "\"rewards\":[{\"type\":\"xp\",\"amount\":1000}]}],\"history\":[]}");
        String screen = shown("1 code(s) loaded", "/velneza admin redeem");
        assertTrue(screen.contains("[screen] net.velneza.redeem.AdminRedeemCodeScreen") && screen.contains("WINTER26"), screen);
        Play.type(":click 185 55", ":type SPRING", ":click 185 163", ":type xp:500", ":click Save");
        Play.tickUntil("SPRING");
        assertTrue(requested("POST /api/redeem/admin/codes -> 200 {\"code\":\"SPRING\",\"description\":\"\",\"max_claims\":0,\"expires_at\":\"\",\"active\":true,"
                + "\"rewards\":[{\"type\":\"xp\",\"amount\":500}]"), String.join("\n", Play.backend().log()));
        Play.type(":esc");
    }

    /** The journal of a player shows the backend's activity rows. */
    @Test
    void journalShowsThePlayersRows() throws InterruptedException {
        Play.put("/api/progression/" + TESTER_UUID + "/journal", "{\"success\":true,\"rows\":[{\"title_en\":\"Opened a Rare crate\",\"title\":\"Caisse rare ouverte\",\"xp\":25}]}");
        String screen = shown("Opened a Rare crate", "/velneza admin journal");
        assertTrue(screen.contains("[screen] net.velneza.journal.PlayerJournalScreen") && screen.contains("+25 XP"), screen);
        Play.type(":esc");
    }

    /** PokéMap markers are listed in chat and in the admin menu. */
    @Test
    void pokemapAdminListsMarkers() throws InterruptedException {
        Play.put("/api/pokemap/admin/markers", "{\"markers\":[{\"id\":\"m1\",\"type\":\"STRUCTURE\",\"name\":\"Dojo Volcan\"}]}");
        String listed = Play.type("/velneza admin pokemap marker list STRUCTURE 1") + Play.tickUntil("Dojo Volcan");
        assertTrue(listed.contains("Markers: 1") && listed.contains("m1 §8— §dSTRUCTURE §7Dojo Volcan"), listed);
        assertTrue(requested("GET /api/pokemap/admin/markers?type=STRUCTURE&instance=1&lang=en -> 200"));
        String menu = shown("Dojo Volcan", "/velneza admin pokemap menu");
        assertTrue(menu.contains("[screen] net.velneza.pokemap.PokeMapAdminScreen"), menu);
        Play.type(":esc");
    }

    /** The Cheezy Loops studio boots in the Onyx OS on the admin's storage drives. */
    @Test
    void cheezyStudioOpensWithTheDrives() throws InterruptedException {
        Play.put("/api/cheezy/drives", "{\"success\":true,\"drives\":[{\"id\":\"d1\",\"name\":\"Beats drive\"}]}");
        String studio = shown("Beats drive", "/velneza admin clstudio");
        assertTrue(studio.contains("[screen] net.velneza.client.gui.OnyxOsScreen") && studio.contains("CHOOSE YOUR STORAGE"), studio);
        Play.type(":esc");
    }

    /** Items and music chips are given through the backend to a player on the server's list; an absent player is refused. */
    @Test
    void adminGivesItemsAndMusicChips() {
        UUID sacha = UUID.nameUUIDFromBytes("Sacha".getBytes(StandardCharsets.UTF_8));
        class_310.method_1551().method_1562().standinAddPlayer(new GameProfile(sacha, "Sacha"));
        String sachaId = sacha.toString().replace("-", "");
        String given = Play.type("/velneza admin dressing item give Sacha rare_candy 2") + Play.tickUntil("Gift confirmed");
        assertTrue(given.contains("Gift confirmed by backend."), given);
        assertTrue(requested("POST /api/items/give") && requested("\"player_uuid\":\"" + sachaId + "\"") && requested("\"template_id\":\"rare_candy\""));

        String chips = Play.type("/velneza admin dressing music-chip give-all") + Play.tickUntil("données");
        assertTrue(chips.contains("Toutes les musiques existantes ont été données à Tester !"), chips);
        assertTrue(requested("POST /api/items/give-all-music-chips?username=Tester -> 200 {\"player_uuid\":\"" + TESTER_UUID + "\"}"));

        assertTrue(Play.type("/velneza admin dressing item give Nobody rare_candy").contains("Joueur introuvable en ligne : Nobody"));
    }

    /** An admin sets a player's Grade on the backend; a Grade above 7 is refused before any request. */
    @Test
    void adminSetsAGrade() {
        Play.put("/api/ranks/admin/set", "{\"success\":true,\"changed\":true}");
        String set = Play.type("/velneza admin rank set Sacha 3") + Play.tickUntil("Grade is now");
        assertTrue(set.contains("§fSacha§a's Grade is now §e3§a."), set);
        assertTrue(requested("POST /api/ranks/admin/set -> 200 {\"player\":\"Sacha\",\"tier\":3,\"request_id\":\"rank-admin:"));
        assertTrue(Play.type("/velneza admin rank set Sacha 8").contains("[error] Integer must not be more than 7, found 8"));
    }
}
