/*
 * Plays the public campaign flow by seeding the campaign list, the run start, the structure it
 * targets and the attempt start, then clicking through the screens. The run's answer names run1,
 * node n1 and the structure. Those ids must travel on to the attempt start request.
 */
package net.velneza.arena;

import static org.junit.jupiter.api.Assertions.assertTrue;

import net.velneza.Play;
import org.junit.jupiter.api.Test;

class StructureCampaignTest {
    static {
        // Joins the server at class load, before any test seeds its routes.
        Play.joinServer("alpha.example");
    }

    private static final String DOJO = "11111111-1111-1111-1111-111111111111";

    /** /velneza campaigns lists the published campaigns; starting one opens its run and starts the structure's attempt in it. */
    @Test
    void browseStartAndPlayACampaignStructure() {
        Play.put("/api/structures/campaigns/public", "{\"campaigns\":[{\"campaign_id\":\"c1\",\"slug\":\"volcan\","
                + "\"name_en\":\"Volcano Road\",\"description_en\":\"Three trials\"}]}");
        Play.put("/api/structures/campaigns/c1/runs/start", "{\"run\":{\"run_id\":\"run1\",\"status\":\"ACTIVE\","
                + "\"current_node_id\":\"n1\",\"target\":{\"structure_id\":\"" + DOJO + "\"}}}");
        Play.put("/api/arenas/" + DOJO, "{\"arenaId\":\"" + DOJO + "\",\"name\":\"Dojo Volcan\",\"published\":true,\"active\":true}");
        Play.put("/api/structures/" + DOJO + "/attempt/start", "{\"attemptId\":\"att1\"}");

        Play.type("/velneza campaigns");
        assertTrue(Play.screenUntil("Volcano Road").contains("[text] §81 campaigns published"));
        Play.type(":click 20 20", ":click ⚡ Start / Resume Campaign");
        String run = Play.screenUntil("Start this Structure");
        assertTrue(run.contains("StructureCampaignTransitionScreen"), run);
        String started = Play.type(":click ⚔ Start this Structure") + Play.tickUntil("Dojo Volcan");
        assertTrue(started.contains("trial started: Dojo Volcan"), started);
        // The run and node ids come from the seeded run start answer, so this shows the attempt
        // was started inside that run.
        assertTrue(Play.backend().log().stream().anyMatch(l -> l.startsWith("HTTP POST /api/structures/" + DOJO + "/attempt/start -> 200")
                && l.contains("\"campaign_run_id\":\"run1\"") && l.contains("\"campaign_node_id\":\"n1\"")), String.join("\n", Play.backend().log()));
    }
}
