/*
 * Holds the client's copy of the active campaign run and reacts to run updates. handleTransition
 * ignores a payload whose run_id, revision and status match the stored run; otherwise it stores
 * the payload and queues one task on the class_310 instance. That task ends any local attempt
 * bound to the same run and then shows the transition screen. contextFor reads the stored run to
 * decide whether a new attempt for a structure belongs to that run. restoreAttemptIfPresent stores
 * a run and restarts its saved attempt.
 */
package net.velneza.arena;

import com.google.gson.JsonObject;

import net.velneza.arena.gui.StructureCampaignTransitionScreen;
import net.velneza.client.ArenaQuestState;
import net.velneza.client.gui.LeagueSideMenuScreen;
import net.velneza.client.gui.PuzzleTimerHud;
import net.minecraft.class_310;

/** Cache of the active campaign run. */
public final class StructureCampaignState {
    /**
     * Only set() writes this field, and it always stores a deep copy. Callers never share the
     * JsonObject held here.
     */
    private static volatile JsonObject activeRun;
    private StructureCampaignState() {}

    public record AttemptContext(String runId, String nodeId) {}

    /**
     * Returns a deep copy, so a caller that edits the result leaves the cached run unchanged.
     */
    public static JsonObject active() { return activeRun == null ? null : activeRun.deepCopy(); }
    public static void set(JsonObject run) { activeRun = run == null ? null : run.deepCopy(); }

    /**
     * Returns null unless all of these hold: status is "ACTIVE", the target's structure_id equals
     * structureId ignoring case, and current_attempt_id is blank. When target is missing, str
     * yields "", so only an empty structureId could match.
     */
    public static AttemptContext contextFor(String structureId) {
        // Reads the volatile field once, so every check below sees the same run.
        JsonObject run = activeRun;
        JsonObject target = object(run, "target");
        if (run == null || !"ACTIVE".equals(str(run, "status"))
                || !str(target, "structure_id").equalsIgnoreCase(structureId)
                || !str(run, "current_attempt_id").isBlank()) return null;
        return new AttemptContext(str(run, "run_id"), str(run, "current_node_id"));
    }

    /**
     * Two payloads with the same run_id, revision and status count as the same event. A repeat
     * leaves the stored run unchanged and opens no second screen.
     */
    public static void handleTransition(JsonObject payload) {
        if (payload == null) return;
        JsonObject previous = activeRun;
        if (previous != null
                && str(previous, "run_id").equals(str(payload, "run_id"))
                && str(previous, "revision").equals(str(payload, "revision"))
                && str(previous, "status").equals(str(payload, "status"))) return;
        set(payload);
        var mc = class_310.method_1551();
        // The teardown and the screen change run together as one task handed to mc.execute, in the
        // order written.
        mc.execute(() -> {
            // Stop the local attempt bound to this run.
            if (ArenaAttemptState.current.inProgress
                    && str(payload, "run_id").equals(ArenaAttemptState.current.campaignRunId)) {
                // Clears the arena, attempt, quest, side-menu and timer state only when the
                // in-progress attempt carries this payload's run_id. Attempts from other runs keep
                // running.
                ArenaManager.activeArena = null;
                ArenaAttemptState.reset();
                ArenaQuestState.reset();
                LeagueSideMenuScreen.enEpreuve = false;
                LeagueSideMenuScreen.activeArenaId = "";
                PuzzleTimerHud.stop();
            }
            mc.method_1507(new StructureCampaignTransitionScreen(null, payload));
        });
    }

    /**
     * Does nothing unless run has an "attempt" object containing "attemptId". The run is stored
     * before startAttempt is called.
     */
    public static void restoreAttemptIfPresent(JsonObject run, ArenaDefinition arena) {
        JsonObject attempt = object(run, "attempt");
        if (attempt == null || !attempt.has("attemptId")) return;
        set(run);
        var mc = class_310.method_1551();
        // Passes null to method_1507 before the attempt starts.
        mc.method_1507(null);
        ArenaManager.startAttempt(arena, attempt);
    }

    private static JsonObject object(JsonObject owner, String name) {
        return owner != null && owner.has(name) && owner.get(name).isJsonObject()
                ? owner.getAsJsonObject(name) : null;
    }
    /**
     * Returns "" for a null owner, a missing field, a JSON null, or any value getAsString rejects,
     * such as an object or an array. Callers can compare the result without null checks.
     */
    public static String str(JsonObject owner, String name) {
        try { return owner == null || !owner.has(name) || owner.get(name).isJsonNull() ? "" : owner.get(name).getAsString(); }
        catch (Exception ignored) { return ""; }
    }
}
