/*
 * Decides which of four outcomes a right click on an NPC gets, from the NPC, the arena whose
 * attempt may be running, whether that attempt is in progress and the battle step the caller found
 * active for this NPC. A non-null active step settles the answer by its own type alone. Without
 * one, the NPC's structure id selects an arena definition, either the active one or one from
 * ArenaCache. That arena's TRAINER_BATTLE steps then tell whether the NPC is a trainer that is
 * merely locked or not yet reachable.
 */
package net.velneza.arena;

import java.util.Locale;

import net.velneza.npc.NpcData;

/**
 * Decides what a right click on a structure trainer NPC does. Trainers of a structure fight only
 * during an attempt of that structure, and only while their TRAINER_BATTLE step is active.
 * NPCs outside any structure, and final battles, keep the legacy arena handling.
 */
public final class StructureTrainerInteractionPolicy {
    public enum Result {
        /** Not a structure trainer: the caller's own handling applies. */
        NON_STRUCTURE,
        /** A structure trainer clicked while no attempt of its structure runs. */
        OUTSIDE_ATTEMPT,
        /** In the attempt, but its battle step is not active or already done. */
        LOCKED_OR_DONE,
        /** Its battle step is active: show the pre-battle dialogue. */
        READY
    }

    private StructureTrainerInteractionPolicy() {}

    /**
     * A null NPC is never treated as a structure trainer, so the caller keeps full control of the
     * click.
     */
    public static Result resolve(NpcData npc, ArenaDefinition activeArena, boolean attemptInProgress,
                                 ArenaQuestStep activeBattleStep) {
        if (npc == null) return Result.NON_STRUCTURE;
        // All three conditions must hold: a running attempt, a known active arena, and an NPC that
        // this arena counts as its own.
        boolean inAttempt = attemptInProgress && activeArena != null && activeArena.isNpcAssociated(npc);
        if (activeBattleStep != null) {
            // Any active step whose type is not TRAINER_BATTLE, compared case-insensitively,
            // leaves the click to the caller. A "trainer_battle" step gives READY inside the
            // attempt and OUTSIDE_ATTEMPT otherwise.
            if (!"TRAINER_BATTLE".equalsIgnoreCase(activeBattleStep.type)) return Result.NON_STRUCTURE;
            return inAttempt ? Result.READY : Result.OUTSIDE_ATTEMPT;
        }
        if (npc.structureId == null || npc.structureId.isBlank()) return Result.NON_STRUCTURE;
        // The active arena is reused when its id matches the NPC's structure. Only otherwise is
        // the cached definition fetched, and it may be null.
        ArenaDefinition arena = activeArena != null && activeArena.matchesId(npc.structureId)
                ? activeArena : ArenaCache.get(npc.structureId);
        // With no definition to inspect, the NPC's interaction type alone marks it as a trainer.
        // With a definition, only its TRAINER_BATTLE steps count.
        boolean trainer = arena == null
                ? "arena_trainer".equalsIgnoreCase(npc.interactionType)
                : targetsTrainerBattle(arena, npc);
        if (!trainer) return Result.NON_STRUCTURE;
        return inAttempt ? Result.LOCKED_OR_DONE : Result.OUTSIDE_ATTEMPT;
    }

    private static boolean targetsTrainerBattle(ArenaDefinition arena, NpcData npc) {
        if (arena.questSteps == null || npc.id == null) return false;
        String id = normalize(npc.id);
        for (ArenaQuestStep step : arena.questSteps) {
            if (step != null && "TRAINER_BATTLE".equalsIgnoreCase(step.type) && step.targetNpcId != null
                    && normalize(step.targetNpcId).equals(id)) return true;
        }
        return false;
    }

    /** Same id folding as ArenaManager.activeBattleStepForNpc. */
    private static String normalize(String id) {
        // For example, " Gym-Leader_2 " folds to "gymleader2", so step targets and NPC ids match
        // despite case, hyphens, underscores or edge spaces.
        return id.trim().toLowerCase(Locale.ROOT).replace("-", "").replace("_", "");
    }
}
