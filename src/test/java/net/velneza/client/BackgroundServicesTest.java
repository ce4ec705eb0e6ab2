package net.velneza.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.events.ClientSoundEvent;
import net.velneza.Play;
import net.velneza.tournament.EventRuntimeClient;
import org.junit.jupiter.api.Test;

class BackgroundServicesTest {
    static {
        Play.joinServer("alpha.example");
        Play.put("/api/events/runtime", "{\"voice_muted\":true}");
    }

    /** The voice chat plugin: while an event's staff mutes the player, each microphone frame is cancelled. */
    @Test
    void anEventMuteCancelsTheMicrophoneFrames() {
        assertTrue(!Play.requestUntil("GET /api/events/runtime").isEmpty());
        for (int i = 0; i < 100 && !EventRuntimeClient.isMicrophoneMuted(); i++) Play.type(":tick 1");
        boolean[] cancelled = {false};
        Play.game().voiceEvent(new ClientSoundEvent() {
            public short[] getRawAudio() { return new short[960]; }
            public VoicechatClientApi getVoicechat() { return null; }
            public boolean isCancellable() { return true; }
            public boolean cancel() { return cancelled[0] = true; }
        });
        assertTrue(cancelled[0]);
    }
}
