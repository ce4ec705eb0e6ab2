/*
 * Decides whether a player may race by checking both their party and the entity they are riding.
 * The party is read through the pokevent bridge, and it must hold exactly one Pokémon whose
 * trimmed, lower-cased species id or species name is "revavroom" or "vrombotor". The ridden entity
 * is then checked by reflection, with no compile-time Cobblemon types: its class must extend the
 * Cobblemon PokemonEntity, and the species is reached through getPokemon, getSpecies and getName.
 * Any reflection or runtime failure on the entity side yields false.
 */
package net.velneza.pokekart;

import java.lang.reflect.Method;
import java.util.Locale;

import net.velneza.pokevent.PokeventCobblemonBridge;
import net.minecraft.class_1297;
import net.minecraft.class_746;

public final class PokeKartMountValidator {

    public static final String REQUIRED_SPECIES = "revavroom";
    private static final String POKEMON_ENTITY_CLASS = "com.cobblemon.mod.common.entity.pokemon.PokemonEntity";

    private PokeKartMountValidator() {
    }

    public static boolean isRidingRequiredMount(class_746 player) {
        if (player == null) return false;
        // Counts qualifying party members and must end at exactly one. For example, two revavroom
        // in the party give 2, and the method returns false.
        int required = 0;
        try {
            for (PokeventCobblemonBridge.PartyPokemon pokemon : PokeventCobblemonBridge.getParty(player)) {
                if (pokemon == null) continue;
                // A null id or species becomes "", which never matches either accepted name.
                String id = pokemon.speciesId == null ? "" : pokemon.speciesId.trim().toLowerCase(Locale.ROOT);
                String name = pokemon.species == null ? "" : pokemon.species.trim().toLowerCase(Locale.ROOT);
                // "revavroom" et "vrombotor" comptent comme le même Pokémon requis.
                if (REQUIRED_SPECIES.equals(id) || "vrombotor".equals(id) || REQUIRED_SPECIES.equals(name) || "vrombotor".equals(name)) {
                    required++;
                }
            }
        } catch (Exception ignored) {
            // Lecture de l'équipe impossible : on garde le décompte obtenu jusque-là.
        }
        // If reading the party throws partway through, the count gathered so far is still judged
        // here.
        if (required != 1) return false;

        class_1297 vehicle = player.method_5854();
        // The class check runs before any reflective call, so non-Cobblemon vehicles never reach
        // invoke.
        if (vehicle == null || !isPokemonEntity(vehicle.getClass())) return false;
        try {
            Object pokemon = invoke(vehicle, "getPokemon");
            if (pokemon == null) return false;
            Object species = invoke(pokemon, "getSpecies");
            if (species == null) return false;
            Object name = invoke(species, "getName");
            // The ridden entity is accepted only under the name "revavroom", while the party check
            // above also accepts "vrombotor".
            return name instanceof String value && REQUIRED_SPECIES.equals(value.trim().toLowerCase(Locale.ROOT));
        } catch (ReflectiveOperationException ignored) {
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Takes the same reflective path as the vehicle check in isRidingRequiredMount, but accepts
     * either name. It returns false for null, non-Pokémon or unreadable entities.
     */
    public static boolean isVrombotorEntity(class_1297 entity) {
        if (entity == null) return false;
        if (!isPokemonEntity(entity.getClass())) return false;
        try {
            Object pokemon = invoke(entity, "getPokemon");
            if (pokemon == null) return false;
            Object species = invoke(pokemon, "getSpecies");
            if (species == null) return false;
            Object name = invoke(species, "getName");
            return name instanceof String value && (REQUIRED_SPECIES.equals(value.trim().toLowerCase(Locale.ROOT)) || "vrombotor".equals(value.trim().toLowerCase(Locale.ROOT)));
        } catch (ReflectiveOperationException ignored) {
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Compares class names while walking up the superclasses, so subclasses of PokemonEntity also
     * match without the Cobblemon class being loaded here.
     */
    private static boolean isPokemonEntity(Class<?> type) {
        Class<?> current = type;
        while (current != null) {
            if (POKEMON_ENTITY_CLASS.equals(current.getName())) return true;
            current = current.getSuperclass();
        }
        return false;
    }

    private static Object invoke(Object target, String methodName) throws ReflectiveOperationException {
        // getMethod finds only public methods, inherited ones included. A missing method throws
        // NoSuchMethodException, which the callers turn into false.
        Method method = target.getClass().getMethod(methodName);
        return method.invoke(target);
    }
}
