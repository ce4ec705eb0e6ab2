/*
 * Drives the instrument studio against the items socket: a signed-in session with a PIANO
 * equipped, the studio opened by /instrument with a gold ingot in hand, and keys pressed or held
 * so that INSTRUMENT_NOTES messages appear in the backend log. Band invites are pushed from the
 * backend and answered by command, and the band screen follows the pushed state. No test order is
 * declared, so each test first opens the studio or presses Esc.
 */
package net.velneza.instrument;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InstrumentTest {
    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedInWithAPiano() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/instruments/equipment", "{\"equipment\":{\"player_uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\",\"equipped\":true,\"instrument\":\"PIANO\",\"revision\":1}}");
        Play.type(":tick 60", ":esc");
    }

    /** Opens the studio with the gold ingot in hand; answers its first showing. */
    private static String openStudio() throws InterruptedException {
        // The inventory is cleared before the ingot is given, so the ingot is the held item.
        Play.type(":clear", ":give gold_ingot", ":esc", "/instrument");
        String studio = "";
        // Polls up to 30 times at 100 ms (about 3 s); the last dump is returned whether or not the
        // studio showed.
        for (int i = 0; i < 30 && !studio.contains("InstrumentStudioScreen"); i++) {
            Thread.sleep(100);
            studio = Play.type(":tick 1", ":screen");
        }
        return studio;
    }

    /** The studio needs the gold ingot in hand; a played key goes out as INSTRUMENT_NOTES on the items socket. */
    @Test
    void studioPlaysANoteToTheBackend() throws InterruptedException {
        // With the inventory cleared there is no ingot, so the command is refused in chat.
        assertTrue(Play.type(":clear", "/instrument").contains("[chat] Hold a gold ingot to play your instrument."));
        String studio = openStudio();
        assertTrue(studio.contains("[screen] net.velneza.instrument.InstrumentStudioScreen") && studio.contains("Piano"), studio);
        Play.type(":press z"); // the key Z plays the first note, middle C
        Play.tickUntil("INSTRUMENT_NOTES");
        // Note 60 with velocity 100 in the piano's message proves the key went out as played.
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.contains("WS message") && l.contains("\"type\":\"INSTRUMENT_NOTES\",\"instrument\":\"PIANO\"")
                && l.contains("\"notes\":[{\"note\":60,\"velocity\":100")), String.join("\n", Play.backend().log()));
    }

    /** In the studio, Shift and Ctrl held on the window raise the octave (Shift by two, Ctrl by one): the label and the played note follow. */
    @Test
    void studioShiftAndCtrlRaiseTheOctave() throws InterruptedException {
        openStudio();
        // 340 and 341 are GLFW's left Shift and left Control codes; the screen is dumped while
        // both are held.
        String shifted = Play.type(":hold 340", ":hold 341", ":screen");
        // Shift's two octaves and Ctrl's one raise note 60 by 3 × 12, giving 96.
        Play.type(":press z shift ctrl", ":release 341", ":release 340"); // Z: C three octaves up
        // Only the start of the label is checked, not the octave it shows.
        assertTrue(shifted.contains("[text] OCT 0 → "), shifted);
        assertTrue(Play.tickUntil("{\"note\":96,").contains("INSTRUMENT_NOTES"));
        Play.type(":esc");
    }

    /** Minimized, the studio leaves a small keyboard: a key held on the window plays its note to the backend. */
    @Test
    void minimizedKeyboardPlaysAHeldKey() throws InterruptedException {
        openStudio();
        Play.type(":click 289 94", ":tick 1"); // the Live tab's minimize button
        // Once minimized, no screen is open, yet the held key below still reaches the backend.
        assertTrue(Play.type(":screen").contains("[screen] none"));
        Play.type(":hold x", ":tick 2", ":release x", ":tick 1"); // X: D above middle C
        assertTrue(Play.tickUntil("{\"note\":62,").contains("INSTRUMENT_NOTES"));
    }

    /**
     * True when any socket message logged so far holds the text; it does not wait.
     */
    private static boolean sent(String text) {
        return Play.backend().log().stream().anyMatch(l -> l.contains("WS message") && l.contains(text));
    }

    /** A band invite from the items socket is shown with its sender's name; accepting it answers on the socket, and the band's state opens the band screen. */
    @Test
    void bandInviteAcceptedOpensTheBand() {
        Play.type(":esc");
        Play.backend().push("{\"event\":\"INSTRUMENT_BAND_INVITE\",\"payload\":{\"invite_id\":\"inv1\",\"from_uuid\":\"aa\",\"from_name\":\"Sacha\",\"expires_in_ms\":60000}}");
        // The dump taken one tick later shows the invite screen the push opened, next to the chat
        // line.
        String invite = Play.tickUntil("Sacha invites you") + Play.type(":tick 1", ":screen");
        assertTrue(invite.contains("[chat] [VelneZa] Sacha invites you to play in their band.  [Accept] [Decline]")
                && invite.contains("[screen] net.velneza.instrument.InstrumentBandInviteScreen"), invite);
        // Esc closes the invite screen, and accepting goes through the command with the invite's
        // id.
        Play.type(":esc", "/instrument-band accept inv1");
        Play.tickUntil("INSTRUMENT_BAND_ACCEPT");
        assertTrue(sent("{\"type\":\"INSTRUMENT_BAND_ACCEPT\"") && sent("\"invite_id\":\"inv1\""), String.join("\n", Play.backend().log()));
        // The members are the tester and Sacha, so the band screen can name Sacha.
        Play.backend().push("{\"event\":\"INSTRUMENT_BAND_STATE\",\"payload\":{\"room_id\":\"r1\",\"status\":\"LOBBY\",\"members\":["
                + "{\"uuid\":\"f3d28cb0-7225-3cb1-baeb-2dadd2be89ae\",\"name\":\"Tester\"},{\"uuid\":\"aa\",\"name\":\"Sacha\"}]}}");
        String band = Play.screenUntil("[text] Sacha");
        assertTrue(band.contains("[screen] net.velneza.instrument.InstrumentBandScreen") && band.contains("[text] Sacha"), band);
        // Leaving is sent on the socket and checked the same way as the accept.
        Play.type(":esc", "/instrument-band leave");
        Play.tickUntil("INSTRUMENT_BAND_LEAVE");
        assertTrue(sent("{\"type\":\"INSTRUMENT_BAND_LEAVE\""));
    }
}
