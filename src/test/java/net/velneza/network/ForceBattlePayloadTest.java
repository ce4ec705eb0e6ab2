package net.velneza.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.class_310;
import net.velneza.Play;
import net.velneza.pokevent.PokeventState;
import org.junit.jupiter.api.Test;

class ForceBattlePayloadTest {
    /**
     * In a PokéVent, the server's line that the local player challenged someone sends the force-battle payload
     * for that player, found in the tab list; a challenge between others sends nothing.
     */
    @Test
    void ownChallengeSendsTheForceBattlePayload() {
        Play.game();
        UUID rival = UUID.randomUUID();
        class_310.method_1551().method_1562().standinAddPlayer(new GameProfile(rival, "Rival"));
        // Set by the PokéVent socket's POKEVENT_JOINED, which opens on an official server only.
        PokeventState.hasJoined = true;

        String sent = Play.type(":server [Duel] Tester a défié Rival !");
        assertTrue(sent.contains("[to server] payload academy:c2s_force_battle target=" + rival), sent);
        assertFalse(Play.type(":server Rival challenged Tester!").contains("payload"));
    }
}
