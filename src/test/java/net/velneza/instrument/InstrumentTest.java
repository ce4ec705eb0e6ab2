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

    /** The studio needs the gold ingot in hand; a played key goes out as INSTRUMENT_NOTES on the items socket. */
    @Test
    void studioPlaysANoteToTheBackend() throws InterruptedException {
        assertTrue(Play.type("/instrument").contains("[chat] Hold a gold ingot to play your instrument."));
        Play.type(":give gold_ingot", "/instrument");
        String studio = "";
        for (int i = 0; i < 30 && !studio.contains("InstrumentStudioScreen"); i++) {
            Thread.sleep(100);
            studio = Play.type(":tick 1", ":screen");
        }
        assertTrue(studio.contains("[screen] net.velneza.instrument.InstrumentStudioScreen") && studio.contains("Piano"), studio);
        Play.type(":press z"); // the key Z plays the first note, middle C
        Play.tickUntil("INSTRUMENT_NOTES");
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.contains("WS message") && l.contains("\"type\":\"INSTRUMENT_NOTES\",\"instrument\":\"PIANO\"")
                && l.contains("\"notes\":[{\"note\":60,\"velocity\":100")), String.join("\n", Play.backend().log()));
    }

    private static boolean sent(String text) {
        return Play.backend().log().stream().anyMatch(l -> l.contains("WS message") && l.contains(text));
    }

    /** A band invite from the items socket is shown with its sender's name; accepting it answers on the socket, and the band's state opens the band screen. */
    @Test
    void bandInviteAcceptedOpensTheBand() {
        Play.type(":esc");
        Play.backend().push("{\"event\":\"INSTRUMENT_BAND_INVITE\",\"payload\":{\"invite_id\":\"inv1\",\"from_uuid\":\"aa\",\"from_name\":\"Sacha\",\"expires_in_ms\":60000}}");
        String invite = Play.tickUntil("Sacha invites you") + Play.type(":tick 1", ":screen");
        assertTrue(invite.contains("[chat] [VelneZa] Sacha invites you to play in their band.  [Accept] [Decline]")
                && invite.contains("[screen] net.velneza.instrument.InstrumentBandInviteScreen"), invite);
        Play.type(":esc", "/instrument-band accept inv1");
        Play.tickUntil("INSTRUMENT_BAND_ACCEPT");
        assertTrue(sent("{\"type\":\"INSTRUMENT_BAND_ACCEPT\"") && sent("\"invite_id\":\"inv1\""), String.join("\n", Play.backend().log()));
        Play.backend().push("{\"event\":\"INSTRUMENT_BAND_STATE\",\"payload\":{\"room_id\":\"r1\",\"status\":\"LOBBY\",\"members\":["
                + "{\"uuid\":\"f3d28cb0-7225-3cb1-baeb-2dadd2be89ae\",\"name\":\"Tester\"},{\"uuid\":\"aa\",\"name\":\"Sacha\"}]}}");
        String band = Play.screenUntil("[text] Sacha");
        assertTrue(band.contains("[screen] net.velneza.instrument.InstrumentBandScreen") && band.contains("[text] Sacha"), band);
        Play.type(":esc", "/instrument-band leave");
        Play.tickUntil("INSTRUMENT_BAND_LEAVE");
        assertTrue(sent("{\"type\":\"INSTRUMENT_BAND_LEAVE\""));
    }
}
