/*
 * Checks client services fed by the backend: the static block joins, seeds a muted event runtime,
 * a progression level and a pokedex reply, and captures one Eevee so the join sync has a count of
 * 1. The tests lift the Onyx PC lock by a socket push, read the pokedex sync request and verify
 * that the event mute cancels microphone frames.
 */
package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import net.velneza.Play;
import net.velneza.tournament.EventRuntimeClient;
import org.junit.jupiter.api.Test;

class BackgroundServicesTest {
    /**
     * Player id used in every per-player progression path below.
     */
    private static final String TESTER = "f3d28cb072253cb1baeb2dadd2be89ae";

    static {
        Play.joinServer("alpha.example");
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/events/runtime", "{\"voice_muted\":true}");
        Play.put("/api/progression/" + TESTER, "{\"global\":{\"level\":3}}");
        Play.put("/api/progression/" + TESTER + "/pokedex", "{\"success\":true}");
        Play.type(":capture eevee 5");
        Play.type(":tick 50", ":esc");
    }

    /** The Onyx PC gate: a PC opened while locked turns to the desktop by itself once the staff lifts the gate. */
    @Test
    void aLockedPcOpensOnceTheGateIsLifted() {
        Play.put("/api/progression/" + TESTER + "/onyx-access", "{\"mode\":\"LOCKED\",\"block_quest\":true}");
        // Places the block at (5, 1, 0) that the client treats as a PC, so using it opens
        // OnyxOsScreen.
        Play.type(":esc", ":block 5 1 0 white_banner pokéteach_pc");
        // screenAfter runs the use action and then waits for the locked text.
        String locked = Play.screenAfter("ACCESS DENIED", ":use 5 1 0");
        assertTrue(locked.contains("[screen] net.velneza.client.gui.OnyxOsScreen") && locked.contains("⚠ ACCESS DENIED"), locked);
        // The reply is changed before the push so the client's refetch after the event sees
        // DESKTOP.
        Play.put("/api/progression/" + TESTER + "/onyx-access", "{\"mode\":\"DESKTOP\",\"block_quest\":false,\"initialized\":true,\"tour_completed\":true}");
        Play.backend().push("{\"event\":\"ONYX_PC_POLICY_UPDATED\",\"payload\":{\"block_quest\":false}}");
        String desktop = Play.screenUntil("§lONYX OS");
        assertTrue(desktop.contains("[screen] net.velneza.client.gui.OnyxOsScreen") && desktop.contains("§lONYX OS") && !desktop.contains("ACCESS DENIED"), desktop);
        Play.type(":esc");
    }

    /** Pokédex sync on join: a Pokémon caught once in the world, the player's count reaches the backend. */
    @Test
    void theJoinSyncSendsThePokedexCount() {
        String sync = Play.requestUntil("POST /api/progression/" + TESTER + "/pokedex");
        assertTrue(sync.contains("{\"pokedex_count\":1,"), sync);
    }

    /** The voice chat plugin: while an event's staff mutes the player, each microphone frame is cancelled. */
    @Test
    void anEventMuteCancelsTheMicrophoneFrames() {
        assertTrue(!Play.requestUntil("GET /api/events/runtime").isEmpty());
        // Ticks up to 100 times until the polled runtime has applied the mute.
        for (int i = 0; i < 100 && !EventRuntimeClient.isMicrophoneMuted(); i++) Play.type(":tick 1");
        boolean[] cancelled = {false};
        Play.game().voiceEvent(new ClientSoundEvent() {
            // 960 samples of silence make one frame; only the cancel call matters.
            public short[] getRawAudio() { return new short[960]; }
            public VoicechatClientApi getVoicechat() { return null; }
            public boolean isCancellable() { return true; }
            // cancel() records the call so the assert can see the plugin cancelled the frame.
            public boolean cancel() { return cancelled[0] = true; }
        });
        assertTrue(cancelled[0]);
    }
}
