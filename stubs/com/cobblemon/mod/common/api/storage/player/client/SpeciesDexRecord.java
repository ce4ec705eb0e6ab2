// Stands in for one species' entry of Cobblemon's client Pokédex: how far the player knows it.
package com.cobblemon.mod.common.api.storage.player.client;

public final class SpeciesDexRecord {
    private final PokedexEntryProgress knowledge;

    public SpeciesDexRecord(PokedexEntryProgress knowledge) {
        this.knowledge = knowledge;
    }

    public PokedexEntryProgress getKnowledge() {
        return knowledge;
    }
}
