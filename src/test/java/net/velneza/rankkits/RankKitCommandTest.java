package net.velneza.rankkits;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.velneza.Play;
import org.junit.jupiter.api.Test;

class RankKitCommandTest {
    /**
     * A sent /kit command, then the server's line confirming that kit, make a receipt that waits in the outbox
     * (it is sent to the backend on an official server only); a confirmation with no command before it is none.
     */
    @Test
    void sentKitCommandAndItsConfirmationMakeAReceipt() throws Exception {
        Path outbox = FabricLoader.getInstance().getGameDir().resolve("config/velneza_rank_kit_outbox.json");
        assertTrue(Play.type("/kit stellardaily").contains("[to server] /kit stellardaily"));
        Play.type(":server You have claimed the kit stellardaily.");
        String rows = Files.readString(outbox);
        assertTrue(rows.contains("\"kit\":\"stellardaily\"") && rows.contains("\"server_key\":\"singleplayer\""), rows);

        Play.type(":server Vous avez récupéré le kit prismaticdaily !");
        assertFalse(Files.readString(outbox).contains("prismaticdaily"));
    }
}
