package net.velneza.client.phone;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.Test;

class PhoneCallTest {
    static {
        System.setProperty("standin.server", "alpha.example");
    }

    /** A call pushed by the backend rings in chat and on the HUD card; F opens the phone's call controls. */
    @Test
    void incomingCallShowsOnTheHudAndFOpensThePhone() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.tickUntil("WS open /ws");
        Play.type(":tick 60", ":esc");
        long expires = System.currentTimeMillis() + 120_000;
        Play.backend().push("{\"event\":\"PHONE_CALL_INCOMING\",\"payload\":{\"call_id\":\"c1\",\"status\":\"RINGING\",\"revision\":1,"
                + "\"caller_uuid\":\"0000000000000000000000000000abcd\",\"caller_name\":\"Alice\",\"callee_uuid\":\"f3d28cb072253cb1baeb2dadd2be89ae\","
                + "\"callee_name\":\"Tester\",\"expires_at_ms\":" + expires + "}}");
        String rang = Play.tickUntil("Incoming VelneZa call from");
        assertTrue(rang.contains("Incoming VelneZa call from §bAlice"), rang);
        String hud = Play.type(":hud");
        assertTrue(hud.contains("§f§lAlice") && hud.contains("Incoming call") && hud.contains("[F] Open call controls"), hud);
        String phone = Play.type(":key use_lg_item", ":tick 2", ":screen");
        assertTrue(phone.contains("[screen] net.velneza.client.phone.gui.ModernLeaguePhoneScreen"), phone);
    }
}
