/*
 * Drives the client's admin commands end to end against a scripted backend. Each route's answer is
 * seeded with Play.put, then a command is typed. The chat output is collected until an expected
 * phrase appears, and the backend's request log is checked. Seeding runs once before any test. The
 * seeded session check must grant global admin before the admin commands are typed.
 */
package net.velneza.arena;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import net.velneza.client.permissions.ClientAdminPermissions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StructureAdminTest {
    @BeforeAll
    static void seed() {
        Play.put("/api/pokevent/admin/check-session/f3d28cb072253cb1baeb2dadd2be89ae",
                "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        Play.put("/api/arenas", "[{\"arenaId\":\"11111111-1111-1111-1111-111111111111\",\"name\":\"Dojo Volcan\",\"lifecycle_status\":\"PUBLISHED\"}]");
        Play.put("/api/arenas/11111111-1111-1111-1111-111111111111/purge", "{}");
        Play.put("/api/leaderboards/admin/exclusions/richest", "{\"exclusions\":[{\"player_uuid\":\"u42\",\"username\":\"Pierre\"}]}");
        // Ticks up to 100 times, sleeping 50 ms each time, until the seeded check-session answer
        // has granted global admin. If it never does, the loop simply ends and the tests fail on
        // their own assertions.
        for (int i = 0; i < 100 && !ClientAdminPermissions.canGlobalAdmin(); i++) {
            Play.type(":tick 1");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static String run(String command, String until) {
        // Joins what the command printed at once with what later ticks printed until the given
        // text appeared, because backend answers arrive asynchronously.
        return Play.type(command) + Play.tickUntil(until);
    }

    /** A global admin lists structures, purges a known one, and is told when a purge fails. */
    @Test
    void listAndPurge() {
        String list = run("/velneza admin structures list", "Dojo Volcan");
        assertTrue(list.contains("- Dojo Volcan (§7ID: 11111111-1111-1111-1111-111111111111"), list);
        run("/velneza admin structures purge 11111111-1111-1111-1111-111111111111", "purg");
        assertTrue(Play.backend().log().contains("HTTP DELETE /api/arenas/11111111-1111-1111-1111-111111111111/purge -> 200"));
        // No purge answer is seeded for arena_42, and the test expects this purge to end in the
        // failure message.
        String failed = run("/velneza admin structures purge arena_42", "Échec");
        assertTrue(failed.contains("Échec de la purge de la structure arena_42"), failed);
    }

    /** A world-structure draft is created for its owner through the backend. */
    @Test
    void createWorldStructureDraft() {
        String created = run("/velneza admin structures create world ruines Ondine Ruines", "créée");
        assertTrue(created.contains("Structure §bruines§a créée. Owner : §eOndine"), created);
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP POST /api/arenas/admin/world-structures")
                && l.contains("\"owner_name\":\"Ondine\"")), String.join("\n", Play.backend().log()));
    }

    /** Leaderboard exclusions are listed by type; an unknown type is refused without a request. */
    @Test
    void leaderboardExclusions() {
        String listed = run("/velneza admin leaderboard exceptions list richest", "Pierre");
        assertTrue(listed.contains("[chat] §e• §fPierre §8(u42)"), listed);
        // Read straight from type with no tick wait, because the refusal is printed at once.
        String unknown = Play.type("/velneza admin leaderboard exceptions list badges");
        assertTrue(unknown.contains("[error] §c[Leaderboard] Type inconnu."), unknown);
    }

    /** A structure changes owner at the backend; a refusal is told with its reason. */
    @Test
    void changeAStructureOwner() {
        // Seeds the owner route just before the command; the message must echo this answer's owner
        // uuid u42 and revision 4.
        Play.put("/api/arenas/ruines/admin/owner", "{\"arena_id\":\"ruines\",\"owner_name\":\"Pierre\",\"owner_uuid\":\"u42\",\"revision\":4}");
        String changed = run("/velneza admin structures owner set ruines Pierre", "Owner modifié");
        assertTrue(changed.contains("Owner modifié pour §bruines§a : §ePierre §8(u42)§a. Révision §f4"), changed);
        assertTrue(Play.backend().log().contains("HTTP POST /api/arenas/ruines/admin/owner -> 200 {\"owner_name\":\"Pierre\"}"));
        // A second structure's route answers with an error field, and its code must appear in the
        // refusal.
        Play.put("/api/arenas/tour/admin/owner", "{\"error\":\"structure_revision_conflict\"}");
        String refused = run("/velneza admin structures owner set tour Pierre", "refusé");
        assertTrue(refused.contains("Changement refusé : structure_revision_conflict §7(la Structure a été modifiée"), refused);
    }
}
