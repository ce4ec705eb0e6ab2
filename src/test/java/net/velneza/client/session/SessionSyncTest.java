package net.velneza.client.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import net.velneza.Play;
import org.junit.jupiter.api.Test;

class SessionSyncTest {
    static {
        System.setProperty("standin.server", "alpha.example");
    }

    /** A caller told of a finished sync may at once ask for another from another thread (the quest tracker does) without the two waiting on each other. */
    @Test
    void aFinishedSyncLetsItsCallbacksStartAnother() throws Exception {
        Play.type(":tick 5");
        CompletableFuture<String> second = new CompletableFuture<>();
        SessionManager.syncSessionFuture().whenComplete((ok, error) -> {
            try {
                Thread other = new Thread(SessionManager::syncSessionFuture);
                other.start();
                other.join(2000);
                second.complete(other.isAlive() ? "blocked" : "started");
            } catch (Exception e) {
                second.complete("blocked: " + e);
            }
        });
        assertEquals("started", second.get(10, TimeUnit.SECONDS));
        assertTrue(SessionManager.isValidated());
    }
}
