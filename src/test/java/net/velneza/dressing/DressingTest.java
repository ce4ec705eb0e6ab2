/*
 * Opens the dressing room through the side menu after a signed-in session and checks that it lists
 * its categories and the one skin the backend returns for the player.
 */
package net.velneza.dressing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DressingTest {
    static {
        Play.joinServer("alpha.example");
    }

    private static final String TESTER = "f3d28cb0-7225-3cb1-baeb-2dadd2be89ae";

    @BeforeAll
    static void signedInPastTheWelcome() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // Sixty ticks, then Esc to close any screen the join left open.
        Play.type(":tick 60", ":esc");
    }

    /** The side menu's dressing button opens the dressing room on the skins the backend holds for the player. */
    @Test
    void dressingRoomShowsCategoriesAndTheBackendSkins() throws InterruptedException {
        Play.put("/api/skins/player/f3d28cb072253cb1baeb2dadd2be89ae", "{\"maxSlots\":3,\"skins\":{\"0\":{\"filepath\":\"/uploads/skins/a.png\",\"equipped\":true,\"name\":\"Winter coat\"}}}");
        // screenAfter runs the steps and waits for 'Winter coat', the name of the skin put for the
        // player, so the dump holds the loaded list.
        String room = Play.screenAfter("Winter coat", ":key open_side_menu", ":tick 1", ":click Dressing");
        assertTrue(room.contains("[screen] net.velneza.dressing.gui.DressingScreen") && room.contains("YOUR SKINS"), room);
        assertTrue(room.contains("Trainer Sprite") && room.contains("Pet / Companion"), room);
        // Closing the room leaves no screen open for later tests.
        Play.type(":esc");
    }
}
