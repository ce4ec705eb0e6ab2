/*
 * Checks /pokemap on a client joined to the game's server: opening the phone's maps app,
 * publishing, listing and removing homes, and scrolling the instance list by its bar. The server
 * is joined in the static initializer, which runs when the class loads, before @BeforeAll stubs a
 * validated session sync and ticks past the welcome screen. at() turns phone-local points into
 * screen points using the scale and center that ModernLeaguePhoneScreen last stored, so it is only
 * meaningful once the phone has been drawn.
 */
package net.velneza.pokemap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import net.velneza.client.phone.gui.ModernLeaguePhoneScreen;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PokeMapTest {
    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedInPastTheWelcome() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // Ticks 60 before Escape so the welcome screen is open when it is closed.
        Play.type(":tick 60", ":esc");
    }

    @Test
    void pokemapOpensTheMapsApp() throws InterruptedException {
        Play.type("/pokemap");
        String shown = "";
        // Up to 30 polls, 100 ms apart (about 3 s).
        for (int i = 0; i < 30 && !shown.contains("MAPS"); i++) {
            Thread.sleep(100);
            shown = Play.type(":tick 1", ":screen");
        }
        assertTrue(shown.contains("[screen] net.velneza.client.phone.gui.ModernLeaguePhoneScreen") && shown.contains("MAPS"), shown);
        Play.type(":esc");
    }

    /** A home is published where the player stands; /pokemap homes lists only the player's homes; one named with a space is removed; a backend refusal is told. */
    @Test
    void homesArePublishedAndListed() {
        // The immediate output and the later ticked output are joined, so the message is found
        // whether it comes at once or after the backend answers.
        String set = Play.type("/pokemap sethome Base") + Play.tickUntil("Home published");
        assertTrue(set.contains("Home published: Base"), set);
        // The body holds the player's position, 0.0 on each axis, the overworld, an empty instance
        // type with number 0, and expected_revision 0.
        assertTrue(Play.requested("POST /api/pokemap/homes?lang=en -> 200 {\"expected_revision\":0,\"x\":0.0,\"y\":0.0,\"z\":0.0,"
                + "\"dimension\":\"minecraft:overworld\",\"instance_type\":\"\",\"instance_number\":0,\"name\":\"Base\"}"));

        Play.put("/api/pokemap/mine", "{\"markers\":[{\"type\":\"PLAYER_HOME\",\"name\":\"Base\",\"x\":10.4,\"y\":64,\"z\":-3.6},"
                + "{\"type\":\"COMMUNITY_HOME\",\"name\":\"Guild\",\"x\":0,\"y\":0,\"z\":0}]}");
        String homes = Play.type("/pokemap homes") + Play.tickUntil("Base");
        // Coordinates are rounded to the nearest integer: x 10.4 gives 10, y stays 64, and z -3.6
        // gives -4.
        assertTrue(homes.contains("• §fBase §8— §710, 64, -4"), homes);
        // Only PLAYER_HOME markers are listed; the COMMUNITY_HOME one must not appear.
        assertFalse(homes.contains("Guild"), homes);

        // The space in the name is sent as %20 in the path.
        Play.put("/api/pokemap/homes/Old%20Base", "{\"success\":true}");
        String removed = Play.type("/pokemap removehome Old Base") + Play.tickUntil("Home removed");
        assertTrue(removed.contains("Home removed."), removed);

        // Nothing is stubbed for Nowhere, so the backend's error text is relayed in the chat
        // message.
        String failed = Play.type("/pokemap removehome Nowhere") + Play.tickUntil("PokéMap error");
        assertTrue(failed.contains("PokéMap error: nothing stored at /api/pokemap/homes/Nowhere"), failed);
    }

    /** A point of the phone's screen (in its own 200x400 units), in the game screen's coordinates. */
    private static String at(int localX, int localY) {
        // Offsets from the phone's center (100, 200) are scaled. With lastScale 1.5 and center
        // (427, 240), at(20, 100) gives (427 - 120, 240 - 150) = (307, 90).
        float scale = ModernLeaguePhoneScreen.lastScale;
        return Math.round((localX - 100) * scale + ModernLeaguePhoneScreen.lastCenterX) + " "
                + Math.round((localY - 200) * scale + ModernLeaguePhoneScreen.lastCenterY);
    }

    /** Maps' instance list scrolls while its scroll bar is dragged, the mouse button held on the window meanwhile. */
    @Test
    void theInstanceListScrollsByDraggingItsBar() {
        StringBuilder instances = new StringBuilder();
        // Twenty WILD instances numbered 1 to 20, with a comma before each one after the first.
        for (int n = 1; n <= 20; n++) {
            instances.append(n > 1 ? "," : "").append("{\"id\":\"w").append(n).append("\",\"category\":\"WILD\",\"number\":").append(n).append("}");
        }
        Play.put("/api/pokemap/instances", "{\"instances\":[" + instances + "]}");
        Play.type(":esc", "/pokemap");
        Play.screenUntil("MAPS");
        // The list is clicked only after the instances have been fetched.
        Play.requestUntil("GET /api/pokemap/instances");
        Play.type(":tick 20", ":screen", ":click " + at(20, 100)); // the instance button opens the list
        String before = Play.screenUntil("Wild #8");
        assertFalse(before.contains("Wild #20"), before);
        Play.type(":drag " + at(129, 125) + " " + at(129, 275)); // the bar, from its top to its bottom
        String after = Play.type(":screen");
        // The trailing newline keeps "Wild #3" from matching "Wild #13" to "Wild #19", so only row
        // 3 itself must have scrolled out.
        assertTrue(after.contains("Wild #20") && !after.contains("Wild #3\n"), after);
        Play.type(":esc", ":esc");
    }
}
