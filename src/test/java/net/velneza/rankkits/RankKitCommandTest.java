package net.velneza.rankkits;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.Test;

class RankKitCommandTest {
    static {
        System.setProperty("standin.server", "alpha.example");
    }

    /**
     * A sent /kit command, then the server's line confirming that kit, make a receipt the backend gets; a
     * confirmation with no command sent before it is none.
     */
    @Test
    void sentKitCommandAndItsConfirmationReachTheBackend() {
        assertTrue(Play.type("/kit stellardaily").contains("[to server] /kit stellardaily"));
        Play.type(":server You have claimed the kit stellardaily.");
        String seen = Play.tickUntil("/api/rank-kits/confirm");
        assertTrue(seen.contains("POST /api/rank-kits/confirm -> 200 {\"kit_name\":\"stellardaily\""), seen);

        Play.type(":server Vous avez récupéré le kit prismaticdaily !", ":tick 20");
        assertFalse(Play.backend().log().toString().contains("prismaticdaily"));
    }
}
