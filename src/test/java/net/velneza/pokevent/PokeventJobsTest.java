package net.velneza.pokevent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_642;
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
        Play.game();
        class_310.method_1551().standinServerEntry = new class_642("play.beta.example");
        Play.type(":tick 2");
        waitFor(() -> logHas("WS open /ws"));
    }

    static boolean logHas(String line) {
        return Play.backend().log().stream().anyMatch(l -> l.contains(line));
    }

    static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static String screenShows(String text) {
        String[] shown = {""};
        waitFor(() -> (shown[0] = Play.type(":screen")).contains(text));
        return shown[0];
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
        screenShows("Pokémon, items");
        int[] f = frame(450, 260);
        Play.type(":click " + (f[0] + 50) + " " + (f[1] + 52 + 24 + 70 + 25));
        assertTrue(screenShows("PokeventStarterSelectScreen").contains("PokeventStarterSelectScreen"));
        f = frame(400, 215);
        Play.type(":click " + (f[0] + 98 + 45) + " " + (f[1] + 32 + 60));
        String said = Play.type(":click " + (f[0] + 30) + " " + (f[1] + 215 - 20 + 7));
        assertTrue(said.contains("POKÉVENT REGISTRATION CONFIRMED!"), said);
        waitFor(() -> logHas("POKEVENT_SELECT_STARTER"));
        assertTrue(logHas("POKEVENT_JOIN"), Play.backend().log().toString());
        assertTrue(logHas("POKEVENT_SELECT_STARTER"));
        waitFor(() -> logHas("POST /api/pokevent/join-fallback"));
        assertTrue(logHas("POST /api/pokevent/join-fallback"));
        Play.type(":esc");
    }
}
