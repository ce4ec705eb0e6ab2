/*
 * Walks through the first join on the official server. Onboarding appears by itself, and its Next
 * button stays shut until the rules box is ticked. The welcome hub then shows the stubbed
 * announcement, and /tuto opens the tutorial.
 */
package net.velneza.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.Test;

class WelcomeFlowTest {
    static {
        Play.joinServer("alpha.example");
    }

    /** First join on the official server: tutorial ping, onboarding gated by the rules box, then the welcome hub with the backend's announcement; /tuto opens the tutorial. */
    @Test
    void firstJoinLeadsThroughOnboardingToTheWelcomeHub() throws InterruptedException {
        // Stubbed before the join ticks, so the welcome hub's fetch meets it.
        Play.put("/api/announcements", "[{\"id\":3,\"title\":\"Maintenance tonight\",\"content\":\"Restart at 8\",\"date\":\"2026-12-14\",\"tag\":\"general\",\"visible\":1}]");
        // 120 ticks give the onboarding time to open on its own.
        String joined = Play.type(":tick 120", ":screen");
        assertTrue(joined.contains("[screen] net.velneza.client.gui.OnyxOnboardingScreen"), joined);
        assertTrue(joined.contains("Click here to open the Tutorial"), joined);

        Play.type(":click Next ➔");
        assertTrue(Play.type(":screen").contains("OnyxOnboardingScreen"), "Next stays shut until the rules are accepted");

        // 22 231 ticks the rules box, and only then does Next lead on.
        Play.type(":click 22 231", ":click Next ➔", ":tick 2");
        String welcome = Play.screenUntil("Maintenance tonight");
        assertTrue(welcome.contains("[screen] net.velneza.client.gui.OnyxLeagueWelcomeScreen"), welcome);
        assertTrue(welcome.contains("Maintenance tonight"), welcome);

        Play.type(":esc", "/tuto");
        Thread.sleep(300); // the tutorial opens after a short timer
        String tutorial = Play.type(":tick 2", ":screen");
        assertTrue(tutorial.contains("[screen] net.velneza.client.gui.VelneZaTutorialScreen"), tutorial);
        // The tutorial screen draws no exception text.
        assertFalse(tutorial.contains("Exception"), tutorial);
    }
}
