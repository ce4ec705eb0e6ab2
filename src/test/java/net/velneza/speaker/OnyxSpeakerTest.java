/*
 * Checks the speaker commands against seeded speaker routes. Both list and reset start from the
 * player's owned speakers and use the first one's speaker_id in the next request. The static block
 * joins the server when the class loads, before the @BeforeAll that syncs the session and waits
 * out the onboarding.
 */
package net.velneza.speaker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The player's Onyx speaker from /velneza onyx-speaker: who may control it, and a safe reset to the backpack. */
class OnyxSpeakerTest {
    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedInPastTheWelcome() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.type(":tick 60", ":esc");
    }

    /** With one owned speaker, list and reset act on it; with none, the player is told. */
    @Test
    void ownedSpeakerAccessIsListedAndReset() {
        Play.put("/api/speakers/mine", "{\"success\":true,\"speakers\":[{\"speaker_id\":\"spk1\",\"placement_mode\":\"PLACED\",\"instance_type\":\"WILD\"}]}");
        Play.put("/api/speakers/access", "{\"success\":true,\"access\":[{\"controller_name\":\"Sacha\",\"scope\":\"SPEAKER\",\"speaker_id\":\"spk1\"}]}");
        // The reply may arrive while typing or during later ticks, so both outputs are joined.
        String listed = Play.type("/velneza onyx-speaker list") + Play.tickUntil("Sacha");
        // The access query is scoped to spk1, the id taken from the seeded speakers/mine.
        assertTrue(Play.requested("GET /api/speakers/access?scope=SPEAKER&speaker_id=spk1 -> 200"));
        assertTrue(listed.contains("Speaker permissions §7— §f1") && listed.contains("• §fSacha §7— §dSPEAKER §8#spk1"), listed);

        String reset = Play.type("/velneza onyx-speaker reset") + Play.tickUntil("backpack");
        assertTrue(Play.requested("POST /api/speakers/spk1/reset -> 200"));
        assertTrue(reset.contains("Speaker safely returned to your backpack."), reset);

        // Overwrites the earlier seed, so the same reset command now finds no speaker.
        Play.put("/api/speakers/mine", "{\"success\":true,\"speakers\":[]}");
        String none = Play.type("/velneza onyx-speaker reset") + Play.tickUntil("personal speaker");
        assertTrue(none.contains("You own no active personal speaker."), none);
    }
}
