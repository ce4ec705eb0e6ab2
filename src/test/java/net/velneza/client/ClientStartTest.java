/*
 * Opens the welcome hub with /velneza, closes it, and checks that leaving the game produces no
 * exception.
 */
package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.Test;

class ClientStartTest {
    /** /velneza opens the welcome hub on the next tick; Escape closes it; leaving the world cleans up. */
    @Test
    void welcomeHubOpensClosesAndTheClientLeavesCleanly() {
        String shown = Play.type("/velneza", ":tick 2", ":screen");
        assertTrue(shown.contains("[screen] net.velneza.client.gui.OnyxLeagueWelcomeScreen"), shown);
        assertTrue(shown.contains("[text] Welcome back to VelneZa!"), shown);
        assertTrue(Play.type(":esc", ":screen").contains("[screen] none"));

        // The output of these ticks is captured before the game stops and checked after, so the
        // stop runs even when it holds an exception.
        String left = Play.type(":tick 2");
        Play.game().stop();
        assertFalse(left.contains("Exception"), left);
    }
}
