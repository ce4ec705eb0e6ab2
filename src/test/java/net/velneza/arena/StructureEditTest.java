package net.velneza.arena;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import net.velneza.client.session.SessionManager;
import org.junit.jupiter.api.Test;

class StructureEditTest {
    static {
        Play.joinServer("alpha.example");
    }

    private static final String DOJO = "11111111-1111-1111-1111-111111111111";

    private static String pickDojo() {
        long end = System.currentTimeMillis() + 20_000;
        while (!SessionManager.isContextReady() && System.currentTimeMillis() < end) {
            Play.type(":tick 1");
        }
        Play.type("/arena edit");
        Play.screenUntil("§fDojo Volcan");
        return Play.type(":screen", ":click 100 45", ":click ✔ Select") + Play.tickUntil("[Structure] ");
    }

    /** /arena edit picks an owned structure; the editor opens only on a start answer that grants a lease and a snapshot. */
    @Test
    void editorOpensOnAGrantedLeaseOnly() {
        Play.put("/api/arenas/mine", "[{\"arenaId\":\"" + DOJO + "\",\"name\":\"Dojo Volcan\",\"structure_kind\":\"STRUCTURE\"}]");
        String incomplete = pickDojo();
        assertTrue(incomplete.contains("Réponse incomplète du backend : aucun mode édition n'a été activé."), incomplete);

        Play.put("/api/structures/" + DOJO + "/editor/start",
                "{\"lease\":{\"lease_id\":\"L1\",\"base_revision\":1},\"snapshot\":{},\"freecam_bounds\":{}}");
        String opened = pickDojo();
        assertTrue(opened.contains("[Structure] Mode édition activé."), opened);
        assertTrue(Play.type(":hud").contains("[hud] §fDojo Volcan"));
    }
}
