/*
 * One test walks the phone from the side menu through PIN setup, a refused wrong PIN and the right
 * PIN to the home screen, then into Settings. After each step it waits out the animation with
 * after and checks the text on screen. The steps depend on each other: each tap is aimed at the
 * screen the step before left open.
 */
package net.velneza.client.phone;

import static net.velneza.client.phone.PhoneTaps.after;
import static net.velneza.client.phone.PhoneTaps.PIN_1234;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.Test;

/** The PokéPhone: first setup, PIN lock, home screen and an app, in the stand-in's 426 x 240 window (phone drawn at scale 0.476). */
class PhoneTest {
    static {
        Play.joinServer("alpha.example");
    }

    @Test
    void setupThenPinUnlocksTheHomeScreenAndSettingsShowsTheBackendNumber() throws InterruptedException {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        // The backend sends the number as plain digits; Settings must show it grouped in pairs,
        // "06 12 34 56 78".
        Play.put("/api/social/phone/me", "{\"phone_number\":\"0612345678\"}");
        Play.type(":tick 60", ":esc", ":key open_side_menu", ":tick 1", ":click Phone");
        String setup = after(2300);
        assertTrue(setup.contains("Set your PIN (4 digits)"), setup);

        Play.type(PIN_1234);
        String locked = after(2300);
        assertTrue(locked.contains("Enter Passcode"), locked);

        // Taps 1, 3, 3, 4 at the same keypad positions as PIN_1234, with the 2 key replaced by 3,
        // so this PIN differs from 1234.
        Play.type(":click 189 99", ":screen", ":click 237 99", ":screen", ":click 237 99", ":screen", ":click 189 123", ":screen");
        assertFalse(after(1500).contains("Poke-Crypto"), "a wrong PIN keeps the phone locked");

        Play.type(PIN_1234);
        String home = after(1500);
        assertTrue(home.contains("Settings") && home.contains("Poke-Crypto") && home.contains("Poké-Apps"), home);

        // At this window size this point falls on the home screen's Settings icon, as the Settings
        // text checked next confirms.
        Play.type(":click 181 90", ":screen");
        String settings = after(1000);
        assertTrue(settings.contains("§lSECURITY & PIN") && settings.contains("Tel.: 06 12 34 56 78"), settings);
    }
}
