/*
 * Translates a step's type string into a Spec telling the step property editor which target picker
 * to offer, which configuration panel to open, whether a raw condition is editable, and the button
 * label in French or English. The lookup upper-cases the type first, and null or any unknown type
 * falls to a generic objective spec with raw conditions. A step that already has an NPC or
 * world-object id keeps that picker visible even when its type prefers the other target or none.
 */
package net.velneza.arena.gui;

import java.util.Locale;

import net.velneza.arena.ArenaQuestStep;

/** Couche canonique entre les types génériques d'étape et les cibles réellement disponibles. */
final class StructureStepPropertyPolicy {
    enum Target { NONE, NPC, WORLD_OBJECT }
    enum Config { NONE, DIALOGUE, TRAINER, CINEMATIC, PUZZLE, INTERACTIVE, TRIGGER, ZONE, OBJECTIVE }

    /**
     * rawCondition is true only for WORLD_INTERACT and the default objective case; fr and en are
     * the two label texts label() picks between.
     */
    record Spec(Target preferredTarget, Config config, boolean rawCondition, String fr, String en) {
        String label(boolean english) { return english ? en : fr; }
        /**
         * A null step shows only the preferred target; a stored non-blank id keeps its picker
         * visible, so an existing link can still be seen and changed.
         */
        boolean showNpc(ArenaQuestStep step) { return preferredTarget == Target.NPC || has(step == null ? null : step.targetNpcId); }
        boolean showWorldObject(ArenaQuestStep step) { return preferredTarget == Target.WORLD_OBJECT || has(step == null ? null : step.targetWoId); }
        private static boolean has(String value) { return value != null && !value.isBlank(); }
    }

    private StructureStepPropertyPolicy() {}

    /**
     * A null step is treated as an empty type and gets the default spec.
     */
    static Spec of(ArenaQuestStep step) { return of(step == null ? "" : step.type); }

    static Spec of(String raw) {
        // String.valueOf guards null, and Locale.ROOT keeps upper-casing independent of the user's
        // language, so "trainer_battle" matches TRAINER_BATTLE.
        String type = String.valueOf(raw == null ? "" : raw).toUpperCase(Locale.ROOT);
        return switch (type) {
            case "START" -> new Spec(Target.NONE, Config.NONE, false,
                    "Aucune configuration spécifique", "No specific configuration");
            case "DIALOGUE" -> new Spec(Target.NPC, Config.DIALOGUE, false,
                    "Configurer le dialogue", "Configure dialogue");
            case "TRAINER_BATTLE", "FINAL_BATTLE" -> new Spec(Target.NPC, Config.TRAINER, false,
                    "Paramètres combat, équipe et Pokémon", "Battle, team and Pokémon settings");
            case "CINEMATIC" -> new Spec(Target.NONE, Config.CINEMATIC, false,
                    "Configurer la cinématique", "Configure cinematic");
            case "PUZZLE" -> new Spec(Target.WORLD_OBJECT, Config.PUZZLE, false,
                    "Configurer le puzzle", "Configure puzzle");
            case "READER", "INVOCATION_ALTAR", "KEYPAD", "PC_TERMINAL" -> new Spec(Target.WORLD_OBJECT, Config.INTERACTIVE, false,
                    "Configurer l'interaction", "Configure interaction");
            case "TRIGGER" -> new Spec(Target.NONE, Config.TRIGGER, false,
                    "Configurer l'action / événement", "Configure action / event");
            case "EVENT_ZONE" -> new Spec(Target.NONE, Config.ZONE, false,
                    "Configurer la zone et son action", "Configure zone and action");
            case "WORLD_INTERACT" -> new Spec(Target.WORLD_OBJECT, Config.OBJECTIVE, true,
                    "Configurer l'objectif d'interaction", "Configure interaction objective");
            // Any type not listed, including "", gets an objective with no preferred target and
            // raw conditions allowed.
            default -> new Spec(Target.NONE, Config.OBJECTIVE, true,
                    "Configurer l'objectif", "Configure objective");
        };
    }
}
