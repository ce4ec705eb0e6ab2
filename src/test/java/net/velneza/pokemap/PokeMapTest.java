package net.velneza.pokemap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PokeMapTest {
    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void signedInPastTheWelcome() {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.type(":tick 60", ":esc");
    }

    @Test
    void pokemapOpensTheMapsApp() throws InterruptedException {
        Play.type("/pokemap");
        String shown = "";
        for (int i = 0; i < 30 && !shown.contains("MAPS"); i++) {
            Thread.sleep(100);
            shown = Play.type(":tick 1", ":screen");
        }
        assertTrue(shown.contains("[screen] net.velneza.client.phone.gui.ModernLeaguePhoneScreen") && shown.contains("MAPS"), shown);
        Play.type(":esc");
    }

    /** A home is published where the player stands; /pokemap homes lists only the player's homes; a backend refusal is told. */
    @Test
    void homesArePublishedAndListed() {
        String set = Play.type("/pokemap sethome Base") + Play.tickUntil("Home published");
        assertTrue(set.contains("Home published: Base"), set);
        assertTrue(Play.requested("POST /api/pokemap/homes?lang=en -> 200 {\"expected_revision\":0,\"x\":0.0,\"y\":0.0,\"z\":0.0,"
                + "\"dimension\":\"minecraft:overworld\",\"instance_type\":\"\",\"instance_number\":0,\"name\":\"Base\"}"));

        Play.put("/api/pokemap/mine", "{\"markers\":[{\"type\":\"PLAYER_HOME\",\"name\":\"Base\",\"x\":10.4,\"y\":64,\"z\":-3.6},"
                + "{\"type\":\"COMMUNITY_HOME\",\"name\":\"Guild\",\"x\":0,\"y\":0,\"z\":0}]}");
        String homes = Play.type("/pokemap homes") + Play.tickUntil("Base");
        assertTrue(homes.contains("• §fBase §8— §710, 64, -4"), homes);
        assertFalse(homes.contains("Guild"), homes);

        String failed = Play.type("/pokemap removehome Nowhere") + Play.tickUntil("PokéMap error");
        assertTrue(failed.contains("PokéMap error: nothing stored at /api/pokemap/homes/Nowhere"), failed);
    }
}
