/*
 * Builds the objective text shown for a structure's trainer-battle steps. total and defeated count
 * TRAINER_BATTLE steps in a list, and defeated also checks each step id against ArenaAttemptState.
 * objective uses both counts to choose between an aggregate progress line, a species label from
 * StructurePokemonNpcPolicy, or a line naming one trainer. trainerName takes that name from
 * StructureTrainerNamePolicy or the NPC's localized name and strips any title prefix.
 */
package net.velneza.arena;

import java.util.List;
import java.util.Locale;

import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.npc.NpcData;

/**
 * UI projection for the structure TRAINER_BATTLE quest step, including N/M progress when there are
 * several trainers.
 */
public final class StructureTrainerObjective {
    private StructureTrainerObjective() {}

    public static int total(List<ArenaQuestStep> steps) {
        if (steps == null) return 0;
        int total = 0;
        for (ArenaQuestStep step : steps) if (step != null && "TRAINER_BATTLE".equalsIgnoreCase(step.type)) total++;
        return total;
    }

    public static int defeated(List<ArenaQuestStep> steps) {
        if (steps == null) return 0;
        int count = 0;
        // A step counts only when it is a TRAINER_BATTLE and its id is marked done in the current
        // attempt state; null entries are skipped.
        for (ArenaQuestStep step : steps) if (step != null && "TRAINER_BATTLE".equalsIgnoreCase(step.type)
                && ArenaAttemptState.isStepDone(step.getStepIdStr())) count++;
        return count;
    }

    public static String objective(ArenaQuestStep step, NpcData npc, int total, int defeated, boolean en) {
        if (step == null) return "";
        if (!"TRAINER_BATTLE".equalsIgnoreCase(step.type)) return fallback(step, en);
        // With several trainers the line shows counts, e.g. total 3 and defeated 1 give "Defeat
        // the trainers (1/3)"; with total 1 or 0 the single-trainer text below is used.
        if (total > 1) return en ? "Defeat the trainers (" + defeated + "/" + total + ")"
                : "Combattre les dresseurs (" + defeated + "/" + total + ")";
        // A step that has an appearance from StructurePokemonNpcPolicy is labelled by species
        // instead of by trainer name.
        StructurePokemonNpcPolicy.Appearance pokemon = StructurePokemonNpcPolicy.appearance(step);
        if (pokemon != null) {
            return StructureDynamicObjectiveHud.pokemonObjectiveLabel(
                    DsBattleSpriteRepository.speciesName(pokemon.species()), en);
        }
        String trainer = trainerName(step, npc, en);
        return en ? "Defeat trainer " + trainer : "Battre le dresseur " + trainer;
    }

    static String trainerName(ArenaQuestStep step, NpcData npc, boolean en) {
        String name = "";
        if (npc != null) name = StructureTrainerNamePolicy.isRandomNameEnabled(npc)
                ? StructureTrainerNamePolicy.randomName(npc)
                : StructureLocalizedText.resolve(npc.displayName != null && !npc.displayName.isBlank()
                ? npc.displayName : npc.name, npc.displayNameEn, en);
        if (name == null || name.isBlank()) name = fallback(step, en);
        // Drop a leading "Dresseur " / "Trainer " prefix; the objective template adds its own.
        String lower = name.toLowerCase(Locale.ROOT);
        // 9 and 8 are the lengths of "dresseur " and "trainer ", so "Dresseur Léo" becomes "Léo";
        // testing a lower-cased copy lets any capitalisation match.
        if (lower.startsWith("dresseur ")) name = name.substring(9).trim();
        else if (lower.startsWith("trainer ")) name = name.substring(8).trim();
        // A name made only of the prefix ends up blank and shows as "Unknown" or "Inconnu".
        return name.isBlank() ? (en ? "Unknown" : "Inconnu") : name;
    }

    private static String fallback(ArenaQuestStep step, boolean en) {
        String label = step.displayLabel(en);
        return label == null || label.isBlank() ? (en ? "Trainer" : "Dresseur") : label;
    }
}
