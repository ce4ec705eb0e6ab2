/*
 * Tracks one arena attempt in a single shared instance: arena and attempt ids, per-step completion
 * flags and counters, and JSON variables. start wipes everything through reset before recording
 * the new ids. reset also resets several structure helpers and marks the virtual door index dirty.
 * isStepDone combines the stored flags with the active arena's step list, so its answer can differ
 * from what markStep stored.
 */
package net.velneza.arena;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.velneza.npc.PlayerVisibilityManager;
import net.velneza.world.StructureCustomBlockCollision;
import net.velneza.world.VirtualDoorIndex;

public class ArenaAttemptState {
    /**
     * The private constructor keeps this the only instance, and every static method reads or
     * writes it.
     */
    public static final ArenaAttemptState current = new ArenaAttemptState();

    private ArenaAttemptState() {}

    public String currentArenaId = null;
    public String attemptId = null;
    public boolean inProgress = false;
    /**
     * ConcurrentHashMap rejects null keys, which is why markStep and setCounter ignore a null step
     * id.
     */
    public final Map<String, Boolean> stepsCompleted = new ConcurrentHashMap<>();
    public final Map<String, Integer> stepCounters = new ConcurrentHashMap<>();
    public final Map<String, JsonElement> variables = new ConcurrentHashMap<>();
    public boolean privateTest = false;
    public int definitionRevision = 1;
    public String campaignRunId = "";
    public String campaignNodeId = "";

    /**
     * Helper resets run before the fields return to the same values as their initializers. The
     * door index is marked dirty last, so its recompute sees the cleared steps.
     */
    public static void reset() {
        StructureGuardClient.reset();
        StructureAttemptDialogueCache.clear();
        StructureDialogueResumeClient.reset();
        StructureWayPadClient.reset();
        StructureBindingClient.reset();
        StructureComponentGroupState.reset();
        StructureCustomBlockCollision.reset();
        PlayerVisibilityManager.clearAttemptVisibility();
        current.currentArenaId = null;
        current.attemptId = null;
        current.inProgress = false;
        current.stepsCompleted.clear();
        current.stepCounters.clear();
        current.variables.clear();
        current.privateTest = false;
        current.definitionRevision = 1;
        current.campaignRunId = "";
        current.campaignNodeId = "";
        VirtualDoorIndex.markDirty();
    }

    /**
     * reset runs first, so no flag, counter or variable from a previous attempt survives into the
     * new one.
     */
    public static void start(String arenaId, String attemptId) {
        reset();
        current.currentArenaId = arenaId;
        current.attemptId = attemptId;
        current.inProgress = true;
    }

    public static void markStep(String stepId, boolean completed) {
        if (stepId != null) {
            current.stepsCompleted.put(stepId, completed);
            // A step change can change which doors are open, so the door index is flagged for
            // recomputation on every call, whether the value changed or not.
            VirtualDoorIndex.markDirty();
        }
    }

    public static boolean isStepDone(String stepId) {
        if (stepId == null) return false;
        
        // Une étape START compte comme validée dès que l'arène a d'autres étapes
        if (net.velneza.arena.ArenaManager.activeArena != null) {
            net.velneza.arena.ArenaQuestStep s = net.velneza.arena.ArenaManager.activeArena.getQuestStep(stepId);
            if (s != null && "START".equalsIgnoreCase(s.type)) {
                boolean hasOtherSteps = net.velneza.arena.ArenaManager.activeArena.questSteps.stream().anyMatch(os -> !"START".equalsIgnoreCase(os.type));
                if (hasOtherSteps) {
                    return true;
                }
            }
        }

        // Step ids that were never marked count as not done.
        return current.stepsCompleted.getOrDefault(stepId, false);
    }

    public static void setCounter(String stepId, int count) {
        if (stepId != null) {
            current.stepCounters.put(stepId, count);
        }
    }

    /**
     * A missing counter reads as 0, the same as a null id.
     */
    public static int getCounter(String stepId) {
        if (stepId == null) return 0;
        return current.stepCounters.getOrDefault(stepId, 0);
    }
}
