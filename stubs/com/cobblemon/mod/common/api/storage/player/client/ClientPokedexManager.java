// Stands in for Cobblemon's client Pokédex: what the player knows of each species (seen or caught), by species id.
// Incremental updates go through the companion's runIncremental, on which the mod hooks.
package com.cobblemon.mod.common.api.storage.player.client;

import com.cobblemon.mod.common.api.pokedex.Dexes;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_2960;

public final class ClientPokedexManager {
    public static final Companion Companion = new Companion();

    private final Map<class_2960, SpeciesDexRecord> speciesRecords = new LinkedHashMap<>();

    public Map<class_2960, SpeciesDexRecord> getSpeciesRecords() {
        return speciesRecords;
    }

    public static final class Companion {
        private Companion() {
        }

        /** Records one species' knowledge; what is known is never lowered. The species joins the national dex. */
        public void runIncremental(ClientPokedexManager manager, class_2960 species, PokedexEntryProgress knowledge) {
            SpeciesDexRecord known = manager.speciesRecords.get(species);
            if (known == null || known.getKnowledge().compareTo(knowledge) < 0) {
                manager.speciesRecords.put(species, new SpeciesDexRecord(knowledge));
            }
            Dexes.INSTANCE.add(species);
        }
    }
}
