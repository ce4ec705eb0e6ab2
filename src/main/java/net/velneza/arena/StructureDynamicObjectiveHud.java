/*
 * Draws an objective panel near the top-right of the HUD during an in-progress attempt on an arena
 * that uses the dynamic runtime. Each frame it picks the first quest step, in list order, that is
 * not global, not done and reported active by ArenaManager. It then writes a title line, an
 * objective line and an optional counter line. objective sends trainer-battle steps to
 * StructureTrainerObjective and names a Pokémon when StructurePokemonNpcPolicy gives an
 * appearance. Otherwise it falls back to the step label or type.
 */
package net.velneza.arena;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.velneza.arena.gui.DsBattleSpriteRepository;
import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;
import net.velneza.util.LanguageUtil;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/**
 * HUD des objectifs structure : affiche l'etape reellement active du
 * runtime dynamique local.
 */
public final class StructureDynamicObjectiveHud {
    private static boolean registered;
    private StructureDynamicObjectiveHud() { }

    public static void register() {
        if (registered) return;
        registered = true;
        HudRenderCallback.EVENT.register(StructureDynamicObjectiveHud::render);
    }

    private static void render(class_332 ctx, class_9779 ticks) {
        class_310 mc = class_310.method_1551();
        ArenaDefinition arena = ArenaManager.activeArena;
        // Nothing is drawn when field_1724 is null, there is no active arena, no attempt is in
        // progress, field_1690.field_1842 is true, or the arena is not on the dynamic runtime.
        if (mc.field_1724 == null || arena == null || !ArenaAttemptState.current.inProgress
                || mc.field_1690.field_1842 || !arena.usesDynamicRuntime()) return;
        ArenaQuestStep active = null;
        if (arena.questSteps != null) for (ArenaQuestStep step : arena.questSteps) {
            if (step.globalZone || step.globalDuringAttempt
                    || ArenaAttemptState.isStepDone(step.getStepIdStr())) continue;
            if (ArenaManager.isStepActive(step, arena)) { active = step; break; }
        }
        // Once every eligible step is done or inactive, the panel disappears.
        if (active == null) return;

        // The panel is 250 wide and 48 tall, with its right edge 10 in from method_4486. For
        // example, a width of 854 gives x = 854 - 250 - 10 = 594.
        int w = 250, x = mc.method_22683().method_4486() - w - 10, y = 10;
        ctx.method_25294(x, y, x + w, y + 48, 0xC0101622);
        ctx.method_25294(x, y, x + 3, y + 48, 0xFFFFC83D);
        ctx.method_25303(mc.field_1772,
            ArenaAttemptState.current.privateTest
                ? (LanguageUtil.isEnglish() ? "§dPRIVATE TEST" : "§dTEST PRIVÉ")
                : "§6§l" + (arena.displayName().isBlank() ? "Structure" : arena.displayName()),
            x + 10, y + 7, 0xFFFFFFFF);
        NpcData npc = active.targetNpcId == null
            ? null : NpcCache.getByNameOrId(active.targetNpcId);
        // total and defeated are counted over the whole quest step list, not just the active step.
        int total = StructureTrainerObjective.total(arena.questSteps);
        int defeated = StructureTrainerObjective.defeated(arena.questSteps);
        String objective = objective(
            active, npc, total, defeated, LanguageUtil.isEnglish());
        ctx.method_25303(mc.field_1772, "§f" + objective, x + 10, y + 22, 0xFFFFFFFF);

        int count = ArenaAttemptState.getCounter(active.getStepIdStr());
        // Shown only once the counter is positive, and for trainer battles only when total is at
        // most one. Math.max keeps the right side from falling below the count, so 3 against a
        // requiredCount of 2 reads "3 / 3".
        if (count > 0 && (!"TRAINER_BATTLE".equalsIgnoreCase(active.type) || total <= 1)) {
            ctx.method_25303(mc.field_1772,
                "§7" + count + " / " + Math.max(count, active.requiredCount), x + 10, y + 35,
                0xFFFFFFFF);
        }
    }

    /**
     * Single-target form: treats the step as one trainer with none defeated.
     */
    static String objective(ArenaQuestStep step, NpcData npc, boolean english) {
        return objective(step, npc, 1, 0, english);
    }

    static String objective(ArenaQuestStep step, NpcData npc, int total, int defeated, boolean english) {
        if (step != null && "TRAINER_BATTLE".equalsIgnoreCase(step.type)) {
            return StructureTrainerObjective.objective(step, npc, total, defeated, english);
        }
        // A null step gives an empty fallback, and a blank label falls back to the raw type
        // string.
        String fallback = step == null ? ""
            : step.displayLabel(english).isBlank() ? step.type : step.displayLabel(english);
        StructurePokemonNpcPolicy.Appearance pokemon = StructurePokemonNpcPolicy.appearance(step);
        // A Pokémon appearance takes precedence over the step label.
        if (pokemon != null) return pokemonObjectiveLabel(
            DsBattleSpriteRepository.speciesName(pokemon.species()), english);
        return fallback;
    }

    static String pokemonObjectiveLabel(String displayName, boolean english) {
        String name = displayName == null || displayName.isBlank()
            ? "Pokémon" : displayName.trim();
        // Blank or null names become "Pokémon" first, so charAt(0) always has a character. Only
        // that first character is upper-cased, so "alpha beta" becomes "Alpha beta".
        name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return (english ? "Battle " : "Combattre ") + name;
    }
}
