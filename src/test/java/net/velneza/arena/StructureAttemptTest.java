/*
 * Checks that an attempt the backend still reports as active is restored when the player joins,
 * and that leaving abandons it once. Joining happens in the static initializer at class load, so
 * the seeded active attempt is read on the first ticks.
 */
package net.velneza.arena;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StructureAttemptTest {
    static {
        Play.joinServer("alpha.example");
    }

    @BeforeAll
    static void seed() {
        Play.put("/api/structures/attempts/active", "{\"active\":true,\"attemptId\":\"att9\",\"definition\":{"
                + "\"arenaId\":\"11111111-1111-1111-1111-111111111111\",\"name\":\"Dojo Volcan\",\"structure_kind\":\"STRUCTURE\","
                + "\"published\":true,\"active\":true,\"questSteps\":[{\"id\":\"s1\",\"type\":\"TALK_TO_NPC\"}]}}");
    }

    /** An attempt the backend still holds is restored on join; /arena leave abandons it at the backend, and only once. */
    @Test
    void interruptedAttemptIsRestoredThenLeft() {
        String joined = Play.type(":tick 1") + Play.tickUntil("Tentative en cours restaurée");
        assertTrue(joined.contains("[chat] §a[Structure] Tentative en cours restaurée."), joined);
        String left = Play.type("/arena leave");
        assertTrue(left.contains("Épreuve abandonnée et réinitialisée."), left);
        // Waits until the abandon request shows in the log before searching it.
        Play.tickUntil("/attempt/att9/result");
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith(
                "HTTP POST /api/structures/11111111-1111-1111-1111-111111111111/attempt/att9/result -> 200 {\"result\":\"ABANDONED\"")));
        // A second leave finds no attempt, which shows the first leave cleared the local state.
        assertTrue(Play.type("/arena leave").contains("Vous n'êtes actuellement dans aucune épreuve d'arène."));
    }
}
