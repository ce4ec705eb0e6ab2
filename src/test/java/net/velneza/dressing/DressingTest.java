package net.velneza.dressing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DressingTest {
    static {
        System.setProperty("standin.server", "alpha.example");
    }

    private static final String TESTER = "f3d28cb0-7225-3cb1-baeb-2dadd2be89ae";

    @BeforeAll
    static void signedInPastTheWelcome() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.type(":tick 60", ":esc");
    }

    private static String shown(String until, String... lines) throws InterruptedException {
        Play.type(lines);
        String seen = "";
        for (int i = 0; i < 30 && !seen.contains(until); i++) {
            Thread.sleep(100);
            seen = Play.type(":tick 1", ":screen");
        }
        return seen;
    }

    /** The side menu's dressing button opens the dressing room on the skins the backend holds for the player. */
    @Test
    void dressingRoomShowsCategoriesAndTheBackendSkins() throws InterruptedException {
        Play.put("/api/skins/player/f3d28cb072253cb1baeb2dadd2be89ae", "{\"maxSlots\":3,\"skins\":{\"0\":{\"filepath\":\"/uploads/skins/a.png\",\"equipped\":true,\"name\":\"Winter coat\"}}}");
        String room = shown("Winter coat", ":key open_side_menu", ":tick 1", ":click menu.velneza.side.badges");
        assertTrue(room.contains("[screen] net.velneza.dressing.gui.DressingScreen") && room.contains("YOUR SKINS"), room);
        assertTrue(room.contains("Trainer Sprite") && room.contains("Pet / Companion"), room);
        Play.type(":esc");
    }
}
