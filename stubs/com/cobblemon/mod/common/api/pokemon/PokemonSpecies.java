// Stands in for Cobblemon's species registry: the species the client Pokédex has recorded, those of the national
// dex (Dexes). The mod reads its count for the Pokédex total.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.pokedex.Dexes;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PokemonSpecies {
    private PokemonSpecies() {
    }

    public static Collection<Species> getSpecies() {
        List<Species> species = new ArrayList<>();
        for (Dexes.Definition definition : Dexes.INSTANCE.getDexEntryMap().values()) {
            for (Dexes.Entry entry : definition.getEntries()) {
                species.add(new Species(entry.getId().method_12832()));
            }
        }
        return species;
    }

    public static int count() {
        return getSpecies().size();
    }
}
