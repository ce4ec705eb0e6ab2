/*
 * Runs as a global admin on alpha.example with Sacha online and drives the admin commands through
 * Play, setting each backend answer with Play.put before the command that needs it. Each test then
 * checks both the chat text and the request the backend logged, waiting with tickUntil and
 * requestUntil because replies arrive on later ticks.
 */
package net.velneza.dressing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.velneza.Play;
import net.velneza.client.permissions.ClientAdminPermissions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A global admin's grants (a cosmetic, XP, keys), the cosmetic category policy and the admin-magic blade. */
class AdminGrantsTest {
    static {
        // Joining in the static block happens at class load, before @BeforeAll sets the session
        // answers.
        Play.joinServer("alpha.example");
    }

    /**
     * The tester's id without dashes, the form the check-session path takes.
     */
    private static final String TESTER_UUID = "f3d28cb072253cb1baeb2dadd2be89ae";
    /**
     * A name-based UUID built from the offline-player string; the cosmetic test strips its dashes
     * to build the unlock path.
     */
    private static final UUID SACHA = UUID.nameUUIDFromBytes("OfflinePlayer:Sacha".getBytes(StandardCharsets.UTF_8));

    @BeforeAll
    static void signedInAsAdminWithSachaOnline() throws InterruptedException {
        Play.put("/api/sessions/sync", "{\"validated\":true,\"session_key\":\"test-session\",\"progression_allowed\":true}");
        Play.put("/api/pokevent/admin/check-session/" + TESTER_UUID, "{\"loggedIn\":true,\"permissions\":{\"globalAdmin\":true}}");
        Play.type(":tick 60", ":esc");
        // Polls up to 100 times, one tick and 50 ms each (about 5 s plus ticks), until the admin
        // flag arrives; the loop has no assertion of its own, so a missing flag only shows up in
        // later checks.
        for (int i = 0; i < 100 && !ClientAdminPermissions.canGlobalAdmin(); i++) {
            Play.type(":tick 1");
            Thread.sleep(50);
        }
        Play.type(":player Sacha 3 0 0");
    }

    /**
     * The backend log is joined for assertion messages, so a failure shows every request that was
     * made.
     */
    private static String log() {
        return String.join("\n", Play.backend().log());
    }

    /** A cosmetic is unlocked, global XP and keys are given to an online player through the backend. */
    @Test
    void adminGrantsACosmeticXpAndKeys() {
        String sacha = SACHA.toString().replace("-", "");
        Play.put("/api/dressing/player/" + sacha + "/unlock/hat_crown", "{\"success\":true}");
        // The typed output and the lines up to 'unlocked for' are joined, because the confirmation
        // may come in either.
        String cosmetic = Play.type("/velneza admin dressing dressing give Sacha hat_crown") + Play.tickUntil("unlocked for");
        assertTrue(cosmetic.contains("Cosmetic §bhat_crown§a unlocked for §eSacha"), cosmetic + log());

        String xp = Play.type("/velneza admin dressing lvl global give Sacha 500") + Play.tickUntil("accordé à");
        assertTrue(xp.contains("accordé à §eSacha"), xp);
        // XP goes through the progression endpoint by username, with amount 500 and type global as
        // typed.
        assertTrue(Play.requestUntil("POST /api/progression/admin/grant-xp?username=Sacha").contains("\"amount\":500,\"xp_type\":\"global\""), log());

        Play.put("/api/casino/admin/players/Sacha/give-tokens", "{\"success\":true}");
        String keys = Play.type("/velneza admin dressing give-key Sacha 3 rare") + Play.tickUntil("Attribution réussie");
        assertTrue(keys.contains("§eSacha§a a reçu ses jetons/clés [rare]"), keys + log());
        assertTrue(Play.requestUntil("POST /api/casino/admin/players/Sacha/give-tokens").contains("{\"quantity\":3,\"category\":\"rare\"}"));
    }

    /** A cosmetic category is set admin-only on the backend; the mode is told back. */
    @Test
    void cosmeticCategoryIsRestricted() {
        String set = Play.type("/velneza admin cosmetics category pet admin-only") + Play.tickUntil("restricted to admins");
        assertTrue(set.contains("Cosmetic category restricted to admins (admin-only): pet"), set + log());
        assertTrue(Play.requestUntil("PUT /api/dressing/admin/category-settings/pet").contains("{\"enabled\":false,\"admin_only\":true,\"mode\":\"admin-only\"}"), log());
    }

    /** The admin-magic blade is switched on then off, each told to the backend. */
    @Test
    void adminMagicBladeIsSwitched() {
        assertTrue(Play.type("/velneza admin im_magical true").contains("[AdminMagic] Mode Lame de l'Autorité activé !"));
        assertTrue(Play.requestUntil("POST /api/admin-magic/enabled").contains("{\"enabled\":true}"), log());
        assertTrue(Play.type("/velneza admin im_magical false").contains("[AdminMagic] Mode Lame de l'Autorité désactivé."));
        // Passes once any logged request holds the disabled body; an empty result means none came.
        assertFalse(Play.requestUntil("{\"enabled\":false}").isEmpty(), log());
    }
}
