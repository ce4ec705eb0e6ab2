// Stands in for Cobblemon's client party: up to six Pokémon, in slot order.
package com.cobblemon.mod.common.client.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ClientParty implements Iterable<Pokemon> {
    private final List<Pokemon> slots = new ArrayList<>();

    /** Puts the Pokémon in the first free slot; a full party (six) takes none. */
    public boolean add(Pokemon pokemon) {
        if (slots.size() >= 6) {
            return false;
        }
        return slots.add(pokemon);
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return slots.iterator();
    }
}
