// Stands in for Cobblemon's Pokédex definitions, synchronized to the client: here one national dex whose entries
// are the species the stand-in game has named. The mod counts its entries for the Pokédex total.
package com.cobblemon.mod.common.api.pokedex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_2960;

public final class Dexes {
    public static final Dexes INSTANCE = new Dexes();

    private final Definition national = new Definition();
    private final Map<class_2960, Definition> dexEntryMap = new LinkedHashMap<>();

    private Dexes() {
        dexEntryMap.put(class_2960.method_60655("cobblemon", "national"), national);
    }

    public Map<class_2960, Definition> getDexEntryMap() {
        return dexEntryMap;
    }

    /** Adds the species to the national dex once. */
    public void add(class_2960 species) {
        for (Entry entry : national.entries) {
            if (entry.getId().equals(species)) {
                return;
            }
        }
        national.entries.add(new Entry(species));
    }

    public static final class Definition {
        private final List<Entry> entries = new ArrayList<>();

        public List<Entry> getEntries() {
            return entries;
        }
    }

    public static final class Entry {
        private final class_2960 id;

        Entry(class_2960 id) {
            this.id = id;
        }

        public class_2960 getId() {
            return id;
        }
    }
}
