/*
 * Decides whether a structure NPC or a trainer battle step is shown as a Pokémon and builds a
 * normalised Appearance for it. For a step, the target NPC from NpcCache is checked first.
 * Otherwise the step's completion condition is parsed as a trainer config, and its first team
 * member is used. Shiny results are cached per lower-cased NPC id in a concurrent map that is
 * never cleared, so each roll holds for the life of the class.
 */
package net.velneza.arena;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.velneza.npc.NpcCache;
import net.velneza.npc.NpcData;

/**
 * Which structure NPCs show as a Pokémon rather than a trainer, and what Pokémon they show.
 * An NPC is a Pokémon when its appearance mode is POKEMON and it names a species; a trainer
 * battle step shows one when its target NPC is a Pokémon or its trainer config is a solo Pokémon.
 */
public final class StructurePokemonNpcPolicy {
    /** Shiny rolls at 1/4096, once per NPC for the session so the look stays the same. */
    private static final Map<String, Boolean> SHINY_ROLLS = new ConcurrentHashMap<>();

    public record Appearance(String species, String form, Collection<String> aspects) {}

    private StructurePokemonNpcPolicy() {}

    public static boolean isPokemon(NpcData npc) {
        // The mode comparison ignores case; a species of only whitespace counts as none.
        return npc != null && "POKEMON".equalsIgnoreCase(npc.appearanceMode)
                && npc.pokemonSpecies != null && !npc.pokemonSpecies.isBlank();
    }

    /** Null when the NPC is not a Pokémon. */
    public static Appearance appearance(NpcData npc) {
        if (!isPokemon(npc)) return null;
        return of(npc.pokemonSpecies, npc.pokemonForm, npc.pokemonAspects);
    }

    /** Null unless the step is a trainer battle against a Pokémon. */
    public static Appearance appearance(ArenaQuestStep step) {
        if (step == null || !"TRAINER_BATTLE".equalsIgnoreCase(step.type)) return null;
        // A null or blank target id skips the cache lookup, and isPokemon(null) is false, so
        // control falls through to the config parse.
        NpcData target = step.targetNpcId == null || step.targetNpcId.isBlank() ? null : NpcCache.get(step.targetNpcId);
        if (isPokemon(target)) return appearance(target);
        NpcBattleEngine.NpcTrainerConfig config;
        try {
            // A trailing "|gives_item:" part is cut at its first occurrence; for example,
            // "{...}|gives_item:x" parses only "{...}". A null condition becomes "", which Gson
            // reads as null, and the null check below then rejects it.
            String raw = String.valueOf(step.completionCondition == null ? "" : step.completionCondition)
                    .split("\\|gives_item:", 2)[0];
            config = ArenaJson.GSON.fromJson(raw, NpcBattleEngine.NpcTrainerConfig.class);
        } catch (RuntimeException ignored) {
            return null;
        }
        if (config == null || config.team == null || config.team.isEmpty()) return null;
        // Either marker is enough, and both are compared without case; a config with neither shows
        // a trainer.
        if (!"POKEMON".equalsIgnoreCase(config.opponentKind) && !"POKEMON_SOLO".equalsIgnoreCase(config.teamGenerator)) {
            return null;
        }
        // Only the first team member is shown, so a null first entry or blank species gives null
        // even if later members are valid.
        NpcBattleEngine.NpcPokemonConfig pokemon = config.team.get(0);
        if (pokemon == null || pokemon.species == null || pokemon.species.isBlank()) return null;
        return of(pokemon.species, pokemon.formId, pokemon.aspects);
    }

    /** False unless the NPC has random shininess and won its roll. */
    public static boolean resolvedShiny(NpcData npc) {
        if (npc == null || !npc.pokemonRandomShiny || npc.id == null) return false;
        // Keyed without case, so "Guard_1" and "guard_1" share one roll; computeIfAbsent rolls
        // only on the first call, and nextInt(4096) == 0 hits one value in 4096.
        return SHINY_ROLLS.computeIfAbsent(npc.id.toLowerCase(Locale.ROOT),
                id -> ThreadLocalRandom.current().nextInt(4096) == 0);
    }

    private static Appearance of(String species, String form, List<String> aspects) {
        // The species is trimmed and lower-cased, while the form is only trimmed and null becomes
        // "". Null aspect entries are dropped, and toList returns an unmodifiable list.
        return new Appearance(species.trim().toLowerCase(Locale.ROOT), form == null ? "" : form.trim(),
                aspects == null ? List.of() : aspects.stream().filter(Objects::nonNull).toList());
    }
}
