/*
 * Checks that during a PokéVent the client sends the force-battle payload only when a server chat
 * line shows the local player challenging someone, and that it takes the challenged player's id
 * from the tab list.
 */
package net.velneza.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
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
        // The assertion requires the player added by ":player Rival" to carry the name-based UUID
        // of "OfflinePlayer:Rival".
        UUID rival = UUID.nameUUIDFromBytes("OfflinePlayer:Rival".getBytes());
        Play.type(":player Rival 3 0 0");
        // Set by the PokéVent socket's POKEVENT_JOINED, which opens on an official server only.
        PokeventState.hasJoined = true;

        String sent = Play.type(":server [Duel] Tester a défié Rival !");
        assertTrue(sent.contains("[to server] payload academy:c2s_force_battle target=" + rival), sent);
        // A line in which Rival challenges rather than is challenged must send no payload.
        assertFalse(Play.type(":server Rival challenged Tester!").contains("payload"));
    }
}
