/*
 * Opens the side menu with its K binding against a stubbed backend and follows its Profile, Events
 * and Help buttons. fromSideMenu starts each time from a closed screen, so one button's screen
 * never stacks on another's.
 */
package net.velneza.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.Test;

class SideMenuHubTest {
    static {
        Play.joinServer("alpha.example");
    }

    private static final String TESTER_UUID = "f3d28cb072253cb1baeb2dadd2be89ae";

    /**
     * Closes any screen, opens the menu, clicks the labelled button, and waits for text that
     * appears only once that screen's data has loaded.
     */
    private static String fromSideMenu(String button, String loaded) throws InterruptedException {
        Play.type(":esc", ":key open_side_menu", ":tick 1", ":click " + button);
        return Play.screenUntil(loaded);
    }

    /** K opens the side menu (its binding listed by name); its Profile button shows the backend's progression, Events lists the backend's events. */
    @Test
    void sideMenuOpensProfileAndEventsWithBackendData() throws InterruptedException {
        // Stubbed before any click, so both screens' first fetch meets them.
        Play.put("/api/events", "[{\"id\":7,\"title\":\"Winter Cup\",\"description\":\"A cup\",\"start_date\":\"2026-12-20\",\"start_time\":\"18:00\",\"type\":\"tournament\",\"status\":\"scheduled\"}]");
        Play.put("/api/progression/" + TESTER_UUID,
                "{\"global\":{\"level\":12,\"xp_current\":340,\"xp_required\":600,\"streak_days\":5}}");

        // The key list names the binding and shows K as its key.
        assertTrue(Play.type(":keys").contains("[keys] VelneZa: Open the side menu = K"));
        String menu = Play.type(":press k", ":tick 1", ":screen");
        assertTrue(menu.contains("[screen] net.velneza.client.gui.LeagueSideMenuScreen"), menu);

        String profile = fromSideMenu("Profile", "XP: 340");
        assertTrue(profile.contains("[screen] net.velneza.client.gui.LeagueProfileScreen"), profile);
        // Level 12 and 340 / 600 come from the global block stubbed above.
        assertTrue(profile.contains("LV. 12") && profile.contains("XP: 340 / 600"), profile);

        String events = fromSideMenu("Events", "Winter Cup");
        assertTrue(events.contains("[screen] net.velneza.client.gui.LeagueEventScreen"), events);
        assertTrue(events.contains("Winter Cup"), events);

        // HELP is the text waited for on the Help screen.
        assertTrue(fromSideMenu("Help", "HELP").contains("[screen] net.velneza.client.gui.LeagueHelpScreen"));
    }
}
